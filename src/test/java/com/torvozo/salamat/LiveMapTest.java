/*
 * Drives the main screen against strikes seeded through AppHarness and checks what the live map
 * shows. Each test seeds strikes as latitude, longitude and epoch-second triples and starts
 * MainActivity. Because the fetch finishes asynchronously, each test then polls with
 * AppHarness.pump until the first point list on the map reaches the expected size. The second test
 * takes the server down and brings it back up between refreshes started from the menu.
 */
package com.torvozo.salamat;

import android.graphics.Color;
import android.widget.TextView;

import com.torvozo.appframe.map.MapItemList;
import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {

    private MainActivity activity;
    private RasterMapView map;

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    private MapItemList strikesOnMap() {
        // The first point list holds the strikes; it is null until the first fetch has been drawn,
        // which is why the waits below check for null before size.
        return map.getPOILists()[0];
    }

    @Test
    public void firstFetchShowsTheLastHoursStrikesWithStatistics() throws Exception {
        long now = AppHarness.now();
        // Two in the last 10 minutes, one 30 minutes ago, one two hours ago (outside the window).
        AppHarness.strikes(60.5, 25.0, now - 60, 61.0, 24.0, now - 300, 62.0, 26.0, now - 1800, 63.0, 27.0, now - 7200);
        activity = AppHarness.startMain().get();
        map = activity.findViewById(R.id.imageView);
        assertTrue(AppHarness.pump(() -> strikesOnMap() != null && strikesOnMap().size() == 3, 10000));
        MapItemList list = strikesOnMap();
        assertEquals(map.getMap().geoToPixelCoordinates(list.get(0).geoLocation), list.get(0).pixelLocation);
        // The list keeps the seeded order here: index 0 is the strike a minute old and index 2 the
        // one thirty minutes old, so the colour follows age.
        assertEquals(Color.YELLOW, list.get(0).markerColor);
        assertEquals(Color.RED, list.get(2).markerColor);
        String stats = ((TextView) activity.findViewById(R.id.txtStatistics)).getText().toString();
        // Each rate is a count divided by the window length: 2 strikes in 10 minutes gives 0.2,
        // the same 2 in 20 minutes gives 0.1, and 3 in 60 minutes gives 0.05, shown as 0.1.
        assertEquals("Flashes per minute: 0.2 (10 min), 0.1 (20 min), 0.1 (60 min)", stats);
        TextView update = activity.findViewById(R.id.update);
        assertTrue(AppHarness.pump(() -> update.getText().toString().startsWith("Updated "), 5000));
    }

    @Test
    public void failedFetchShowsTheFailureInRedAndAnEmptyMapUntilRefreshSucceeds() throws Exception {
        long now = AppHarness.now();
        AppHarness.strikes(60.5, 25.0, now - 60);
        activity = AppHarness.startMain().get();
        map = activity.findViewById(R.id.imageView);
        assertTrue(AppHarness.pump(() -> strikesOnMap() != null && strikesOnMap().size() == 1, 10000));
        // From here on, refreshes fail until serve() is called again.
        AppHarness.serverDown();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        TextView update = activity.findViewById(R.id.update);
        assertTrue(AppHarness.pump(() -> update.getText().toString().equals("Update failed"), 10000));
        assertEquals(Color.RED, update.getCurrentTextColor());
        // A failed refresh clears the strikes already shown rather than keeping the earlier one.
        assertTrue(strikesOnMap().isEmpty());
        AppHarness.serve();
        // The server comes back with the old strike and a newer one, so a count of 2 shows the
        // refresh replaced the empty list.
        AppHarness.strikes(60.5, 25.0, now - 60, 60.6, 25.1, now - 30);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertTrue(AppHarness.pump(() -> strikesOnMap().size() == 2, 10000));
    }
}
