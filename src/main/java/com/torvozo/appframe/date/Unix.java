/*
 * Formats a Unix time given in seconds with a SimpleDateFormat pattern, using the default time
 * zone and locale.
 */
package com.torvozo.appframe.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Unix {

	public static String unixTimestampToString(String format, long unixTimestampSeconds) {
		// Seconds are scaled to the milliseconds Date expects, e.g. 1 becomes 1000.
		Date date = new Date(unixTimestampSeconds * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
}
