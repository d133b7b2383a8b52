/*
 * An ArrayList of MapItems, the value type of MapItemCache.
 */
package com.torvozo.appframe.map;

import java.util.ArrayList;

public class MapItemList extends ArrayList<MapItem> {
	private static final long serialVersionUID = 1L;
}
