/*
 * Plays the device and the system around the game for the tests. device() resets the game's static
 * singletons and closes open OBB files, so each test starts as a new process would. It also stops
 * the render thread of the last screen opened through game() and kept in lastGame, since only one
 * render thread may run. placeObbFiles writes the main and patch files to the paths MainActivity
 * exposes, using either the shared prepared archives or zips built from given entries. idle,
 * waitForStart and waitForTrace drain the main looper and poll every 20 ms for work done on other
 * threads. The trace helpers read the file named by the libdmr.trace property from a byte mark
 * taken by traceMark, so a test sees only the native calls made after that mark.
 */
package com.zalvenix.ray;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.Helpers;
import com.zalvenix.ray.support.NotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.ObbFiles;

/** The host's part in the game's tests: the device, its storage, the window system, libDMR's trace. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process: the game's singletons and statics start empty, as they do on a device. Then a
     * device as the game expects one: an account and the storage's Android/data folder.
     */
    static void device() {
        // Only game() sets lastGame, so this is skipped when the previous test never opened the
        // game screen.
        if (lastGame != null) {
            // the previous process's render thread ends (only one may run at a time)
            ((RenderThread) ReflectionHelpers.getField(find(lastGame.getWindow().getDecorView(), GameView.class), "renderThread"))
                    .requestExitAndWait();
            idle(); // what its thread posted runs while its screen is still there
            lastGame = null;
        }
        // Clears the instance fields by reflection so that state from an earlier test in the same
        // JVM is not carried into this one.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MusicPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(BrareNoManager.class, "instance", null);
        Natives.CloseObbFiles();
        // Every test starts online; a test that needs to be offline must set this after device().
        MainActivity.networkConnected = true;
        // the media framework plays any sound it is given; each lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(AccountManager.get(app())).addAccount(new Account("player@example.com", "com.google"));
        // mkdirs returns false when the folder already exists, so calling device() again does no
        // harm.
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    /** Puts OBB files on the device, as the file server serves them. */
    static void placeObbFiles() throws IOException {
        // FileOutputStream throws when the parent folder is missing, so the save folder is created
        // before writing to MainActivity's paths.
        new File(Helpers.getSaveFilePath(app())).mkdirs();
        write(new File(MainActivity.mainObbPath), ObbFiles.shared().get(ObbFiles.MAIN));
        write(new File(MainActivity.patchObbPath), ObbFiles.shared().get(ObbFiles.PATCH));
    }

    /**
     * Same as the method above, except that each archive is built from the given name-to-content
     * map through ObbFiles.zip, so a test chooses the entries itself.
     */
    static void placeObbFiles(Map<String, byte[]> main, Map<String, byte[]> patch) throws IOException {
        new File(Helpers.getSaveFilePath(app())).mkdirs();
        write(new File(MainActivity.mainObbPath), ObbFiles.zip(main));
        write(new File(MainActivity.patchObbPath), ObbFiles.zip(patch));
    }

    /**
     * An existing file is truncated and overwritten, and try-with-resources closes the stream even
     * when the write throws.
     */
    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /**
     * The array is sized from the length when the file is opened; readFully throws EOFException if
     * the file shrinks before it is read.
     */
    static byte[] read(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] b = new byte[(int) in.length()];
            in.readFully(b);
            return b;
        }
    }

    /**
     * Holds the last game screen created by game(), so the next device() can stop its render
     * thread.
     */
    private static MainActivity lastGame;

    /** The game screen, started as the start screen starts it. */
    static ActivityController<MainActivity> game() {
        // device() runs first, so the previous game's render thread is stopped before the new
        // screen is built.
        device();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("isHighResolution", true)).setup();
        lastGame = c.get();
        return c;
    }

    /** The window system's part: focus, the surface and its size, so the render thread runs. */
    static GameView showSurface(MainActivity game) {
        GameView view = find(game.getWindow().getDecorView(), GameView.class);
        // Focus and surface callbacks are invoked directly because Robolectric creates no real
        // window surface.
        view.onWindowFocusChanged(true);
        view.surfaceCreated(view.getHolder());
        // Width and height are clamped to at least 1, because a view that has not been laid out
        // reports 0 for both.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        return view;
    }

    /**
     * Searches depth first from v, with v itself included, and returns the first view of the type
     * in child order, or null when there is none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void idle() {
        // Runs every task due on the main looper now, including tasks those tasks post; tasks
        // posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts, waiting for background work (downloads, tasks). */
    static Intent waitForStart(long ms) throws InterruptedException {
        // The deadline is wall-clock time, so a slow machine gets fewer polls within the same
        // time, not more time.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            // Each call consumes one intent, so every started activity is returned once, in start
            // order.
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null) {
                return i;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    /** libDMR's trace file: the stand-in writes one line per native call. */
    static File traceFile() {
        // getProperty returns null when the property is unset, and new File(null) then throws a
        // NullPointerException, so the test run must set libdmr.trace.
        return new File(System.getProperty("libdmr.trace"));
    }

    static long traceMark() {
        // length() is 0 for a file that does not exist yet, so a mark taken before the first
        // native call is 0.
        return traceFile().length();
    }

    /** The native calls since the mark, one per line. */
    static String traceSince(long mark) throws IOException {
        if (!traceFile().exists()) {
            return "";
        }
        byte[] all = read(traceFile());
        // The mark is a byte offset. For example, with a 120-byte file and mark 80, this returns
        // the last 40 bytes decoded as UTF-8.
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    /** Waits until the native side has been called with the given line start since the mark. */
    static String waitForTrace(long mark, String call, long ms) throws Exception {
        // The trace is reread from the mark on every pass, and the whole text since the mark is
        // returned, not just the matching line.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            String t = traceSince(mark);
            if (t.contains(call)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(call + " not called; trace: " + traceSince(mark));
    }
}
