/*
 * A mutable record of one seek ad, built either empty and filled through setters or all at once
 * through the full constructor, then read through getters. It holds the seeker, their optional
 * rating, the wanted colour and clock, and the lowest and highest opponent rating accepted.
 */
package model;

import java.util.Date;

import chess.PieceColor;
import chess.TimeControl;

/**
 * A seek ad: its number on the server, who seeks (and their rating, null when unknown), the
 * colour and game settings they ask for and the opponents' rating range.
 */
public class Seek {
    private long id;
    private Date created;
    private String username;
    /**
     * Boxed so it can be null; unboxing a null into an int throws NullPointerException.
     */
    private Integer rating;
    private TimeControl timeControl;
    /**
     * Null until set, unlike Challenge, whose colour starts at NONE.
     */
    private PieceColor color;
    private boolean timed;
    private boolean rated;
    private boolean privateGame;
    private boolean manualTimeControl;
    private boolean useFormula;
    private int minutes;
    private int increment;
    /**
     * The accepted range of opponent ratings; both bounds are 0 until set.
     */
    private int minRating;
    private int maxRating;

    /**
     * Leaves every object field null, every number 0 and every flag false.
     */
    public Seek() {
    }

    /**
     * manualTimeControl and useFormula are not among the arguments, so they stay false until their
     * setters run.
     */
    public Seek(long id, Date created, String username, Integer rating, TimeControl timeControl, PieceColor color, boolean timed, boolean rated, boolean privateGame, int minutes, int increment, int minRating, int maxRating) {
        this.id = id;
        this.created = created;
        this.username = username;
        this.rating = rating;
        this.timeControl = timeControl;
        this.color = color;
        this.timed = timed;
        this.rated = rated;
        this.privateGame = privateGame;
        this.minutes = minutes;
        this.increment = increment;
        this.minRating = minRating;
        this.maxRating = maxRating;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public TimeControl getTimeControl() {
        return timeControl;
    }

    public void setTimeControl(TimeControl timeControl) {
        this.timeControl = timeControl;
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

    public int getMinRating() {
        return minRating;
    }

    public void setMinRating(int minRating) {
        this.minRating = minRating;
    }

    public int getMaxRating() {
        return maxRating;
    }

    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
    }
}
