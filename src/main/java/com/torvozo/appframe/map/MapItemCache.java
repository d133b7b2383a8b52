/*
 * Keeps lists of map items by key and hands out time-windowed lists of them. The filtering get
 * builds a new list of the stored list's own class holding the items whose timestamp lies within
 * from and to, both inclusive, and tells an optional listener about each match along with the
 * caller's time reference. The listener is weakly held, so the cache does not keep it alive.
 */
package com.torvozo.appframe.map;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MapItemCache extends HashMap<String, MapItemList> {
	
	private static final long serialVersionUID = 1L;
	public static final Object lock = new Object();
	private WeakReference<MapItemCacheListener> listener;
	
	public void setListener(MapItemCacheListener listener) {
		if (listener == null) {
			this.listener = null;
		} else {
			this.listener = new WeakReference<MapItemCache.MapItemCacheListener>(listener);
		}
	}
	
	public MapItemList get(String key, long from, long to) {
		return get(key, from, to, 0);
	}
	
	/**
	 * A missing key gives null and an empty stored list is returned itself; if the list class
	 * cannot be instantiated the loop stops and null is returned.
	 */
	public MapItemList get(String key, long from, long to, long timeReference) {
		MapItemList res = null;
		
		MapItemList list = this.get(key);
		if (list == null || list.isEmpty()) {
			res = list;
		} else {
			for (MapItem item : list) {
				if (res == null) {
					try {
						res = list.getClass().newInstance();
					} catch (InstantiationException | IllegalAccessException e) {
						break;
					}
				}
				
				if (item != null && item.timestamp >= from && item.timestamp <= to) {
					WeakReference<MapItemCacheListener> ref = this.listener;
					if (ref != null) {
						MapItemCacheListener l = ref.get();
						if (l != null) {
							l.onTimeReferenceChanged(item, timeReference);
						}
					}
					res.add(item);
				}
			}
		}
		
		return res;
	}
	
	public interface MapItemCacheListener {
		public void onTimeReferenceChanged(MapItem item, long timeReference);
	}
}
