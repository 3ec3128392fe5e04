package geometry;

import android.annotation.SuppressLint;

/*
 * 表示三维向量的对象
 */
public class Vector3
{
   public float x;
   public float y;
   public float z;

   /**
    * toArray reuses this array, so callers must copy it if they keep values across changes.
    */
   private final float[] buffer = new float[3];

   public Vector3()
   {
      this.set(0, 0, 0);
   }

   public Vector3(float x, float y, float z)
   {
      this.set(x, y, z);
   }

   public Vector3(Vector3 other)
   {
      this.set(other.x, other.y, other.z);
   }

   // / <summary>
   // / Gets the length of the vector
   // / </summary>
   // / <returns>the vector length (float)</returns>
   public float length()
   {
      return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
   }

   public void set(float x, float y, float z)
   {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   // / <summary>
   // / Copy source to current Vector3
   // / </summary>
   // / <param name="source">source Vector3 </param>
   public void copyFrom(Vector3 source)
   {
      this.set(source.x, source.y, source.z);
   }

   // / <summary>
   // / Add Vector3 v in current Vector3
   // / </summary>
   // / <param name="v">a Vector3 object</param>
   // / <returns>the current Vector3 updated</returns>
   public Vector3 addInPlace(Vector3 v)
   {
      // The in-place methods return this so calls can chain, e.g. v.addInPlace(a).scaleInPlace(2).
      this.x += v.x;
      this.y += v.y;
      this.z += v.z;
      return this;
   }

   // / <summary>
   // / Subtract Vector3 v to current Vector3
   // / </summary>
   // / <param name="v">a Vector3 object</param>
   // / <returns>the current Vector3 updated</returns>
   public Vector3 subtractInPlace(Vector3 v)
   {
      this.x -= v.x;
      this.y -= v.y;
      this.z -= v.z;
      return this;
   }

   // / <summary>
   // / Normalize the current Vector3
   // / </summary>
   // / <returns>the current Vector3 updated</returns>
   public Vector3 normalize()
   {
      float len = (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z
         * this.z);
      // A zero vector stays zero, avoiding a divide by zero that would give NaN. A unit vector is
      // left as is. (0, 3, 4) has length 5 and becomes (0, 0.6, 0.8).
      if (len != 0f && len != 1.0f) {
         float num = 1.0f / len;
         this.x *= num;
         this.y *= num;
         this.z *= num;
      }
      return this;
   }

   // / <summary>
   // / Scaling (multiply by a float) the current Vector3
   // / </summary>
   // / <param name="v">a float value</param>
   // / <returns>the current Vector3 updated</returns>
   public Vector3 scaleInPlace(float v)
   {
      // Scaling by 0 zeroes the vector; a negative factor reverses its direction.
      this.x *= v;
      this.y *= v;
      this.z *= v;
      return this;
   }

   // / <summary>
   // / Writes the components into a reused float array.
   // / </summary>
   // / <returns>A float array of vector components.</returns>
   public float[] toArray()
   {
      buffer[0] = this.x;
      buffer[1] = this.y;
      buffer[2] = this.z;
      return buffer;
   }

   // / <summary>
   // / Clone the current Vector3 to a new one
   // / </summary>
   // / <returns>a new Vector3</returns>
   @Override
   public Vector3 clone()
   {
      return new Vector3(this.x, this.y, this.z);
   }

   @Override
   @SuppressLint("DefaultLocale")
   public String toString()
   {
      return String.format("%f,%f,%f", this.x, this.y,
         this.z);
   }

   // / <summary>
   // / Returns the dot product of two vectors
   // / </summary>
   // / <param name="left">a vector</param>
   // / <param name="right">a vector</param>
   // / <returns>dot product of the two vectors</returns>
   public static float dot(Vector3 left, Vector3 right)
   {
      // (1, 2, 3) dot (4, 5, 6) gives 4 + 10 + 18 = 32.
      return left.x * right.x + left.y * right.y + left.z * right.z;
   }

   // / <summary>
   // / Scaling (multiply by a float) a Vector3
   // / </summary>
   // / <param name="v">a Vector3</param>
   // / <param name="scale">a float</param>
   // / <returns>a new Vector3 scaled</returns>
   public static Vector3 scale(Vector3 v, float scale)
   {
      // The static forms allocate a new vector and never modify their arguments.
      return new Vector3(v.x * scale, v.y * scale, v.z * scale);
   }

   // / <summary>
   // / Add two Vector3
   // / </summary>
   // / <param name="left">a Vector3</param>
   // / <param name="right">a Vector3 object</param>
   // / <returns>a new Vector3</returns>
   public static Vector3 add(Vector3 left, Vector3 right)
   {
      return new Vector3(left.x + right.x, left.y + right.y, left.z + right.z);
   }

   // / <summary>
   // / Subtract two Vector3
   // / </summary>
   // / <param name="left">a Vector3</param>
   // / <param name="right">a Vector3 object</param>
   // / <returns>a new Vector3</returns>
   public static Vector3 subtract(Vector3 left, Vector3 right)
   {
      return new Vector3(left.x - right.x, left.y - right.y, left.z - right.z);
   }

   // / <summary>
   // / Subtract vector "right" from vector "left" and
   // / store the resulting vector of subtraction in vector "out"
   // / </summary>
   // / <param name="out">a Vector3 to store the result of subtraction</param>
   // / <param name="left">a Vector3</param>
   // / <param name="right">a Vector3</param>
   public static void subtractInto(Vector3 out, Vector3 left, Vector3 right)
   {
      // out may be the same object as left or right, because each component is read before it is
      // written.
      out.x = left.x - right.x;
      out.y = left.y - right.y;
      out.z = left.z - right.z;
   }
}
