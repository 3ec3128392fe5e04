/*
 * Serializes fields into an Android Parcel in a tagged layout. Each field begins with an int tag
 * holding the field id in its low 16 bits. Fixed-size values put their byte count in the high 16
 * bits and follow directly. Variable-size values set the high bits to 0xFFFF, write a placeholder
 * length and the payload, then back-patch the length with fillSize. A null value is either omitted
 * or, when withNulls is set, written as a bare tag with size 0. beginHeader and endHeader wrap a
 * whole object the same way, so all fields must be written between those calls, with the returned
 * start position kept.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {
   // 20293 is the field id that marks an object header
   public static int beginHeader(Parcel dest)
   {
      // Keep the returned position and pass it to endHeader after the last field, so the header
      // length spans all fields.
      return ParcelWriter.reserveSizeField(dest, 20293);
   }

   public static void endHeader(Parcel dest, int startPos)
   {
      ParcelWriter.fillSize(dest, startPos);
   }

   public static void writeBoolean(Parcel dest, int fieldId, boolean val)
   {
      // Booleans take a full 4-byte int, 1 for true and 0 for false.
      ParcelWriter.writeTag(dest, fieldId, 4);
      dest.writeInt(val ? 1 : 0);
   }


   public static void writeBundle(Parcel dest, int fieldId, Bundle b, boolean withNulls)
   {
      if (b == null)
      {
         if (withNulls)
         {
            // A size of 0 tells the reader the field is present but null; without withNulls
            // nothing is written, so the field is simply absent.
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }

      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeBundle(b);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeByteArray(Parcel dest, int fieldId, byte[] val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeByteArray(val);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeFloat(Parcel dest, int fieldId, float val)
   {
      ParcelWriter.writeTag(dest, fieldId, 4);
      dest.writeFloat(val);
   }

   public static void writeBinder(Parcel dest, int fieldId, IBinder b, boolean withNulls)
   {
      if (b == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeStrongBinder(b);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeInt(Parcel dest, int fieldId, int val)
   {
      ParcelWriter.writeTag(dest, fieldId, 4);
      dest.writeInt(val);
   }


   public static void writeIntArray(Parcel dest, int fieldId, int[] val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeIntArray(val);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeIntList(Parcel dest, int fieldId, List<Integer> val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         // The payload is the element count followed by each value; a null element throws
         // NullPointerException when unboxed.
         int length = val.size();
         dest.writeInt(length);
         for (int i = 0; i < length; ++i)
         {
            dest.writeInt(val.get(i));
         }
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeLong(Parcel dest, int fieldId, long val)
   {
      // Longs declare a size of 8 bytes.
      ParcelWriter.writeTag(dest, fieldId, 8);
      dest.writeLong(val);
   }

   public static void writeParcelable(Parcel dest, int fieldId, Parcelable val, int flags, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         // The parcelable writes itself inside the reserved length, so everything it writes is
         // counted.
         val.writeToParcel(dest, flags);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeString(Parcel dest, int fieldId, String val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeString(val);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static void writeStringArray(Parcel dest, int fieldId, String[] val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeStringArray(val);
         ParcelWriter.fillSize(dest, startPos);
      }
   }


   public static void writeStringList(Parcel dest, int fieldId, List<String> val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         dest.writeStringList(val);
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static <T extends Parcelable> void writeParcelableArray(Parcel dest, int fieldId, T[] val,
      int flags, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         int length = val.length;
         // The element count comes first; each slot then holds 0 for null, or the element's byte
         // size followed by its data.
         dest.writeInt(length);
         for (int i = 0; i < length; ++i)
         {
            Parcelable p = val[i];
            if (p == null)
            {
               dest.writeInt(0);
            }
            else
            {
               ParcelWriter.writeParcelableWithSize(dest, p, flags);
            }
         }
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   public static <T extends Parcelable> void writeParcelableList(Parcel dest, int fieldId, List<T> val, boolean withNulls)
   {
      if (val == null)
      {
         if (withNulls)
         {
            ParcelWriter.writeTag(dest, fieldId, 0);
         }
      }
      else
      {
         int startPos = ParcelWriter.reserveSizeField(dest, fieldId);
         int length = val.size();
         dest.writeInt(length);
         for (int i = 0; i < length; ++i)
         {
            Parcelable p = val.get(i);
            if (p == null)
            {
               dest.writeInt(0);
            }
            else
            {
               // Elements are written with flags 0, since this method takes no flags argument.
               ParcelWriter.writeParcelableWithSize(dest, p, 0);
            }
         }
         ParcelWriter.fillSize(dest, startPos);
      }
   }

   // Writes a tag with the 0xFFFF size marker and a placeholder size; returns the position after it
   private static int reserveSizeField(Parcel p, int fieldId)
   {
      // For fieldId 5 the tag is 0xFFFF0005; if the tag starts at position 100, the placeholder
      // sits at 104 and 108 is returned.
      p.writeInt(fieldId | 0xFFFF0000);
      p.writeInt(0);
      return p.dataPosition();
   }

   // Goes back to the placeholder written by reserveSizeField and stores the payload size
   private static void fillSize(Parcel p, int position)
   {
      int next = p.dataPosition();
      // The placeholder is the int just before position, so it sits at position - 4. Continuing
      // the example, a 12-byte payload ends at 120 and 12 is written at 104.
      p.setDataPosition(position - 4);
      p.writeInt(next - position);
      // Restoring the end position lets the next field follow the payload instead of overwriting
      // it.
      p.setDataPosition(next);
   }

   // Field id in the low 16 bits, payload size in the high 16 bits
   private static void writeTag(Parcel dest, int fieldId, int type)
   {
      // For fieldId 3 and size 4 the tag is 0x00040003; a fieldId above 0xFFFF would spill into
      // the size bits.
      int tag = fieldId | (type << 16);
      dest.writeInt(tag);
   }

   // Writes a presence flag, then overwrites it with the size of the written parcelable
   private static <T extends Parcelable>void writeParcelableWithSize(Parcel p, T t, int flags)
   {
      final int begin = p.dataPosition();
      // The 1 only reserves the int slot that is overwritten below with the payload byte count.
      p.writeInt(1);
      final int starting = p.dataPosition();
      t.writeToParcel(p, flags);
      final int ending = p.dataPosition();
      p.setDataPosition(begin);
      // ending - starting excludes the size int itself: a parcelable writing 8 bytes from position
      // 40 records 8 at 36.
      p.writeInt(ending - starting);
      p.setDataPosition(ending);
   }
}
