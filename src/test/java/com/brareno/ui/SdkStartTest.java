/*
 * Starts the SDK through SdkTestSupport.start, then drives the main looper by hand, because
 * toasts, process kills and login answers are all posted there. The expiry and crack-tool tests
 * first check a toast, then check that the process is killed only after more looper time has
 * passed. The auto-login tests call autoLogin2 repeatedly and compare the whole sequence of
 * reported outcomes as one string. settledOutcome keeps asking until the answer is no longer
 * "ongoing". A test that overrides the API address restores it in finally, so later tests see the
 * original value.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.activity.BrareNoMain;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.dialog.login.MembershipProcessController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiStandIn;

/**
 * PPImpl.initialize (expiry and crack-tool checks) and the auto-login outcomes that autoLogin2
 * reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStartTest {

    @After
    public void tearDown() {
        // ShadowProcess records kills in static state, so without this a kill in one test would
        // already make wasKilled true in the next.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void pastExpiryTimeEndsTheApp() {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        // Sixty seconds in the past, so the expiry check fails as soon as initialize runs it.
        options.expireTime = System.currentTimeMillis() - 60000;
        SdkTestSupport.start(null, options);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This application is expired!"));
        // The kill is delayed: after start the toast is up but the process is still alive, and
        // only after three seconds of main-looper time does wasKilled turn true.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void installedCrackToolIsWarnedAboutAndEndsTheApp() {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.checkCrackTools = true;
        SdkTestSupport.start(null, options);
        // the app itself is on the server's list here: it is installed and has a launcher
        ApiStandIn.shared().addRootingApp("Memory editor", SdkTestSupport.context().getPackageName());
        // The tool entry is added after start returns, so the crack-tool check can only see it
        // later. Idling and then awaiting a toast lets that check run and post its warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SdkTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The warning toast begins with the listed tool's name, here "Memory editor".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Memory editor"));
        // Five seconds of looper time covers the delay between the warning and the end of the
        // process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** What autoLogin2 reports once the auto-login is no longer ongoing. */
    private static String settledOutcome(PP pp, Activity game) {
        Outcomes outcomes = new Outcomes();
        // Each poll clears the list and asks again, so only the latest answer counts. The wait
        // ends on the first answer that is not "ongoing", and await idles the looper between
        // polls.
        SdkTestSupport.await(() -> {
            outcomes.heard.clear();
            pp.autoLogin2(game, outcomes, 1);
            return !outcomes.heard.contains("ongoing");
        });
        // The list's toString, for example "[password]", so callers compare a single string.
        return outcomes.heard.toString();
    }

    /** Records which outcome autoLogin2 reported. */
    private static final class Outcomes implements AutoLoginResultHandler {
        /**
         * Kept in call order, so a test can assert a whole sequence of answers at once.
         */
        final List<String> heard = new ArrayList<String>();

        public void onSuccess() { heard.add("success"); }
        public void onAdultAuthRequired() { heard.add("adult"); }
        public void onPasswordNeeded() { heard.add("password"); }
        public void onMemberMergeNeeded() { heard.add("merge"); }
        public void onOngoing() { heard.add("ongoing"); }
        public void onNotTried() { heard.add("not tried"); }
        public void onFail() { heard.add("fail"); }
    }

    @Test
    public void autoLoginSuccessIsReportedOnce() {
        PP pp = SdkTestSupport.start(null, null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Outcomes outcomes = new Outcomes();
        pp.autoLogin2(game, outcomes, 1);
        pp.autoLogin();
        pp.autoLogin2(game, outcomes, 1);
        SdkTestSupport.await(pp::isLoggedIn2);
        pp.autoLogin2(game, outcomes, 1);
        pp.autoLogin2(game, outcomes, 1);
        // Traced: before autoLogin the answer is "not tried", while it runs "ongoing", once logged
        // in "success", and on the next call "not tried" again. Success is therefore reported a
        // single time.
        assertEquals("[not tried, ongoing, success, not tried]", outcomes.heard.toString());
    }

    @Test
    public void passwordNeededOpensTheFirstRunPasswordFlow() {
        PP pp = SdkTestSupport.start(null, null);
        // an account was made on this device, and then the member logged out
        SdkTestSupport.<Object>call(cb -> PPCore.getInstance().register(cb, "mina@mail.example", "Mina", "secret1"));
        // The register call logs this device's account in, and the logout leaves that account
        // known but not logged in.
        SdkTestSupport.<Object>call(cb -> PPCore.getInstance().logout(cb));

        // With the device's account logged out, autoLogin settles on "password", and the game
        // activity then starts LoginController with the AutoLoginFirstRunPassword flow.
        pp.autoLogin();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("[password]", settledOutcome(pp, game));
        Intent flow = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginController.class.getName(), flow.getComponent().getClassName());
        assertEquals(MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword, flow.getSerializableExtra("FLOW"));
    }

    @Test
    public void unreachableServerIsReportedAsFailure() {
        PP pp = SdkTestSupport.start(null, null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved before the override so the finally block can put it back.
        String url = System.getProperty("brareno.api.url");
        // The API address is pointed at a local port that the test treats as unreachable, so the
        // auto-login request fails.
        System.setProperty("brareno.api.url", "http://127.0.0.1:1");
        String outcome;
        try {
            pp.autoLogin();
            outcome = settledOutcome(pp, game);
        } finally {
            System.setProperty("brareno.api.url", url);
        }
        // Checked after the property is restored: the outcome is "fail" and no one is logged in.
        assertEquals("[fail]", outcome);
        assertFalse(pp.isLoggedIn2());
    }

    @Test
    public void tabAskedForWhileLoggedOutOpensAfterTheLogin() {
        PP pp = SdkTestSupport.start(null, null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Asking for a tab while logged out does not open the dashboard at once. It opens only
        // after the login completes.
        pp.showTab(game, BrareNoMain.TabId.Friend);
        SdkTestSupport.await(pp::isLoggedIn2);
        // The dashboard is started from the application context, not from the game activity, so
        // the Application's shadow holds the intent, with the tab in the DASHBOARD_TAPID extra.
        Intent dashboard = shadowOf((Application) SdkTestSupport.context()).getNextStartedActivity();
        assertEquals(BrareNoMain.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(BrareNoMain.TabId.Friend, dashboard.getSerializableExtra("DASHBOARD_TAPID"));
    }

    @Test
    public void guestOfAnAdultsOnlyGameOpensTheAdultAuthFlow() {
        PP pp = SdkTestSupport.start(null, null);
        // The game is marked adults-only after start but before autoLogin, so the guest login sees
        // the flag and settles on "adult".
        ApiStandIn.shared().setAdultOnly(SdkTestSupport.APP_ID);
        pp.autoLogin();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("[adult]", settledOutcome(pp, game));
        Intent flow = shadowOf(game).getNextStartedActivity();
        assertEquals(MembershipProcessController.LoginFlow.AutoLoginAdultAuth, flow.getSerializableExtra("FLOW"));
    }
}
