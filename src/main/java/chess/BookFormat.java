/*
 * Names the book formats the code knows; POLYGLOT is the sole constant.
 */
package chess;

public enum BookFormat {
    POLYGLOT
}
