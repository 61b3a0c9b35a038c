/*
 * Checks where StartActivity sends a fresh device. It toasts and finishes with nothing started
 * when the working folder cannot be made, opens MainActivity when both OBB files are in place, and
 * opens the file-server download when one is missing.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvenix.ray.support.DownloadFileserverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupRoutingTest {

    @Test
    public void withoutWorkingFolderItToastsAndCloses() {
        // no Android/data folder on the storage: the working folder can't be made
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals("Sorry Make Working Folder Error!", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void withBothObbFilesItOpensTheGame() throws Exception {
        Host.device();
        Host.placeObbFiles();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // MainActivity's start is polled for up to 5 s, while the download route in the last test
        // is read straight after setup, so only that route is taken within setup itself.
        Intent next = Host.waitForStart(5000);

        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // no stored option and no per-model entry: high resolution
        assertTrue(next.getBooleanExtra("isHighResolution", false));
    }

    @Test
    public void withAnObbFileMissingItOpensTheFileServerDownload() throws Exception {
        Host.device();
        Host.placeObbFiles();
        // Only the patch OBB file is removed; the delete's result is not checked.
        new java.io.File(MainActivity.patchObbPath).delete();

        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();

        assertEquals(DownloadFileserverActivity.class.getName(), next.getComponent().getClassName());
    }
}
