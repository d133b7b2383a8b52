/*
 * Pairs a timestamp with an image file path and parcels both. The timestamp is written first and
 * the path second, and the Parcel constructor must read them in that same order.
 */
package com.torvozo.salamat.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RadarImage implements android.os.Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp);
        out.writeString(absolutePath);
    }

    public static final Parcelable.Creator<RadarImage> CREATOR = new Parcelable.Creator<RadarImage>() {
        public RadarImage createFromParcel(Parcel p) {
            return new RadarImage(p);
        }

        public RadarImage[] newArray(int size) {
            return new RadarImage[size];
        }
    };

    public RadarImage(Parcel in) {
        timestamp = in.readLong();
        absolutePath = in.readString();
    }

    /**
     * Leaves timestamp at 0 and absolutePath null until the fields are set.
     */
    public RadarImage() {
    }

    /**
     * The argument order differs from the parcel order: path first, then timestamp.
     */
    public RadarImage(String absolutePath, long timestamp) {
        this.absolutePath = absolutePath;
        this.timestamp = timestamp;
    }

    public long timestamp;
    // The absolute path to the actual image.
    public String absolutePath;
}
