/*
 * A mutable record of a match offer, filled and read through setters and getters. Its settings
 * repeat GameConfig's fields, and whether they have been filled in is judged only by whether
 * timeControl is set, through hasDetails.
 */
package model;

import java.util.Date;

import chess.PieceColor;
import chess.TimeControl;

/**
 * A match offer between two players: its number on the server, who offers it (challenger) to whom
 * (challenged), the challenger's colour and the game's settings.
 */
public class Challenge {
    /**
     * The server's number for the offer, 0 until setId is called.
     */
    private long id;
    private Date date;
    private String challenger;
    private String challenged;
    /**
     * Starts at NONE rather than null, so an offer with no colour given still reports a value.
     */
    private PieceColor color = PieceColor.NONE;
    /**
     * The flags start false, so an offer read without them counts as untimed, unrated and public.
     */
    private boolean timed;
    private boolean rated;
    private boolean privateGame;
    private boolean manualTimeControl;
    private boolean useFormula;
    /**
     * Null until set; hasDetails depends only on this field, not on minutes or increment.
     */
    private TimeControl timeControl;
    /**
     * 0 until set.
     */
    private int minutes;
    private int increment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getChallenger() {
        return challenger;
    }

    public void setChallenger(String challenger) {
        this.challenger = challenger;
    }

    public String getChallenged() {
        return challenged;
    }

    public void setChallenged(String challenged) {
        this.challenged = challenged;
    }

    public PieceColor getColor() {
        return color;
    }

    public void setColor(PieceColor color) {
        this.color = color;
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

    public boolean isPrivate() {
        return privateGame;
    }

    public void setPrivate(boolean privateGame) {
        this.privateGame = privateGame;
    }

    public void setManualTimeControl(boolean manualTimeControl) {
        this.manualTimeControl = manualTimeControl;
    }

    public void setUseFormula(boolean useFormula) {
        this.useFormula = useFormula;
    }

    public TimeControl getTimeControl() {
        return timeControl;
    }

    public void setTimeControl(TimeControl timeControl) {
        this.timeControl = timeControl;
    }

    /**
     * True once the game's settings are known, as for an offer read from the server.
     */
    public boolean hasDetails() {
        return timeControl != null;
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
