/*
 * Exercises HttpDownloader against the harness stub server, ColorPicker inside ColorPickerDialog
 * through synthetic touches, reading arrays of the older POI class back as MapItem, and the
 * age-based trimming of FileCacheManager. Callbacks only append to lists, and assertions run after
 * the harness or the main looper has delivered them. The download test sends real HTTP to a local
 * server, so it waits in real time through AppHarness.pump.
 */
package com.torvozo.appframe;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torvozo.appframe.data.FileCacheManager;
import com.torvozo.appframe.data.Serializer;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.net.HttpDownloader;
import com.torvozo.appframe.ui.ColorPicker;
import com.torvozo.appframe.ui.ColorPickerDialog;
import com.torvozo.maptools.POI;
import com.torvozo.salamat.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

    // HttpDownloader holds its listener weakly, so the test keeps it.
    private final List<String> results = new ArrayList<>();
    /**
     * Records the delivering thread so the test can check that results arrive on the main looper's
     * thread.
     */
    private final List<Thread> threads = new ArrayList<>();
    private final HttpDownloader.HttpDownloaderListener listener = new HttpDownloader.HttpDownloaderListener() {
        @Override
        public void onHttpDownloadComplete(String result) {
            results.add(result);
            threads.add(Thread.currentThread());
        }
    };

    @Test
    public void downloaderHandsTheTextOrNullToItsListenerOnTheMainThread() throws Exception {
        // serve() empties the stub's data, so the text is written after it.
        AppHarness.serve();
        AppHarness.write("notice.txt", "Hei\n");
        String server = System.getProperty("salamat.notice.server");
        new HttpDownloader(listener).execute(server + "/fmi.txt");
        // The download runs on a worker thread; pump keeps the main looper running until
        // onPostExecute has added the result, for up to 5 s.
        assertTrue(AppHarness.pump(() -> results.size() == 1, 5000));
        // The stub has no file for this path, and the listener is expected to get null.
        new HttpDownloader(listener).execute(server + "/missing.txt");
        assertTrue(AppHarness.pump(() -> results.size() == 2, 5000));
        assertEquals("Hei\n", results.get(0));
        assertEquals(null, results.get(1));
        // Only the first callback's thread is checked.
        assertEquals(android.os.Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void colorPickerKeepsTheInitialColourUntilACellIsTouchedAndOnlyOkReportsIt() {
        final List<Integer> picked = new ArrayList<>();
        ColorPickerDialog dialog = new ColorPickerDialog(AppHarness.app(), Color.MAGENTA, picked::add);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ColorPicker picker = find(dialog.getWindow().getDecorView());
        // The dialog hands its initial colour to the picker.
        assertEquals(Color.MAGENTA, picker.getColor());
        long t = SystemClock.uptimeMillis();
        // The strip below the grid shows the current colour and picks nothing.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, picker.getHeight() - 2, 0));
        assertEquals(Color.MAGENTA, picker.getColor());
        // Last cell of the first row.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth() - 2, 2, 0));
        assertEquals(Color.BLACK, picker.getColor());
        // Cancel closes without calling the listener, even though the picker's colour changed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picked.isEmpty());
        // Showing the same dialog again still reports black, so cancelling did not reset the
        // picker.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(Color.BLACK), picked.get(0));
    }

    /**
     * Depth-first search of the view tree; returns the first ColorPicker found, or null.
     */
    private static ColorPicker find(View view) {
        if (view instanceof ColorPicker) {
            return (ColorPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ColorPicker found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void olderSavedLocationsComeBackAsMapItems() {
        POI poi = new POI();
        poi.timestamp = 1234L;
        // A non-ASCII tag checks that the text survives the round trip.
        poi.tag = "Mökki";
        poi.distanceMeter = true;
        poi.geoLocation = new GeoLocation(62.5, 25.75);
        // An array of the older POI class is serialized, then read by deserializeCompatible, which
        // must carry each field over to MapItem.
        MapItem[] items = MapItem.deserializeCompatible(Serializer.serializeArray(new POI[] {poi}));
        assertEquals(1, items.length);
        assertEquals(1234L, items[0].timestamp);
        assertEquals("Mökki", items[0].tag);
        assertTrue(items[0].distanceMeter);
        assertEquals(62.5, items[0].geoLocation.lat, 0);
        assertEquals(25.75, items[0].geoLocation.lng, 0);
    }

    @Test
    public void trimRemovesOnlyFilesOlderThanAnHourAndClearRemovesAll() throws Exception {
        File dir = FileCacheManager.getCacheDir(AppHarness.app());
        File old = new File(dir, "old.png");
        File fresh = new File(dir, "fresh.png");
        // Both files are created fresh so leftovers from another run cannot make the checks pass.
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // Two hours back is past the one-hour limit; asserting the call's result makes the test
        // fail here if the time could not be set.
        assertTrue(old.setLastModified(new java.util.Date().getTime() - 2 * 3600 * 1000L));
        FileCacheManager.trimCache(AppHarness.app());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        FileCacheManager.clear(AppHarness.app());
        // An empty array rather than null shows the folder itself is kept and only its files go.
        assertArrayEquals(new String[0], dir.list());
    }
}
