package com.torvozo.salamat.data;

import java.util.ArrayList;

/**
 * In-memory holder. Both lists are null until set, and the getters return the stored list itself.
 */
public class CacheData {
	private ArrayList<Lightning> lightningCache;
	private ArrayList<RadarImage> rainCache;
	
	
	/**
	 * @return the lightningCache
	 */
	public ArrayList<Lightning> getLightningsCache() {
		return lightningCache;
	}

	/**
	 * @param lightningCache the lightningCache to set
	 */
	public void setLightningsCache(ArrayList<Lightning> lightningCache) {
		this.lightningCache = lightningCache;
	}


	/**
	 * @return the rainCache
	 */
	public ArrayList<RadarImage> getRainCache() {
		return rainCache;
	}

	/**
	 * @param rainCache the rainCache to set
	 */
	public void setRainCache(ArrayList<RadarImage> rainCache) {
		this.rainCache = rainCache;
	}

		
	/**
	 * Both bounds are inclusive. A null cache gives an empty list, never null.
	 */
	public ArrayList<Lightning> getLightnings(long startDate,long endDate) {
		ArrayList<Lightning> result = new ArrayList<Lightning>();
		// Iterate through cache and find any items within the given dates.
		if (lightningCache != null) {
			for (Lightning lightning : lightningCache) {
				if ((lightning.timestamp >= startDate)&&(lightning.timestamp <= endDate)) 
					result.add(lightning);
			}
		}
		
		return result;
	}
	/**
	 * Exact timestamp match; the first match wins. Returns null when nothing matches or the cache
	 * is null.
	 */
	public RadarImage getRainImage(long dt) {
		RadarImage result = null;
		// Iterate through cache and find the first item with the given timestamp.
		if (rainCache != null) {
			for (RadarImage radarImage: rainCache) {
				if (radarImage.timestamp == dt) {
					result = radarImage;
					break;
				}
			}
		}
		return result;
	}
}
