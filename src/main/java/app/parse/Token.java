/*
 * Holds one token: kind, reader offset, line, column, text and successor link.
 */
package app.parse;

class Token {

  int kind, start, column, line; String text; Token next;

}
