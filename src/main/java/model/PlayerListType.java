/*
 * Filter values only; nothing in this enum decides which players match.
 */
package model;

/**
 * Which players a players list request keeps.
 */
public enum PlayerListType {
    ALL, AVAILABLE, BUSY, INACTIVE, COMPUTER, FAVOURITES
}
