/*
 * Runs the whole start path as one test: a launcher start of StartActivity, the download activity
 * it hands over to, the player's Yes on its dialog, then MainActivity with a surface. It goes on
 * until the libdmr.trace file records NativeRun. Output and logcat go to start.log while it runs,
 * and the trace is read only past the length it had at the start. Every wait idles the main looper
 * and polls every 50 ms up to a deadline, then fails with an AssertionError.
 */
package com.zalvenix.ray;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.brareno.core.internal.PPCore;
import com.zalvenix.ray.support.DownloadFileserverActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ApiStandIn;
import standin.ObbFiles;

/**
 * The program's start: StartActivity launched as the launcher does, with the stand-ins up (API
 * server, OBB files on the file server, libDMR). The host's part only: the device (an account, the
 * storage folders), the window system (focus, surface) and the player (who answers Yes); the app
 * goes where it goes. Leaves start-*.png and start.log in the build folder (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartRun {

    private static PrintStream log;

    private static void say(String text) {
        log.println("### " + text);
    }

    @Test
    public void start() throws Exception {
        // The libdmr.trace property must be set, or new File(null) throws NullPointerException;
        // its folder receives the log and the pictures.
        File out = new File(System.getProperty("libdmr.trace")).getParentFile(); // the build folder
        log = new PrintStream(new FileOutputStream(new File(out, "start.log")), true);
        PrintStream stdout = System.out, stderr = System.err;
        ShadowLog.stream = log; // logcat, and what the app prints
        System.setOut(log);
        System.setErr(log);
        // Bytes already in the trace before this run; later reads start at this offset. For
        // example, a 4000-byte file gives a mark of 4000, and only what follows counts.
        long traceMark = new File(System.getProperty("libdmr.trace")).length();
        Application app = RuntimeEnvironment.getApplication();
        ObbFiles.shared();
        say("API stand-in at " + ApiStandIn.shared().baseUrl() + ", file server at " + System.getProperty("ray.fileserver.url"));
        // The device: an account, and the storage folders a real device has.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
        // Without this folder StartActivity cannot make its working folder, and it toasts and
        // finishes instead, as StartupRoutingTest shows.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        // Every media source is reported as 1000 ms long with no preparation delay, so any sound
        // the app loads prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        say("launch StartActivity");
        // setup() takes the activity through create, start and resume; the intent it starts is
        // expected to be the download activity, and a null here fails at the next line.
        Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        say("started " + next.getComponent().getClassName());

        Activity download = Robolectric.buildActivity(DownloadFileserverActivity.class, next).setup().get();
        idle();
        // Assumes the latest dialog shown is the download activity's AlertDialog; snapshot draws
        // it centred over the window.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        snapshot(download, warning, new File(out, "start-1-download.png"));

        say("the player answers Yes");
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start that follows Yes is not read at once but polled for up to 30 s, with the main
        // looper idled each round.
        next = waitForStart(30000);
        say("started " + next.getComponent().getClassName() + " isHighResolution=" + next.getBooleanExtra("isHighResolution", false));

        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The window system: focus, then the surface and its size.
        Host.showSurface(game);
        say("SDK initialised: " + PPCore.getInstance().getConfig() + " against " + System.getProperty("brareno.api.url"));
        // Only trace lines written after traceMark are searched, for up to 10 s.
        waitForTrace(traceMark, "NativeRun", 10000);
        idle();
        snapshot(game, null, new File(out, "start-2-game.png"));
        byte[] trace = Files.readAllBytes(new File(System.getProperty("libdmr.trace")).toPath());
        say("libDMR's calls:\n" + new String(trace, (int) traceMark, trace.length - (int) traceMark));
        System.setOut(stdout);
        System.setErr(stderr);
        log.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first intent found after an idle. With ms at 30000, that is up to about 600
     * rounds of idle and a 50 ms sleep.
     */
    private static Intent waitForStart(long ms) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) {
                return i;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    private static void waitForTrace(long mark, String call, long ms) throws Exception {
        File trace = new File(System.getProperty("libdmr.trace"));
        // The sleep sits in the loop's update step, so it runs only after a round finds nothing;
        // the whole file is reread each round.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            byte[] b = Files.readAllBytes(trace.toPath());
            // A plain substring test, so any trace text containing the name, such as a longer call
            // name, also ends the wait.
            if (new String(b, (int) mark, b.length - (int) mark).contains(call)) {
                return;
            }
        }
        throw new AssertionError(call + " not called");
    }

    /** The activity's window, with a dialog's window drawn over it in the middle. */
    private static void snapshot(Activity activity, Dialog dialog, File path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the size the decor view got from layout during setup; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            c.save();
            // Centres the dialog. With the 480x320 window these qualifiers give at mdpi and a
            // 300x200 dialog, the offset is (90, 60).
            c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screen saved to " + path);
    }
}
