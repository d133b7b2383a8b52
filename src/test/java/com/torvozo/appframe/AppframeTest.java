/*
 * Runs appframe helpers and some salamat data classes under Robolectric, so Android types such as
 * DisplayMetrics, Color, activities and fragments work on the JVM. Each test builds its own
 * objects. Only the date listener and its result list are fields. Expected values are worked out
 * from the inputs, so a change to a helper's rounding, window bounds, byte order or age bands
 * shows up here as a wrong number.
 */
package com.torvozo.appframe;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.torvozo.appframe.data.DataServiceJobManager;
import com.torvozo.appframe.data.DataTools;
import com.torvozo.appframe.data.FileUtils;
import com.torvozo.appframe.data.Table;
import com.torvozo.appframe.date.Unix;
import com.torvozo.appframe.map.CoordinateConversion;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItemCache;
import com.torvozo.appframe.map.MapItemList;
import com.torvozo.appframe.map.MapLocation;
import com.torvozo.appframe.map.RetainMapFragment;
import com.torvozo.appframe.ui.DatePickerFragment;
import com.torvozo.appframe.ui.DeviceFormFactor;
import com.torvozo.appframe.ui.GraphView;
import com.torvozo.appframe.ui.Metrics;
import com.torvozo.salamat.AppHarness;
import com.torvozo.salamat.data.CacheData;
import com.torvozo.salamat.data.Lightning;
import com.torvozo.salamat.data.LocationTable;
import com.torvozo.salamat.data.RadarImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppframeTest {

    // Listeners are held weakly by the classes under test, so the test keeps them.
    private final List<Calendar> picked = new ArrayList<>();
    /**
     * A lambda passed inline to newInstance would have no other reference, so it is kept in a
     * field.
     */
    private final DatePickerFragment.DateDialogListener dateListener = picked::add;

    @Test
    public void jobManagerCountsTasksAndReportsAddedAndDoneJobs() {
        final List<String> events = new ArrayList<>();
        DataServiceJobManager.DataServiceJobManagerInterface listener = new DataServiceJobManager.DataServiceJobManagerInterface() {
            @Override
            public void onDataServiceJobAdded(int jobId, int taskCount) {
                events.add("added " + jobId + "/" + taskCount);
            }

            @Override
            public void onDataServiceJobDone(int jobId) {
                events.add("done " + jobId);
            }
        };
        DataServiceJobManager manager = new DataServiceJobManager();
        manager.setListener(listener);
        // Job ids start at 1 and go up by one; the argument is the job's task count, echoed in
        // onDataServiceJobAdded.
        assertEquals(1, manager.newJob(2));
        assertEquals(2, manager.newJob(1));
        assertEquals(2, manager.runningJobCount());
        // Job 1 has two tasks, so after one is done it is still running and the count stays 2.
        manager.jobItemDone(1);
        assertEquals(2, manager.runningJobCount());
        // Job 2 had one task and finishes first, so done events follow completion order, not
        // creation order.
        manager.jobItemDone(2);
        manager.jobItemDone(1);
        assertEquals(0, manager.runningJobCount());
        // The last id is not reset when every job has ended.
        assertEquals(2, manager.getLastJobId());
        assertEquals(Arrays.asList("added 1/2", "added 2/1", "done 2", "done 1"), events);
    }

    @Test
    public void bytesAndFilesAreReadBack() throws Exception {
        byte[] bytes = {'a', 'b', 'c', 0, 'd', 0x01, 0x00, 0x00, (byte) 0x80};
        // Length 8 reaches past the zero byte at index 3, yet the result stops at that zero.
        assertEquals("abc", DataTools.unPackString(bytes, 0, 8, "UTF-8"));
        assertEquals("bc", DataTools.unPackString(bytes, 1, 2, "UTF-8"));
        // Bytes 5 to 8 are 01 00 00 80, read little-endian as 0x80000001 = 2147483649; the result
        // is positive, so the top bit is not sign-extended.
        assertEquals(2147483649L, DataTools.unPackLong(bytes, 5));
        // The salamat copy of DataTools must give the same value.
        assertEquals(2147483649L, com.torvozo.salamat.data.DataTools.unPackLong(bytes, 5));

        File src = File.createTempFile("src", ".bin");
        File dst = File.createTempFile("dst", ".bin");
        Files.write(src.toPath(), bytes);
        FileUtils.copyFile(src, dst);
        assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));
        // Resource id 0 names no resource; readTextFile is expected to return null, not throw.
        assertNull(FileUtils.readTextFile(AppHarness.app(), 0));
    }

    @Test
    public void tableViewsLineUpWithTheColumnNamesWhenOnlySomeAreMapped() {
        Table<LocationTable> table = new Table<>(LocationTable.class);
        // Only one column gets a view id, yet getViews must still have one slot per column,
        // indexed by the enum ordinal.
        table.mapView(LocationTable.ALERTDIST, 7);
        assertEquals(table.getColumnNames().length, table.getViews().length);
        assertEquals(7, table.getViews()[LocationTable.ALERTDIST.ordinal()]);
    }

    @Test
    public void timesScreensAndCoordinatesConvert() {
        // 1970 had 365 days, so 366 days after the epoch is midnight on 2 January 1971.
        assertEquals("1971-01-02 00:00", Unix.unixTimestampToString("yyyy-MM-dd HH:mm", 366 * 86400L));
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.5f;
        // 10 dp × 1.5 = 15 px; 1.5 dp × 1.5 = 2.25, which comes out as 2 px.
        assertEquals(15, Metrics.dipToPixels(metrics, 10));
        assertEquals(2, Metrics.dipToPixels(metrics, 1.5f));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Context overload uses the activity's display density, so the expectation is computed
        // the same way rather than hard-coded.
        assertEquals((int) (10 * activity.getResources().getDisplayMetrics().density), Metrics.dipToPixels(activity, 10));
        // The default Robolectric device is not classed as a tablet.
        assertFalse(DeviceFormFactor.isTablet(activity));
        // On the central meridian 27 E the easting is the false easting and the northing is the
        // scaled meridian arc of GRS80.
        MapLocation loc = CoordinateConversion.convertLatLngToETRSTM35FIN(new GeoLocation(60.0, 27.0));
        // The tolerance of 0.01 is one centimetre on both axes.
        assertEquals(500000.0, loc.E, 0.01);
        assertEquals(6651411.19, loc.N, 0.01);
    }

    @Test
    public void cachesSelectByTimeWindowAndMarkersByAge() {
        MapItemCache cache = new MapItemCache();
        MapItemList list = new MapItemList();
        for (long t : new long[] {100, 200, 300}) {
            list.add(new Lightning(t, new GeoLocation(60, 25)));
        }
        cache.put("k", list);
        // Both ends of the window count: the strikes at 200 and 300 are returned, the one at 100
        // is not.
        assertEquals(2, cache.get("k", 200, 300).size());
        // An unknown key gives null, not an empty list.
        assertNull(cache.get("none", 0, 1));

        CacheData data = new CacheData();
        // Before any cache is set, the result is an empty list, not null.
        assertTrue(data.getLightnings(0, 1000).isEmpty());
        data.setLightningsCache(new ArrayList<Lightning>(Arrays.asList((Lightning) list.get(0), (Lightning) list.get(2))));
        // The cache holds strikes at 100 and 300; the window 100 to 299 keeps only the first, so
        // the lower bound is inclusive.
        assertEquals(1, data.getLightnings(100, 299).size());
        RadarImage image = new RadarImage("/tmp/rain5.png", 5);
        data.setRainCache(new ArrayList<>(Arrays.asList(new RadarImage("/tmp/rain4.png", 4), image)));
        // The lookup is by the number given to RadarImage, and the cached object itself comes
        // back; an uncached number gives null.
        assertSame(image, data.getRainImage(5));
        assertNull(data.getRainImage(6));

        long obs = 10000;
        // Age = observation time minus marker time: up to 600 s yellow, 601 s orange, 1201 s to
        // 3600 s red.
        assertEquals(Color.YELLOW, GraphView.getDefaultMarkerColor(obs, obs));
        assertEquals(Color.YELLOW, GraphView.getDefaultMarkerColor(obs - 600, obs));
        assertEquals(Color.argb(255, 255, 127, 0), GraphView.getDefaultMarkerColor(obs - 601, obs));
        assertEquals(Color.RED, GraphView.getDefaultMarkerColor(obs - 1201, obs));
        assertEquals(Color.RED, GraphView.getDefaultMarkerColor(obs - 3600, obs));
        // Older than an hour, or in the future as in the next case, the marker is not drawn
        // visibly.
        assertEquals(Color.TRANSPARENT, GraphView.getDefaultMarkerColor(obs - 3601, obs));
        assertEquals(Color.TRANSPARENT, GraphView.getDefaultMarkerColor(obs + 1, obs));
    }

    @Test
    public void datePickerReportsThePickedDateAndTheMapFragmentIsRetained() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DatePickerFragment fragment = DatePickerFragment.newInstance(0, dateListener);
        fragment.show(activity.getSupportFragmentManager(), "date");
        // Running the pending transaction and the looper makes sure the dialog exists before
        // getDialog is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        // Calendar months start at 0, so 6 is July; the listener must get the same month number
        // back.
        dialog.updateDate(2024, 6, 15);
        // Only the positive button makes the fragment report a date; idling the looper runs the
        // posted callback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, picked.size());
        assertEquals(2024, picked.get(0).get(Calendar.YEAR));
        assertEquals(6, picked.get(0).get(Calendar.MONTH));
        assertEquals(15, picked.get(0).get(Calendar.DAY_OF_MONTH));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RetainMapFragment map = new RetainMapFragment();
        // commitNow runs the fragment's lifecycle at once, so whatever marks it retained has run
        // before the check.
        host.getFragmentManager().beginTransaction().add(map, "map").commitNow();
        assertTrue(map.getRetainInstance());
    }
}
