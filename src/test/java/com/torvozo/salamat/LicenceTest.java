/*
 * Checks how MainActivity differs between the locked app and the one unlocked by
 * AppHarness.unlock, which installs the unlocker package with the app's signature. The locked app
 * shows the ad, prompts once on the sixth start, and its menu item opens the unlocker's details
 * page. The unlocked app hides the ad and the unlock item, shows the time machine item, and a tap
 * on a strike makes the map draw the distance from the device position. setUp restarts the stub
 * server so each test begins with empty strike data.
 */
package com.torvozo.salamat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    @Test
    public void lockedAppShowsTheAdOffersThePurchaseAndPromptsOnceAtTheSixthStart() throws Exception {
        // setup() counts as the first start.
        ActivityController<MainActivity> main = AppHarness.startMain();
        MainActivity activity = main.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Each pause and resume counts as one more start; reset clears the last dialog so each
        // pass sees only its own, and only start 6 may show one.
        for (int start = 2; start <= 7; start++) {
            ShadowAlertDialog.reset();
            main.pause().resume();
            assertEquals("start " + start, start == 6, ShadowAlertDialog.getLatestAlertDialog() != null);
        }

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_unlocker));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is expected to start an activity viewing the unlocker's details URI.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.torvozo.salamatunlocker",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void unlockedAppHasNoAdAndMeasuresTheDistanceToATappedStrike() throws Exception {
        AppHarness.unlock();
        long now = AppHarness.now();
        // The strike at 61.05 is 0.05° north of the position set later, about 5.6 km; the other is
        // far off.
        AppHarness.strikes(61.05, 25.0, now - 60, 62.0, 26.0, now - 120);
        MainActivity activity = AppHarness.startMain().get();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_unlocker));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_timemachine));
        RasterMapView map = activity.findViewById(R.id.imageView);
        // Waits up to 10 s of real time for the map to load both strikes into its first marker
        // list.
        assertTrue(AppHarness.pump(() -> map.getPOILists()[0] != null && map.getPOILists()[0].size() == 2, 10000));
        AppHarness.position(61.0, 25.0);

        MapItem strike = map.getPOILists()[0].get(0);
        // Turns the strike's image pixel into view coordinates; the tap lands 5 px off in each
        // direction, so the hit test must allow some slack.
        PointF at = map.sourceToViewCoord(strike.pixelLocation);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x + 5, at.y + 5, 0));
        // DOWN and UP 50 ms apart at the same point form a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x + 5, at.y + 5, 0));
        ShadowLooper.idleMainLooper();

        final List<String> texts = new ArrayList<>();
        // The Canvas subclass records every drawText string, so the label can be found without
        // reading pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        map.draw(canvas);
        // 5.6 km is the distance of the strike at 61.05, so the tap selected that strike.
        assertTrue(texts.toString(), texts.contains("5.6 km"));
    }
}
