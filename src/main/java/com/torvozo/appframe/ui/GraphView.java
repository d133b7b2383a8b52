/*
 * Draws a histogram of timestamped items: each pixel column counts the items whose timestamps fall
 * in its slice of the window from startTime over timeSpan. Bars are scaled so the fullest column
 * reaches the full height. Each column is colored by getDefaultMarkerColor from its time relative
 * to obsTime, falling back to baseColor. The setters do not call invalidate, so a redraw must be
 * requested after changing items or times.
 */
package com.torvozo.appframe.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public class GraphView extends View {
	private static final String TAG = "Graph";

	public static interface TimeGraphItem {
		public long getTimeStamp();
	}

	private Collection<TimeGraphItem> items;
	private long startTime;
	private long obsTime;
	private long timeSpan;
	private int baseColor;

	public void addItem(TimeGraphItem item) {
		if (this.items == null) {
			this.items = new ArrayList<TimeGraphItem>();
		}
		if (item != null) {
			this.items.add(item);
		}
	}

	public void addAllItems(Collection<? extends TimeGraphItem> items) {
		if (this.items == null) {
			this.items = new ArrayList<TimeGraphItem>();
		}
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public void clearItems() {
		if (this.items != null) {
			this.items.clear();
		}
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setObsTime(long obsTime) {
		this.obsTime = obsTime;
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void setBaseColor(int baseColor) {
		this.baseColor = baseColor;
	}

	public GraphView(Context context) {
		super(context);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawGraph(canvas);
	}

	private void drawGraph(Canvas canvas) {
		Log.d(TAG, "onDraw called");
		if (canvas == null) {
			return;
		}

		// Clear canvas
		canvas.drawColor(Color.TRANSPARENT);

		if (items == null) {
			return;
		}

		// Obtain actual width and height
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();

		Log.d(TAG, "onDraw: num_items=" + items.size() + ", w=" + w + ", h=" + h + ", startTime=" + startTime + ", timeSpan=" + timeSpan + ", baseColor=" + Integer.toHexString(baseColor));

		// Count up items for each horizontal position
		int[] heights = new int[w];
		// Integer division, used only to pick column colors: with timeSpan 3600 and w 1000, each
		// column advances 3 time units, not 3.6.
		long timePerPixel = (timeSpan / w);
		long maxHeight = 0L;
		for (TimeGraphItem item: items) {
			// Linear mapping from time to column: with startTime 1000, timeSpan 3600 and w 360,
			// timestamp 1900 gives 900 / 3600 * 360 = 90. Items outside the window land outside
			// 0..w-1 and are not counted.
			int x = (int)(((double)item.getTimeStamp() - (double)startTime) / (double)timeSpan * w);
			if (x >= 0 && x < w) {
				heights[x]++;
				if (maxHeight < heights[x]) {
					maxHeight = heights[x];
				}
			}
		}

		// Draw graph lines
		Paint paint = new Paint();
		paint.setStrokeWidth(1);
		for (int x = 0; x < w; x++) {
			int counts = heights[x];
			// A column with 2 items, when maxHeight is 4 and h is 200, gets a height of 100.
			double height = counts * (double)h / maxHeight;

			// Get base color
			int color = getDefaultMarkerColor(startTime + (long)x * timePerPixel, obsTime);
			// Transparent means the column's time lies outside the marked range before obsTime, so
			// baseColor is used there instead.
			if (color == Color.TRANSPARENT) {
				color = baseColor;
			}
			paint.setColor(color);
			// The line runs from the bottom edge upward by height, because canvas y grows
			// downward.
			canvas.drawLine(x, h, x, (float)(h - height), paint);
		}
	}

	/**
	 * Colors a time by its distance before obsTime, in the timestamps' units: earlier than
	 * obsTime-3600 or later than obsTime is transparent, from obsTime-3600 red, from obsTime-1200
	 * orange, and from obsTime-600 through obsTime yellow. With obsTime 5000, time 4500 is yellow
	 * and time 3000 is red.
	 */
	public static int getDefaultMarkerColor(long time, long obsTime) {
		if (time < obsTime - 3600) {
			return Color.TRANSPARENT;
		} else if (time < obsTime - 1200) {
			return Color.RED;
		} else if (time < obsTime - 600) {
			return Color.argb(255, 255, 127, 0);
		} else if (time <= obsTime) {
			return Color.YELLOW;
		} else {
			return Color.TRANSPARENT;
		}
	}
}
