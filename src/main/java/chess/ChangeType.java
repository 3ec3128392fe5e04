/*
 * Kinds of BoardChange; inverse turns ADD into REMOVE and back.
 */
package chess;

public enum ChangeType
{
    ADD_PIECE, REMOVE_PIECE, MOVE_PIECE, CHANGE_PIECE
}
