/*
 * Runs NotificationService end to end under Robolectric. The harness serves strike data,
 * preferences give the alert distance and saved places, a simulated fix gives the position, and
 * runAlarm arms the alarm and pumps the device until the expected notification appears. Assertions
 * then read the posted notifications, the next alarm and the wake locks from Robolectric's
 * shadows. setUp restarts the stub with empty data before each test, so strikes from one test
 * cannot reach another.
 */
package com.torvozo.salamat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.torvozo.appframe.data.Serializer;
import com.torvozo.appframe.map.GeoLocation;
import com.torvozo.appframe.map.MapItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
        notifications = shadowOf((NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * commit writes synchronously so the service sees both values; with no saved places the
     * saved-location preference is an empty string.
     */
    private static void settings(String distance, MapItem... saved) {
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit()
                .putString("pref_alertdistance", distance)
                .putString("pref_savedlocations", saved.length == 0 ? "" : Serializer.serializeArray(saved))
                .commit();
    }

    /** Arms the alarm as the app does, lets it come due and runs the service until it is done. */
    private void runAlarm(int notificationId) throws Exception {
        NotificationService.setAlarms(AppHarness.app(), false);
        AppHarness.advance(10);
        // The condition never holds, so this pump always runs its full 2 s of real time, letting
        // started services and downloads proceed.
        AppHarness.pump(() -> false, 2000);
        AppHarness.advance(10);
        // Another 10 s of device time, then up to 5 s of real time for the notification with the
        // given id.
        assertTrue(AppHarness.pump(() -> notifications.getNotification(notificationId) != null, 5000));
    }

    @Test
    public void strikesNearThePositionAndASavedPlaceGiveALineEachAndTheNextAlarm() throws Exception {
        long now = AppHarness.now();
        // From the position at 61.0 only 61.05 is inside 50 km (0.05° × 111.2 ≈ 5.6 km). The
        // strike at the position itself is 3000 s old and not counted. The cabin at 62.0 gets
        // 62.05 at 5.6 km and 62.1 at 11.1 km. 65.0 is hundreds of km from both.
        AppHarness.strikes(61.05, 25.0, now - 60, 62.1, 25.0, now - 120, 62.05, 25.0, now - 300,
                65.0, 25.0, now - 60, 61.0, 25.0, now - 3000);
        MapItem cabin = new MapItem();
        cabin.tag = "Cabin";
        cabin.geoLocation = new GeoLocation(62.0, 25.0);
        // Each saved place carries its own alert distance.
        cabin.alertDistance = 25;
        settings("50", cabin);
        AppHarness.position(61.0, 25.0);
        runAlarm(NotificationService.NOTIFICATION_ID);
        Notification n = notifications.getNotification(NotificationService.NOTIFICATION_ID);
        assertEquals("Lightning nearby", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Current location: 1 strike, 5.6 km, Cabin: 2 strikes, closest 5.6 km]",
                Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // A fix was given, so no location error is posted.
        assertNull(notifications.getNotification(NotificationService.LOCATION_ERROR_ID));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(NotificationService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // The next alarm targets NotificationService again and lies more than 150 s ahead on the
        // device clock.
        assertTrue(next.getTriggerAtMs() > SystemClock.elapsedRealtime() + 150 * 1000);
    }

    @Test
    public void noPositionGivesTheGpsProblemAndNoDistanceTurnsAlertsOff() throws Exception {
        settings("50");
        // No fix was fed, so this run ends with the location error instead of a strike alert.
        runAlarm(NotificationService.LOCATION_ERROR_ID);
        assertEquals("Your location is not available for alerts", notifications
                .getNotification(NotificationService.LOCATION_ERROR_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An alarm is still scheduled after the error, so alerts keep trying.
        assertTrue(alarms.peekNextScheduledAlarm() != null);

        // Distance 0 turns alerts off: after the main activity starts, no alarm remains and the
        // earlier error notification is gone too.
        settings("0");
        AppHarness.startMain();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void aStartDuringARunLeavesNoWakeLockHeldOnceTheServiceStops() {
        settings("0");
        // Creates the service and starts it once, then starts it again before the first run ends
        // and destroys it; no wake lock may stay held.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2).destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
