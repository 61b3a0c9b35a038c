package com.brareno.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Achievement;
import com.brareno.core.model.Member;
import com.brareno.core.model.ScorePostParam;
import com.brareno.ui.SdkTestSupport;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Members made through the SDK's own calls against the API stand-in, and the screens a PP call
 * opens, read as the user sees them.
 */
final class Screens {
    private Screens() {
    }

    /** Waits for an alert (not a progress dialog) and returns its text as the user reads it. */
    static String alertText() {
        // ProgressDialog is a kind of AlertDialog, so a busy spinner would otherwise count as the
        // alert. The poll waits until the latest alert is a real one.
        SdkTestSupport.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(d).getView();
        // An alert with a custom view is read from the first TextView in it. Otherwise the plain
        // message is used, which reads "null" if there is none.
        return v == null ? String.valueOf(shadowOf(d).getMessage()) : firstText(v).trim();
    }

    /** The first view of a type in a view tree. */
    static <V extends View> V find(View v, Class<V> type) {
        // Depth-first, parent before children, so the root itself can be the match. Returns null
        // when no view of the type exists.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String firstText(View v) {
        // Returns the first TextView found, even if its text is empty. A Button is a TextView too,
        // so one placed earlier in the tree wins.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = firstText(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Registers a member; the device is logged in as that member afterwards. */
    static Member register(String email, String nickname) {
        // Every member made here has the password "secret1". Registration leaves the device logged
        // in as the new member, so its id is read right after.
        SdkTestSupport.call(cb -> PPCore.getInstance().register(cb, email, nickname, "secret1"));
        return PPCore.getInstance().getLoginMember();
    }

    static void logout() {
        SdkTestSupport.call(cb -> PPCore.getInstance().logout(cb));
    }

    static void postScore(long boardSrl, long score) {
        SdkTestSupport.call(cb -> PPCore.getInstance().postScore(new ScorePostParam(boardSrl, score), cb));
    }

    static void postAchievement(long achvId, Achievement.Status status) {
        SdkTestSupport.call(cb -> PPCore.getInstance().postAchivement(achvId, status, cb));
    }

    /** The activity the game's screen was asked to start, created and shown. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            // Starts made through the application context are recorded on the application's
            // shadow, so that queue is tried when the activity has none.
            next = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + ", started: " + next);
        }
        return open(type, next);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // visible() attaches the window so clicks and layouts behave as on screen. The idle runs
        // work the screen posted while starting.
        T screen = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return screen;
    }

    static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets answers in flight arrive. */
    static void settle() {
        // Waits about 1.5 seconds of wall time, to let callbacks still in flight come back.
        long end = System.currentTimeMillis() + 1500;
        SdkTestSupport.await(() -> System.currentTimeMillis() > end);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's text view shows something. */
    static void awaitText(Activity a, int id) {
        // Precondition: the view is a TextView. The poll runs until it shows at least one
        // character.
        SdkTestSupport.await(() -> text(a, id).length() > 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rows of a list as its adapter draws them. */
    static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) {
                // Each row is built fresh with no view to reuse. Rows with null items are skipped,
                // so an index into the result may not match the adapter position.
                out.add(adapter.getView(i, null, list));
            }
        }
        return out;
    }
}
