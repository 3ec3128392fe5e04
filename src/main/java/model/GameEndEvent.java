/*
 * A mutable record of a server notice about one game. creating tells a creation notice from an end
 * notice, and result carries the outcome. It is filled through setters and read back through a few
 * getters.
 */
package model;

import chess.TimeControl;

/**
 * A server notice about a game: its creation or its end with the result.
 */
public class GameEndEvent {
    private long gameId;
    private String whiteName;
    private String blackName;
    /**
     * False until setCreating(true), so an event counts as an end notice by default.
     */
    private boolean creating;
    private boolean creationAnnounced;
    private boolean adjourned;
    private boolean rated;
    private TimeControl timeControl;
    private GameResult result;

    public long getGameId() {
        return gameId;
    }

    /**
     * The int game number is widened to the long that getGameId returns.
     */
    public void setGameNumber(int gameNumber) {
        this.gameId = gameNumber;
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

    public boolean isCreating() {
        return creating;
    }

    public void setCreating(boolean creating) {
        this.creating = creating;
    }

    public void setCreationAnnounced(boolean creationAnnounced) {
        this.creationAnnounced = creationAnnounced;
    }

    public boolean isAdjourned() {
        return adjourned;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public void setTimeControl(TimeControl timeControl) {
        this.timeControl = timeControl;
    }

    public GameResult getResult() {
        return result;
    }

    public void setResult(GameResult result) {
        this.result = result;
    }
}
