/*
 * Checks the start-up notice: text placed in notice.txt is shown in an alert dialog, and without
 * that file no dialog appears. The dialog appears asynchronously, so the tests poll for it. A test
 * that finds no dialog must also wait until the first fetch is shown before concluding that none
 * will come.
 */
package com.torvozo.salamat;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    @Test
    public void noticeTextIsShownInADialogAtStart() throws Exception {
        // The bold tags are markup, not text, so the expected message has them removed.
        AppHarness.write("notice.txt", "Service break <b>tonight</b>");
        AppHarness.startMain();
        assertTrue(AppHarness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Service break tonight", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyNoticeShowsNoDialog() throws Exception {
        // No notice.txt is written in this test.
        MainActivity activity = AppHarness.startMain().get();
        TextView update = activity.findViewById(R.id.update);
        // The notice is asked for before the first fetch; wait until that fetch is shown.
        assertTrue(AppHarness.pump(() -> update.getText().toString().startsWith("Updated "), 10000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
