/*
 * A mutable record of one server position, filled through setters by whatever reads the server's
 * messages and read back through getters. Game keeps the latest one, and its getPlayerName and
 * isTurnOf work out who moved and who is to move from sideToMove.
 */
package model;

import java.util.Date;

import chess.PieceColor;
import chess.Move;

/**
 * A position of a server game: FEN, side to move, clocks and the move that led to it.
 */
public class BoardState {
    private int index;
    private Date date;
    private String fen;
    private Move lastMove;
    /**
     * Null until set, in which case Game.isTurnOf is false for both players and Game.getPlayerName
     * gives White.
     */
    private PieceColor sideToMove;
    /**
     * Stored separately from moveNumber; nothing here keeps the two consistent.
     */
    private int ply;
    private int moveNumber;
    /**
     * Each side's clock as a Square, which holds the remaining time, the bonus and the listed
     * clock in milliseconds.
     */
    private Square whiteClock;
    private Square blackClock;
    private String moves;
    private int whiteTakeback;
    private int blackTakeback;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFen() {
        return fen;
    }

    public void setFen(String fen) {
        this.fen = fen;
    }

    public Move getLastMove() {
        return lastMove;
    }

    public void setLastMove(Move lastMove) {
        this.lastMove = lastMove;
    }

    public PieceColor getSideToMove() {
        return sideToMove;
    }

    public void setSideToMove(PieceColor sideToMove) {
        this.sideToMove = sideToMove;
    }

    public int getPly() {
        return ply;
    }

    public void setPly(int ply) {
        this.ply = ply;
    }

    public int getMoveNumber() {
        return moveNumber;
    }

    public void setMoveNumber(int moveNumber) {
        this.moveNumber = moveNumber;
    }

    public Square getWhiteClock() {
        return whiteClock;
    }

    public void setWhiteClock(Square whiteClock) {
        this.whiteClock = whiteClock;
    }

    public Square getBlackClock() {
        return blackClock;
    }

    public void setBlackClock(Square blackClock) {
        this.blackClock = blackClock;
    }

    /**
     * The moves so far as comma-separated simple algebraic ("e2e4,e7e5"), when the server sends
     * them; style-12 positions do not, so it stays null and the game follows the last move or FEN.
     */
    public String getMoves() {
        return moves;
    }

    /**
     * Half-moves White asks to take back, when the server sends the count with the position.
     */
    public int getWhiteTakeback() {
        return whiteTakeback;
    }

    public int getBlackTakeback() {
        return blackTakeback;
    }
}
