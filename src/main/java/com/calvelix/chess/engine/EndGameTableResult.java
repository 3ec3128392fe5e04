package com.calvelix.chess.engine;

import app.engine.TablebaseOutcome;

import chess.PieceColor;

/**
 * Fields are assigned only in the constructor and have no setters.
 */
public class EndGameTableResult {

    // information pulled from the endgame tables
    private String move;
    private boolean available;
    private TablebaseOutcome type;
    private int plyToMate;
    private PieceColor colorToMove;
    private int score;

    /**
     * Holding class for information pulled from the end game tables.
     * @param move                    - move from the table
     * @param available               - whether a result is available
     * @param typeCode                - 1 draw, 2 white mates, 3 black mates, anything else none
     * @param plyToMate               - plys to mate
     * @param whiteToMove             - true if white is to move, false for black
     * @param score                   - evaluation score
     */
    public EndGameTableResult(String move, boolean available, int typeCode, int plyToMate, boolean whiteToMove, int score) {
        this.move = move;
        // Stored independently of typeCode, so an available result may still have outcome None.
        this.available = available;
        this.plyToMate = plyToMate;
        // Only WHITE or BLACK can result; there is no value for an unknown side to move.
        this.colorToMove = whiteToMove ? PieceColor.WHITE : PieceColor.BLACK;
        // Codes outside 1 to 3, including 0 and negatives, fall through to None instead of
        // throwing, so type is never null.
        switch (typeCode) {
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

    public String getMove() {
        return move;
    }

    public boolean isAvailable() {
        return available;
    }

    public TablebaseOutcome getType() {
        return type;
    }

    public int getPlyToMate() {
        return plyToMate;
    }

    public PieceColor getColorToMove() {
        return colorToMove;
    }

    public int getScore() {
        return score;
    }
}
