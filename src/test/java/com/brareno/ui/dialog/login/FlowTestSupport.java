/*
 * Runs membership screens the way a user moves through them. Before each test, startSdk resets the
 * shared ApiStandIn, registers the app and initializes PPImpl with a fresh Recorder, so every test
 * starts signed out with an empty call list. A test then alternates three steps. open builds the
 * screen a parent started, from the exact intent it used. type and tap act on that screen. close
 * waits for the screen to finish and feeds its result code and data back to the parent. The
 * requests map links open to close, and await and call let work done off the main looper finish
 * before the test goes on.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.widget.PPDialogEditItem;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ApiStandIn;

/**
 * Drives membership flows as a user would: each screen a controller starts is built from the
 * intent it started, and its result is handed back to the controller that asked for it.
 */
public abstract class FlowTestSupport {
    /**
     * Every test registers and configures this one app id, so accounts, leaderboards and settings
     * made for it all land on the same app.
     */
    public static final long APP_ID = 7001L;

    /** The delegate callbacks a flow ends with, in order. */
    public static class Recorder implements PPDelegate {
        /**
         * Names are added in the order the SDK invokes the callbacks, so a test can check the last
         * one or the whole sequence.
         */
        public final List<String> calls = new ArrayList<>();
        /**
         * Overwritten on each onLoggedIn, so it holds the most recent member; it is null until the
         * first login.
         */
        public Member loggedIn;

        @Override
        public void onLoggedIn(Member member) {
            loggedIn = member;
            calls.add("onLoggedIn");
        }

        /**
         * Records only that a failure happened; the canceled flag and the error are dropped.
         */
        @Override
        public void onLoginFailed(boolean canceled, Throwable error) {
            calls.add("onLoginFailed");
        }

        @Override
        public void onMemberRegistered() {
            calls.add("onMemberRegistered");
        }

        @Override
        public void onSnsPostingStart() {
            calls.add("onSnsPostingStart");
        }

        @Override
        public void onSnsPostingSuccess() {
            calls.add("onSnsPostingSuccess");
        }

        @Override
        public void onSnsPostingCancel() {
            calls.add("onSnsPostingCancel");
        }
    }

    protected ApiStandIn api;
    protected Recorder delegate;
    protected Activity host;
    /**
     * Maps each screen built by open to the start request it came from, keyed by object identity.
     * close looks the screen up here to answer with the same request intent, so close works only
     * on screens that came from open.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new IdentityHashMap<>();

    @Before
    public void startSdk() {
        api = ApiStandIn.shared();
        // The instance is shared across tests, so reset must come before addApp or accounts from
        // an earlier test would remain.
        api.reset();
        api.addApp(APP_ID, "Ray", "");
        delegate = new Recorder();
        // Callbacks go through a handler on the main looper, so nothing reaches the Recorder until
        // the looper is idled, which type, tap and await do.
        PPImpl.initialize(config(), delegate, RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Overridable, so a test class can pick another server or country for PPImpl.initialize.
     */
    protected PPConfig config() {
        return new PPConfig(APP_ID, PPConfig.ApiServer.REAL, PPConfig.Country.KOR);
    }

    /** The screen the parent started last, built from its intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity parent, Class<T> screen) {
        // Takes the next pending start request and removes it from the queue, so each open must
        // match exactly one start, in the order the starts happened.
        ShadowActivity.IntentForResult r = shadowOf(parent).getNextStartedActivityForResult();
        assertTrue("nothing started by " + parent, r != null);
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        // Building from the recorded intent gives the screen the extras its parent put in; setup
        // takes it through create, start and resume.
        T a = Robolectric.buildActivity(screen, r.intent).setup().get();
        requests.put(a, r);
        return a;
    }

    /** From the sign-up screen the controller opened, the button that leads to another screen. */
    protected <T extends Activity> T fromSignUp(LoginController controller, int button, Class<T> screen) {
        // The controller shows sign-up first. Tapping the given button finishes sign-up, and the
        // controller answers that result by starting the wanted screen, which is why close comes
        // before the second open.
        PPSignup signup = open(controller, PPSignup.class);
        tap(signup, button);
        close(signup, controller);
        return open(controller, screen);
    }

