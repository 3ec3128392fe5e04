/*
 * A plain mutable holder of a server game's settings, read and written only through its getters
 * and setters and kept by Game. It carries the same settings fields that Challenge and Seek hold
 * themselves.
 */
package model;

import chess.TimeControl;

/**
 * A server game's settings: speed, clock and whether it is rated or private.
 */
public class GameConfig {
    private boolean privateGame;
    /**
     * Null until set; timed is a separate flag.
     */
    private TimeControl timeControl;
    private boolean timed;
    private boolean rated;
    /**
     * minutes and increment default to 0 and are stored whether or not timed is set.
     */
    private int minutes;
    private int increment;

    public boolean isPrivate() {
        return privateGame;
    }

    public void setPrivate(boolean privateGame) {
        this.privateGame = privateGame;
    }

    public TimeControl getTimeControl() {
        return timeControl;
    }

    public void setTimeControl(TimeControl timeControl) {
        this.timeControl = timeControl;
    }

    public boolean isTimed() {
        return timed;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }
}
