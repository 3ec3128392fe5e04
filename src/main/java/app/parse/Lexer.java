/*
 * Scans a character stream into tokens using a hand-written state machine. The static block maps
 * each first character to a start state, and scanToken steps through the states, collecting the
 * token text in buffer through appendChar. Every read goes through advance, which keeps current,
 * position, line and column in step. The constructor calls skipBom to load the first character.
 * When a scan runs past the last accepting state, rewind seeks back to the token start and replays
 * up to the longest accepted prefix. nextToken returns a queued successor of lastToken if there is
 * one, and otherwise scans a new token.
 */
package app.parse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Lexer {
  /**
   * Start state for each first character. TokenTable.get returns 0 for any character not listed,
   * which leads straight to state 0 and a kind 15 token.
   */
  static final TokenTable charClasses = new TokenTable();

  static final Map keywords = new HashMap();

  static {
    // Letters that can only begin a plain run of letters go to state 1. The letters a–h, x, O, B,
    // K, N, Q and R get their own start states below, because they can also begin longer forms.
    for (int i = 'A'; i <= 'A'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'C'; i <= 'J'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'L'; i <= 'M'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'P'; i <= 'P'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'S'; i <= 'Z'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = '_'; i <= '_'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'i'; i <= 'w'; i++) {
      charClasses.put(i, 1);
    }
    for (int i = 'y'; i <= 'z'; i++) {
      charClasses.put(i, 1);
    }
    // '9' enters the digit loop in state 6 directly. '2'–'8', '0' and '1' get separate states
    // because each can also begin other forms.
    charClasses.put('9', 6);
    for (int i = 'a'; i <= 'h'; i++) {
      charClasses.put(i, 26);
    }
    for (int i = '2'; i <= '8'; i++) {
      charClasses.put(i, 27);
    }
    for (int i = 'B'; i <= 'B'; i++) {
      charClasses.put(i, 28);
    }
    for (int i = 'K'; i <= 'K'; i++) {
      charClasses.put(i, 28);
    }
    for (int i = 'N'; i <= 'N'; i++) {
      charClasses.put(i, 28);
    }
    for (int i = 'Q'; i <= 'R'; i++) {
      charClasses.put(i, 28);
    }
    charClasses.put('"', 2);
    charClasses.put('{', 4);
    charClasses.put('x', 29);
    charClasses.put('O', 30);
    charClasses.put('0', 31);
    for (int i = '!'; i <= '!'; i++) {
      charClasses.put(i, 17);
    }
    for (int i = '?'; i <= '?'; i++) {
      charClasses.put(i, 17);
    }
    charClasses.put('$', 19);
    charClasses.put('1', 32);
    charClasses.put('*', 25);
    // Each of these six punctuation characters goes to a final state with its own kind, 9 through
    // 14.
    charClasses.put('[', 42);
    charClasses.put(']', 43);
    charClasses.put(',', 44);
    charClasses.put('.', 45);
    charClasses.put('(', 46);
    charClasses.put(')', 47);
    // 65536 is the end-of-input value of current, and state -1 turns it into a kind 0 token.
    charClasses.put(65536, -1);
  }

  Token token;

  /**
   * Code of the character under the cursor; 65536 once input is used up.
   */
  int current;

  /**
   * Reader offset of current, taken just before the read; it supplies token.start and lastPos.
   */
  int position;

  /**
   * advance resets this to 0 at a newline and adds 1 for each character read, so the first
   * character on a line is column 1.
   */
  int column;

  int line;

  int pending;

  Token lastToken;

  Token lookahead;

  /**
   * Count of token characters in buffer; rewind also uses it as the number of characters to
   * replay.
   */
  int length;

  char[] buffer = new char[16];

  public SeekableBuffer reader;

  public Lexer(InputStream stream) {
    this.reader = new SeekableBuffer(stream);
    this.skipBom();
  }

  /**
   * Puts the cursor just after the first length characters of the token. Seeking to token.start
   * and calling advance reloads the first character. line and column are then reset to the token's
   * own values, because the seek does not restore them and advance has changed them. length
   * further advances step past the kept prefix. With length 2, current ends on the token's third
   * character, which the next scan starts from.
   */
  private void rewind() {
    reader.seek(token.start);
    advance();
    line = token.line;
    column = token.column;
    for (int i = 0; i < length; i++) {
      advance();
    }
  }

  /**
   * The buffer is doubled before it can overflow, so the 17th character grows 16 slots to 32. At
   * end of input nothing is stored and the cursor does not move, so the following state sees 65536
   * and ends or fails the token.
   */
  void appendChar() {
    if (length >= buffer.length) {
      char[] tmp = new char[buffer.length * 2];
      System.arraycopy(buffer, 0, tmp, 0, buffer.length);
      buffer = tmp;
    }
    if (current != 65536) {
      buffer[length++] = (char) current;
      advance();
    }
  }

  /**
   * If the first character is 239, the next two must be 187 and 191, the UTF-8 byte order mark;
   * any other pair throws BufferException.
   */
  void skipBom() {
    position = -1;
    line = 1;
    column = 0;
    pending = 0;
    advance();
    if (current == 239) {
      advance();
      int bom1 = current;
      advance();
      int bom2 = current;
      if (bom1 != 187 || bom2 != 191) {
        throw new BufferException("Illegal byte order mark at start of file");
      }
      // After a valid mark, later reads decode UTF-8. Without a mark, the raw reader's values are
      // used directly as characters.
      reader = new Utf8Reader(reader);
      // The three mark bytes had raised the column to 3; zeroing it makes the first real character
      // column 1.
      column = 0;
      advance();
    }

    // Both links point to one empty sentinel whose next is null, so nextToken scans until a
    // successor is linked to it.
    this.lookahead = this.lastToken = new Token();
  }

  void advance() {
    // While queued newlines remain, they are handed out without touching the reader, position,
    // line or column.
    if (pending > 0) {
      current = '\n';
      pending--;
    } else {
      position = reader.position();
      current = reader.read();
      column++;
      // A lone '\r' counts as a newline. In '\r\n' the '\r' is kept as it is and only the '\n'
      // increments line, so each line break counts once.
      if (current == '\r' && reader.peek() != '\n') {
        current = '\n';
      }
      if (current == '\n') {
        line++;
        column = 0;
      }
    }
  }

  /**
   * Skips blanks and line breaks, then runs the state machine from the first character's start
   * state. Each state does one of three things: it consumes a character and moves on, it ends the
   * token with its own kind, or it moves to state 0. lastPos and lastKind hold the end offset and
   * kind of the longest prefix accepted so far, so that state 0 can cut the token back to it.
   */
  Token scanToken() {

    while (true) {

      switch (current) {
        case ' ':
        case '\t':
          advance();
          break;
        case '\r':
          advance();
          break;
        case '\n':
          advance();
          break;
        default:
          // 15 means no accepting state has been passed yet
          int lastKind = 15;
          int lastPos = this.position;

          // The local position holds a character code and shadows the field; this.position is the
          // offset.
          int position = current;
          token = new Token();
          token.start = this.position;
          token.column = column;
          token.line = line;
          // For an unlisted first character such as '#', state 0 is reached with lastKind 15.
          // appendChar below has already consumed that character, so the result is a one-character
          // kind 15 token and scanning still moves forward.
          int state = charClasses.get(position);

          length = 0;
          appendChar();
          loop:
          while (true) {
            switch (state) {
              // End of input gives kind 0 with empty text. current stays 65536, so every later
              // call also returns kind 0.
              case -1:
                token.kind = 0;
                break loop;
              case 0:
                // fall back to the longest accepted prefix
                if (lastKind != 15) {
                  // lastPos is the offset just past the accepted prefix. Example: for "e4="
                  // followed by a space, state 35 records lastPos at '=' with lastKind 5, and
                  // state 13 rejects the space. The token becomes "e4" of kind 5, and '=' begins
                  // the next scan.
                  length = lastPos - token.start;
                  rewind();
                }
                // With no accepted prefix, the token keeps everything consumed except the rejected
                // character. For example, "$x" gives "$" as kind 15, and 'x' is scanned next.
                token.kind = lastKind;
                break loop;
              case 1:
                // Accepting states set lastPos on entry, to the offset of the character not yet
                // consumed, and set lastKind when they consume more. The pair therefore always
                // describes the same prefix.
                lastPos = this.position;
                position = current;
                // Only letters and underscore continue a kind 1 token. A digit ends it, so "abc1"
                // scans as "abc" and then "1".
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'a' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 2:
                position = current;
                // Inside quotes every character stays in the string except '"', '\\', 10 and 13.
                // The value 65536 lies outside every range, so a line break or end of input fails
                // the string. Since no accepting state lies behind it, the result is kind 15
                // holding all the consumed text.
                if (position <= 9 || (position >= 11 && position <= 12) || (position >= 14 && position <= 33) ||
                    (position >= 35 && position <= 91) || (position >= 93 && position <= 65535)) {
                  appendChar();
                  state = 2;
                  continue;
                } else if (position == 34) {
                  appendChar();
                  state = 3;
                  continue;
                } else if (position == 92) {
                  appendChar();
                  state = 33;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              // The closing quote was appended, so the text keeps both delimiters.
              case 3:
                token.kind = 2;
                break loop;
              case 4:
                position = current;
                // Braced text accepts anything except 123 and 125, line breaks included. A nested
                // '{' or end of input fails it to kind 15 with all the consumed text.
                if (position <= 122 || position == 124 || (position >= 126 && position <= 65535)) {
                  appendChar();
                  state = 4;
                  continue;
                } else if (position == 125) {
                  appendChar();
                  state = 5;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 5:
                token.kind = 3;
                break loop;
              case 6:
                lastPos = this.position;
                position = current;
                if (position >= '0' && position <= '9') {
                  appendChar();
                  lastKind = 4;
                  state = 6;
                  continue;
                } else if (position == '.') {
                  appendChar();
                  state = 7;
                  lastKind = 4;
                  continue;
                } else {
                  token.kind = 4;
                  break loop;
                }
              case 7:
                lastPos = this.position;
                position = current;
                if (position == '.') {
                  appendChar();
                  state = 7;
                  lastKind = 4;
                  continue;
                } else {
                  token.kind = 4;
                  break loop;
                }
              case 8:
                lastPos = this.position;
                position = current;
                // A final '#' or '+' on any kind 5 form goes through state 16. State 8 is reached
                // after a B, N, Q or R suffix, or after a third 'O' or '0'.
                if (position == '#' || position == '+') {
                  appendChar();
                  state = 16;
                  lastKind = 5;
                  continue;
                } else {
                  token.kind = 5;
                  break loop;
                }
              // Reached from B, K, N, Q or R followed by 1–8. From here a–h, optionally after 'x',
              // and then 1–8 complete the form, as in "R1a3" (28, 9, 11, 12).
              case 9:
                position = current;
                if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 11;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 10;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 10:
                position = current;
                if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 11;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              // Requires a digit 1–8. States 9, 10, 27, 32 and 35 lead here after a letter a–h.
              case 11:
                position = current;
                if (position >= '1' && position <= '8') {
                  appendChar();
                  state = 12;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 12:
                lastPos = this.position;
                position = current;
                // A letter a–h followed by 1–8 is complete here as kind 5. A B, N, Q or R may
                // follow, optionally after '=', and then '#' or '+'. Example: "exd8=Q" runs 26,
                // 29, 34, 12, 13, 8.
                if (position == 'B' || position == 'N' || position >= 'Q' && position <= 'R') {
                  appendChar();
                  state = 8;
                  lastKind = 5;
                  continue;
                } else if (position == '#' || position == '+') {
                  appendChar();
                  state = 16;
                  lastKind = 5;
                  continue;
                } else if (position == '=') {
                  appendChar();
                  state = 13;
                  lastKind = 5;
                  continue;
                } else {
                  token.kind = 5;
                  break loop;
                }
              case 13:
                position = current;
                // After '=' one of B, N, Q or R is required; otherwise the fallback cuts the token
                // back to before '='.
                if (position == 'B' || position == 'N' || position >= 'Q' && position <= 'R') {
                  appendChar();
                  state = 8;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 14:
                position = current;
                if (position == 'O') {
                  appendChar();
                  state = 8;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 15:
                position = current;
                if (position == '0') {
                  appendChar();
                  state = 8;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 16:
                token.kind = 5;
                break loop;
              case 17:
                lastPos = this.position;
                position = current;
                // A second '!' or '?' makes a two-character kind 6 token through state 18; a third
                // character starts a new token.
                if (position == '!' || position == '?') {
                  appendChar();
                  lastKind = 6;
                  state = 18;
                  continue;
                } else {
                  token.kind = 6;
                  break loop;
                }
              case 18:
                token.kind = 6;
                break loop;
              case 19:
                position = current;
                // '$' needs at least one digit; "$" alone falls back to a one-character kind 15
                // token.
                if (position >= '0' && position <= '9') {
                  appendChar();
                  state = 20;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 20:
                lastPos = this.position;
                position = current;
                if (position >= '0' && position <= '9') {
                  appendChar();
                  state = 20;
                  lastKind = 7;
                  continue;
                } else {
                  token.kind = 7;
                  break loop;
                }
              case 21:
                position = current;
                if (position == '0') {
                  appendChar();
                  state = 25;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              // States 22 to 24 spell "1/2" after "1/2-". Any other character cuts the token back
              // to "1/2", which state 41 had accepted.
              case 22:
                position = current;
                if (position == '1') {
                  appendChar();
                  state = 23;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 23:
                position = current;
                if (position == '/') {
                  appendChar();
                  state = 24;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 24:
                position = current;
                if (position == '2') {
                  appendChar();
                  state = 25;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 25:
                token.kind = 8;
                break loop;
              case 26:
                lastPos = this.position;
                position = current;
                // A letter a–h alone or among other letters gives kind 1, but 1–8 leads to state
                // 35, so "e4" is kind 5 while "eat" is kind 1.
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'i' && position <= 'w' ||
                    position >= 'y' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 34;
                  lastKind = 1;
                  continue;
                } else if (position >= '1' && position <= '8') {
                  appendChar();
                  state = 35;
                  lastKind = 1;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 29;
                  lastKind = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 27:
                lastPos = this.position;
                position = current;
                if (position >= '0' && position <= '9') {
                  appendChar();
                  lastKind = 4;
                  state = 6;
                  continue;
                } else if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 11;
                  lastKind = 4;
                  continue;
                } else if (position == '.') {
                  appendChar();
                  lastKind = 4;
                  state = 7;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 10;
                  lastKind = 4;
                  continue;
                } else {
                  token.kind = 4;
                  break loop;
                }
              case 28:
                lastPos = this.position;
                position = current;
                // With a run of letters the token is kind 1, but a–h, 1–8 or 'x' can lead into a
                // kind 5 form, as in "Nf3" (28, 26, 35) or "Rxe5" (28, 29, 34, 12).
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'i' && position <= 'w' ||
                    position >= 'y' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 26;
                  lastKind = 1;
                  continue;
                } else if (position >= '1' && position <= '8') {
                  appendChar();
                  state = 9;
                  lastKind = 1;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 29;
                  lastKind = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 29:
                lastPos = this.position;
                position = current;
                // Reached on 'x' at the start or after a letter. A letter a–h then goes to state
                // 34, so "xe5" can still complete a kind 5 form.
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'i' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 34;
                  lastKind = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 30:
                lastPos = this.position;
                position = current;
                // A '-' leads toward "O-O" (state 39) and "O-O-O" (states 14 and 8). A bare "O-"
                // falls back to "O" of kind 1.
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'a' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else if (position == '-') {
                  appendChar();
                  state = 36;
                  lastKind = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 31:
                lastPos = this.position;
                position = current;
                // '0' starts a kind 4 number. With '-' it can instead become "0-1" (kind 8,
                // through 37 and 25) or "0-0" and "0-0-0" (kind 5, through 40, 15 and 8).
                if (position >= '0' && position <= '9') {
                  appendChar();
                  lastKind = 4;
                  state = 6;
                  continue;
                } else if (position == '.') {
                  appendChar();
                  lastKind = 4;
                  state = 7;
                  continue;
                } else if (position == '-') {
                  appendChar();
                  state = 37;
                  lastKind = 4;
                  continue;
                } else {
                  token.kind = 4;
                  break loop;
                }
              case 32:
                lastPos = this.position;
                position = current;
                // '1' can become a number, a kind 5 form through a–h or 'x', "1-0" through state
                // 21, or "1/2" and "1/2-1/2" through states 38 and 41.
                if (position >= '0' && position <= '9') {
                  appendChar();
                  lastKind = 4;
                  state = 6;
                  continue;
                } else if (position >= 'a' && position <= 'h') {
                  appendChar();
                  state = 11;
                  lastKind = 4;
                  continue;
                } else if (position == '.') {
                  appendChar();
                  lastKind = 4;
                  state = 7;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 10;
                  lastKind = 4;
                  continue;
                } else if (position == '-') {
                  appendChar();
                  state = 21;
                  lastKind = 4;
                  continue;
                } else if (position == '/') {
                  appendChar();
                  state = 38;
                  lastKind = 4;
                  continue;
                } else {
                  token.kind = 4;
                  break loop;
                }
              case 33:
                position = current;
                if (position == '"' || position == '\'') {
                  appendChar();
                  state = 2;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 34:
                lastPos = this.position;
                position = current;
                // Reached after two letters such as "ab" or "xe". More letters make kind 1, and
                // 1–8 completes a kind 5 form in state 12.
                if (position >= 'A' && position <= 'Z' || position == '_' || position >= 'a' && position <= 'z') {
                  appendChar();
                  lastKind = 1;
                  state = 1;
                  continue;
                } else if (position >= '1' && position <= '8') {
                  appendChar();
                  state = 12;
                  lastKind = 1;
                  continue;
                } else {
                  token.kind = 1;
                  break loop;
                }
              case 35:
                lastPos = this.position;
                position = current;
                // A form like "e4" is already kind 5 here. It can continue with a–h and 1–8
                // ("e2e4"), 'x' ("e4xd5"), a B, N, Q or R suffix, '=', or '#' and '+'.
                if (position >= 'a' && position <= 'h') {
                  appendChar();
                  lastKind = 5;
                  state = 11;
                  continue;
                } else if (position == 'B' || position == 'N' || position >= 'Q' && position <= 'R') {
                  appendChar();
                  state = 8;
                  lastKind = 5;
                  continue;
                } else if (position == 'x') {
                  appendChar();
                  state = 10;
                  lastKind = 5;
                  continue;
                } else if (position == '#' || position == '+') {
                  appendChar();
                  state = 16;
                  lastKind = 5;
                  continue;
                } else if (position == '=') {
                  appendChar();
                  state = 13;
                  lastKind = 5;
                  continue;
                } else {
                  token.kind = 5;
                  break loop;
                }
              case 36:
                position = current;
                if (position == 'O') {
                  appendChar();
                  state = 39;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 37:
                position = current;
                if (position == '0') {
                  appendChar();
                  state = 40;
                  continue;
                } else if (position == '1') {
                  appendChar();
                  state = 25;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 38:
                position = current;
                if (position == '2') {
                  appendChar();
                  state = 41;
                  continue;
                } else {
                  state = 0;
                  continue;
                }
              case 39:
                lastPos = this.position;
                position = current;
                // "O-O" is complete as kind 5. A further '-' needs an 'O' in state 14; otherwise
                // the token falls back to "O-O".
                if (position == '#' || position == '+') {
                  appendChar();
                  state = 16;
                  lastKind = 5;
                  continue;
                } else if (position == '-') {
                  appendChar();
                  state = 14;
                  lastKind = 5;
                  continue;
                } else {
                  token.kind = 5;
                  break loop;
                }
              case 40:
                lastPos = this.position;
                position = current;
                if (position == '#' || position == '+') {
                  appendChar();
                  state = 16;
                  lastKind = 5;
                  continue;
                } else if (position == '-') {
                  appendChar();
                  state = 15;
                  lastKind = 5;
                  continue;
                } else {
                  token.kind = 5;
                  break loop;
                }
              case 41:
                lastPos = this.position;
                position = current;
                if (position == '-') {
                  appendChar();
                  state = 22;
                  lastKind = 8;
                  continue;
                } else {
                  token.kind = 8;
                  break loop;
                }
              case 42:
                token.kind = 9;
                break loop;
              case 43:
                token.kind = 10;
                break loop;
              case 44:
                token.kind = 11;
                break loop;
              case 45:
                token.kind = 12;
                break loop;
              case 46:
                token.kind = 13;
                break loop;
              case 47:
                token.kind = 14;
                break loop;
            }
          }
          // buffer is reused by the next scan, so the text is copied out here. After a fallback it
          // holds only the accepted prefix, because length was shortened.
          token.text = new String(buffer, 0, length);
          return token;
      }
    }
  }

  /**
   * Returns the successor of lastToken if one is queued, and moves lastToken and lookahead to it.
   * Otherwise it scans a new token, which is returned without being linked to or stored in
   * lastToken.
   */
  public Token nextToken() {
    Token next = lastToken.next;
    if (next == null) {
      Token token = scanToken();
      return token;
    } else {
      lastToken = next;
      lookahead = next;
      return next;
    }
  }

}
