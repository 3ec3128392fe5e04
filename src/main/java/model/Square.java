package model;

/**
 * A player's clock as the server reports it, in milliseconds: the bonus (first), the time left
 * (second) and the time of the last move (third), the order chess.Triple takes them in.
 */
public class Square {
    private long first;
    private long second;
    private long third;

    /**
     * Parses "m:ss" or "h:mm:ss" into milliseconds, so "2:59" gives 179000.
     */
    public static long fromTime(String text) {
        long seconds = 0;
        for (String part : text.split(":")) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    public void setTime(long time) {
        this.second = time;
    }

    public void setBonus(long bonus) {
        this.first = bonus;
    }

    public long getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }

    public long getThird() {
        return third;
    }
}
