/*
 * A mutable player record. The full constructor fills everything except name, and the empty one
 * fills nothing and leaves the fields to setName. getValue picks the identifier to send,
 * preferring username over name, and getRating chooses one of the four stored ratings by GameType.
 */
package model;

import chess.PlayerStatus;
import chess.PlayerType;

/**
 * A player on a chess server (callers name this record Fen): the username the server knows the
 * player by, a name where one is given, rating per speed, status, account type and whether the
 * user follows them.
 */
public class Fen {
    private long id;
    private String name;
    private String username;
    private int standardRating;
    private int blitzRating;
    private int lightningRating;
    private int untimedRating;
    private PlayerStatus status;
    private PlayerType type;
    /**
     * Has no setter, so it keeps the constructor's value.
     */
    private boolean favourite;

    /**
     * Leaves username null, so getValue returns whatever setName stores, and all ratings stay 0.
     */
    public Fen() {
    }

    /**
     * Name stays null here, so getValue returns the username passed in.
     */
    public Fen(long id, String username, int standardRating, int blitzRating, int lightningRating, int untimedRating, PlayerStatus status, PlayerType type, boolean favourite) {
        this.id = id;
        this.username = username;
        this.standardRating = standardRating;
        this.blitzRating = blitzRating;
        this.lightningRating = lightningRating;
        this.untimedRating = untimedRating;
        this.status = status;
        this.type = type;
        this.favourite = favourite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The name a server is sent for this player: the username, or the name given with setName
     * for a player known only by name.
     */
    public String getValue() {
        return username != null ? username : name;
    }

    public int getStandardRating() {
        return standardRating;
    }

    public int getBlitzRating() {
        return blitzRating;
    }

    public int getLightningRating() {
        return lightningRating;
    }

    public int getUntimedRating() {
        return untimedRating;
    }

    /** The rating for the given time control; untimed for any other. */
    public int getRating(GameType controls) {
        // GameType.UNTIMED reaches the default case; a null controls throws NullPointerException,
        // as any switch on an enum does.
        switch (controls) {
            case LIGHTNING:
                return lightningRating;
            case BLITZ:
                return blitzRating;
            case STANDARD:
                return standardRating;
            default:
                return untimedRating;
        }
    }

    public PlayerStatus getStatus() {
        return status;
    }

    public PlayerType getType() {
        return type;
    }

    public boolean isFavourite() {
        return favourite;
    }
}
