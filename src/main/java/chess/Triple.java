/*
 * Immutable holder for three long values. The constructors fill them from nothing, one value,
 * three values, another Triple or a model.Square.
 */
package chess;

public class Triple
{
  private final long first;
  private final long second;
  private final long third;

  public Triple()
  {
    first = 0;
    second = 0;
    third = 0;
  }

  public long getThird()
  {
    return third;
  }

  public long getSecond()
  {
    return second;
  }

  public long getFirst()
  {
    return first;
  }

  /**
   * The single value goes into the second slot, so Triple(5) holds (0, 5, 0).
   */
  public Triple(long value)
  {
    second = value;
    first = 0;
    third = 0;
  }

  public Triple(long x, long y, long z)
  {
    this.first = x;
    this.second = y;
    this.third = z;
  }

  public Triple(Triple square)
  {
    first = square.first;
    second = square.second;
    third = square.third;
  }

  public Triple(model.Square square)
  {
    first = square.getFirst();
    second = square.getSecond();
    third = square.getThird();
  }
}
