/*
 * Takes a snapshot of the map view and checks where the file lands and that it begins with the PNG
 * signature.
 */
package com.torvozo.salamat;

import com.torvozo.appframe.map.RasterMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.serve();
    }

    @Test
    public void snapshotWritesAPngUnderPicturesSalamat() throws Exception {
        RasterMapView map = AppHarness.startMain().get().findViewById(R.id.imageView);
        // getSnapshot returns the path of the file it wrote.
        File png = new File(map.getSnapshot("Salamat 17.12.2026"));
        assertTrue(png.getParentFile().getPath().endsWith("Pictures/Salamat"));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // ISO-8859-1 maps each byte to the character of the same value, so byte 0x89 becomes
        // U+0089 and the four bytes can be compared as a string.
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }
}
