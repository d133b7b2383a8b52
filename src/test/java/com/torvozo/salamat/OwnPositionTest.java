/*
 * Feeds position fixes through AppHarness.position and checks both what they draw and what the
 * location menu item does with them. A fix becomes the single halo marker in the second point list
 * on the map. The menu item toasts when no fix is known and otherwise centres the map on the last
 * fix. With the manual interval it instead shows a progress dialog until the next fix arrives,
 * then centres. Centring is measured as a shrinking distance from the view centre, not as an exact
 * point.
 */
package com.torvozo.salamat;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OwnPositionTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    /** Distance in view pixels from the centre of the map view to a place. */
    private static double offCentre(RasterMapView map, double lat, double lng) {
        // Converts the geographic point to a source-image pixel and then to view coordinates, so
        // the result follows the current zoom and scroll.
        PointF v = map.sourceToViewCoord(map.getMap().geoToPixelCoordinates(new GeoLocation(lat, lng)));
        return Math.hypot(v.x - map.getWidth() / 2.0, v.y - map.getHeight() / 2.0);
    }

    @Test
    public void positionPutsAHaloOnTheMapAndLocationCentresOnIt() throws Exception {
        MainActivity activity = AppHarness.startMain().get();
        RasterMapView map = activity.findViewById(R.id.imageView);
        shadowOf(activity).clickMenuItem(R.id.action_location);
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());

        // An always-true condition with zero wait only lets queued work run before the fix is
        // sent.
        AppHarness.pump(() -> true, 0);
        AppHarness.position(60.2, 22.5);
        MapItem halo = map.getPOILists()[1].get(0);
        // Marker type 1 is the halo; the strike lists in the data tests carry type 2.
        assertEquals(1, halo.markerType);
        assertEquals(60.2, halo.geoLocation.lat, 1e-9);
        assertEquals(map.getMap().geoToPixelCoordinates(halo.geoLocation), halo.pixelLocation);

        double before = offCentre(map, 60.2, 22.5);
        shadowOf(activity).clickMenuItem(R.id.action_location);
        assertTrue(offCentre(map, 60.2, 22.5) < before);
    }

    @Test
    public void manualIntervalWaitsWithAProgressDialogForTheNextFix() throws Exception {
        AppHarness.unlock();
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putString("pref_locationintervalsecs", "-1").commit();
        MainActivity activity = AppHarness.startMain().get();
        RasterMapView map = activity.findViewById(R.id.imageView);
        AppHarness.pump(() -> true, 0);
        shadowOf(activity).clickMenuItem(R.id.action_location);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        double before = offCentre(map, 60.2, 22.5);
        AppHarness.position(60.2, 22.5);
        // One fix both dismisses the dialog and centres the map, and it adds no second halo.
        assertFalse(progress.isShowing());
        assertTrue(offCentre(map, 60.2, 22.5) < before);
        assertEquals(1, map.getPOILists()[1].size());
    }
}
