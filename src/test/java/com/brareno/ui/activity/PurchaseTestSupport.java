package com.brareno.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PP;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.SdkTestSupport;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.ApiStandIn;

/** The purchase jobs' common start: the SDK logged in on the API stand-in, two products, a game screen. */
public final class PurchaseTestSupport {
    /**
     * Store ids of the two products, also used by tests that call the store paths by id.
     */
    static final String GEM = "gem_10";
    static final String STAR = "star_5";

    /** What the SDK told the game, one line per callback. */
    static final class Recorder implements PPDelegate {
        /**
         * Callback lines in arrival order. The errors list grows only on failures, one entry per
         * "failure" line.
         */
        final List<String> calls = new ArrayList<String>();
        final List<Throwable> errors = new ArrayList<Throwable>();

        @Override
        public void notifyPurchaseSuccess(String inAppId, String tid, long time, boolean already) {
            // The time argument is left out, so lines stay the same from run to run, for example
            // "success gem_10 <tid> false".
            calls.add("success " + inAppId + " " + tid + " " + already);
        }

        @Override
        public void notifyPurchaseFailure(String inAppId, long time, Throwable error) {
            calls.add("failure " + inAppId);
            errors.add(error);
        }

        @Override
        public void onPurchaseCanceled(String inAppId) {
            calls.add("canceled " + inAppId);
        }

        @Override
        public void onPaymentSuccess(String tid) {
            calls.add("paid " + tid);
        }

        @Override
        public void requestGameAuth(String id) {
            calls.add("gameauth " + id);
        }

        @Override
        public void onRestoreCompletedPurchases() {
            calls.add("restored");
        }

        /**
         * Scans from the newest line backwards and returns the first line starting with the
         * prefix, or null. For example, with ["failure gem_10", "success gem_10 t1 false"],
         * last("failure") returns "failure gem_10".
         */
        String last(String prefix) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).startsWith(prefix)) {
                    return calls.get(i);
                }
            }
            return null;
        }
    }

    final Recorder game = new Recorder();
    final PP pp;
    final ApiStandIn api;
    final long gemId;
    final long starId;
    final Activity screen;

    PurchaseTestSupport(PPConfig.PG pg) {
        this(pg, false);
    }

    /** Logged in as the member "Buyer" (password secret1), or as the device's guest. */
    PurchaseTestSupport(PPConfig.PG pg, boolean guest) {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.pg = pg;
        if (guest) {
            // The guest path relies on startLoggedIn and registers no member.
            pp = SdkTestSupport.startLoggedIn(game, options);
        } else {
            pp = SdkTestSupport.start(game, options);
            // Registers "Buyer" with password secret1. The wait for isLoggedIn2 makes sure the PP
            // layer also reports the login before any purchase is started.
            SdkTestSupport.call(cb -> PPCore.getInstance().register(cb, "buyer@example.com", "Buyer", "secret1"));
            SdkTestSupport.await(pp::isLoggedIn2);
        }
        // Fetched after start, so the products are added to the same shared instance the SDK
        // calls.
        api = ApiStandIn.shared();
        gemId = api.addProduct(SdkTestSupport.APP_ID, "Gem pack", "ITEM", "1100.00", "KRW", "CONSUMABLE", GEM);
        starId = api.addProduct(SdkTestSupport.APP_ID, "Star pack", "ITEM", "99.00", "KRW", "CONSUMABLE", STAR);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the Play billing stand-in behind the billing service's bind intent. */
    public static InAppBillingStandIn installBilling() {
        InAppBillingStandIn billing = new InAppBillingStandIn(SdkTestSupport.context());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** Starts the activity the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Takes the next recorded start off the activity's queue. A missing start, or one for
        // another class, fails and names what was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static <T extends Activity> T followForResult(Activity from, Class<T> cls) {
        // Same as follow, but it reads the separate queue of for-result starts.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null || !next.intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + (next == null ? null : next.intent));
        }
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }
}
