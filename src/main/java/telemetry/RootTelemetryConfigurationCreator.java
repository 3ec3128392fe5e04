/*
 * Rebuilds a RootTelemetryConfiguration from a Parcel in the same tagged-field form. A header
 * gives the end offset, fields are read until that position, the last value for each id is kept
 * and unknown ids are skipped. Missing fields default to 0 or false. Id 1 holds the version, 2 and
 * 3 the two booleans, 4 the batch period and 5 the batch maximum.
 */
package telemetry;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import parcel.ParcelReader;

public final class RootTelemetryConfigurationCreator
implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int version = 0;
        int batchPeriodMillis = 0;
        boolean methodInvocationTelemetryEnabled = false;
        boolean methodTimingTelemetryEnabled = false;
        int maxMethodInvocationsInBatch = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                ParcelReader.skipField(parcel, header);
                                continue;
                            }
                            maxMethodInvocationsInBatch = ParcelReader.readInt(parcel, header);
                            continue;
                        }
                        batchPeriodMillis = ParcelReader.readInt(parcel, header);
                        continue;
                    }
                    methodTimingTelemetryEnabled = ParcelReader.readBoolean(parcel, header);
                    continue;
                }
                methodInvocationTelemetryEnabled = ParcelReader.readBoolean(parcel, header);
                continue;
            }
            version = ParcelReader.readInt(parcel, header);
        }
        ParcelReader.finishHeader(parcel, end);
        // Example: a parcel holding only id 4 with value 500 gives version 0, both flags false, a
        // batch period of 500 and a maximum of 0.
        return new RootTelemetryConfiguration(version, methodInvocationTelemetryEnabled, methodTimingTelemetryEnabled, batchPeriodMillis, maxMethodInvocationsInBatch);
    }

    @Override
    public final Object[] newArray(int size) {
        // Entries of the new array are null until filled.
        return new RootTelemetryConfiguration[size];
    }
}
