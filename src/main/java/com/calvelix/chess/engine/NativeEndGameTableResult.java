/*
 * Immutable result of an endgame table query, built by native code from raw primitives. The
 * constructor converts the side-to-move flag and an integer outcome code into the app's enums.
 */
package com.calvelix.chess.engine;

import app.engine.TablebaseOutcome;

import chess.PieceColor;

/**
 * This is the result returned by the native library.
 */
public class NativeEndGameTableResult {

    private final String move;
    private final boolean available;
    private final int plyToMate;
    private final PieceColor colorToMove;
    private final TablebaseOutcome type;
    private final int score;

    public NativeEndGameTableResult(String move, boolean available, int type, int plyToMate, boolean isWhiteToMove, int score) {
        this.move = move;
        this.available = available;
        this.plyToMate = plyToMate;
        // True maps to white to move, false to black.
        this.colorToMove = isWhiteToMove ? PieceColor.WHITE : PieceColor.BLACK;

        // Codes 1, 2 and 3 map to Draw, WhiteMates and BlackMates. Every other value, 0 or
        // negative included, becomes None, so any new code from the native side reads as None.
        switch (type) {
            case 1:
                this.type = TablebaseOutcome.Draw;
                break;
            case 2:
                this.type = TablebaseOutcome.WhiteMates;
                break;
            case 3:
                this.type = TablebaseOutcome.BlackMates;
                break;
            default:
                this.type = TablebaseOutcome.None;
                break;
        }

        this.score = score;
    }

    public PieceColor getColorToMove() {
        return colorToMove;
    }

    public String getMove() {
        return move;
    }

    public int getPlyToMate() {
        return plyToMate;
    }

    public int getScore() {
        return score;
    }

    public TablebaseOutcome getType() {
        return type;
    }

    public boolean isAvailable() {
        return available;
    }
}
