/*
 * Custom View that paints a 4×4 grid of fixed colours over the top 80% of its height and the
 * current colour in the strip below. A touch down or move inside the grid calls setColor with that
 * cell's colour, which stores it and redraws. A touch in the strip or outside the view changes
 * nothing. The current colour is the only mutable state and starts as white; callers read it back
 * with getColor.
 */
package com.torvozo.appframe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid of colours to pick from above a strip that shows the current colour. Touching a cell makes
 * its colour the current one.
 */
public class ColorPicker extends View {

	private static final int COLUMNS = 4;
	private static final int ROWS = 4;
	/**
	 * Row-major, so index = row * COLUMNS + column; the length must stay COLUMNS * ROWS for onDraw
	 * and onTouchEvent to agree.
	 */
	private static final int[] COLORS = {
			Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK,
			Color.RED, Color.rgb(255, 127, 0), Color.YELLOW, Color.rgb(127, 255, 0),
			Color.GREEN, Color.rgb(0, 255, 127), Color.CYAN, Color.rgb(0, 127, 255),
			Color.BLUE, Color.rgb(127, 0, 255), Color.MAGENTA, Color.rgb(255, 0, 127) };

	private final Paint paint = new Paint();
	private int color = Color.WHITE;

	public ColorPicker(Context context) {
		super(context);
	}

	public int getColor() {
		return color;
	}

	/**
	 * invalidate schedules onDraw so the strip shows the new colour; nothing is notified, callers
	 * poll getColor.
	 */
	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	// The grid takes the top four fifths of the view; the current colour fills the rest.
	private float cellWidth() {
		// Computed on each call from the current size, so cells follow any resize; e.g. 240 px
		// wide gives 60 px columns.
		return getWidth() / (float) COLUMNS;
	}

	private float cellHeight() {
		// E.g. 300 px tall: 300 * 0.8 / 4 = 60 px rows, the grid ends at 240 and the strip spans
		// 240 to 300.
		return getHeight() * 0.8f / ROWS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 240 dp each way, e.g. 360 px at density 1.5; resolveSize lets an exact or
		// smaller parent spec win.
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
				resolveSize((int) (240 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < COLORS.length; i++) {
			// For i = 6: column 6 % 4 = 2, row 6 / 4 = 1.
			float left = (i % COLUMNS) * cellWidth();
			float top = (i / COLUMNS) * cellHeight();
			paint.setColor(COLORS[i]);
			canvas.drawRect(left, top, left + cellWidth(), top + cellHeight(), paint);
		}
		paint.setColor(color);
		// ROWS * cellHeight() is 0.8 of the height, exactly where the grid ends.
		canvas.drawRect(0, ROWS * cellHeight(), getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Handling MOVE lets a drag across the grid update the colour; returning true on DOWN is
		// what keeps later MOVE events coming.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int column = (int) (event.getX() / cellWidth());
			// A touch in the strip gives row 4, e.g. y = 290 / 60 = 4, which the range check
			// rejects.
			int row = (int) (event.getY() / cellHeight());
			if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS) {
				setColor(COLORS[row * COLUMNS + column]);
			}
			return true;
		}
		// UP, CANCEL and other actions get the default View handling.
		return super.onTouchEvent(event);
	}
}
