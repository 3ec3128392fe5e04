/*
 * Holds three millisecond values that are set separately and read back under generic names, and
 * converts clock text to milliseconds.
 */
package model;

/**
 * A server clock: remaining time, bonus and the clock shown in a game listing, in milliseconds.
 * chess.Triple reads it as first = bonus, second = time, third = clock.
 */
public class Square
{
  private long time;
  private long bonus;
  private long clock;

  public void setTime(long time)
  {
    this.time = time;
  }

  public void setBonus(long bonus)
  {
    this.bonus = bonus;
  }

  public void setClock(long clock)
  {
    this.clock = clock;
  }

  public long getFirst()
  {
    return bonus;
  }

  public long getSecond()
  {
    return time;
  }

  public long getThird()
  {
    return clock;
  }

  /**
   * Clock text "m:ss" or "h:mm:ss" in milliseconds.
   */
  public static long fromTime(String text)
  {
    long seconds = 0;
    // Each part shifts the total one base-60 place: "1:05" gives 65 s and "1:02:03" gives 3723 s.
    // A part that is not a number throws NumberFormatException.
    for (String part : text.trim().split(":"))
      seconds = seconds * 60 + Long.parseLong(part);
    return seconds * 1000L;
  }
}
