/*
 * Mutable float point; the no-argument constructor starts at the origin and clone copies both
 * fields.
 */
package geometry;

public class PointF
{
   public float x;
   public float y;

   public PointF()
   {
      this(0, 0);
   }

   public PointF(float x, float y)
   {
      this.x = x;
      this.y = y;
   }

   @Override
   public PointF clone()
   {
      return new PointF(this.x, this.y);
   }
}
