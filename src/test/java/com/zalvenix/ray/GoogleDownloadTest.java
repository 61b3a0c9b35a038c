/*
 * Drives the Google Play expansion-file download screen under Robolectric, with the real download
 * service wired in by hand. Each test resets the device through Host, registers the service's
 * binder for its component so the activity's bind call reaches it, and then builds the activity.
 * The first test hands the start intent the screen sends to the service's onStartCommand. It reads
 * the refused-licence state off the screen, places the OBB files, clicks the button and expects
 * the game screen to start. The second test checks only that a click on the idle button puts the
 * service into the requested-pause state.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvenix.ray.google.R;
import com.zalvenix.ray.support.DownloadGoogleActivity;
import com.zalvenix.ray.support.ExpansionFileDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleDownloadTest {

    @Test
    public void showsTheRefusedDownloadPausesAndOpensTheGameOnceTheFilesAreThere() throws Exception {
        // This must run before the service and activity are built, because it clears singletons
        // and adds the account and storage folder they read.
        Host.device();
        // the system's part: binding reaches the download service
        ExpansionFileDownloaderService service = Robolectric.buildService(ExpansionFileDownloaderService.class).create().get();
        // Without this, Robolectric's bindService has no binder to hand back, so the activity
        // would never connect and its panels would stay in their pre-connect state.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), ExpansionFileDownloaderService.class), service.onBind(new Intent()));

        // Only create has run at this point, so the check below sees the layout before onStart
        // binds to the service.
        ActivityController<DownloadGoogleActivity> opening = Robolectric.buildActivity(DownloadGoogleActivity.class).create();
        // before the service connects (at start), the cellular panel, whose button needs it, is hidden
        assertEquals(View.GONE, opening.get().findViewById(R.id.approveCellular).getVisibility());
        DownloadGoogleActivity screen = opening.start().postCreate(null).resume().visible().get();
        // The screen starts the service instead of calling it directly. Robolectric records the
        // intent, and the test delivers it by hand with start id 1, as a real start would.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        // Lets the callbacks the service posted to the main looper reach the screen before its
        // texts are read.
        Host.idle();

        TextView status = screen.findViewById(R.id.statusText);
        Button pause = screen.findViewById(R.id.pauseButton);
        // the file URLs come from the licence server, which refuses
        assertEquals(Host.app().getString(R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.downloaderDashboard).getVisibility());
        // Because the refusal stopped the download, the pause button offers to resume.
        assertEquals(Host.app().getString(R.string.text_button_resume), pause.getText().toString());

        // The files are in place before the click, so the work the click starts can find them and
        // move on to the game.
        Host.placeObbFiles();
        pause.performClick();
        Host.idle();
        // That follow-up work runs off the main thread, so this polls for up to five seconds
        // instead of relying on a single idle.
        Intent next = Host.waitForStart(5000);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.progressAsPercentage)).getText().toString());
    }

    @Test
    public void pauseAsksTheServiceToPause() {
        Host.device();
        ExpansionFileDownloaderService service = Robolectric.buildService(ExpansionFileDownloaderService.class).create().get();
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), ExpansionFileDownloaderService.class), service.onBind(new Intent()));
        // setup runs create, start, resume and visible in one step, so the service is bound before
        // the button is clicked.
        DownloadGoogleActivity screen = Robolectric.buildActivity(DownloadGoogleActivity.class).setup().get();
        Host.idle();
        Button pause = screen.findViewById(R.id.pauseButton);
        // still idle: the button offers to pause
        pause.performClick();
        Host.idle();

        // The status text is set from what the service reports back after the pause request.
        assertEquals(Host.app().getString(R.string.state_paused_by_request),
                ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
    }
}
