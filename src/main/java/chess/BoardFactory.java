/*
 * Static helpers that each build a ChessGame, from a name and ranges, from a GameSnapshot, or from
 * ranges alone.
 */
package chess;

public class BoardFactory
{
  public static Board createNamed(String name, Triple size, Triple occupied)
  {
    return new ChessGame(name, size, occupied);
  }

  public static Board createWithRules(GameSnapshot rules)
  {
    return new ChessGame(rules);
  }

  public static Board createInRange(Triple size, Triple occupied)
  {
    return new ChessGame(size, occupied);
  }
}
