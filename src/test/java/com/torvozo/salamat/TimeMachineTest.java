/*
 * Checks the time machine, which replays a chosen past day on the map. A date is picked in the
 * DatePickerDialog opened from the menu, and the dialog title then shows that day's strike count.
 * Confirming loads the day and enables the seek bar, whose position is the time of day. Play
 * advances the bar, pause stops it, and back hides the panel and returns to the live map. Other
 * tests cover a future date, the date limits of MyDatePickerDialog, and picking today just after
 * local midnight in a zone behind UTC.
 */
package com.torvozo.salamat;

import android.app.DatePickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    @Test
    public void pastDayIsCountedLoadedSteppedAndPlayedThenBackResumesLiveUpdates() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Local midnight of yesterday in epoch seconds; the seeded times below are offsets from
        // it.
        long d0 = day.getTimeInMillis() / 1000;
        long now = AppHarness.now();
        // Six strikes in the hour before 12:00 of that day, one in the last hour of today.
        AppHarness.strikes(61.0, 25.0, d0 + 42660, 61.1, 25.1, d0 + 42900, 61.2, 25.2, d0 + 42120,
                61.3, 25.3, d0 + 42300, 61.4, 25.4, d0 + 40200, 61.5, 25.5, d0 + 40800, 62.0, 26.0, now - 120);

        MainActivity activity = AppHarness.startMain().get();
        RasterMapView map = activity.findViewById(R.id.imageView);
        DatePickerDialog picker = picker(activity);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        String title = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day.getTime()) + ": 6 strikes";
        // The count in the title arrives asynchronously, so the test polls for it.
        assertTrue(AppHarness.pump(() -> title.equals(String.valueOf(shadowOf(picker).getTitle())), 10000));

        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertTrue(AppHarness.pump(seekBar::isEnabled, 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tmLayout).getVisibility());

        // Each step is five minutes, since one step later moves 12:00 to 12:05, so 144 steps are
        // 720 minutes, which is noon.
        seekBar.setProgress(144);
        AppHarness.pump(() -> true, 0);
        assertEquals(6, map.getPOILists()[0].size());
        TextView stats = activity.findViewById(R.id.txtStatistics);
        // Counting back from 12:00: 11:51 and 11:55 fall within 10 minutes, giving 2/10 = 0.2;
        // adding 11:42 and 11:45 gives 4/20 = 0.2; all six fall within the hour, giving 6/60 =
        // 0.1.
        assertEquals("Flashes per minute: 0.2 (10 min), 0.2 (20 min), 0.1 (60 min)", stats.getText().toString());
        TextView status = activity.findViewById(R.id.tmStatus);
        assertTrue(status.getText().toString().endsWith(" 12:00"));

        activity.findViewById(R.id.tm_play).performClick();
        assertTrue(AppHarness.pump(() -> status.getText().toString().endsWith(" 12:05"), 5000));
        activity.findViewById(R.id.tm_pause).performClick();
        // The check is at least 145 rather than exactly 145, because play may have moved more than
        // one step before pause.
        assertTrue(!activity.animPlaying && seekBar.getProgress() >= 145);

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.tmLayout).getVisibility());
        // After leaving the time machine, only today's strike from two minutes ago is on the live
        // map.
        assertTrue(AppHarness.pump(() -> map.getPOILists()[0] != null && map.getPOILists()[0].size() == 1, 10000));
    }

    @Test
    public void futureDayShowsTheError() throws Exception {
        MainActivity activity = AppHarness.startMain().get();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calls the date handler directly, bypassing the picker's limits.
        activity.onDateSelected(tomorrow);
        String expected = "No data for " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(tomorrow.getTime());
        assertEquals(expected, ((TextView) activity.findViewById(R.id.tmStatus)).getText().toString());
        // After the error, the seek bar stays disabled.
        assertTrue(!activity.findViewById(R.id.seekBar).isEnabled());
    }

    private static DatePickerDialog picker(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_timemachine);
        // Showing a DialogFragment commits a transaction that runs later; executing it now makes
        // the fragment findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
    }

    private static boolean okFor(DatePickerDialog dialog, Calendar day) {
        // The positive button exists only once the dialog has been shown, so callers show the
        // dialog first.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void todayCanBePickedJustAfterMidnightBehindUtc() throws Exception {
        // A zone behind UTC in which it is now 00:10 (01:30 in the first UTC hour).
        int utcMinutes = (int) (new Date().getTime() / 60000 % 1440);
        // Worked examples: at 05:00 UTC, 300 minutes gives 290, zone GMT-04:50, local time 00:10;
        // at 00:30 UTC, 30 minutes gives 1380, zone GMT-23:00.
        int behind = utcMinutes >= 60 ? utcMinutes - 10 : utcMinutes + 1350;
        TimeZone zone = TimeZone.getDefault();
        // Calendar.getInstance below reads the default zone, so the zone is set first and restored
        // in finally even if an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT-%02d:%02d", behind / 60, behind % 60)));
        try {
            Calendar today = Calendar.getInstance();
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            DatePickerDialog picker = picker(AppHarness.startMain().get());
            // Both yesterday and today must be allowed in that zone.
            assertTrue(okFor(picker, yesterday));
            assertTrue(okFor(picker, today));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eachDateLimitIsOptionalAndAllowsItsWholeDay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        Calendar yesterday = (Calendar) noon.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = (Calendar) noon.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        MyDatePickerDialog from = new MyDatePickerDialog(activity, null, 2000, 0, 1);
        // The minimum is noon, yet noon of that day passes while the day before fails.
        from.setMinimumDate(noon.getTimeInMillis());
        from.show();
        assertTrue(okFor(from, noon));
        assertFalse(okFor(from, yesterday));

        MyDatePickerDialog until = new MyDatePickerDialog(activity, null, 2000, 0, 1);
        // A maximum of noon still allows noon itself and rejects the next day.
        until.setMaximumDate(noon.getTimeInMillis());
        until.show();
        assertFalse(okFor(until, tomorrow));
        assertTrue(okFor(until, noon));
    }
}
