/*
 * A mutable record of one server game, with helpers that answer questions about its players by
 * name. The player names and the latest BoardState can each be set under two method names.
 * hasPlayer, getOpponentName, getPlayerName and isTurnOf compare names ignoring case and read the
 * side to move from that position.
 */
package model;

import java.util.Date;

import chess.PieceColor;

/**
 * A game on a chess server: its number, players, settings, latest position and result.
 */
public class Game {
    /**
     * Also written by setTimestamp.
     */
    private long id;
    private String whiteName;
    private String blackName;
    private int whiteRating;
    private int blackRating;
    private boolean complete;
    private Date date;
    private GameConfig config;
    private BoardState position;
    private GameResult result;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The position reader's name for the game number (style-12's game field).
     */
    public void setTimestamp(long timestamp) {
        this.id = timestamp;
    }

    public String getWhiteName() {
        return whiteName;
    }

    public void setWhiteName(String whiteName) {
        this.whiteName = whiteName;
    }

    public String getBlackName() {
        return blackName;
    }

    public void setBlackName(String blackName) {
        this.blackName = blackName;
    }

    /**
     * The position reader's names for the players: the event is White's, the site Black's (the
     * style-12 fields they are read from).
     */
    public void setEvent(String event) {
        this.whiteName = event;
    }

    public void setSite(String site) {
        this.blackName = site;
    }

    public int getWhiteRating() {
        return whiteRating;
    }

    public void setWhiteRating(int whiteRating) {
        this.whiteRating = whiteRating;
    }

    public int getBlackRating() {
        return blackRating;
    }

    public void setBlackRating(int blackRating) {
        this.blackRating = blackRating;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Date getDate() {
        return date;
    }

    public GameConfig getConfig() {
        return config;
    }

    public void setConfig(GameConfig config) {
        this.config = config;
    }

    public BoardState getPosition() {
        return position;
    }

    public void setPosition(BoardState position) {
        this.position = position;
    }

    /**
     * Same as setPosition; both replace the one position field.
     */
    public void setBoardState(BoardState boardState) {
        this.position = boardState;
    }

    public GameResult getResult() {
        return result;
    }

    public void setResult(GameResult result) {
        this.result = result;
    }

    /**
     * Names are compared ignoring case, as the server's listings do not keep one casing.
     */
    public boolean hasPlayer(String name) {
        // A null name throws NullPointerException, while a null player name simply fails to match.
        return name.equalsIgnoreCase(whiteName) || name.equalsIgnoreCase(blackName);
    }

    /**
     * The other player of the game; for a name that does not play in it, White.
     */
    public String getOpponentName(String name) {
        // With White "white1" and Black "black1", "WHITE1" gives "black1", and both "black1" and
        // "other" give "white1".
        return name.equalsIgnoreCase(whiteName) ? blackName : whiteName;
    }

    /**
     * The player who made the last move, who is not to move in the latest position: the one a
     * takeback just after their move is asked for by. White before any position.
     */
    public String getPlayerName() {
        // Side WHITE gives blackName; BLACK, NONE or a null side gives whiteName.
        return (position != null && position.getSideToMove() == PieceColor.WHITE) ? blackName : whiteName;
    }

    /**
     * True when the player of that name has the move in the latest position.
     */
    public boolean isTurnOf(String name) {
        // With no position yet, nobody has the move.
        if (position == null) {
            return false;
        }
        PieceColor side = position.getSideToMove();
        // Any side other than WHITE or BLACK gives false for every name.
        return (side == PieceColor.WHITE && name.equalsIgnoreCase(whiteName)) || (side == PieceColor.BLACK && name.equalsIgnoreCase(blackName));
    }
}
