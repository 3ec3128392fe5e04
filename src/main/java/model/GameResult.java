/*
 * A plain mutable holder of a game's outcome, filled through setters and read through getters;
 * Game and GameEndEvent each keep one.
 */
package model;

import chess.GameEndReason;

/**
 * How a server game ended: the player the end notice names, its text, the reason and the score.
 */
public class GameResult {
    private String playerName;
    private String message;
    private GameEndReason reason;
    /**
     * Kept as the text it is given; nothing here parses it.
     */
    private String score;

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public GameEndReason getReason() {
        return reason;
    }

    public void setReason(GameEndReason reason) {
        this.reason = reason;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
