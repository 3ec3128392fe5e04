/*
 * Rebuilds a zzc object from a Parcel by walking numbered properties up to an end position,
 * keeping a string and an int, and supplies typed zzc arrays.
 */
package app.appset;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.appset.zzc;

import parcel.a_2;

public final class AppSetIdWithScopeCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int commonPropertiesEnd = a_2.u(parcel);
      String id = null;
      int i = 0;
      // Properties are matched by number, not position; a missing property 1 leaves id null and a
      // missing property 2 leaves i at 0.
      while(parcel.dataPosition() < commonPropertiesEnd) {
         int propertyHeader = a_2.o(parcel);
         switch(a_2.l(propertyHeader)) {
            case 1:
               id = a_2.f(parcel, propertyHeader);
               break;
            case 2:
               i = a_2.q(parcel, propertyHeader);
               break;
            default:
               a_2.t(parcel, propertyHeader);
         }
      }
      a_2.k(parcel, commonPropertiesEnd);
      return new zzc(id, i);
   }

   @Override
   public final Object[] newArray(int i) {
      return new zzc[i];
   }
}
