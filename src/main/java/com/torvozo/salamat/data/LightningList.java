/*
 * Parcelable list of map items used as the lightning query payload; it writes itself with
 * Parcel.writeList and reads itself back with readArrayList.
 */
package com.torvozo.salamat.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvozo.appframe.map.MapItemList;

public class LightningList extends MapItemList implements Parcelable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LightningList createFromParcel(Parcel p) {
            return new LightningList(p);
        }

        public LightningList[] newArray(int size) {
            return new LightningList[size];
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

    public LightningList(Parcel in) {
        // Lightning's class loader lets the parcel find Lightning.CREATOR when rebuilding each
        // element, and the elements keep their order.
        addAll(in.readArrayList(Lightning.class.getClassLoader()));
    }

    public LightningList() {
        super();
    }
}
