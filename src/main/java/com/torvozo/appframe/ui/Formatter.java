/*
 * Formats a value with a DecimalFormat pattern, building a new formatter on each call.
 */
package com.torvozo.appframe.ui;

import java.text.DecimalFormat;

public class Formatter {

	public static String decimalFormat(Object value, String format) {
		DecimalFormat formatter = new DecimalFormat(format);
		return formatter.format(value);
	}
}
