/*
 * Shows a DatePickerDialog preset to today's date and reports the chosen date to a listener as a
 * Calendar. newInstance stores the title resource id in the argument bundle, and onCreateDialog
 * reads it back when the dialog is built. The listener is held only weakly, and onDateSet forwards
 * the date only while that listener is still reachable and the picker view is shown.
 */
package com.torvozo.appframe.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface DateDialogListener {
		void onDateSelected(Calendar newcal);
	}

	/**
	 * Null means no listener was set; otherwise the referent may be garbage collected at any time.
	 */
	private WeakReference<DateDialogListener> listener;

	public void setOnDateSetListener(DateDialogListener onDateSetListener) {
		if (onDateSetListener == null)
			this.listener = null;
		else
			this.listener = new WeakReference<DateDialogListener>(onDateSetListener);
	}

	/**
	 * The caller must keep its own strong reference to the listener, or the callback may never
	 * arrive.
	 */
	public static DatePickerFragment newInstance(int titleId, DateDialogListener l) {
		DatePickerFragment frag = new DatePickerFragment();
		frag.setOnDateSetListener(l);
		Bundle args = new Bundle();
		args.putInt("title", titleId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// 0 is the default when no title was stored; resource ids are never 0, so 0 means no
		// title.
		int title = getArguments().getInt("title", 0);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
		if (title != 0)
			dialog.setTitle(title);
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (listener == null) {
			return;
		}
		if (view.isShown()) {
			// Only report the date while the picker is visible.
			DateDialogListener l = listener.get();
			if (l == null) {
				// Listener is gone
				return;
			}
			// The Calendar starts at the current moment, so today's hour, minute, second and
			// millisecond stay in place; only year, month and day are replaced.
			final Calendar c = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
			c.set(Calendar.YEAR, year);
			// Month starts from 0 (January).
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);
			l.onDateSelected(c);
		}
	}

}
