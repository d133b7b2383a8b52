/*
 * Calls the two data services directly through the intent protocol and checks the bundles they
 * send back. The run helper builds an intent with a job id, a query type, a result receiver and
 * the auth keys from resources. It hands the intent to AppHarness.runService and waits for the
 * single reply. Query type 1 to FMIDataService fetches strikes for a millisecond range; for
 * AOEDataService, type 2 gives a day's strikes, 3 one radar image, 4 a day of radar images and 5 a
 * day's strike count. Failed answers give null payloads or a zero count.
 */
package com.torvozo.salamat.data;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvozo.salamat.AppHarness;
import com.torvozo.salamat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataServicesTest {

    private static final long DAY = 1700006400L; // a midnight, UTC
    /**
     * A new temporary directory for each test receives the saved radar images.
     */
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
        saveDir = Files.createTempDirectory("radar").toFile();
    }

    /** Sends the intent as the app does and returns the bundle the service sends back. */
    private static Bundle run(Class<?> service, int queryType, Object... extras) throws Exception {
        // Capacity is one: a single reply is expected, and add throws if a second reply arrives
        // before the first is taken.
        final BlockingQueue<Bundle> results = new ArrayBlockingQueue<>(1);
        Intent intent = new Intent(AppHarness.app(), service);
        intent.putExtra("job_id", 7);
        intent.putExtra("query_type", queryType);
        // With a null handler, the receiver runs onReceiveResult on whichever thread sends the
        // result, and the queue hands the bundle to the test thread.
        intent.putExtra("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        // These are the default keys; an auth_key_array pair in extras is put later and replaces
        // them.
        intent.putExtra("auth_key_array", AppHarness.app().getResources().getStringArray(R.array.auth_keys));
        // Extras come as key and value pairs. Arrays and strings keep their type, while any other
        // value must be a Number and is put as a long, so 7 would arrive as 7L.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String[]) {
                intent.putExtra((String) extras[i], (String[]) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], ((Number) extras[i + 1]).longValue());
            }
        }
        AppHarness.runService(intent);
        // Returns null if no reply comes within 20 seconds; callers then fail on getParcelable.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private static LightningList live(long start, long end) throws Exception {
        // The helper takes seconds and multiplies them by 1000, because the service reads its
        // range in milliseconds.
        return run(FMIDataService.class, 1, "start_date_msec", start * 1000, "end_date_msec", end * 1000)
                .getParcelable("result_data_payload");
    }

    @Test
    public void liveAndDayListsCarryTheStubsStrikesWithMarkerColours() throws Exception {
        AppHarness.strikes(60.12345, 24.5, DAY + 3000, 61.0, 25.0, DAY + 3500, 62.0, 26.0, DAY + 86400);
        // The window from DAY+2000 to DAY+3600 covers the strikes at +3000 and +3500 but not the
        // one at +86400.
        LightningList list = live(DAY + 2000, DAY + 3600);
        assertEquals(2, list.size());
        assertEquals(60.12345, list.get(0).geoLocation.lat, 1e-9);
        assertEquals(DAY + 3000, list.get(0).timestamp);
        assertEquals(Color.YELLOW, list.get(0).markerColor);
        assertEquals(2, list.get(0).markerType);

        // The strike at DAY+86400 is the next midnight and lies outside the day, so the day list
        // and the count are both 2.
        Bundle day = run(AOEDataService.class, 2, "unix_timestamp", DAY);
        assertEquals(1, day.getInt("result_data_payload_type"));
        LightningList all = day.getParcelable("result_data_payload");
        assertEquals(2, all.size());
        assertEquals(60.12345, all.get(0).geoLocation.lat, 1e-9);
        assertEquals(25.0, all.get(1).geoLocation.lng, 1e-9);
        assertEquals(2, all.get(1).markerType);
        assertEquals(2L, ((ParcelableLong) run(AOEDataService.class, 5, "unix_timestamp", DAY)
                .getParcelable("result_data_payload")).data);
    }

    @Test
    public void radarImagesAreSavedWithTheirTimes() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // write creates the file under radar/; its empty text is then replaced by the PNG header
        // and three filler bytes.
        Files.write(AppHarness.write("radar/" + DAY + ".png", "").toPath(), png);
        Files.write(AppHarness.write("radar/" + (DAY + 7200) + ".png", "").toPath(), png);

        RadarImage one = run(AOEDataService.class, 3, "unix_timestamp", DAY + 8000, "save_path", saveDir.getPath())
                .getParcelable("result_data_payload");
        // Asked for DAY+8000, the service returns the latest image at or before that time,
        // DAY+7200, saved under saveDir as rain followed by the timestamp and .png.
        assertEquals(DAY + 7200, one.timestamp);
        assertEquals(new File(saveDir, "rain" + (DAY + 7200) + ".png").getAbsolutePath(), one.absolutePath);
        assertArrayEquals(png, Files.readAllBytes(new File(one.absolutePath).toPath()));

        RadarImageList day = run(AOEDataService.class, 4, "unix_timestamp", DAY, "interval_secs", 3600L,
                "save_path", saveDir.getPath()).getParcelable("result_data_payload");
        // An hourly interval gives 24 entries for the day, and the two stored images sit at
        // indexes 1 and 2.
        assertEquals(24, day.size());
        assertEquals(DAY, day.get(1).timestamp);
        assertEquals(DAY + 7200, day.get(2).timestamp);

        // A zero interval, and a time before the first image, each give a null payload.
        assertNull(run(AOEDataService.class, 4, "unix_timestamp", DAY, "interval_secs", 0L,
                "save_path", saveDir.getPath()).getParcelable("result_data_payload"));
        assertNull(run(AOEDataService.class, 3, "unix_timestamp", DAY - 1, "save_path", saveDir.getPath())
                .getParcelable("result_data_payload"));
    }

    @Test
    public void failedAnswersGiveNullListsAndAZeroCount() throws Exception {
        // Every request now fails with HTTP 503.
        AppHarness.answerAll(503, "busy");
        assertNull(live(DAY, DAY + 3600));
        // With keys, each key gives one more try, then the failure is sent.
        assertNull(run(FMIDataService.class, 1, "start_date_msec", DAY * 1000, "end_date_msec", (DAY + 3600) * 1000,
                "auth_key_array", new String[] {"a", "b"}).getParcelable("result_data_payload"));
        assertEquals(0L, ((ParcelableLong) run(AOEDataService.class, 5, "unix_timestamp", DAY)
                .getParcelable("result_data_payload")).data);
        // A 200 answer whose body is an exception report also counts as a failure.
        AppHarness.answerAll(200, "<ExceptionReport><Exception>no</Exception></ExceptionReport>");
        assertNull(live(DAY, DAY + 3600));
    }
}
