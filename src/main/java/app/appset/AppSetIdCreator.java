/*
 * Rebuilds a zza object from a Parcel by walking numbered properties up to an end position and
 * keeping two strings, and supplies typed zza arrays for Parcelable array handling.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zza;

import parcel.a_2;

public final class AppSetIdCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int commonPropertiesEnd = a_2.u(parcel);
      String id = null;
      String scope = null;
      // The loop runs until the parcel position reaches the end marker, so properties may arrive
      // in any order, and one that never appears leaves its string null.
      while(parcel.dataPosition() < commonPropertiesEnd) {
         int propertyHeader = a_2.o(parcel);
         int property = a_2.l(propertyHeader);
         switch(property) {
            case 1:
               id = a_2.f(parcel, propertyHeader);
               break;
            case 2:
               scope = a_2.f(parcel, propertyHeader);
               break;
            default:
               a_2.t(parcel, propertyHeader);
         }
      }
      a_2.k(parcel, commonPropertiesEnd);
      return new zza(id, scope);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zza[size];
   }
}
