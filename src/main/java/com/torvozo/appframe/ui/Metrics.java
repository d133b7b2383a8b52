package com.torvozo.appframe.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class Metrics {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static boolean isLandscape(WindowManager wm) {
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size.x > size.y;
	}

	/**
	 * Convert dip to pixels depending on display resolution.
	 * @param activity Activity in which needed to know display resolution
	 * @param dipValue dip value to convert to pixels
	 * @return Value in pixels
	 */
	public static int dipToPixels(Activity activity, float dipValue) {
		// Uses the default display of the activity's window.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return dipToPixels(metrics, dipValue);
	}

	/**
	 * Convert dip to pixels depending on display resolution.
	 * @param metrics DisplayMetrics for obtaining display resolution
	 * @param dipValue dip value to convert to pixels
	 * @return Value in pixels
	 */
	public static int dipToPixels(DisplayMetrics metrics, float dipValue) {
		// The result is truncated, not rounded: 10 dp at density 1.5 gives 15 px, and 1.5 dp gives
		// 2 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
