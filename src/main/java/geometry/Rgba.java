/*
 * A mutable colour with four public float channels that callers may read and set directly.
 * copyFrom takes another colour's values, and toArray packs them into the shared buffer in red,
 * green, blue, alpha order.
 */
package geometry;

import android.annotation.SuppressLint;

/*
 * 表示颜色的对象，包含r、g、b、a四个float分量
 */
public class Rgba
{
   /**
    * No range is enforced on any channel.
    */
   public float red;
   public float green;
   public float blue;
   public float alpha;

   /**
    * toArray returns this same array on every call, so earlier results change when it is called
    * again.
    */
   private final float[] buffer = new float[4];

   // Constructors

   public Rgba(float r, float g, float b, float a)
   {
      this.setChannels(r, g, b, a);
   }

   private void setChannels(float r, float g, float b, float a)
   {
      this.red = r;
      this.green = g;
      this.blue = b;
      this.alpha = a;
   }

   public void copyFrom(Rgba other)
   {
      // Copies the four values, so later changes to other do not reach this colour.
      this.setChannels(other.red, other.green, other.blue, other.alpha);
   }

   public float[] toArray()
   {
      buffer[0] = this.red;
      buffer[1] = this.green;
      buffer[2] = this.blue;
      buffer[3] = this.alpha;
      return buffer;
   }

   @Override
   @SuppressLint("DefaultLocale")
   public String toString()
   {
      // DefaultLocale is suppressed, so the decimal separator follows the device locale.
      return String.format("r:%f g:%f b:%f a:%f",
         red, green, blue, alpha);
   }
}