    /** Hands the finished screen's result to the activity that started it. */
    protected void close(Activity screen, Activity parent) {
        // The screen may finish only after in-flight work completes, so this polls instead of
        // checking once.
        await(screen::isFinishing);
        // The parent's onActivityResult runs only through this call, because the two activities
        // were built separately.
        shadowOf(parent).receiveResult(requests.get(screen).intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    protected static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        // PPDialogEditItem wraps its input field, so the text goes to the inner EditText; any
        // other id must be a plain EditText or the cast fails.
        EditText e = v instanceof PPDialogEditItem ? ((PPDialogEditItem) v).getEdit() : (EditText) v;
        e.setText(text);
        // Idling runs whatever the text change posted to the main looper, such as field checks.
        idle();
    }

    protected static void tap(Activity a, int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // a tap on a view that does nothing.
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Message of the alert shown last; its OK button closes it. */
    protected static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert", d != null && d.isShowing());
        String m = ((TextView) d.findViewById(888)).getText().toString().trim();
        // The positive button both confirms and dismisses the dialog, so the next alert call sees
        // a later dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return m;
    }

    /** Message of the alert on screen, or null. */
    protected static String currentAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View m = d == null ? null : d.findViewById(888);
        // Unlike alert, this never fails and never dismisses, so it can be polled inside await. It
        // returns null when no dialog was shown, the message view is missing, or the dialog is
        // already gone.
        return m != null && d.isShowing() ? ((TextView) m).getText().toString().trim() : null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) {
        // Polls for up to 15000 ms. Each pass idles the main looper so posted callbacks run, then
        // sleeps 10 ms so background threads make progress in real time. On timeout, the failure
        // message includes the text of any alert still showing.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                View m = d == null ? null : d.findViewById(888);
                fail("timed out" + (m != null && d.isShowing() ? ", showing: " + ((TextView) m).getText() : ""));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs an SDK call that takes a callback and waits for its answer. */
    protected static Object call(java.util.function.Consumer<ApiCallbackAdapter<Object>> request) {
        // One-element arrays let the anonymous callback write back through captured final
        // references.
        final Object[] out = new Object[1];
        final boolean[] done = new boolean[1];
        request.accept(new ApiCallbackAdapter<Object>() {
            @Override
            public void onSuccess(Object result) {
                out[0] = result;
                done[0] = true;
            }

            @Override
            public void onError(Throwable t) {
                // An error also ends the wait and is returned in place of a result, so a failing
                // call does not fail the test by itself; the caller has to check the returned
                // type.
                out[0] = t;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return out[0];
    }

    /** A member registered by an earlier visit, signed out again. */
    protected void member(String email, String nickname, String password) {
        call(cb -> PPCore.getInstance().register(cb, email, nickname, password));
        // Logging out after registering leaves the test signed out while the account still exists
        // on the server.
        call(cb -> PPCore.getInstance().logout(cb));
    }

    /** A member who signed up on another device. */
    protected void memberElsewhere(String email, String nickname, String password) throws Exception {
        // Posts straight to the ApiStandIn server rather than through PPCore, with a udid other
        // than this device's, so this device has no session for that account.
        HttpURLConnection c = (HttpURLConnection) new URL(api.baseUrl() + "/accounts/register").openConnection();
        c.setDoOutput(true);
        // Only the e-mail goes through URLEncoder; nickname and password are sent as given, so
        // they must contain only form-safe characters.
        String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&nickname=" + nickname + "&passwd=" + password
                + "&udid=other-device&app_id=" + APP_ID;
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // A non-200 answer fails the setup before any screen is opened.
        assertEquals(200, c.getResponseCode());
    }
}
