package com.torvozo.appframe.map;

public class CoordinateConversion {

	public static MapLocation convertLatLngToETRSTM35FIN(GeoLocation geoLoc) {

		// Transverse Mercator projection of GRS80 geographical coordinates
		// to ETRS-TM35FIN northing (N) and easting (E)
		double
			lat = Math.toRadians(geoLoc.lat), // phi / lat
			lng = Math.toRadians(geoLoc.lng), // lambda / lng
			ll0 = 0.471238898, // lambda(0) / lng(0), 27 degrees in radians
			FE = 500000, // false easting
			k0 = 0.9996, // scale factor on the central meridian
			fl_GRS = 0.003352810681182319, // Flattening of GRS80
			E_GRS = 2 * fl_GRS - Math.pow(fl_GRS, 2), // First eccentricity squared
			E = Math.sqrt(E_GRS), // First eccentricity of GRS80
			n = 0.0016792203946287448, // f / (2 - f)
			A_ = 6.367444657070178E06 * (Math.pow(n, 2) / 4 + 1 + Math.pow(n, 4) / 64), // a/(1+n)*(1+n^2/4+n^4/64)
			a1 = 0.5 * n - Math.pow(n, 2) * 0.6666666666666666 + Math.pow(n, 3) * 0.3125 + Math.pow(n, 4) * 0.22777777777777777,
			a2 = Math.pow(n, 2) * 0.2708333333333333 - Math.pow(n, 3) * 0.6 + Math.pow(n, 4) * 0.38680555555555557,
			a3 = Math.pow(n, 3) * 0.25416666666666665 - Math.pow(n, 4) * 0.7357142857142858,
			a4 = Math.pow(n, 4) * 0.30729786706349205,

			lat00 = asinh(Math.tan(lat)) - E * atanh(E * Math.sin(lat)),
			ll = Math.atan( Math.sinh( lat00 ) ), // latitude(Khi)
			ll_ = atanh( Math.cos(ll) * Math.sin(lng-ll0) ), // longitude (eta)
			xi = Math.asin( Math.sin(ll) / (1 / Math.cosh(ll_)) ), // xi
			
			Kl = a1 * Math.sin(2 * xi) * Math.cosh(2 * ll_),
			Kl_ = a1 * Math.cos(2 * xi) * Math.sinh(2 * ll_),
			K2 = a2 * Math.sin(4 * xi) * Math.cosh(4 * ll_),
			K2_ = a2 * Math.cos(4 * xi) * Math.sinh(4 * ll_),
			K3 = a3 * Math.sin(6 * xi) * Math.cosh(6 * ll_),
			K3_ = a3 * Math.cos(6 * xi) * Math.sinh(6 * ll_),
			K4 = a4 * Math.sin(8 * xi) * Math.cosh(8 * ll_),
			K4_ = a4 * Math.cos(8 * xi) * Math.sinh(8 * ll_),
			
			northing = (xi + Kl + K2 + K3 + K4) * A_ * k0,
			easting = FE + A_ * (ll_ + Kl_ + K2_ + K3_ + K4_) * k0;
		
		return new MapLocation(northing, easting);
	}
	// Inverse Hyperbolic functions
	private static double asinh(double x) {
		return Math.log(x + Math.sqrt(x * x + 1));
	}

	private static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1));
	}

	private static double atanh(double x) {
		return Math.log((x + 1) / (1 - x)) / 2;
	}
}
