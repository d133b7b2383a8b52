/*
 * Map item for one lightning strike, holding a timestamp and a position in fields inherited from
 * MapItem. It is parcelable so lists of strikes can cross intents. setMarkers styles a whole list
 * after parsing.
 */
package com.torvozo.salamat.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.MapItemList;
import com.torvozo.appframe.map.MapItemMarkerType;
import com.torvozo.appframe.ui.GraphView;

public class Lightning extends MapItem implements Parcelable {

    private static final long serialVersionUID = 1L;

    public static final Parcelable.Creator<Lightning> CREATOR = new Parcelable.Creator<Lightning>() {
        public Lightning createFromParcel(Parcel p) {
            return new Lightning(p);
        }

        public Lightning[] newArray(int size) {
            return new Lightning[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor: timestamp, geo position, pixel
        // position.
        out.writeLong(timestamp);
        out.writeParcelable(geoLocation, flags);
        out.writeParcelable(pixelLocation, flags);
    }

    public Lightning(Parcel in) {
        timestamp = in.readLong();
        geoLocation = in.readParcelable(GeoLocation.class.getClassLoader());
        pixelLocation = in.readParcelable(PointF.class.getClassLoader());
    }

    /**
     * pixelLocation is left unset here.
     */
    public Lightning(long time, GeoLocation position) {
        timestamp = time;
        geoLocation = position;
    }

    /**
     * Every item with a nonzero timestamp becomes a dot, coloured by GraphView from its timestamp
     * against currentTimeSec. Items with timestamp 0 keep their existing marker settings. Works on
     * any MapItem in the list, not only Lightning.
     */
    public static void setMarkers(MapItemList items, long currentTimeSec) {
        for (MapItem item : items) {
            if (item.timestamp != 0L) {
                item.markerType = MapItemMarkerType.Dot;
                item.markerColor = GraphView.getDefaultMarkerColor(item.timestamp, currentTimeSec);
            }
        }
    }
}
