/*
 * Holds one scanned token: its kind, start offset, line, column, text, and a link used to chain
 * tokens.
 */
package tokenizer;

class Token {

    int kind;
    int start;
    int column;
    int line;
    String text;
    Token next;    
}
