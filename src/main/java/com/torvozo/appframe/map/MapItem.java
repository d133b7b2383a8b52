/*
 * A point plotted on a map, grouped by the maps clustering library and drawn on a time graph,
 * carrying its timestamp, position and marker styling. getPosition builds a LatLng from
 * geoLocation, so geoLocation must be set before the item is clustered. deserializeCompatible
 * turns a serialized string back into items, accepting either a MapItem array or a POI array,
 * which it converts by copying timestamp, tag, distance-meter flag and position.
 */
package com.torvozo.appframe.map;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torvozo.appframe.data.Serializer;
import com.torvozo.appframe.ui.GraphView;
import com.torvozo.maptools.POI;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

public class MapItem implements Serializable, ClusterItem, GraphView.TimeGraphItem {

	private static final String TAG = "MapItem";
	private static final long serialVersionUID = 1L;
	
	public long timestamp;
	public String tag;
	public PointF pixelLocation;
	public GeoLocation geoLocation;
	public int markerType;
	public Bitmap markerBitmap;
	public int markerColor;
	public BitmapDescriptor icon;
	public boolean stale;
	public String group[];
	public int alertDistance;
	public boolean distanceMeter;

	@Override
	public LatLng getPosition() {
		return new LatLng(this.geoLocation.lat, this.geoLocation.lng);
	}

	@Override
	public long getTimeStamp() {
		return this.timestamp;
	}

	/**
	 * Returns null for null or empty input, and for any deserialized object that is neither a
	 * MapItem array nor a POI array.
	 */
	public static MapItem[] deserializeCompatible(String response) {
		if (response == null || response.length() == 0) {
			return null;
		}
		
		MapItem[] p = null;
		Object r = Serializer.deserializeArray(response);
		if (r instanceof MapItem[]) {
			p = (MapItem[]) r;
		} else if (r instanceof POI[]) {
			p = convertPOIArrayToMapItemArray((POI[])r);
		}
		
		return p;
	}

	/**
	 * Fields not copied here keep Java defaults, so converted items have no marker type, bitmap,
	 * icon, group, pixel location or alert distance.
	 */
	private static MapItem[] convertPOIArrayToMapItemArray(POI[] p) {
		MapItem[] mp = new MapItem[p.length];
		for (int i = 0; i < mp.length; i++) {
			mp[i] = new MapItem();
			mp[i].timestamp = p[i].timestamp;
			mp[i].tag = p[i].tag;
			mp[i].distanceMeter = p[i].distanceMeter;
			// Builds a new GeoLocation from the POI's coordinates rather than reusing the POI's
			// location object.
			mp[i].geoLocation = new GeoLocation(p[i].geoLocation.lat, p[i].geoLocation.lng);
		}
		
		return mp;
	}
}
