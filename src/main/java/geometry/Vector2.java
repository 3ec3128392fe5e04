/*
 * Mutable 2D float vector; every constructor and copyFrom route through set, and subtract returns
 * a new vector, leaving both arguments unchanged.
 */
package geometry;

import android.annotation.SuppressLint;

/*
 * 表示二维向量的对象
 */
public class Vector2
{
   public float x;
   public float y;

   // Constructors
   public Vector2()
   {
      this.set(0, 0);
   }

   public Vector2(float x, float y)
   {
      this.set(x, y);
   }

   /**
    * Gets the length of the vector
    * @return the vector length (float)
    */
   public float length()
   {
      // Euclidean length computed in double and narrowed to float; (3, 4) gives 5.
      return (float) Math.sqrt(this.x * this.x + this.y * this.y);
   }

   public void set(float x, float y)
   {
      this.x = x;
      this.y = y;
   }

   public void copyFrom(Vector2 source)
   {
      this.set(source.x, source.y);
   }

   @Override
   public Vector2 clone()
   {
      return new Vector2(this.x, this.y);
   }

   @Override
   @SuppressLint("DefaultLocale")
   public String toString()
   {
      // %f uses the default locale and six decimals, so (1.5, 2) prints 1.500000,2.000000 where
      // the decimal mark is a point.
      return String.format("%f,%f", this.x, this.y);
   }

   // Statics
   public static Vector2 subtract(Vector2 left, Vector2 right)
   {
      return new Vector2(
         left.x - right.x, left.y - right.y);
   }
}
