/*
 * ArrayList of RadarImage that parcels itself by writing the whole list with writeList and reading
 * it back with readArrayList.
 */
package com.torvozo.salamat.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RadarImageList extends ArrayList<RadarImage> implements Parcelable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RadarImageList createFromParcel(Parcel p) {
            return new RadarImageList(p);
        }

        public RadarImageList[] newArray(int size) {
            return new RadarImageList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(this);
    }

    public RadarImageList(Parcel in) {
        // The RadarImage class loader is passed so each element's CREATOR can be found during
        // unparcelling.
        addAll(in.readArrayList(RadarImage.class.getClassLoader()));
    }

    public RadarImageList() {
        super();
    }
}
