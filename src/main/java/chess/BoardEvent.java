/*
 * Lists the kinds of change a board can report: reset, changed, or invalidated.
 */
package chess;

public enum BoardEvent
{
  BOARD_RESET,
  BOARD_CHANGED,
  BOARD_INVALIDATED
}
