/*
 * Shows a spinner-style date picker limited to days up to today and, for each day on screen, asks
 * AOEDataService for a count for that day, showing the reply in the dialog title. onCreateDialog
 * builds a MyDatePickerDialog and sends the first request when it is shown. Each in-range date
 * change restarts a one-second timer that then sends a request. Out-of-range dates cancel the
 * timer and show an "unavailable" title. Every request carries the day's start in Unix seconds as
 * its job id, and only a reply matching the latest id changes the title. Confirming a date hands a
 * midnight Calendar to the weakly held listener.
 */
package com.torvozo.salamat;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.torvozo.appframe.data.DataServiceReceiver;
import com.torvozo.salamat.data.AOEDataService;
import com.torvozo.salamat.data.DataServiceQueryKey;
import com.torvozo.salamat.data.DataServiceQueryType;
import com.torvozo.salamat.data.DataServiceResultPayloadType;
import com.torvozo.salamat.data.ParcelableLong;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DatePickerFragment extends DialogFragment
        implements DataServiceReceiver.DataServiceListener, DatePickerDialog.OnDateSetListener, MyDatePickerDialog.OnDateChangedListener {
    /**
     * Required by DataServiceListener; it returns null for every id, since requests are started
     * directly in getSummaryAsync.
     */
    @Override
    public Intent onSendDataServiceIntent(int intentId) {
        return null;
    }
    /**
     * Created in onCreateDialog and put into every request intent, so replies reach
     * onReceiveDataServiceResult; onDetach unhooks it from this fragment.
     */
    private DataServiceReceiver receiver;

    private static final String TAG = "DatePickerFragment";

    /**
     * Held weakly so the dialog does not keep its caller alive; once the referent is collected,
     * onDateSet delivers nothing.
     */
    private WeakReference<DateDialogListener> listener;
    /**
     * Debounce timer for date changes: at most one is pending, replaced on each change and
     * cancelled for out-of-range dates and on detach.
     */
    private Timer timer;
    /**
     * Id of the newest request (day start in Unix seconds, cast to int). It is volatile because
     * getSummaryAsync also runs on the Timer's thread, while replies are read on the receiver's
     * handler thread.
     */
    private volatile int jobId = 0;

    public interface DateDialogListener{
        public void onDateSelected(Calendar calendar);
    }

    /**
     * Passing null clears the listener; otherwise only a weak reference is kept.
     */
    public void setOnDateSetListener(DateDialogListener listener){
        if(listener == null){
            this.listener = null;
        }
        else{
            this.listener = new WeakReference<DateDialogListener>(listener);
        }
    }

    /**
     * datetime is epoch milliseconds; 0 makes onCreateDialog start at the current day.
     */
    static DatePickerFragment newInstance(int title, DateDialogListener listener, long datetime){
        DatePickerFragment datepickerFragment = new DatePickerFragment();
        datepickerFragment.setOnDateSetListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putLong("msec", datetime);
        datepickerFragment.setArguments(bundle);
        return datepickerFragment;
    }

    @SuppressLint("ObsoleteSdkInt")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default zone's UTC offset in milliseconds is added to the minimum only; the maximum
        // is the current instant, read in the default zone.
        long zoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
        // A fixed epoch-millisecond constant plus the zone offset; setMinimumDate then truncates
        // it to local midnight. The maximum is "now", which still allows today because picked days
        // are compared at midnight.
        long minDate = 901929600000L + zoneOffset;
        long maxDate = System.currentTimeMillis();
        // new Handler() binds to the looper of the thread running onCreateDialog, so service
        // replies are delivered on that thread.
        receiver = new DataServiceReceiver(new Handler());
        receiver.setListener(this);
        // A missing or 0 value leaves the Calendar at the current time.
        long selectedDate = getArguments().getLong("msec", 0);
        Calendar calendar = Calendar.getInstance();
        if(selectedDate!=0){
            calendar.setTimeInMillis(selectedDate);
        }
        // Truncating to midnight makes the first request, sent from onShow, use the day's start,
        // the same key that onDateChanged produces.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int yearDate = calendar.get(Calendar.YEAR);
        int monthDate = calendar.get(Calendar.MONTH);
        int dayDate = calendar.get(Calendar.DAY_OF_MONTH);
        MyDatePickerDialog dialog =new MyDatePickerDialog(getActivity(), this, yearDate, monthDate, dayDate);
        dialog.setTitle(getActivity().getString(R.string.tm_datepicker_busytitle));
        dialog.setOnDateChangedListener(this);
        dialog.setMinimumDate(minDate);
        dialog.setMaximumDate(maxDate);
        // The first request waits until the dialog is shown, so getDialog() is non-null when the
        // reply arrives to set the title.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                getSummaryAsync(calendar.getTimeInMillis());
            }
        });
        // Switches to spinners only, without the calendar view; getDatePicker exists only from API
        // 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            DatePicker p = dialog.getDatePicker();
            p.setCalendarViewShown(false);
            p.setSpinnersShown(true);
        }
        return dialog;
    }

    /**
     * Forwards only while the picker view is shown and the listener is still alive. The Calendar
     * is midnight of the chosen day in the default zone; monthSelected is 0-based, so 2 means
     * March.
     */
    public void onDateSet(DatePicker view, int yearSelected, int monthSelected, int daySelected) {
        if(listener!=null){
            if(view.isShown()){
                DateDialogListener lnr = listener.get();
                if(lnr != null){
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
                    calendar.set(Calendar.YEAR, yearSelected);
                    calendar.set(Calendar.MONTH, monthSelected);
                    calendar.set(Calendar.DAY_OF_MONTH, daySelected);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    lnr.onDateSelected(calendar);
                }
            }
        }
        Log.d(TAG, "onDateSet: year=" + yearSelected + ", month=" + monthSelected + ", day=" + daySelected);
    }

    @Override
    public void onDateChanged(DatePicker view, int yearSelected, int monthSelected, int daySelected, boolean enabled) {
        // Rebuilds midnight of the picked day so the job id matches the one used by the initial
        // request.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearSelected);
        calendar.set(Calendar.MONTH, monthSelected);
        calendar.set(Calendar.DAY_OF_MONTH, daySelected);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Dialog dialog = getDialog();

        // enabled is MyDatePickerDialog's range check. In range, the title shows busy and a
        // debounced request is scheduled. Out of range, any pending request is cancelled and the
        // title names the date as unavailable.
        if(enabled){
            dialog.setTitle(getActivity().getString(R.string.tm_datepicker_busytitle));
            scheduleGetSummaryAsync(calendar.getTimeInMillis());
        }
        else{
            if(timer!=null){
                timer.cancel();
                timer = null;
            }
            DateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.US);
            dialog.setTitle(getString(R.string.tm_datepicker_unavailable, dateFormat.format(calendar.getTime())));
        }
    }

    /**
     * Each call cancels the previous timer, so only the last change within one second sends a
     * request. Scrolling through three days quickly yields one request, for the last day. The task
     * runs on the Timer's own thread.
     */
    private void scheduleGetSummaryAsync(final long msec){
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getSummaryAsync(msec);
            }
        };
        timer.schedule(task,1000);

    }
    @Override
    public void onDetach(){
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        // After detach the stored id is -1 and the receiver no longer points here, so later
        // replies do not touch this fragment.
        jobId = -1;
        receiver.setListener(null);
        super.onDetach();
    }

    /**
     * Converts milliseconds to whole seconds and uses that as both the job id and the query
     * timestamp. For example, 86,400,000 ms gives 86400. getActivity() must be non-null, so the
     * fragment has to be attached.
     */
    private void getSummaryAsync(long msec){
        msec /= 1000L;
        jobId = (int)msec;
        Intent tmdataService = new Intent(getActivity(), AOEDataService.class);
        tmdataService.putExtra(DataServiceQueryKey.JobID, jobId);
        tmdataService.putExtra(DataServiceQueryKey.QueryTypeInt, DataServiceQueryType.AOELightningCount);
        tmdataService.putExtra(DataServiceQueryKey.ResultReceiver, receiver);
        tmdataService.putExtra(DataServiceQueryKey.UnixTimestampLong, msec);
        getActivity().startService(tmdataService);
    }

    @Override
    public void onReceiveDataServiceResult(int resultCode, int payloadType, Parcelable data) {
        // The service echoes the job id as resultCode. Replies for superseded days, and replies
        // without data, are dropped.
        Log.d(TAG, "onReceiveDataServiceResult: jobId=" + resultCode);
        if(resultCode!=jobId){
            return;
        }
        if(data==null){
            return;
        }
        if(payloadType==DataServiceResultPayloadType.AOELightningCount){
            ParcelableLong sum = (ParcelableLong)data;
            Calendar calendar = Calendar.getInstance();
            // The cast to long happens before multiplying, so seconds × 1000 cannot overflow int:
            // 86400 becomes 86,400,000 ms.
            calendar.setTimeInMillis((long)resultCode*1000);
            DateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.US);
            Dialog dialog = getDialog();
            // The dialog may already be gone when a reply arrives.
            if(dialog != null){
                dialog.setTitle(getResources().getString(R.string.tm_datepicker_summary, dateFormat.format(calendar.getTime()), sum.data));
            }
        }
    }


}
