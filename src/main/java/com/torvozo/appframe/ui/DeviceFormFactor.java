/*
 * Decides whether the device counts as a tablet, by testing that its smallest screen width is at
 * least 600 dp.
 */
package com.torvozo.appframe.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public class DeviceFormFactor {
	private static final int MINIMUM_TABLET_WIDTH_DP = 600;
	/**
	 * Null until the first isTablet call, which caches the answer for every later call.
	 */
	private static Boolean sIsTablet = null;

	/** Returns whether it is running on a tablet device */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static boolean isTablet(Context context) {
		if (sIsTablet == null) {
			sIsTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= MINIMUM_TABLET_WIDTH_DP;
		}
		return sIsTablet;
	}
}
