/*
 * Turns an input stream into tokens by running a hand-coded state machine one character at a time,
 * keeping the longest text that matched some token kind. The constructor wraps the stream and
 * calls start, which loads the first character into current and switches to UTF-8 decoding after a
 * byte order mark. Each scanToken call skips whitespace and picks a start state from the shared
 * static table. It then walks the switch while appendChar copies characters into the growable
 * buffer and advance keeps position, line and column in step. When a path dead-ends after an
 * accepting point, seekToken rewinds the input to that point.
 */
package tokenizer;

import app.parse.BufferException;
import app.parse.SeekableBuffer;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Tokenizer {
        
    /**
     * Shared by all instances and filled once by the static block; a code missing from it gives
     * state 0, so that character forms a one-character kind 15 token.
     */
    final static CharTable table = new CharTable();
    final static Map cache = new HashMap();
    
    /**
     * Token being built by scanToken; seekToken reads its start, line and column back when
     * rewinding.
     */
    Token token;
    /**
     * Character under the scanner: already read but not yet copied into a token. The value 65536
     * starts state -1, and appendChar never copies it or moves past it.
     */
    int current;
    /**
     * Input offset of current, taken just before it is read; token.start and the end offset used
     * for backtracking are both such offsets.
     */
    int position;
    int column;
    int line;
    /**
     * Number of synthetic newlines still to hand out; advance delivers these before reading input,
     * and start clears it.
     */
    int pushback;
    
    /**
     * lastToken is the tail of the token chain that nextToken walks; start makes it an empty
     * sentinel, and lookahead is kept equal to it.
     */
    Token lastToken;
    Token lookahead;
    /**
     * Number of buffer characters that belong to the current token; after a fallback it is cut
     * back to the accepted span before the text is built.
     */
    int length;
    /**
     * Reused across tokens; appendChar doubles it when full, so 16 becomes 32, then 64, and so on.
     */
    char[] buffer = new char[16];
    
    /**
     * Source of characters; start replaces it with a UTF-8 decoding wrapper when the input opens
     * with a byte order mark.
     */
    public SeekableBuffer input;
    
    // start state of the scanner for each character that can begin a token
    static {
        // Letters that can only begin a name go to state 1: A, C to J, L, M, P, S to Z,
        // underscore, i to w, y and z. The remaining letters get their own states below because
        // they can also lead to other kinds.
        for (int i=65; i<=65; i++) table.define(i, 1);
        for (int i=67; i<=74; i++) table.define(i, 1);
        for (int i=76; i<=77; i++) table.define(i, 1);
        for (int i=80; i<=80; i++) table.define(i, 1);
        for (int i=83; i<=90; i++) table.define(i, 1);
        for (int i=95; i<=95; i++) table.define(i, 1);
        for (int i=105; i<=119; i++) table.define(i, 1);
        for (int i=121; i<=122; i++) table.define(i, 1);
        // The digit 9 can only begin a number (state 6), while 2 to 8 (state 27), 0 (state 31) and
        // 1 (state 32) can also lead to kind 5 or kind 8 text.
        table.define(57, 6);
        // Lowercase a to h, uppercase B, K, N, Q and R, x and O start name states (26, 28, 29,
        // 30); these accept kind 1 but can go on to kind 5 text such as e4, Nf3 or O-O.
        for (int i=97; i<=104; i++) table.define(i, 26);
        for (int i=50; i<=56; i++) table.define(i, 27);
        for (int i=66; i<=66; i++) table.define(i, 28);
        for (int i=75; i<=75; i++) table.define(i, 28);
        for (int i=78; i<=78; i++) table.define(i, 28);
        for (int i=81; i<=82; i++) table.define(i, 28);
        // A double quote opens a string (state 2) and a left brace opens a brace block (state 4).
        table.define(34, 2);
        table.define(123, 4);
        table.define(120, 29);
        table.define(79, 30);
        table.define(48, 31);
        // The marks ! and ? begin an annotation of one or two such marks (kind 6), $ needs digits
        // after it (kind 7), and * alone is kind 8.
        for (int i=33; i<=33; i++) table.define(i, 17);
        for (int i=63; i<=63; i++) table.define(i, 17);
        table.define(36, 19);
        table.define(49, 32);
        table.define(42, 25);
        // Each bracket, comma, period and parenthesis is a one-character token with its own kind,
        // 9 to 14.
        table.define(91, 42);
        table.define(93, 43);
        table.define(44, 44);
        table.define(46, 45);
        table.define(40, 46);
        table.define(41, 47);
        // 65536 lies outside the char range; its state -1 gives a kind 0 token with empty text.
        table.define(65536, -1);
        
    }
    
    /**
     * Wrapping and priming here means current already holds the first character before the first
     * nextToken call.
     */
    public Tokenizer(InputStream in) {
        input = new SeekableBuffer(in);
        start();
    }

    // rewinds the input to the start of the current token and skips the accepted characters
    private void seekToken() {
        // Seeking to token.start and advancing once reloads current with the token's first
        // character. Line and column are restored only after that advance, because advance itself
        // moves them.
        input.seek(token.start);
        advance();
        line = token.line;
        column = token.column;
        // Consumes the accepted characters so current ends on the first one after them. For
        // example, with "1-" then a space and length 1, current ends on the dash.
        for (int i=0; i<length; i++) advance();
    }    

    void appendChar() {
        char[] tmp;
        // The array grows before writing, so the write at index length is always in range.
        if (length >= buffer.length) {
            tmp = new char[buffer.length * 2];
            System.arraycopy(buffer, 0, tmp, 0, buffer.length);
            buffer = tmp;
        }
        // At 65536 nothing is copied and the scanner does not advance. Every later scanToken
        // therefore starts on the same value again and returns kind 0 each time.
        if (current != 65536) {
            buffer[length++] = (char)current;
            advance();
        }
    }

    void start() {
        // Must run before scanToken, which relies on current already holding a character; position
        // -1 and column 0 mean the first advance puts the first character at column 1.
        position = -1;
        line = 1;
        column = 0;
        pushback = 0;
        advance();
        // A leading 0xEF must be followed by 0xBB and 0xBF, the UTF-8 byte order mark, or a
        // BufferException is thrown. Only input with this mark is decoded as UTF-8; otherwise each
        // value read is used as it is.
        if (current == 0xEF) {
            advance();
            int b1 = current;
            advance();
            int b2 = current;
            if (b1 != 0xBB || b2 != 0xBF) 
                 throw new BufferException("Illegal byte order mark at start of file");
            input = new Utf8CharReader(input);
            // The three mark bytes moved column to 3, so it is reset for the first real character
            // to land on column 1.
            column = 0;
            advance();
        }
        // An empty sentinel heads the chain, so nextToken can read lastToken.next without a null
        // check on lastToken.
        lastToken = new Token();
        lookahead = lastToken;
    }


    void advance() {
        int save;
        // Pending pushback yields a newline without touching input, position, line or column.
        if (pushback > 0) {
            current = '\n';
            pushback--;
       } else {
           // The offset is captured before reading so it names where current starts.
           position = input.position();
           current = input.read();
           column++;
           // A carriage return not followed by a line feed becomes a newline. In a CR LF pair the
           // CR stays 13 and only the LF counts a line, because peek does not consume, so each
           // pair adds one line, not two.
           if (current == '\r') {
              save = input.peek();
              if (save != '\n') current = '\n';
           }
           if (current == '\n') {
               line++;
               // Column restarts at 0 so the next character is column 1.
               column = 0;
            }
        }
    }
    
    /**
     * Builds one token by longest match. States that may end a token record end and kind before
     * trying to extend, and a dead end (state 0) falls back to that record. States with no
     * extension set token.kind and leave at once, leaving current on the first character of the
     * next token.
     */
    Token scanToken() {
        // kind is the last accepted token kind (15 while none), end the position after it
        int kind = 15;
        int end;
        int state;
        while (true) {
            // Skips space, tab, line feed and carriage return; anything else, 65536 included,
            // begins a token.
            if (current != ' '  && (current < 9 || current > 10) && current != 13) break;
            advance();
        }
        token = new Token();
        // end begins at the token start, an empty span, until some state records an accepted
        // length.
        end = position;
        token.start = end;
        token.column = column;
        token.line = line;
        // State 0 here means current cannot begin any token. appendChar below still takes that
        // character, so it becomes a one-character kind 15 token.
        state = table.categoryOf(current);
        length = 0;
        // The first character is always consumed before the switch, so each state looks at the
        // character after the text copied so far.
        appendChar();
        // Each pass handles one state: continue re-enters with the new state, and break loop
        // finishes the token.
        loop: while (true) {
            switch (state) {
                // Only 65536 starts here; nothing was copied, so the text is empty.
                case -1:
                    token.kind = 0;
                    break loop;
                case  0:
                    // no further match: fall back to the last accepted token
                    if (kind != 15) {
                        // Example: for "1-" then a space, state 32 recorded end at the dash with
                        // kind 4. So length becomes 1, the token is 1 of kind 4, and the dash is
                        // scanned again.
                        length = end - token.start;
                        seekToken();
                    }
                    // With kind 15 nothing is rewound, so every character read so far stays
                    // consumed and forms the text.
                    token.kind = kind;
                    break loop;
                case  1:
                    // State 1 accepts at every step, so end moves each time; a name is letters and
                    // underscores only, and a digit ends it.
                    end = position;
                    if (!(current >= 65 && current <= 90 || current == 95 || 
                           current >= 97 && current <= 122)) {
                        token.kind = 1;
                        break loop;
                    }
                    appendChar();
                    break;
                case  2:
                    // The test is true only for line feed, carriage return, double quote,
                    // backslash and 65536. Every other character, tabs and control codes included,
                    // is copied into the string.
                    if (current > 9 && (current < 11 || current > 12) && (current < 14 ||
                         current > 33) && (current < 35 || current > 91) && (current < 93 ||
                         current > 65535)) {
                        // State 3 yields kind 2 with both quotes kept in the text.
                        if (current == 34)
                        {
                            appendChar();
                            state = 3;
                            continue;
                        }
                        // A backslash must be followed by a double or single quote (state 33), and
                        // the escape is kept as written, not decoded.
                        if (current == 92)
                        {
                            appendChar();
                            state = 33;
                            continue;
                        }
                        // A line break or 65536 before the closing quote leads to state 0. The
                        // string states never record a kind, so the partial string becomes a kind
                        // 15 token.
                        state = 0;
                        continue;
                    }
                    appendChar();
                    state = 2;
                    continue;
                case  3:
                    token.kind = 2;
                    break loop;
                case  4:
                    state = 4;
                    // The test is true only for left brace, right brace and 65536. All else,
                    // newlines included, is copied, so a brace block can span lines but cannot
                    // hold another left brace.
                    if (current > 122 && current != 124 && (current < 126 || current > 65535)) {
                        if (current == 125)
                        {
                            appendChar();
                            state = 5;
                            continue;
                        }
                        // A nested left brace or 65536 leads to state 0, and the partial block
                        // becomes kind 15.
                        state = 0;
                        continue;
                    }
                    appendChar();
                    continue;
                case  5:
                    token.kind = 3;
                    break loop;
                case  6:
                    // State 6 loops over digits and moves to state 7 on a period; state 7 takes
                    // only more periods. So "12." and "3..." are kind 4, but "1.5" ends after the
                    // period and 5 starts the next token.
                    state = 6;
                    end = position;
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        kind = 4;
                        continue;
                    }
                    if (current == 46)
                    {
                        appendChar();
                        state = 7;
                        kind = 4;
                        continue;
                    }
                    token.kind = 4;
                    break loop;
                case  7:
                    end = position;
                    if (current == 46)
                    {
                        appendChar();
                        state = 7;
                        kind = 4;
                        continue;
                    }
                    token.kind = 4;
                    break loop;
                case  8:
                    // State 8 accepts kind 5 and allows one trailing + or # through state 16.
                    end = position;
                    if (current != 35 && current != 43) {
                        token.kind = 5;
                        break loop;
                    }
                    appendChar();
                    state = 16;
                    kind = 5;
                    continue;
                case  9:
                    // States 9, 10, 11, 13, 14 and 15 never accept. Each needs one class of
                    // character, and anything else goes to state 0, which falls back to the last
                    // record if there is one.
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 11;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 10;
                        continue;
                    }
                    state = 0;
                    continue;
                case  10:
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 11;
                        continue;
                    }
                    state = 0;
                    continue;
                case  11:
                    // A letter a to h followed by a digit 1 to 8 reaches state 12, which accepts
                    // kind 5.
                    if (current >= 49 && current <= 56)
                    {
                        appendChar();
                        state = 12;
                        continue;
                    }
                    state = 0;
                    continue;
                case  12:
                    end = position;
                    // From state 12, B, N, Q or R go straight to 8, = waits in 13 for one of them,
                    // and + or # ends in 16. For example, "exd8=Q" ends in 8, while "exd8=" then a
                    // space falls back to "exd8".
                    if (current == 66 || current == 78 || current >= 81 && current <= 82)
                    {
                        appendChar();
                        state = 8;
                        kind = 5;
                        continue;
                    }
                    if (current == 35 || current == 43)
                    {
                        appendChar();
                        state = 16;
                        kind = 5;
                        continue;
                    }
                    if (current == 61)
                    {
                        appendChar();
                        state = 13;
                        kind = 5;
                        continue;
                    }
                    token.kind = 5;
                    break loop;
                case  13:
                    if (current == 66 || current == 78 || current >= 81 && current <= 82)
                    {
                        appendChar();
                        state = 8;
                        continue;
                    }
                    state = 0;
                    continue;
                case  14:
                    if (current == 79)
                    {
                        appendChar();
                        state = 8;
                        continue;
                    }
                    state = 0;
                    continue;
                case  15:
                    if (current == 48)
                    {
                        appendChar();
                        state = 8;
                        continue;
                    }
                    state = 0;
                    continue;
                case  16:
                    token.kind = 5;
                    break loop;
                case  17:
                    end = position;
                    // After one ! or ?, one more of either is taken and state 18 ends at once, so
                    // "!!!" yields "!!" and then "!".
                    if (current != 33 && current != 63) {
                        token.kind = 6;
                        break loop;
                    }
                    appendChar();
                    kind = 6;
                    state = 18;
                    continue;
                case  18:
                    token.kind = 6;
                    break loop;
                case  19:
                    // $ must be followed by a digit; state 20 then loops over digits while
                    // accepting kind 7. A lone $ therefore becomes a kind 15 token.
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        state = 20;
                        continue;
                    }
                    state = 0;
                    continue;
                case  20:
                    end = position;
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        state = 20;
                        kind = 7;
                        continue;
                    }
                    token.kind = 7;
                    break loop;
                case  21:
                    // States 21 to 24 spell tails that begin with 1. "1-0" reaches 25 through 21,
                    // and "1/2-1/2" reaches it through 38, 41, 22, 23 and 24. "1-" not followed by
                    // 0 falls back to the number 1.
                    if (current == 48)
                    {
                        appendChar();
                        state = 25;
                        continue;
                    }
                    state = 0;
                    continue;
                case  22:
                    if (current == 49)
                    {
                        appendChar();
                        state = 23;
                        continue;
                    }
                    state = 0;
                    continue;
                case  23:
                    if (current == 47)
                    {
                        appendChar();
                        state = 24;
                        continue;
                    }
                    state = 0;
                    continue;
                case  24:
                    if (current == 50)
                    {
                        appendChar();
                        state = 25;
                        continue;
                    }
                    state = 0;
                    continue;
                case  25:
                    token.kind = 8;
                    break loop;
                case  26:
                    // A letter a to h can be a name or the start of kind 5 text. Other letters and
                    // underscore continue a name, another a to h goes to 34, a digit 1 to 8 goes
                    // to 35, and x goes to 29; each of these records kind 1 for the text so far.
                    end = position;
                    if (current >= 65 && current <= 90 || current == 95 || current >= 105 && current <= 119 || current >= 121 && 
                         current <= 122) {
                        appendChar();
                        break;
                    }
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 34;
                        kind = 1;
                        continue;
                    }
                    if (current >= 49 && current <= 56)
                    {
                        appendChar();
                        state = 35;
                        kind = 1;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 29;
                        kind = 1;
                        continue;
                    }
                    token.kind = 1;
                    break loop;
                case  27:
                    // A leading 2 to 8 is a kind 4 number unless a to h or x follows, which lead
                    // through 11 or 10 to kind 5 text. More digits go to state 6 and a period to
                    // state 7.
                    end = position;
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        kind = 4;
                        state = 6;
                        continue;
                    }
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 11;
                        kind = 4;
                        continue;
                    }
                    if (current == 46)
                    {
                        appendChar();
                        kind = 4;
                        state = 7;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 10;
                        kind = 4;
                        continue;
                    }
                    token.kind = 4;
                    break loop;
                case  28:
                    // B, K, N, Q or R behave like state 26, except a to h goes to 26 and a digit 1
                    // to 8 goes to the non-accepting 9. So "Nf3" passes 28, 26 and 35, while
                    // "N1f3" passes 28, 9, 11 and 12.
                    end = position;
                    if (current >= 65 && current <= 90 || current == 95 || current >= 105 && current <= 119 || current >= 121 && 
                         current <= 122) {
                        appendChar();
                        break;
                    }
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 26;
                        kind = 1;
                        continue;
                    }
                    if (current >= 49 && current <= 56)
                    {
                        appendChar();
                        state = 9;
                        kind = 1;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 29;
                        kind = 1;
                        continue;
                    }
                    token.kind = 1;
                    break loop;
                case  29:
                    // After x, only a to h continues, to 34; any other letter or underscore, x
                    // included, makes a name.
                    end = position;
                    if (current >= 65 && current <= 90 || current == 95 || current >= 105 && current <= 122) {
                        appendChar();
                        break;
                    }
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 34;
                        kind = 1;
                        continue;
                    }
                    token.kind = 1;
                    break loop;
                case  30:
                    // After O, a dash tries the longer forms through 36, 39, 14 and 8. "O-O" and
                    // "O-O-O" are kind 5, while "O-" then a space falls back to the name O.
                    end = position;
                    if (current >= 65 && current <= 90 || current == 95 || current >= 97 && current <= 122) {
                        appendChar();
                        break;
                    }
                    if (current == 45)
                    {
                        appendChar();
                        state = 36;
                        kind = 1;
                        continue;
                    }
                    token.kind = 1;
                    break loop;
                case  31:
                    // A leading 0 is a number unless a dash follows. "0-1" reaches 25 as kind 8,
                    // while "0-0" and "0-0-0" end in 40 and 8 as kind 5.
                    end = position;
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        kind = 4;
                        state = 6;
                        continue;
                    }
                    if (current == 46)
                    {
                        appendChar();
                        kind = 4;
                        state = 7;
                        continue;
                    }
                    if (current == 45)
                    {
                        appendChar();
                        state = 37;
                        kind = 4;
                        continue;
                    }
                    token.kind = 4;
                    break loop;
                case  32:
                    // A leading 1 accepts kind 4 and has the most exits. Digits, a to h, period
                    // and x act as in state 27, a dash goes to 21 and a slash goes to 38.
                    end = position;
                    if (current >= 48 && current <= 57)
                    {
                        appendChar();
                        kind = 4;
                        state = 6;
                        continue;
                    }
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 11;
                        kind = 4;
                        continue;
                    }
                    if (current == 46)
                    {
                        appendChar();
                        kind = 4;
                        state = 7;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 10;
                        kind = 4;
                        continue;
                    }
                    if (current == 45)
                    {
                        appendChar();
                        state = 21;
                        kind = 4;
                        continue;
                    }
                    if (current == 47)
                    {
                        appendChar();
                        state = 38;
                        kind = 4;
                        continue;
                    }
                    token.kind = 4;
                    break loop;
                case  33:
                    if (current == 34 || current == 39)
                    {
                        appendChar();
                        state = 2;
                        continue;
                    }
                    state = 0;
                    continue;
                case  34:
                    // Two letters a to h: any letter keeps a name, while a digit 1 to 8 reaches
                    // 12. So "exd5" ends as kind 5, but "exda" is a name.
                    end = position;
                    if (current >= 65 && current <= 90 || current == 95 || current >= 97 && current <= 122) {
                        appendChar();
                        break;
                    }
                    if (current >= 49 && current <= 56)
                    {
                        appendChar();
                        state = 12;
                        kind = 1;
                        continue;
                    }
                    token.kind = 1;
                    break loop;
                case  35:
                    // A letter a to h then a digit 1 to 8 accepts kind 5. It can be extended by a
                    // to h, by B, N, Q or R, by x, by + or #, or by =.
                    end = position;
                    if (current >= 97 && current <= 104)
                    {
                        appendChar();
                        state = 11;
                        kind = 5;
                        continue;
                    }
                    if (current == 66 || current == 78 || current >= 81 && current <= 82)
                    {
                        appendChar();
                        state = 8;
                        kind = 5;
                        continue;
                    }
                    if (current == 120)
                    {
                        appendChar();
                        state = 10;
                        kind = 5;
                        continue;
                    }
                    if (current == 35 || current == 43)
                    {
                        appendChar();
                        state = 16;
                        kind = 5;
                        continue;
                    }
                    if (current == 61)
                    {
                        appendChar();
                        state = 13;
                        kind = 5;
                        continue;
                    }
                    token.kind = 5;
                    break loop;
                case  36:
                    if (current == 79)
                    {
                        appendChar();
                        state = 39;
                        continue;
                    }
                    state = 0;
                    continue;
                case  37:
                    // After "0-", a 0 goes to 40 for the longer forms and a 1 goes to 25 for
                    // "0-1".
                    if (current == 48)
                    {
                        appendChar();
                        state = 40;
                        continue;
                    }
                    if (current == 49)
                    {
                        appendChar();
                        state = 25;
                        continue;
                    }
                    state = 0;
                    continue;
                case  38:
                    // "1/" must be followed by 2; state 41 then accepts "1/2" as kind 8, and a
                    // dash tries the longer "1/2-1/2".
                    if (current == 50)
                    {
                        appendChar();
                        state = 41;
                        continue;
                    }
                    state = 0;
                    continue;
                case  39:
                    end = position;
                    if (current == 35 || current == 43)
                    {
                        appendChar();
                        state = 16;
                        kind = 5;
                        continue;
                    }
                    if (current == 45)
                    {
                        appendChar();
                        state = 14;
                        kind = 5;
                        continue;
                    }
                    token.kind = 5;
                    break loop;
                case  40:
                    end = position;
                    if (current == 35 || current == 43)
                    {
                        appendChar();
                        state = 16;
                        kind = 5;
                        continue;
                    }
                    if (current == 45)
                    {
                        appendChar();
                        state = 15;
                        kind = 5;
                        continue;
                    }
                    token.kind = 5;
                    break loop;
                case  41:
                    end = position;
                    if (current == 45)
                    {
                        appendChar();
                        state = 22;
                        kind = 8;
                        continue;
                    }
                    token.kind = 8;
                    break loop;
                case  42:
                    // The single character was already consumed by appendChar, so each of these
                    // states ends at once.
                    token.kind = 9;
                    break loop;
                case  43:
                    token.kind = 10;
                    break loop;
                case  44:
                    token.kind = 11;
                    break loop;
                case  45:
                    token.kind = 12;
                    break loop;
                case  46:
                    token.kind = 13;
                    break loop;
                case  47:
                    token.kind = 14;
                    break loop;
                default:
                    continue;
            }
            // a letter continued a name
            kind = 1;
            // Only the cases that end in break rather than continue reach here: 1, 26, 28, 29, 30
            // and 34, each after copying a letter.
            state = 1;
        }
        // Uses only the first length characters, so after a fallback the text is just the accepted
        // prefix.
        token.text = new String(buffer,0,length);
        return token;
    }
    
    public Token nextToken() {
        // A token already linked after lastToken is replayed and becomes the new tail. Otherwise a
        // new one is scanned and returned without being linked into the chain.
        Token tok = lastToken.next;                
        if (tok == null) return scanToken();
        lookahead = lastToken = tok;
        return tok;
    }
}
