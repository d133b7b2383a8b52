/*
 * Starts MainActivity with no user action and checks that the map view has loaded the bundled
 * finland.jpg, a source image of 360 by 600 pixels, without waiting for any fetch result.
 */
package com.torvozo.salamat;

import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    @Test
    public void startShowsTheDefaultMapFromAssets() {
        MainActivity activity = AppHarness.startMain().get();
        RasterMapView map = activity.findViewById(R.id.imageView);
        assertNotNull(map.getMap());
        assertEquals("finland.jpg", map.getMap().getImageFile());
        assertEquals(360, map.getSWidth());
        assertEquals(600, map.getSHeight());
    }
}
