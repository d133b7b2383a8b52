/*
 * Integer codes for how a map item's marker is drawn.
 */
package com.torvozo.appframe.map;

public class MapItemMarkerType {
	public static final int CrossHair = 1;
	public static final int Dot = 2;
	public static final int Bitmap = 3;
	public static final int DotWithLabel = 4;
}
