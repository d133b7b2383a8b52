/*
 * A DatePickerDialog that enforces optional inclusive minimum and maximum days by disabling its OK
 * button for dates outside them. It also forwards each change, with that enabled flag, to an extra
 * listener. The limits are set through setMinimumDate and setMaximumDate, and each picked day is
 * compared at midnight.
 */
package com.torvozo.salamat;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class MyDatePickerDialog extends DatePickerDialog {
    /**
     * Optional; null means changes are not forwarded.
     */
    OnDateChangedListener dateChangedCallback;

    private static final String TAG = "MyDatePickerDialog";
    private Calendar minDate;
    /**
     * Kept as the exact instant, not truncated. A picked day's midnight is at or before it, so a
     * maximum of 15:00 on a day still allows that day.
     */
    private Calendar maxDate;

    public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public void setOnDateChangedListener(OnDateChangedListener cbk){
        dateChangedCallback = cbk;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        Log.d(TAG, "onDateChanged: year=" + year + ", month=" + month + ", day=" + day);
        boolean enabled = true;
        // the positive button is enabled only for dates within the limits
        if(minDate != null || maxDate != null){
            // Compared at midnight of the picked day; each limit is optional and inclusive.
            Calendar c = Calendar.getInstance();
            c.set(year, month, day, 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            enabled = (minDate == null || c.compareTo(minDate) >= 0) && (maxDate == null || c.compareTo(maxDate) <= 0);
            Log.d(TAG, "onDateChanged: enabled=" + enabled);
            Button b = getButton(DatePickerDialog.BUTTON_POSITIVE);
            b.setEnabled(enabled);
        }
        // The base class handler is called only below API 14.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            super.onDateChanged(view, year, month, day);
        }
        if(dateChangedCallback!=null){
            dateChangedCallback.onDateChanged(view, year, month, day, enabled);
        }
    }

    /**
     * minDate is in epoch milliseconds and read in the default time zone; its whole day is allowed.
     */
    public void setMinimumDate(long minDate)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(minDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.minDate = calendar;
    }

    /**
     * Unlike setMinimumDate, this keeps the time of day.
     */
    public void setMaximumDate(long maxDate)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(maxDate);
        this.maxDate = calendar;
    }

    public interface OnDateChangedListener{
        void onDateChanged(DatePicker view, int year, int month, int day, boolean enabled);
    }

}
