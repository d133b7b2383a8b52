/*
 * Describes a raster map image and how to place geographic points on it. createInstance reads the
 * image's calibration from an asset named after the map id, loads the three marker icons from
 * assets or falls back to plain colors, and decides whether the image is a bundled asset or a file
 * in the app cache directory. geoToPixelCoordinates then maps a location to image pixels from the
 * top-left origin and per-pixel size in the map's coordinate system, and distance gives a
 * great-circle distance in the chosen unit.
 */
package com.torvozo.appframe.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RasterMapInfo {

	/**
	 * The codes setDistanceUnit accepts; distance and getDistanceUnitString throw for any other
	 * value.
	 */
	public class DistanceUnit {
		public static final int KM = 0;
		public static final int Mile = 1;
	}

	/**
	 * One of the CoordinateSystem codes; it picks how geoToPixelCoordinates treats a point.
	 */
	private int coordinateSystem;
	private String imageFile;
	private boolean fromAsset;
	/**
	 * For ETRS-TM35FIN maps this and topLeft_Lng hold the top-left corner's northing and easting,
	 * not degrees.
	 */
	private double topLeft_Lat;
	private double topLeft_Lng;
	/**
	 * Map units covered by one pixel; used as divisors in geoToPixelCoordinates, so zero yields
	 * infinite or NaN pixel coordinates.
	 */
	private double pixelHeight;
	private double pixelWidth;
	/**
	 * Each icon is either a Bitmap decoded from an asset or a boxed color int when no asset name
	 * was given.
	 */
	private Object old;
	private Object recent;
	private Object hot;
	private int width;
	private int height;
	/**
	 * Starts at 0, which is DistanceUnit.KM.
	 */
	private int distanceUnit;
	
	public int getDistanceUnit() {
		return distanceUnit;
	}
	
	public void setDistanceUnit(int distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public String getImageFile() {
		return imageFile;
	}

	public boolean getFromAsset() {
		return fromAsset;
	}

	public double getTopLeft_Lat() {
		return topLeft_Lat;
	}

	public double getTopLeft_Lng() {
		return topLeft_Lng;
	}

	public double getPixelWidth() {
		return pixelWidth;
	}

	public double getPixelHeight() {
		return pixelHeight;
	}

	public Object getOldIcon() {
		return old;
	}

	public Object getRecentIcon() {
		return recent;
	}

	public Object getHotIcon() {
		return hot;
	}

	private RasterMapInfo(String imageFile, boolean fromAsset,
			double topLeft_Lat,
			double topLeft_Lng,
			double pixelWidth,
			double pixelHeight,
			int width,
			int height,
			Object old,
			Object recent,
			Object hot,
			int coordinateSystem)
					throws IOException {
		
		this.imageFile = imageFile;
		this.fromAsset = fromAsset;
		this.topLeft_Lat = topLeft_Lat;
		this.topLeft_Lng = topLeft_Lng;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		this.old = old;
		this.recent = recent;
		this.hot = hot;
		this.width = width;
		this.height = height;
		this.coordinateSystem = coordinateSystem;
	}
	
	public int getWidthPx() { return this.width; }
	public int getHeightPx() { return this.height; }
	
	/**
	 * Throws IOException for a null infoId, for a missing icon or info asset, and for an info file
	 * with fewer than seven lines.
	 */
	public static RasterMapInfo createInstance(Context context, String infoId, String oldIcon, String recentIcon, String hotIcon) throws IOException {
		if (infoId == null) {
			throw new IOException("infoId is null.");
		}
		
		Object old;
		// Fallback colors are red, orange (255, 127, 0) and yellow.
		if (oldIcon == null) {
			old = Color.RED;
		} else {
			// try-with-resources closes the asset stream once the bitmap is decoded.
			try (InputStream in = context.getAssets().open(oldIcon)) {
				old = BitmapFactory.decodeStream(in);
			}
		}
		
		Object recent;
		if (recentIcon == null) {
			recent = Color.rgb(255, 127, 0);
		} else {
			try (InputStream in = context.getAssets().open(recentIcon)) {
				recent = BitmapFactory.decodeStream(in);
			}
		}

		Object hot;
		if (hotIcon == null) {
			hot = Color.YELLOW;
		} else {
			try (InputStream in = context.getAssets().open(hotIcon)) {
				hot = BitmapFactory.decodeStream(in);
			}
		}

		ArrayList<String> infoLines = new ArrayList<String>();
		
		InputStream ins = null;
		InputStreamReader inr = null;
		BufferedReader br = null;
		try {
			// The info file is the asset named infoId plus ".info"; ACCESS_BUFFER tells
			// AssetManager the whole file will be read.
			ins = context.getAssets().open(infoId + ".info", AssetManager.ACCESS_BUFFER);
			inr = new InputStreamReader(ins);
			br = new BufferedReader(inr);
			
			String line;
			while ((line = br.readLine()) != null) {
				infoLines.add(line);
			}
			br.close();
		} finally {
			// Closing the outermost wrapper also closes the streams it wraps, so only one close is
			// made.
			if (br != null) {
				br.close();
			} else if (inr != null) {
				inr.close();
			} else if (ins != null) {
				ins.close();
			}
			
		}
		
		// The seven required lines are coordinate system code, width, height, pixel width, pixel
		// height, top-left longitude or easting, and top-left latitude or northing.
		if (infoLines.size() < 7) {
			throw new IOException("Could not parse '" + infoId + ".info'");
		}
		
		int i = 0;
		// A line that is not a number throws NumberFormatException, which is not an IOException.
		int coordinateSystem = Integer.parseInt(infoLines.get(i++).trim());
		int width = Integer.parseInt(infoLines.get(i++).trim());
		int height = Integer.parseInt(infoLines.get(i++).trim());
		double pixelWidth = Double.parseDouble(infoLines.get(i++).trim());
		double pixelHeight = Double.parseDouble(infoLines.get(i++).trim());
		double topLeft_Lng = Double.parseDouble(infoLines.get(i++).trim());
		double topLeft_Lat = Double.parseDouble(infoLines.get(i++).trim());
		
		boolean fromAsset = false;
		// An optional eighth line equal to "local" after trimming marks the image as a bundled
		// asset; any other text, or no line, means a file in the cache directory.
		if (infoLines.size() >= 8) {
			fromAsset = infoLines.get(i++).trim().equals("local");
		}

		String imageFile;
		// For infoId "map1" this gives the asset "map1.jpg", or "<cacheDir>/map1" with no
		// extension otherwise.
		if (fromAsset) {
			imageFile = infoId + ".jpg";
		} else {
			imageFile = context.getCacheDir() + "/" + infoId;
		}
		
		return new RasterMapInfo(imageFile, fromAsset, topLeft_Lat, topLeft_Lng, pixelWidth, pixelHeight, width, height, old, recent, hot, coordinateSystem);
	}

	/**
	 * Returns null when coordinateSystem matches neither code. For LATLNG with topLeft_Lng 24.0
	 * and pixelWidth 0.001, longitude 24.5 gives x = 0.5 / 0.001 = 500.
	 */
	public PointF geoToPixelCoordinates(GeoLocation geoLoc) {
		PointF pt = null;
		
		if (this.coordinateSystem == CoordinateSystem.ETRS_TM35FIN) {
			// The point is projected first, then easting is measured from the stored origin for x
			// and northing for y.
			MapLocation loc = CoordinateConversion.convertLatLngToETRSTM35FIN(geoLoc);
			pt = new PointF(
					(float)((loc.E - topLeft_Lng) / pixelWidth),
					(float)((loc.N - topLeft_Lat) / pixelHeight));
		} else if (this.coordinateSystem == CoordinateSystem.LATLNG) {
			pt = new PointF(
					(float)((geoLoc.lng - topLeft_Lng) / pixelWidth),
					(float)((geoLoc.lat - topLeft_Lat) / pixelHeight));
		}
		
		return pt;
	}
	
	/**
	 * Haversine formula on a sphere of radius 6371 km: a is the haversine of the central angle and
	 * c that angle in radians.
	 */
	public double distance(GeoLocation startLoc, GeoLocation endLoc) {
		final int R = 6371; // Radius of the earth in km
        double lat1 = Math.toRadians(startLoc.lat);	
        double lat2 = Math.toRadians(endLoc.lat);	
		double dLat = Math.toRadians(endLoc.lat - startLoc.lat);
		double dLon = Math.toRadians(endLoc.lng - startLoc.lng);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.cos(lat1) * Math.cos(lat2) * 
		        Math.sin(dLon/2) * Math.sin(dLon/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double d = R * c;
		
		switch (getDistanceUnit()) {
		case DistanceUnit.KM:
			return d;
		// Miles reuse the central angle with a radius of 3959 miles instead of converting d; for c
		// = 0.01 this gives 39.59 miles against 63.71 km.
		case DistanceUnit.Mile:
			return c * 3959;
		default:
			throw new IllegalArgumentException("Unsupported DistanceUnit");
		}
	}
	
	/**
	 * The label for the unit distance returns; it throws for the same unsupported codes.
	 */
	public String getDistanceUnitString() {
		switch (getDistanceUnit()) {
		case DistanceUnit.KM:
			return "km";
		case DistanceUnit.Mile:
			return "miles";
		default:
			throw new IllegalArgumentException("Unsupported DistanceUnit");
		}
	}
}
