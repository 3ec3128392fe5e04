/*
 * A mutable record of a takeback offer, filled through setters whose names differ from its
 * getters: setHalfMoves feeds getCount, setFrom feeds getSource and setTo feeds getTarget.
 */
package model;

import chess.PieceColor;

/**
 * A takeback offer: its number on the server, who offers it to whom, how many half-moves, and
 * the user's name and colour in that game.
 */
public class TakebackMessage {
    /**
     * The server's game number, 0 until set.
     */
    private long gameId;
    /**
     * The number of half-moves to take back, 0 until set.
     */
    private int halfMoves;
    private String playerName;
    private String from;
    private String to;
    private PieceColor color;

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public int getCount() {
        return halfMoves;
    }

    public void setHalfMoves(int halfMoves) {
        this.halfMoves = halfMoves;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getSource() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTarget() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public PieceColor getColor() {
        return color;
    }

    public void setColor(PieceColor color) {
        this.color = color;
    }
}
