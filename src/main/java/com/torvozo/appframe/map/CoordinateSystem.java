/*
 * Integer codes for the coordinate system a raster map info file declares.
 */
package com.torvozo.appframe.map;

public class CoordinateSystem {
	public static final int LATLNG = 0;
	public static final int ETRS_TM35FIN = 1;
}
