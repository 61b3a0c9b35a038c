/*
 * Drives Google Play purchases under Robolectric. Each test opens the purchase screens with
 * showWebPage and answers the store checkout through the billing object installed in setUp. It
 * then reads the outcome from the game recorder's lines and errors. startBuying follows the
 * launched activities to the Google Play input screen, and buy completes a checkout and returns
 * the reported tid, which setCustomData then verifies and finishPurchase consumes. Server outages
 * use a local HTTP server answering 503, and started with popupFor picks up the retry popup
 * launched from the application.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.await;
import static com.brareno.ui.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.billing.googleplay.BillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiStandIn;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

/** Buying an item through Google Play, as the game does: PP.showWebPage, then setCustomData and finishPurchase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class GooglePlayPurchaseTest {
    /**
     * Assigned anew in setUp for the Google Play gateway; tests reach the SDK, the calling screen
     * and the game recorder through it.
     */
    PurchaseTestSupport s;
    /**
     * Installed in setUp; tests use it to answer the checkout with confirm, to start a buy without
     * the SDK, and to list what the user owns.
     */
    InAppBillingStandIn billing;

    @Before
    public void setUp() {
        // activeInstance is static, so a popup left by an earlier test in the same JVM would
        // otherwise still be seen here.
        PPPurchasePopActivity.activeInstance = null;
        s = new PurchaseTestSupport(PPConfig.PG.GOOGLEPLAY);
        billing = PurchaseTestSupport.installBilling();
    }

    /** showWebPage up to the store's checkout (or to the dialog that ends the screen). */
    private PPPaymentGoogleplayInputActivity startBuying(String sku) {
        // showWebPage starts the purchase router from the game's screen; follow then builds each
        // activity started by the previous one.
        s.pp.showWebPage(s.screen, sku);
        PPPurchaseActivity router = PurchaseTestSupport.follow(s.screen, PPPurchaseActivity.class);
        final PPPaymentGoogleplayInputActivity in = PurchaseTestSupport.follow(router, PPPaymentGoogleplayInputActivity.class);
        // Any of three ends stops the wait: the checkout was launched as an intent sender, a
        // dialog took its place, or the input screen is already closing; callers assert which one
        // happened.
        await(() -> shadowOf(in).getLastIntentSenderRequest() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                || in.isFinishing());
        return in;
    }

    /** The checkout's answer once the buyer confirmed; the purchase's order id is reported as the tid. */
    private String buy(String sku) {
        PPPaymentGoogleplayInputActivity in = startBuying(sku);
        assertNotNull("checkout shown", shadowOf(in).getLastIntentSenderRequest());
        // Hands the checkout's result back as the store would after the buyer confirms; after
        // this, owned() lists the item.
        shadowOf(in).callOnActivityResult(100, Activity.RESULT_OK, billing.confirm(sku));
        assertTrue(in.isFinishing());
        // The recorder's last line starting with "paid " carries the tid after that five-character
        // prefix, so "paid X" gives "X".
        return s.game.last("paid ").substring(5);
    }

    private List<String> owned() {
        // Lists the in-app items billing holds as owned for this package; an empty list means the
        // purchase was consumed or never made.
        return billing.getPurchases(3, context().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static ErrorCode code(Throwable t) {
        // Failures reach the recorder as ApiFailException; any other throwable makes the cast
        // throw, which fails the test.
        return ((ApiFailException) t).resultCode;
    }

    @Test
    public void leavingTheCheckoutPaysNothing() {
        PPPaymentGoogleplayInputActivity in = startBuying(PurchaseTestSupport.GEM);
        assertNotNull(shadowOf(in).getLastIntentSenderRequest());

        // A canceled checkout must end as a failure for gem_10 with the user-cancel code, no
        // payment line, and nothing left owned.
        shadowOf(in).callOnActivityResult(100, Activity.RESULT_CANCELED, new Intent());

        assertEquals("failure gem_10", s.game.last("failure"));
        assertEquals(ErrorCode.API_ERR_PAY_USER_CANCEL, code(s.game.errors.get(0)));
        assertNull(s.game.last("paid"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void confirmedPurchaseIsVerifiedThenConsumed() {
        String tid = buy(PurchaseTestSupport.GEM);
        // The confirmed buy leaves exactly one owned item until it is consumed.
        assertEquals(1, owned().size());

        // setCustomData starts verification of the tid; the success line ends with that tid and
        // false.
        s.pp.setCustomData(tid);
        await(() -> s.game.last("success") != null);
        assertEquals("success gem_10 " + tid + " false", s.game.last("success"));

        // finishPurchase consumes the item, and await polls until the owned list is empty.
        s.pp.finishPurchase(tid);
        await(() -> owned().isEmpty());
    }

    @Test
    public void anItemStillOwnedMustBeVerifiedBeforeBuyingAgain() {
        buy(PurchaseTestSupport.GEM);

        // The gem bought above is still owned, so this attempt shows a dialog with string ce
        // instead of a checkout.
        PPPaymentGoogleplayInputActivity again = startBuying(PurchaseTestSupport.GEM);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.ce), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(again).getLastIntentSenderRequest());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs through the main looper, so the looper is idled before the
        // error is read; the screen then closes with NEED_VERIFY.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.API_ERR_PAY_NEED_VERIFY, code(s.game.errors.get(0)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutThePlayServiceBillingIsNotSupported() {
        // With no component or service registered for bindService, binding fails, and the screen
        // shows string cf formatted with the not-supported code.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
        startBuying(PurchaseTestSupport.GEM);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.cf, ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED, code(s.game.errors.get(0)));
    }

    @Test
    public void thePurchaseMustCarryThePayloadTheServerIssued() throws Exception {
        // Starts a buy directly on billing with a payload the server never issued, bypassing
        // showWebPage, then confirms it to obtain an order id.
        billing.getBuyIntent(3, context().getPackageName(), PurchaseTestSupport.STAR, "inapp", "made-up");
        Intent checkout = billing.confirm(PurchaseTestSupport.STAR);
        String orderId = new JSONObject(checkout.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");

        // Verifying that order id must fail with API_ERR_PAY_VERIFY and report no success.
        s.pp.setCustomData(orderId);
        await(() -> s.game.last("failure") != null);
        assertEquals(ErrorCode.API_ERR_PAY_VERIFY, code(s.game.errors.get(0)));
        assertNull(s.game.last("success"));
    }

    @Test
    public void purchaseDataTheStoreDidNotSignIsRefused() {
        startBuying(PurchaseTestSupport.GEM);
        String data = billing.confirm(PurchaseTestSupport.GEM).getStringExtra("INAPP_PURCHASE_DATA");

        // Genuine purchase data paired with a signature made over "{}" rather than over that data,
        // so registration must fail with API_ERR_PAY_VERIFY.
        Throwable t = SdkTestSupport.callFailing(cb -> PPCore.getInstance().registerProductOfGooglePlayMarket(data,
                InAppBillingStandIn.sign("{}"), null, cb));
        assertEquals(ErrorCode.API_ERR_PAY_VERIFY, code(t));
    }

    /** An API server that answers 503 to everything; while it is up, brareno.api.url points at it. */
    private static HttpServer unavailable() throws Exception {
        // Port 0 lets the system choose a free port; the actual port is read back below for the
        // URL.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        System.setProperty("brareno.api.url", "http://127.0.0.1:" + down.getAddress().getPort());
        return down;
    }

    /** setCustomData: the retry popup it starts when the server is unavailable. */
    private PPPurchasePopActivity popupFor(String tid) {
        // One-element array so the await lambda can store the intent it finds.
        final Intent[] popup = new Intent[1];
        s.pp.setCustomData(tid);
        await(() -> (popup[0] = started(PPPurchasePopActivity.class)) != null);
        // The popup is started from outside any activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((popup[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric does not launch started activities, so the popup is built from the captured
        // intent and taken through its lifecycle here.
        return Robolectric.buildActivity(PPPurchasePopActivity.class, popup[0]).setup().get();
    }

    @Test
    public void verifyIsRetriedFromThePopupUntilTheServerAnswers() throws Exception {
        String tid = buy(PurchaseTestSupport.GEM);
        HttpServer down = unavailable();
        // With the API answering 503, verification fails and the popup shows the retry dialog with
        // string fh.
        PPPurchasePopActivity pop = popupFor(tid);
        assertEquals(context().getString(R.string.fh),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once the 503 server is stopped, a later retry from the popup must reach an answering
        // API.
        down.stop(0);
        ApiStandIn.shared();

        // Advances the main looper's clock three seconds so delayed tasks posted to it run, then
        // waits for the verified success; the popup must close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> s.game.last("success") != null);
        assertEquals("success gem_10 " + tid + " false", s.game.last("success"));
        assertTrue(pop.isFinishing());
    }

    @Test
    public void leavingThePopupCancelsAndALateAnswerIsIgnored() throws Exception {
        String tid = buy(PurchaseTestSupport.GEM);
        HttpServer down = unavailable();
        PPPurchasePopActivity pop = popupFor(tid);
        // The positive button on the retry dialog leads to a second dialog with string ff;
        // confirming that one cancels gem_10 and closes the popup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.ff), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("canceled gem_10", s.game.last("canceled"));
        assertTrue(pop.isFinishing());

        // After the cancel the API answers again; four seconds of looper time plus about one
        // second of real time in 50 steps of 20 ms give any pending retry every chance to report
        // before no success is asserted.
        down.stop(0);
        ApiStandIn.shared();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("the retry's answer comes after the cancel", s.game.last("success"));
    }

    /** The last activity started outside any activity (from the application), if it is of cls. */
    private static Intent started(Class<?> cls) {
        Intent next;
        // Each call drains the application's started-activity queue in order: intents of other
        // classes are dropped, the first match is returned and later intents stay queued; null
        // when nothing matches.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void restoreVerifiesWhatIsStillOwned() {
        String tid = buy(PurchaseTestSupport.GEM);

        s.pp.restoreCompletedPurchases();
        Intent service;
        // Skips started services without a component; the first explicit one must be
        // BillingService.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && service.getComponent() == null);
        assertEquals(BillingService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so BillingService is created here and given
        // one start command.
        Robolectric.buildService(BillingService.class, service).create().startCommand(0, 1);

        // Restore must report completion and verify the still-owned gem again under its original
        // tid.
        await(() -> s.game.last("restored") != null && s.game.last("success") != null);
        assertEquals("success gem_10 " + tid + " false", s.game.last("success"));
    }

    @Test
    public void buyingNeedsALogin() {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        // Started without a login, showWebPage must start nothing from the screen even after a
        // second of looper time.
        SdkTestSupport.start(s.game, options).showWebPage(s.screen, PurchaseTestSupport.GEM);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(s.screen).getNextStartedActivity());
    }
}
