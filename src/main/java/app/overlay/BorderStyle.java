/*
 * Chooses whether a move indicator draws square borders, its arrow, both or neither.
 */
package app.overlay;

public enum BorderStyle {
    NONE, BORDER, ARROW, BORDER_AND_ARROW
}
