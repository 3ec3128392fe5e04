/*
 * Random 64-bit keys for Zobrist hashing of positions, filled once at class load. A fixed-seed
 * Random makes every run produce the same keys.
 */
package chess;

import java.util.Random;

public class ZobristKeys
{
    //squares
    public static long pieceSquareKeys[][] = new long[13][64];
    //castling rights
    public static long castlingKeys[][] = new long[2][2];
    //en passant targets
    public static long enPassantKeys[] = new long[8];
    //side to move
    public static long sideToMoveKey;

    private static long nextKey(final Random rng)
    {
        return rng.nextLong();
    }

    /**
     * Keys are drawn in a fixed order: piece squares, side to move, castling, then en passant.
     * Reordering the loops changes every later key and so every stored hash.
     */
    static
    {
        final Random rng = new Random(0x403);
        for (int p = 0; p < 13; p++)
        {
            for (int i = 0; i < 64; i++)
            {
                // Row 0 stays zero, so XOR-ing its key leaves a hash unchanged.
                if (p > 0)
                {
                    ZobristKeys.pieceSquareKeys[p][i] = nextKey(rng);
                }
                else
                {
                    ZobristKeys.pieceSquareKeys[p][i] = 0;
                }
            }
        }
        ZobristKeys.sideToMoveKey = nextKey(rng);
        for (int c = 0; c < 2; c++)
        {
            for (int s = 0; s < 2; s++)
            {
                ZobristKeys.castlingKeys[c][s] = nextKey(rng);
            }
        }
        for (int i = 0; i < 8; i++)
        {
            ZobristKeys.enPassantKeys[i] = nextKey(rng);
        }
    }
}
