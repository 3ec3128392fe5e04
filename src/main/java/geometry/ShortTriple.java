/*
 * Three mutable shorts; int arguments are cast down, so 70000 is stored as 4464.
 */
package geometry;

public class ShortTriple
{
   public short first;
   public short second;
   public short third;

   public ShortTriple(int a, int b, int c)
   {
      this.first = (short) a;
      this.second = (short) b;
      this.third = (short) c;
   }
}
