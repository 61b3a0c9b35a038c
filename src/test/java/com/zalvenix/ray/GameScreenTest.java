/*
 * Checks how MainActivity and GameView pass Android events to the native engine, using Host's
 * trace of engine calls. Each test takes a mark and reads only the calls made after it. The tests
 * cover engine creation, the render thread's initialize-then-run, and touch coordinates scaled
 * into the engine's logical screen. They also cover back-key handling, pause, resume and incoming
 * calls, and the wait popup, progress bar and full-screen toggle driven through Natives.
 */
package com.zalvenix.ray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.zalvenix.ray.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    @Test
    public void theRenderThreadInitialisesTheEngineAndRunsIt() throws Exception {
        Host.device(); // an earlier game's render thread ends first
        // Taking the mark before get means the trace also holds the calls made while the activity
        // is created.
        long mark = Host.traceMark();
        MainActivity game = Host.game().get();
        assertTrue(Host.traceSince(mark).contains("NativeGameCreate"));

        Host.showSurface(game);
        // The render thread runs only once the surface is shown, and on its own thread, so the
        // test waits up to 10000 ms for NativeRun.
        String trace = Host.waitForTrace(mark, "NativeRun", 10000);

        assertTrue(trace, trace.contains("NativeInitialize 1 1"));
        Host.idle();
        // After initialisation, the overlay view has been removed from the layout.
        assertNull(MainActivity.overlayView.getParent());
    }

    @Test
    public void touchesThroughTheWindowReachTheEngineInItsLogicalSpace() throws Exception {
        MainActivity game = Host.game().get();
        View screen = game.getWindow().getDecorView();
        float w = screen.getWidth(), h = screen.getHeight();
        // The decor view's size is the window's pixel space; the trace shows positions in the
        // engine's own space.
        long mark = Host.traceMark();

        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        // Each touch trace holds three groups of five slots: pointer ids, x values and y values,
        // with -1 in unused slots. The window centre arrives as 240.0,160.0, so the logical screen
        // is 480 by 320.
        assertTrue(Host.traceSince(mark), Host.traceSince(mark).contains(
                "NativeTouchEvent 0,-1,-1,-1,-1 240.0,-1.0,-1.0,-1.0,-1.0 160.0,-1.0,-1.0,-1.0,-1.0"));

        // a second finger in the bottom band, as a device sends it: both pointers in one event
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = w / 2;
        at[0].y = h / 2;
        at[1].x = w / 4;
        // The second finger at w/4 and 7h/8 maps to 480/4 = 120 and 320×7/8 = 280, which the trace
        // below expects next to the first finger's 240,160.
        at[1].y = h * 7 / 8;
        // ACTION_POINTER_DOWN with 1 in the pointer-index bits marks the second pointer as the one
        // going down, while the event carries both pointers.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(Host.traceSince(mark), Host.traceSince(mark).contains(
                "NativeTouchEvent 0,1,-1,-1,-1 240.0,120.0,-1.0,-1.0,-1.0 160.0,280.0,-1.0,-1.0,-1.0"));
    }

    @Test
    public void backAsksTheEngineAndOpensTheExitDialogWhenItDoesNotTakeIt() throws Exception {
        MainActivity game = Host.game().get();
        long mark = Host.traceMark();

        // The key is reported handled; the engine is paused, and since it does not take the key,
        // the exit dialog is shown.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertTrue(Host.traceSince(mark).contains("NativeSetPause 1"));
        assertEquals(Host.app().getString(R.string.text_Msg_ExitGame_Body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pauseResumeAndARingingCallReachTheEngine() throws Exception {
        ActivityController<MainActivity> controller = Host.game();
        GameView view = Host.showSurface(controller.get());
        // The render thread is read by reflection so its private paused flag can be checked
        // alongside the trace.
        Object renderThread = ReflectionHelpers.getField(view, "renderThread");
        long mark = Host.traceMark();

        controller.pause();
        // Pausing the activity pauses the engine before hiding the game view, in that order, and
        // sets the render thread's paused flag.
        assertTrue(Host.traceSince(mark).contains("NativeSetPause 1\nNativeGameViewShow 0"));
        assertTrue((Boolean) ReflectionHelpers.getField(renderThread, "paused"));

        controller.resume();
        // Resume reverses both steps in the same order and also reports the calling state as 0.
        assertTrue(Host.traceSince(mark).contains("NativeSetPause 0\nNativeGameViewShow 1\nNativeSetCallingState 0"));
        assertFalse((Boolean) ReflectionHelpers.getField(renderThread, "paused"));

        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0101234567");
        // The ringing state reaches the engine only after the looper is idled, and the call is
        // reported before the pause.
        Host.idle();
        assertTrue(Host.traceSince(mark).contains("NativeSetCallingState 1\nNativeSetPause 1"));
    }

    @Test
    public void theWaitPopupProgressBarAndAspectFollowTheirMessages() {
        MainActivity game = Host.game().get();
        // waitPopup and progressBar are private statics, so they are read by reflection.
        PopupWindow popup = ReflectionHelpers.getStaticField(MainActivity.class, "waitPopup");
        ProgressBar bar = ReflectionHelpers.getStaticField(MainActivity.class, "progressBar");

        Natives.ShowWaitDlg(true);
        // Natives calls post their UI work to the looper, so each step idles before checking.
        Host.idle();
        assertTrue(popup.isShowing());

        Natives.ShowWaitDlg(2, 10); // attaches the bar
        Natives.ShowWaitDlg(2, 40);
        Host.idle();
        assertEquals(40, bar.getProgress());

        Natives.ShowWaitDlg(false);
        Host.idle();
        assertFalse(popup.isShowing());
        // Hiding the popup also detaches the bar from its parent.
        assertNull(bar.getParent());

        Natives.ChangeFullScreenView(false);
        Host.idle();
        assertFalse(GameView.fullScreen);
        // Leaving full screen clears GameView.fullScreen and shows the normal-screen warning as a
        // toast.
        assertEquals(Host.app().getString(R.string.text_Msg_NormalScreenWaring), ShadowToast.getTextOfLatestToast());
    }
}
