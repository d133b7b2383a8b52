/*
 * Holds a latitude and longitude in degrees that can be passed both as a Parcelable and through
 * Java serialization. writeToParcel and the Parcel constructor use the same order, latitude then
 * longitude, and CREATOR rebuilds instances through that constructor.
 */
package com.torvozo.appframe.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GeoLocation implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Helsinki's position in degrees.
	 */
	public static final double HELSINKI_LAT =  60.1708;
	public static final double HELSINKI_LNG =  24.9375;
	
	public double lat;
	public double lng;
	
	public GeoLocation(double lat , double lng) {
		this.lat = lat;
		this.lng = lng;
	}
	
	
	/**
	 * Must read the doubles in the order writeToParcel wrote them, or latitude and longitude swap.
	 */
	public GeoLocation(Parcel parcel) {
		 lat = parcel.readDouble();
		 lng = parcel.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lng);
	}
	
	public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>() {
		
		@Override
		public GeoLocation[] newArray(int size) {
			return new GeoLocation[size];
		}
		
		@Override
		public GeoLocation createFromParcel(Parcel source) {
			return new GeoLocation(source);
		}
	};
}
