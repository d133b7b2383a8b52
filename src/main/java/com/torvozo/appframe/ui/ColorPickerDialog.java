/*
 * Shows a ColorPicker view inside an AlertDialog, centered in a RelativeLayout that fills the
 * dialog, with OK and Cancel buttons that share one click listener. OK reads the picker's current
 * color and passes it to the listener given to the constructor; Cancel dismisses the dialog.
 */
package com.torvozo.appframe.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {

	private final ColorPicker colorPickerView;
	private final OnColorSelectedListener onColorSelectedListener;

	public static interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public ColorPickerDialog(Context context, int initialColor,
			OnColorSelectedListener onColorSelectedListener) {
		super(context);
		this.onColorSelectedListener = onColorSelectedListener;
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		colorPickerView = new ColorPicker(context);
		colorPickerView.setColor(initialColor);
		layout.addView(colorPickerView, layoutParams);
		// The onClickListener field is already set here, because instance field initializers run
		// right after super(context) and before the rest of the constructor body.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
		setView(layout);
	}

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				int color = colorPickerView.getColor();
				// Called without a null check, so the listener passed to the constructor must be
				// non-null.
				onColorSelectedListener.onColorSelected(color);
				break;
			}
		}
	};

}
