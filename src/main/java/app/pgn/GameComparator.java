/*
 * Orders GameInfo records by one field chosen at construction, for sorting lists of games. compare
 * switches on the stored SortOrder and delegates to a private helper, and each descending order
 * reuses the ascending helper with the two arguments swapped. Text fields use String natural
 * order. Dates prefer the parsed date objects and fall back to the raw date strings. Rating orders
 * compare the higher of the two players' parsed ratings.
 */
package app.pgn;

import java.util.Comparator;

public class GameComparator
implements Comparator<GameInfo> {
    /**
     * Fixed for the comparator's lifetime; a null value would make the switch in compare throw
     * NullPointerException, since Java cannot switch on a null enum.
     */
    private final GameInfo.SortOrder sortOrder;

    public GameComparator(GameInfo.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    private int compareBlackPlayers(GameInfo o1, GameInfo o2) {
        return o1.getBlack().compareTo(o2.getBlack());
    }

    /**
     * Date objects are compared only when both games have one; if either is missing, both raw date
     * strings are compared, so a parsed date and an unparsed one are ordered as text.
     */
    private int compareDates(GameInfo o1, GameInfo o2) {
        if (o1.getDate() != null && o2.getDate() != null) {
            return o1.getDate().compareTo(o2.getDate());
        }
        return o1.getDateString().compareTo(o2.getDateString());
    }

    private int compareEvents(GameInfo o1, GameInfo o2) {
        return o1.getEvent().compareTo(o2.getEvent());
    }

    private int compareSites(GameInfo o1, GameInfo o2) {
        return o1.getSite().compareTo(o2.getSite());
    }

    private int compareWhitePlayers(GameInfo o1, GameInfo o2) {
        return o1.getWhite().compareTo(o2.getWhite());
    }

    /**
     * Returns the stronger player's rating, with each side parsed to an int and unparsable or null
     * text counting as 0; for example, "2450" and "?" give max(2450, 0) = 2450.
     */
    private int maxElo(GameInfo gameInfo) {
        int white = 0;
        int black = 0;
        try {
            white = Integer.parseInt(gameInfo.getWhiteElo());
        }
        catch (NumberFormatException numberFormatException) {
            // ratings that are not numbers count as 0
        }
        try {
            black = Integer.parseInt(gameInfo.getBlackElo());
        }
        catch (NumberFormatException numberFormatException) {
            // ratings that are not numbers count as 0
        }
        return Math.max(white, black);
    }

    @Override
    public int compare(GameInfo o1, GameInfo o2) {
        // A null on either side compares as equal instead of throwing.
        if (o1 == null || o2 == null) {
            return 0;
        }
        switch (this.sortOrder) {
            case BLACK_PLAYER_ASC: {
                return this.compareBlackPlayers(o1, o2);
            }
            case BLACK_PLAYER_DESC: {
                return this.compareBlackPlayers(o2, o1);
            }
            case DATE_ASC: {
                return this.compareDates(o1, o2);
            }
            case DATE_DESC: {
                return this.compareDates(o2, o1);
            }
            // Higher rating first: if o1 peaks at 2500 and o2 at 2300, the result is 2300 - 2500 =
            // -200, so o1 sorts before o2.
            case ELO_DESC: {
                return this.maxElo(o2) - this.maxElo(o1);
            }
            case ELO_ASC: {
                return this.maxElo(o1) - this.maxElo(o2);
            }
            case EVENT_ASC: {
                return this.compareEvents(o1, o2);
            }
            case EVENT_DESC: {
                return this.compareEvents(o2, o1);
            }
            case SITE_ASC: {
                return this.compareSites(o1, o2);
            }
            case SITE_DESC: {
                return this.compareSites(o2, o1);
            }
            case WHITE_PLAYER_ASC: {
                return this.compareWhitePlayers(o1, o2);
            }
            case WHITE_PLAYER_DESC: {
                return this.compareWhitePlayers(o2, o1);
            }
        }
        // Reached for any SortOrder value without a case above, which leaves such games unordered
        // relative to each other.
        return 0;
    }
}
