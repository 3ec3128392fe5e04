/*
 * Maps each piece set to id constants for its menu icon, its label and the image of each piece.
 * getPieceResId dispatches on the set to a private table from Piece to id. ALPHA_EAD_01 has no
 * table of its own and falls through to resIdForSize, which picks among small, medium and large
 * tables by square width. Each table returns 0 for any Piece it does not list. getDefaultOffset
 * and getDefaultScale give the same drawing adjustments for every set.
 */
package fenvitra;

import app.chess.EndgameType;
import app.chess.StringIds;

import chess.Piece;

public enum PieceSet {
    WOOD_01,
    PLASTIC_01,
    ADVENTURER,
    ALPHA_EAD_01,
    CONDAL,
    LEIPZIG,
    MAYA,
    MEDIEVAL,
    MAGNETIC
    ;

    /**
     * The icon id is the same constant as that set's white king image, e.g. MAGNETIC gives
     * EndgameType.z0 just as magneticResId does for WHITE_KING, and ALPHA_EAD_01 gives O1, its
     * large-size king.
     */
    public int getIconResId(){
        switch (this) {
            case MAGNETIC: return EndgameType.z0;
            case CONDAL: return EndgameType.B;
            case WOOD_01: return EndgameType.N1;
            case PLASTIC_01: return EndgameType.M1;
            case ALPHA_EAD_01: return EndgameType.O1;
            case LEIPZIG: return  EndgameType.l0;
            case ADVENTURER: return EndgameType.h;
            case MAYA: return EndgameType.L0;
            case MEDIEVAL: return EndgameType.X0;
            default: return 0;
        }
    }
    /**
     * Returns each set's display name id from StringIds; all nine constants have a case, so the
     * default branch is reached only by a constant added without one.
     */
    public int getLabelResId(){
        switch (this) {
            case MAGNETIC: return StringIds.H5;
            case CONDAL: return StringIds.F5;
            case WOOD_01: return StringIds.L5;
            case PLASTIC_01: return StringIds.K5;
            case ALPHA_EAD_01: return StringIds.E5;
            case LEIPZIG: return StringIds.G5;
            case ADVENTURER: return StringIds.D5;
            case MAYA: return StringIds.I5;
            case MEDIEVAL: return StringIds.J5;
            default: return 0;
        }
    }


    /**
     * Large-size table for ALPHA_EAD_01, chosen by resIdForSize for squares wider than 90.
     */
    private static int largeResId(Piece piece) {
        switch (piece) {
            case WHITE_KING: return EndgameType.O1;
            case WHITE_QUEEN: return EndgameType.d2;
            case WHITE_BISHOP: return EndgameType.J1;
            case WHITE_KNIGHT: return EndgameType.T1;
            case WHITE_ROOK: return EndgameType.i2;
            case WHITE_PAWN: return EndgameType.Y1;
            case BLACK_KING: return EndgameType.j1;
            case BLACK_QUEEN: return EndgameType.y1;
            case BLACK_BISHOP: return EndgameType.e1;
            case BLACK_KNIGHT: return EndgameType.o1;
            case BLACK_ROOK: return EndgameType.D1;
            case BLACK_PAWN: return EndgameType.t1;
            default: return 0;
        }
    }

    /**
     * Small-size table for ALPHA_EAD_01, used when the width is 30 or less, including zero or
     * negative widths.
     */
    private static int smallResId(Piece piece) {
        switch (piece) {
            case WHITE_KING: return EndgameType.P1;
            case WHITE_QUEEN: return EndgameType.e2;
            case WHITE_BISHOP: return EndgameType.K1;
            case WHITE_KNIGHT: return EndgameType.U1;
            case WHITE_ROOK: return EndgameType.j2;
            case WHITE_PAWN: return EndgameType.Z1;
            case BLACK_KING: return EndgameType.k1;
            case BLACK_QUEEN: return EndgameType.z1;
            case BLACK_BISHOP: return EndgameType.f1;
            case BLACK_KNIGHT: return EndgameType.p1;
            case BLACK_ROOK: return EndgameType.E1;
            case BLACK_PAWN: return EndgameType.u1;
            default: return 0;
        }
    }

