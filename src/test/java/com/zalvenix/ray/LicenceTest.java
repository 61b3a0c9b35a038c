/*
 * Checks what each screen does when the licence check refuses. The start screen finds its files
 * present and launches the game. Its private initLicenseCheck is then run by reflection, and it
 * must start the file-server download and leave licenseAllowed false. The game screen's
 * startLicenseCheck must finish the game.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvenix.ray.support.DownloadFileserverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void theStartScreensCheckIsRefusedAndGoesToTheFileServerDownload() throws Exception {
        Host.device();
        Host.placeObbFiles();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // This consumes the start screen's launch of the game, so the next intent read is the
        // result of the licence check.
        Host.waitForStart(5000); // the game, as the files are there

        ReflectionHelpers.callInstanceMethod(start, "initLicenseCheck");
        Host.idle();
        Intent next = shadowOf(Host.app()).getNextStartedActivity();

        assertEquals(DownloadFileserverActivity.class.getName(), next.getComponent().getClassName());
        assertFalse((Boolean) ReflectionHelpers.getField(start, "licenseAllowed"));
    }

    @Test
    public void theGamesCheckIsRefusedAndClosesTheGame() {
        MainActivity game = Host.game().get();
        assertFalse(game.isFinishing());

        ReflectionHelpers.callInstanceMethod(game, "startLicenseCheck");
        // Lets the refusal callback posted to the main looper run before isFinishing is read.
        Host.idle();

        assertTrue(game.isFinishing());
    }
}
