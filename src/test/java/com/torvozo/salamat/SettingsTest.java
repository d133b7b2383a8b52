/*
 * Exercises SettingsActivity as the user reaches it from the main menu, and checks that choices
 * reach the preferences, the alarm manager and the map. openSettings and backToMap step both
 * activities through the lifecycle a device would, so MainActivity sees the changes only after it
 * restarts and resumes. Preference clicks and list choices go through their listeners, and the
 * main looper is then idled so that posted dialogs appear. The tests that change settings beyond
 * the alert distance call AppHarness.unlock before starting the app.
 */
package com.torvozo.salamat;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torvozo.appframe.data.Serializer;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.RasterMapView;
import com.torvozo.appframe.ui.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Both controllers are set per test: main by the test itself and settings by openSettings,
     * which backToMap then destroys.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    /** Opens the settings from the main menu, as the user does. */
    private SettingsActivity openSettings() {
        shadowOf(main.get()).clickMenuItem(R.id.action_prefs);
        // Main is paused and stopped before settings is built, as happens when one activity covers
        // another.
        main.pause().stop();
        // Builds the settings activity from the intent that the main activity started, so it
        // receives whatever extras the app passes.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return settings.get();
    }

    private void backToMap() {
        settings.pause().stop().destroy();
        // Restarting and then resuming runs the main activity's return path, where it can pick up
        // changed preferences; idling lets posted work finish before the map is read.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Preference preference) {
        // Calls the listener directly instead of performing a click, then idles so any dialog it
        // shows is on screen when the caller asks for the latest one.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    private static void choose(ListPreference preference, String value) {
        // Follows the framework rule for list preferences: if the listener returns false, the
        // value is rejected and not stored.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a colour preference's picker, touches the cell at the given share of its size and confirms. */
    private static void pickColour(SettingsActivity activity, String key, float x, float y) {
        click(activity.findPreference(key));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = find(dialog.getWindow().getDecorView(), ColorPicker.class);
        // The down event lands at the given fractions of the picker's width and height, so 0.5,
        // 0.5 is its middle whatever its size.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() * x, picker.getHeight() * y, 0));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The map's centre pixel as the view draws it. */
    private static int centrePixel(View map) {
        // ARGB_8888 keeps full colour precision for the exact comparison in the tint test; real
        // pixels come only under the native graphics mode that test turns on.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first: the root is tested before its children, the first match in child
        // order wins, and the result is null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MapItem[] saved() {
        // An empty string is read when nothing has been saved yet.
        return MapItem.deserializeCompatible(PreferenceManager.getDefaultSharedPreferences(AppHarness.app())
                .getString("pref_savedlocations", ""));
    }

    @Test
    public void lockedAppOffersTheAlertSettingsOnlyAndADistanceArmsTheAlarm() throws Exception {
        main = AppHarness.startMain();
        SettingsActivity activity = openSettings();
        // All five keys stay disabled while the app is locked, whereas the alert distance below
        // can still be changed.
        for (String key : new String[] {"pref_mapcolor", "pref_markercolor", "pref_map", "pref_locationintervalsecs", "pref_savedlocations"}) {
            assertFalse(key, activity.findPreference(key).isEnabled());
        }
        ListPreference distance = (ListPreference) activity.findPreference("pref_alertdistance");
        assertEquals("Off", distance.getSummary().toString());
        // Accepting a distance updates the summary and schedules the notification alarm at once,
        // with a trigger time later than now on the elapsed-realtime clock.
        choose(distance, "25");
        assertEquals("25 km", distance.getSummary().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime());
    }

    @Test
    public void unlockedMarkerColourAndMapTypeReachTheMap() throws Exception {
        AppHarness.unlock();
        main = AppHarness.startMain();
        // The fix comes before settings are opened; a second fix after returning lets the halo be
        // drawn in the new colour.
        AppHarness.position(61.0, 25.0);
        SettingsActivity activity = openSettings();
        // The first cell of the second row is red.
        pickColour(activity, "pref_markercolor", 1 / 8f, 0.3f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The colour is stored as an ARGB hex string: alpha ff, red ff, green and blue 00.
        assertEquals("#ffff0000", prefs.getString("pref_markercolor", null));
        choose((ListPreference) activity.findPreference("pref_map"), "finland_latlng");
        backToMap();
        RasterMapView map = main.get().findViewById(R.id.imageView);
        // Choosing finland_latlng swaps the image file once the main activity resumes.
        assertEquals("finland_latlng.jpg", map.getMap().getImageFile());
        AppHarness.position(61.0, 25.0);
        assertEquals(Color.RED, map.getPOILists()[1].get(0).markerColor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unlockedMapColourTintsTheShownMapWithoutReloadingIt() throws Exception {
        AppHarness.unlock();
        main = AppHarness.startMain();
        RasterMapView map = main.get().findViewById(R.id.imageView);
        // The pixel is read before the colour change so the tint can be checked against the same
        // point.
        int before = centrePixel(map);
        // The third cell of the third row is cyan.
        pickColour(openSettings(), "pref_mapcolor", 5 / 8f, 0.5f);
        assertEquals("#ff00ffff", PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).getString("pref_mapcolor", null));
        backToMap();
        // Red above zero is needed before the tint, or removing it could not be seen.
        assertTrue(Color.red(before) > 0);
        // MULTIPLY by cyan takes the red out and keeps green and blue.
        assertEquals(Color.argb(255, 0, Color.green(before), Color.blue(before)), centrePixel(map));
    }

    @Test
    public void savedLocationsAreAddedCheckedFlaggedOnceAndDeletedAfterAsking() throws Exception {
        AppHarness.unlock();
        main = AppHarness.startMain();
        SettingsActivity activity = openSettings();
        click(activity.findPreference("pref_savedlocations"));
        Dialog manager = ShadowDialog.getLatestDialog();
        // Each row holds a title, latitude and longitude, entered with decimal commas. The second
        // row is rejected for its latitude, and the third corrects it in the same form, so the
        // neutral button that opens a new form is pressed only for the first two rows.
        for (String[] place : new String[][] {{"Home", "61,5", "23,75"}, {"Cabin", "x", "25"}, {"Cabin", "62,25", "25,5"}}) {
            if (!place[1].equals("62,25")) {
                press(manager, DialogInterface.BUTTON_NEUTRAL);
            }
            Dialog form = ShadowDialog.getLatestDialog();
            ((EditText) form.findViewById(R.id.locationRowTitle)).setText(place[0]);
            ((EditText) form.findViewById(R.id.locationRowLat)).setText(place[1]);
            ((EditText) form.findViewById(R.id.locationRowLng)).setText(place[2]);
            ((CheckBox) form.findViewById(R.id.locationRowDistanceMeter)).setChecked(true);
            ((Spinner) form.findViewById(R.id.locationRowDistanceKmValue)).setSelection(2);
            press(form, DialogInterface.BUTTON_POSITIVE);
            if (place[1].equals("x")) {
                assertEquals("Invalid values", ShadowToast.getTextOfLatestToast());
                // A rejected form stays open with its entries, so the next row reuses it.
                assertTrue(form.isShowing());
            } else {
                assertFalse(form.isShowing());
            }
        }
        MapItem[] saved = saved();
        // Two places, not three, because the rejected entry saved nothing.
        assertEquals(2, saved.length);
        assertEquals("Home", saved[0].tag);
        assertEquals(61.5, saved[0].geoLocation.lat, 1e-9);
        assertEquals(25, saved[0].alertDistance);
        // The distance meter was ticked on both forms, yet only the place saved last keeps it.
        assertFalse(saved[0].distanceMeter);
        assertTrue(saved[1].distanceMeter);

        ListView list = find(manager.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping the first row opens its edit form, whose neutral button asks before deleting.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        press(form, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this location?", shadowOf(ask).getMessage().toString());
        // Nothing is removed until the question is confirmed.
        assertEquals(2, saved().length);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, saved().length);
        assertEquals("Cabin", saved()[0].tag);

        backToMap();
        // On the map, the remaining saved place is drawn in the second point list with marker type
        // 1.
        MapItem drawn = ((RasterMapView) main.get().findViewById(R.id.imageView)).getPOILists()[1].get(0);
        assertEquals("Cabin", drawn.tag);
        assertEquals(1, drawn.markerType);
    }

    @Test
    public void aSavedListWithAGapOpensAndFlagsTheTappedLocation() throws Exception {
        AppHarness.unlock();
        main = AppHarness.startMain();
        SettingsActivity activity = openSettings();
        MapItem home = new MapItem();
        home.tag = "Home";
        home.geoLocation = new GeoLocation(61.5, 23.75);
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putString("pref_savedlocations", Serializer.serializeArray(new MapItem[] {null, home})).commit();
        click(activity.findPreference("pref_savedlocations"));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((EditText) form.findViewById(R.id.locationRowTitle)).getText().toString());
        ((CheckBox) form.findViewById(R.id.locationRowDistanceMeter)).setChecked(true);
        press(form, DialogInterface.BUTTON_POSITIVE);
        // Saving keeps the gap at index 0 and writes the flag to Home at index 1.
        assertNull(saved()[0]);
        assertTrue(saved()[1].distanceMeter);
    }
}
