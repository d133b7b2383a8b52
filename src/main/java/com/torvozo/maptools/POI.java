package com.torvozo.maptools;

import com.torvozo.appframe.map.GeoLocation;

import java.io.Serializable;

/**
 * A saved location as older releases stored it. MapItem.deserializeCompatible reads arrays of it.
 */
public class POI implements Serializable {

	private static final long serialVersionUID = 1L;

	public long timestamp;
	public String tag;
	public boolean distanceMeter;
	public GeoLocation geoLocation;
}
