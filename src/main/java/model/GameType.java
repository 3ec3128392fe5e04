/*
 * Fen.getRating picks a player's rating by these values, reaching UNTIMED through its default
 * case.
 */
package model;

/**
 * The time controls a server offers for challenges.
 */
public enum GameType {
    UNTIMED, LIGHTNING, BLITZ, STANDARD
}
