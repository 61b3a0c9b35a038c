/*
 * Robolectric tests of DownloadFileserverActivity, which opens with a warning dialog. Yes
 * downloads the main and patch OBB files from the shared ObbFiles server, resuming a partial main
 * file, then starts MainActivity and finishes. A file the server lacks must stop the download with
 * the failed-fetch status. No must close the screen with nothing started. setUp resets the shared
 * server before each test, so files and requests from one test do not reach the next.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.brareno.ui.SdkTestSupport;
import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvenix.ray.google.R;
import com.zalvenix.ray.support.DownloadFileserverActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ObbFiles;

@RunWith(RobolectricTestRunner.class)
public class FileServerDownloadTest {
    /**
     * Shared across tests through ObbFiles.shared(); setUp resets it each time.
     */
    private ObbFiles server;

    @Before
    public void setUp() {
        server = ObbFiles.shared();
        server.reset();
        Host.device();
    }

    @Test
    public void yesDownloadsBothFilesResumingAPartOneThenOpensTheGame() throws Exception {
        byte[] main = server.get(ObbFiles.MAIN);
        // The save folder must exist before the partial .tmp file below can be written into it.
        new File(Helpers.getSaveFilePath(Host.app())).mkdirs();
        // an earlier run stopped at exactly half of the main file
        Host.write(new File(MainActivity.mainObbPath + ".tmp"), Arrays.copyOf(main, main.length / 2));

        DownloadFileserverActivity screen = Robolectric.buildActivity(DownloadFileserverActivity.class).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.text_Msg_Data_Down_Waring_Body), shadowOf(warning).getMessage());
        // The positive button starts the download; the rest of this test follows from that click.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The call waits for the next activity start, with 30000 as its limit, so the checks after
        // it run only once MainActivity has been launched.
        Intent next = Host.waitForStart(30000);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The whole file must match, so the resumed half and the part fetched later must join with
        // no gap or repeat.
        assertArrayEquals(main, Host.read(new File(MainActivity.mainObbPath)));
        assertArrayEquals(server.get(ObbFiles.PATCH), Host.read(new File(MainActivity.patchObbPath)));
        assertEquals("100%", ((TextView) screen.findViewById(R.id.progressAsPercentage)).getText().toString());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Only the newest notification matters: it must report completion and use the app's
        // launcher icon.
        assertEquals("Download Complete!", shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, shown.get(shown.size() - 1).getSmallIcon().getResId()); // the app's icon
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFileTheServerLacksStopsTheDownloadWithItsMessage() throws Exception {
        // Appending "missing-" to the server URL makes each request ask for a name the server
        // lacks.
        System.setProperty("ray.fileserver.url", System.getProperty("ray.fileserver.url") + "missing-");
        DownloadFileserverActivity screen = Robolectric.buildActivity(DownloadFileserverActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView status = (TextView) screen.findViewById(R.id.statusText);
        String failed = Host.app().getString(R.string.state_failed_fetching_url);
        // The status text changes later, so the test polls until it shows the failed-fetch
        // message.
        SdkTestSupport.await(() -> failed.contentEquals(status.getText()));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // A failed fetch must leave no main OBB file at its final path.
        assertFalse(new File(MainActivity.mainObbPath).exists());
    }

    @Test
    public void noClosesWithoutDownloading() {
        DownloadFileserverActivity screen = Robolectric.buildActivity(DownloadFileserverActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets queued main-thread work run after the click, before the finishing check.
        Host.idle();

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
