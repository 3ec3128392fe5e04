/*
 * Step offsets on a board indexed 16 squares per rank: ±16 is one rank, ±1 one file; queen and
 * king share the eight single steps.
 */
package chess;

public final class Directions
{

    public static final int[] knightOffsets =
    {
        -33, -31, -18, -14, 14, 18, 31, 33
    };
    public static final int[] bishopOffsets =
    {
        -17, -15, 15, 17
    };
    public static final int[] rookOffsets =
    {
        -16, -1, 1, 16
    };
    public static final int[] kingOffsets =
    {
        -17, -16, -15, -1, 1, 15, 16, 17
    };
    public static final int[] queenOffsets =
    {
        -17, -16, -15, -1, 1, 15, 16, 17
    };
}
