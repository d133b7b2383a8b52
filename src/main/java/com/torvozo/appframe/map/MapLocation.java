/*
 * Projected northing N and easting E, as produced by the ETRS-TM35FIN conversion.
 */
package com.torvozo.appframe.map;

public class MapLocation {
	public double N;
	public double E;
	
	public MapLocation(double N , double E) {
		this.N = N;
		this.E =E;
	}
}
