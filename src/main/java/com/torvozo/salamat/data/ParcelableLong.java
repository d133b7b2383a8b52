/*
 * Wraps a single mutable long so it can be put into a Bundle or Parcel as a Parcelable.
 */
package com.torvozo.salamat.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableLong implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public long data;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the value, which the Parcel constructor reads back with the matching
        // readLong.
        out.writeLong(data);
    }

    public static final Parcelable.Creator<ParcelableLong> CREATOR = new Parcelable.Creator<ParcelableLong>() {
        public ParcelableLong createFromParcel(Parcel p) {
            return new ParcelableLong(p);
        }

        public ParcelableLong[] newArray(int size) {
            return new ParcelableLong[size];
        }
    };

    public ParcelableLong(Parcel in) {
        data = in.readLong();
    }

    public ParcelableLong(long data) {
        this.data = data;
    }

}