    /**
     * Medium-size table for ALPHA_EAD_01, used for widths 31 through 90.
     */
    private static int mediumResId(Piece piece) {
        switch (piece) {
            case WHITE_KING: return EndgameType.Q1;
            case WHITE_QUEEN: return EndgameType.f2;
            case WHITE_BISHOP: return EndgameType.L1;
            case WHITE_KNIGHT: return EndgameType.V1;
            case WHITE_ROOK: return EndgameType.k2;
            case WHITE_PAWN: return EndgameType.a2;
            case BLACK_KING: return EndgameType.l1;
            case BLACK_QUEEN: return EndgameType.A1;
            case BLACK_BISHOP: return EndgameType.g1;
            case BLACK_KNIGHT: return EndgameType.q1;
            case BLACK_ROOK: return EndgameType.F1;
            case BLACK_PAWN: return EndgameType.v1;
            default: return 0;
        }
    }
    /**
     * Table for ADVENTURER; the same id comes back for a piece at every width, and its white king
     * entry doubles as the set's icon.
     */
    private static int defaultResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.h;
            case WHITE_QUEEN: return EndgameType.k;
            case WHITE_BISHOP: return EndgameType.g;
            case WHITE_KNIGHT: return EndgameType.i;
            case WHITE_ROOK: return EndgameType.l;
            case WHITE_PAWN: return EndgameType.j;
            case BLACK_KING: return EndgameType.b;
            case BLACK_QUEEN: return EndgameType.e;
            case BLACK_BISHOP: return EndgameType.a;
            case BLACK_KNIGHT: return EndgameType.c;
            case BLACK_ROOK: return EndgameType.f;
            case BLACK_PAWN: return EndgameType.d;
            default: return 0;
        }
    }

    // Picks the image variant that best fits the given square width.
    private static int resIdForSize(Piece piece, int width) {
        // Thresholds are inclusive: width 30 is small, 64 and 90 are medium, and 91 is large.
        if (width <= 30) {
            return smallResId(piece);
        }
        if (width <= 90) {
            return mediumResId(piece);
        }
        return largeResId(piece);
    }

    /**
     * Table for CONDAL covering the six white and six black pieces; the result is the same at
     * every width.
     */
    private static int condalResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.B;
            case WHITE_QUEEN: return EndgameType.E;
            case WHITE_BISHOP: return EndgameType.A;
            case WHITE_KNIGHT: return EndgameType.C;
            case WHITE_ROOK: return EndgameType.F;
            case WHITE_PAWN: return EndgameType.D;
            case BLACK_KING: return EndgameType.v;
            case BLACK_QUEEN: return EndgameType.y;
            case BLACK_BISHOP: return EndgameType.u;
            case BLACK_KNIGHT: return EndgameType.w;
            case BLACK_ROOK: return EndgameType.z;
            case BLACK_PAWN: return EndgameType.x;
            default: return 0;
        }
    }
    /**
     * Table for LEIPZIG, one id per colored piece regardless of width.
     */
    private static int leipzigResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.l0;
            case WHITE_QUEEN: return EndgameType.o0;
            case WHITE_BISHOP: return EndgameType.k0;
            case WHITE_KNIGHT: return EndgameType.m0;
            case WHITE_ROOK: return EndgameType.p0;
            case WHITE_PAWN: return EndgameType.n0;
            case BLACK_KING: return EndgameType.f0;
            case BLACK_QUEEN: return EndgameType.i0;
            case BLACK_BISHOP: return EndgameType.e0;
            case BLACK_KNIGHT: return EndgameType.g0;
            case BLACK_ROOK: return EndgameType.j0;
            case BLACK_PAWN: return EndgameType.h0;
            default: return 0;
        }
    }

    /**
     * Table for MAGNETIC; any Piece outside these twelve cases, such as a non-piece value, yields
     * 0.
     */
    private static int magneticResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.z0;
            case WHITE_QUEEN: return EndgameType.C0;
            case WHITE_BISHOP: return EndgameType.y0;
            case WHITE_KNIGHT: return EndgameType.A0;
            case WHITE_ROOK: return EndgameType.D0;
            case WHITE_PAWN: return EndgameType.B0;
            case BLACK_KING: return EndgameType.t0;
            case BLACK_QUEEN: return EndgameType.w0;
            case BLACK_BISHOP: return EndgameType.s0;
            case BLACK_KNIGHT: return EndgameType.u0;
            case BLACK_ROOK: return EndgameType.x0;
            case BLACK_PAWN: return EndgameType.v0;
            default: return 0;
        }
    }


    /**
     * Table for MAYA, one id per colored piece regardless of width.
     */
    private static int mayaResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.L0;
            case WHITE_QUEEN: return EndgameType.O0;
            case WHITE_BISHOP: return EndgameType.K0;
            case WHITE_KNIGHT: return EndgameType.M0;
            case WHITE_ROOK: return EndgameType.P0;
            case WHITE_PAWN: return EndgameType.N0;
            case BLACK_KING: return EndgameType.F0;
            case BLACK_QUEEN: return EndgameType.I0;
            case BLACK_BISHOP: return EndgameType.E0;
            case BLACK_KNIGHT: return EndgameType.G0;
            case BLACK_ROOK: return EndgameType.J0;
            case BLACK_PAWN: return EndgameType.H0;
            default: return 0;
        }
    }

    /**
     * Table for MEDIEVAL, one id per colored piece regardless of width.
     */
    private static int medievalResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.X0;
            case WHITE_QUEEN: return EndgameType.a1;
            case WHITE_BISHOP: return EndgameType.W0;
            case WHITE_KNIGHT: return EndgameType.Y0;
            case WHITE_ROOK: return EndgameType.b1;
            case WHITE_PAWN: return EndgameType.Z0;
            case BLACK_KING: return EndgameType.R0;
            case BLACK_QUEEN: return EndgameType.U0;
            case BLACK_BISHOP: return EndgameType.Q0;
            case BLACK_KNIGHT: return EndgameType.S0;
            case BLACK_ROOK: return EndgameType.V0;
            case BLACK_PAWN: return EndgameType.T0;
            default: return 0;
        }
    }

    /**
     * Table for PLASTIC_01; its WHITE_KING entry M1 is also what getIconResId returns for this
     * set.
     */
    private static int plasticResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.M1;
            case WHITE_QUEEN: return EndgameType.b2;
            case WHITE_BISHOP: return EndgameType.H1;
            case WHITE_KNIGHT: return EndgameType.R1;
            case WHITE_ROOK: return EndgameType.g2;
            case WHITE_PAWN: return EndgameType.W1;
            case BLACK_KING: return EndgameType.h1;
            case BLACK_QUEEN: return EndgameType.w1;
            case BLACK_BISHOP: return EndgameType.c1;
            case BLACK_KNIGHT: return EndgameType.m1;
            case BLACK_ROOK: return EndgameType.B1;
            case BLACK_PAWN: return EndgameType.r1;
            default: return 0;
        }
    }
    /**
     * Table for WOOD_01; its WHITE_KING entry N1 is also what getIconResId returns for this set.
     */
    private static int woodResId(Piece piece, int width) {
        switch (piece) {
            case WHITE_KING: return EndgameType.N1;
            case WHITE_QUEEN: return EndgameType.c2;
            case WHITE_BISHOP: return EndgameType.I1;
            case WHITE_KNIGHT: return EndgameType.S1;
            case WHITE_ROOK: return EndgameType.h2;
            case WHITE_PAWN: return EndgameType.X1;
            case BLACK_KING: return EndgameType.i1;
            case BLACK_QUEEN: return EndgameType.x1;
            case BLACK_BISHOP: return EndgameType.d1;
            case BLACK_KNIGHT: return EndgameType.n1;
            case BLACK_ROOK: return EndgameType.C1;
            case BLACK_PAWN: return EndgameType.s1;
            default: return 0;
        }
    }

    /**
     * Eight sets have a case here and return from their own single table; only ALPHA_EAD_01
     * reaches the size-based fallback after the switch. A result of 0 means the table has no entry
     * for that piece. Every path switches on the piece, so a null piece throws
     * NullPointerException. Example: ALPHA_EAD_01 with WHITE_QUEEN at width 64 goes to
     * resIdForSize, then mediumResId, giving EndgameType.f2.
     */
    public int getPieceResId(Piece piece, int width) {
        switch (this) {
            case PLASTIC_01: return plasticResId(piece, width);
            case CONDAL: return condalResId(piece, width);
            case WOOD_01: return woodResId(piece, width);
            case LEIPZIG: return leipzigResId(piece, width);
            case ADVENTURER: return defaultResId(piece, width);
            case MAYA: return mayaResId(piece, width);
            case MEDIEVAL: return medievalResId(piece, width);
            case MAGNETIC: return magneticResId(piece, width);
        }
        return resIdForSize(piece, width);
    }
    /**
     * Every branch returns 0, so every set gets an offset of 0.
     */
    public float getDefaultOffset(){
        switch (this) {
            case MAGNETIC: return 0;
            case CONDAL: return 0;
            default: return 0;
        }
    }
    /**
     * Every branch returns 1; the MAGNETIC and CONDAL cases give the same value as the default.
     */
    public float getDefaultScale(){
        switch (this) {
            case MAGNETIC: return 1;
            case CONDAL: return 1;
            default: return 1;
        }
    }
}
