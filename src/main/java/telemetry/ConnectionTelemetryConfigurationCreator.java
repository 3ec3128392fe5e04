/*
 * Rebuilds a ConnectionTelemetryConfiguration from a Parcel written as a header followed by fields
 * tagged with numeric ids. createFromParcel reads fields until the parcel position reaches the end
 * offset taken from the header, keeping the last value seen for each id, then passes them all to
 * the constructor. Fields that never appear keep defaults of false, 0 or null.
 */
package telemetry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import parcel.ParcelReader;

public final class ConnectionTelemetryConfigurationCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        boolean methodInvocationTelemetryEnabled = false;
        boolean methodTimingTelemetryEnabled = false;
        int maxMethodInvocationsLogged = 0;
        int[] methodKeyAllowlist = null;
        int[] methodKeyDisallowlist = null;
        RootTelemetryConfiguration rootTelemetryConfiguration = null;
        while (parcel.dataPosition() < end) {
            // Ids map as follows: 1 is the nested root configuration, 2 and 3 are the two
            // booleans, 4 is the allowlist, 5 is the maximum count and 6 is the disallowlist.
            // Unknown ids are skipped, so data with extra fields still parses.
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                if (fieldId != 6) {
                                    ParcelReader.skipField(parcel, header);
                                    continue;
                                }
                                methodKeyDisallowlist = ParcelReader.readIntArray(parcel, header);
                                continue;
                            }
                            maxMethodInvocationsLogged = ParcelReader.readInt(parcel, header);
                            continue;
                        }
                        methodKeyAllowlist = ParcelReader.readIntArray(parcel, header);
                        continue;
                    }
                    methodTimingTelemetryEnabled = ParcelReader.readBoolean(parcel, header);
                    continue;
                }
                methodInvocationTelemetryEnabled = ParcelReader.readBoolean(parcel, header);
                continue;
            }
            rootTelemetryConfiguration = ParcelReader.readParcelable(parcel, header, RootTelemetryConfiguration.CREATOR);
        }
        ParcelReader.finishHeader(parcel, end);
        // The constructor order differs from the id order: the allowlist, id 4, comes before the
        // count, id 5.
        return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, methodInvocationTelemetryEnabled, methodTimingTelemetryEnabled, methodKeyAllowlist, maxMethodInvocationsLogged, methodKeyDisallowlist);
    }

    @Override
    public final Object[] newArray(int size) {
        // Required by Parcelable.Creator to size arrays of this type, and every entry of the new
        // array starts as null.
        return new ConnectionTelemetryConfiguration[size];
    }
}
