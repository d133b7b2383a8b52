/*
 * Writes sample strikes, a notice and a radar image into the stub server's data folder, all timed
 * from the harness clock, and stores an alert distance before MainActivity is started. The app
 * then runs for one second, is given a position, and runs for RUN_SECONDS more. Afterwards the
 * test reads back the app's state from its views, its latest dialog, its map markers and its
 * notifications, and draws the decor view into a PNG.
 */
package com.torvozo.salamat.start;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torvozo.appframe.map.MapItem;
import com.torvozo.appframe.map.MapItemList;
import com.torvozo.appframe.map.RasterMapView;
import com.torvozo.salamat.AppHarness;
import com.torvozo.salamat.MainActivity;
import com.torvozo.salamat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), kept out of the plain test run: the stub server with sample data
 * made from the current time, MainActivity under Robolectric with the device clock, a position, the
 * services and the alarms run for a short while, then what the screen shows is printed and the
 * window is written as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    /**
     * Seconds for the main run, read from the salamat.start.seconds system property; 25 when it is
     * unset.
     */
    private static final long RUN_SECONDS = Long.getLong("salamat.start.seconds", 25);

    @Test
    public void start() throws Exception {
        File data = AppHarness.serve();
        long now = AppHarness.now();
        // Seeded with the current time, so each run draws different strikes.
        Random random = new Random(now);
        StringBuilder strikes = new StringBuilder();
        // A storm over the last hour around Tampere, and a past day's strikes over southern Finland.
        for (int i = 0; i < 40; i++) {
            // One standard deviation is 0.3 degrees of latitude and 0.5 of longitude around 61.5 N
            // 23.8 E; nextInt(3600) puts each time 0 to 3599 s before now.
            strikes.append(61.5 + random.nextGaussian() * 0.3).append(' ').append(23.8 + random.nextGaussian() * 0.5)
                    .append(' ').append(now - random.nextInt(3600)).append('\n');
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        day.set(Calendar.HOUR_OF_DAY, 0);
        // Setting HOUR_OF_DAY leaves the minutes and seconds in place, so they are subtracted
        // here; at 14:23:45 this gives 00:23:45 minus 1425 s, which is local midnight.
        long dayStart = day.getTimeInMillis() / 1000 - day.get(Calendar.MINUTE) * 60 - day.get(Calendar.SECOND);
        for (int i = 0; i < 60; i++) {
            // Uniform over 60.5 to 62.5 N and 22 to 28 E, at 10:00 plus up to 28799 s, so between
            // 10:00:00 and 17:59:59 that day.
            strikes.append(60.5 + random.nextDouble() * 2).append(' ').append(22 + random.nextDouble() * 6)
                    .append(' ').append(dayStart + 36000 + random.nextInt(28800)).append('\n');
        }
        AppHarness.write("strikes.txt", strikes.toString());
        AppHarness.write("notice.txt", "Sample notice from the stub server at " + System.getProperty("salamat.notice.server"));
        Bitmap radar = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        radar.eraseColor(0x8000ff00);
        // Named five minutes before now, so the stub's radar route finds it for any requested time
        // at or after that.
        try (FileOutputStream out = new FileOutputStream(AppHarness.write("radar/" + (now - 300) + ".png", ""))) {
            radar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The user has chosen alerts within 100 km.
        PreferenceManager.getDefaultSharedPreferences(AppHarness.app()).edit().putString("pref_alertdistance", "100").commit();

        MainActivity activity = AppHarness.startMain().get();
        // The condition given to pump is always false.
        AppHarness.pump(() -> false, 1000);
        // This is the storm's centre, where one standard deviation is about 33 km north-south and
        // 27 km east-west, well inside the 100 km alert distance.
        AppHarness.position(61.5, 23.8);
        AppHarness.pump(() -> false, RUN_SECONDS * 1000);

        System.out.println("Stub server: " + System.getProperty("salamat.fmi.server") + " (data in " + data + ")");
        // Each of these views is cast to TextView.
        for (int id : new int[] {R.id.update, R.id.next_update, R.id.txtStatistics}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only one that is still showing is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message != null ? message.getText() : dialog));
        }
        RasterMapView map = activity.findViewById(R.id.imageView);
        String[] kinds = {"strike markers", "own and saved location markers"};
        // kinds has two names, so a third marker list would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < map.getPOILists().length; i++) {
            System.out.println(kinds[i] + " drawn: " + onScreen(map, map.getPOILists()[i]));
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Inbox-style notifications keep their lines in EXTRA_TEXT_LINES; the others have a
            // single EXTRA_TEXT.
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + (lines != null ? String.join(" | ", lines) : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a nonzero size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and target must already exist.
        File png = new File("target/salamat-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    /** Markers whose point lies in the view, as RasterMapView draws them. */
    private static int onScreen(RasterMapView map, MapItemList items) {
        int count = 0;
        // A null list counts as zero markers.
        for (MapItem item : items == null ? new MapItemList() : items) {
            // sourceToViewCoord gives null until the map has an image and a size, and such points
            // are not counted.
            PointF p = map.sourceToViewCoord(item.pixelLocation);
            if (p != null && p.x >= 0 && p.y >= 0 && p.x < map.getWidth() && p.y < map.getHeight()) {
                count++;
            }
        }
        return count;
    }
}
