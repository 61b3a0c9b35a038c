/*
 * Drives the PAYGATE purchase flow. The game screen calls startPurchaseWithPayload, the payment
 * activity is built from the intent it asked for, and then either the payment page, the
 * stored-payment password prompt (dialog 890) or the error dialog (898) follows. Each test gets a
 * fresh PurchaseTestSupport, with the member "Buyer", two products and a game screen, plus a
 * StoredPayment install. It then shapes the member's stored card or quota before or during
 * start(). Results go back between activities by hand with receiveResult, because Robolectric only
 * records activity starts.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.await;
import static com.brareno.ui.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.dialog.PasswordInputDiag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoredPayment;

/** The platform payment screens (PAYGATE), started with PP.startPurchaseWithPayload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class PlatformPaymentTest {
    /**
     * Rebuilt in setUp for every test, and replaced by a guest setup in
     * aGuestMustBecomeAMemberFirst, so start() always uses the current one.
     */
    PurchaseTestSupport s;
    StoredPayment stored;
    /**
     * Set by start() to the for-result request the game screen made. Tests that need it read it
     * afterwards.
     */
    ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        s = new PurchaseTestSupport(PPConfig.PG.PAYGATE);
        // Installed after the SDK has started and the member is logged in. Tests then mark the
        // card or quota for the id from me().
        stored = StoredPayment.install();
    }

    private long me() {
        // Reads the id of whoever is logged in now, so it is Buyer's id unless a test has swapped
        // s.
        return PPCore.getInstance().getLoginMember().getMemberId();
    }

    /** startPurchaseWithPayload up to the payment check's answer. */
    private PPPaymentActivity start() {
        // Returns a TID that is non-empty once a purchase has started. The logged-out test shows
        // that an empty string means nothing was started.
        String tid = s.pp.startPurchaseWithPayload(s.screen, s.gemId, "game-data", 7);
        assertFalse(tid.isEmpty());
        request = shadowOf(s.screen).getNextStartedActivityForResult();
        assertEquals(tid, request.intent.getStringExtra("TID"));
        // The payment activity is created from the same intent the game asked for, because
        // Robolectric does not launch it on its own.
        final PPPaymentActivity pay = Robolectric.buildActivity(PPPaymentActivity.class, request.intent).setup().get();
        // Start-up ends in one of three ways: the page is started for a result, the password
        // prompt 890 opens, or the error dialog 898 opens. The poll waits for whichever comes
        // first.
        await(() -> shadowOf(pay).peekNextStartedActivityForResult() != null || shadowOf(pay).getDialogById(890) != null
                || shadowOf(pay).getDialogById(898) != null);
        return pay;
    }

    private static void enterPassword(PPPaymentActivity pay, String password) {
        // Precondition: the password prompt is showing. Otherwise the lookup yields null and the
        // text can't be set.
        PasswordInputDiag diag = (PasswordInputDiag) shadowOf(pay).getDialogById(890);
        ((EditText) diag.findViewById(R.id.bK)).setText(password);
        diag.getSubmitButton().performClick();
    }

    @Test
    public void thePaymentPageReturnsThePaidProduct() {
        PPPaymentActivity pay = start();
        // With no card on file, the payment activity goes straight to the input page.
        ShadowActivity.IntentForResult page = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(PPPaymentInputActivity.class.getName(), page.intent.getComponent().getClassName());

        PPPaymentInputActivity input = Robolectric.buildActivity(PPPaymentInputActivity.class, page.intent).setup().get();
        PPPaymentInputActivity.CustomBridge bridge =
                (PPPaymentInputActivity.CustomBridge) shadowOf(input.webView).getJavascriptInterface("brareno");
        // Plays the page's JavaScript side through the "brareno" bridge. The result is a query
        // string, and its "+" turns into a space, which is why the product name reads "Gem pack".
        bridge.handleResult("code=API_OK&product_id=" + s.gemId + "&product_name=Gem+pack");
        bridge.closeActivity();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());

        // The input page's code and intent are handed back to the payment activity, which then
        // finishes with RESULT_OK and the paid product under "data".
        shadowOf(pay).receiveResult(page.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        ProductBase paid = (ProductBase) shadowOf(pay).getResultIntent().getSerializableExtra("data");
        assertEquals(s.gemId, paid.getProductId());
        assertEquals("Gem pack", paid.getProductName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    @Config(application = Application.class)
    public void aStoredPaymentIsPaidWithThePassword() {
        stored.cardOnFile(me());
        PPPaymentActivity pay = start();
        // Under native graphics the text is really measured. The layout height of each link must
        // not exceed the view's height, so no line is cropped.
        for (int id : new int[]{R.id.bG, R.id.bI}) { // the prompt's "Forgot your password?", "Pay another way"
            TextView button = (TextView) shadowOf(pay).getDialogById(890).findViewById(id);
            assertTrue(button.getText() + " is cut", button.getLayout().getHeight() <= button.getHeight());
        }
        enterPassword(pay, "secret1");
        // Dialog 906 opens once the payment has gone through. The result is already set then, but
        // the activity only finishes after that dialog is dismissed and the looper has run.
        await(() -> shadowOf(pay).getDialogById(906) != null);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(s.gemId, ((ProductBase) shadowOf(pay).getResultIntent().getSerializableExtra("data")).getProductId());
        shadowOf(pay).getDialogById(906).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aPasswordUnderSixCharactersIsNotSent() {
        stored.cardOnFile(me());
        PPPaymentActivity pay = start();
        // Three characters is below the six-character minimum. Only a toast appears, and dialog
        // 892 never opens, so no request is made.
        enterPassword(pay, "abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context().getString(R.string.gZ), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pay).getDialogById(892));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        stored.cardOnFile(me());
        PPPaymentActivity pay = start();
        enterPassword(pay, "secret2");
        // A refused password brings up dialog 904, and the prompt stays open for another try. The
        // activity does not finish.
        await(() -> shadowOf(pay).getDialogById(904) != null);
        assertFalse(pay.isFinishing());
        assertTrue(shadowOf(pay).getDialogById(890).isShowing());
    }

    @Test
    public void theMembersQuotaStopsThePayment() {
        // The quota is spent before start, so the check stops at dialog 898 with string fm
        // formatted with the nickname "Buyer". No payment page is started.
        stored.memberQuotaUsed(me());
        PPPaymentActivity pay = start();
        Dialog error = shadowOf(pay).getDialogById(898);
        assertEquals(context().getString(R.string.fm, "Buyer"), ((TextView) error.findViewById(888)).getText().toString());
        assertNull(shadowOf(pay).getNextStartedActivityForResult());
    }

    @Test
    public void aPaymentPastTheQuotaIsRefused() {
        stored.cardOnFile(me());
        PPPaymentActivity pay = start();
        // The quota is spent only after the prompt opened, so the refusal must come from the check
        // made when the password is sent. The success dialog 906 must not appear.
        stored.memberQuotaUsed(me()); // spent elsewhere while the password is asked
        enterPassword(pay, "secret1");
        await(() -> shadowOf(pay).getDialogById(898) != null);
        assertEquals(context().getString(R.string.fm, "Buyer"),
                ((TextView) shadowOf(pay).getDialogById(898).findViewById(888)).getText().toString());
        assertNull(shadowOf(pay).getDialogById(906));
    }

    @Test
    public void onlyAReceiptTheStoreConfirmedReturnsItsProduct() {
        Throwable refused = SdkTestSupport.<AppProduct>callFailing(cb -> s.pp.registerTstoreProduct(cb, "t-app", PurchaseTestSupport.GEM,
                "tid-1", "receipt-1"));
        assertEquals(ErrorCode.API_ERR_PAY_VERIFY, ((ApiFailException) refused).resultCode);

        s.api.confirmStoreReceipt("receipt-1");
        AppProduct gem = SdkTestSupport.call(cb -> s.pp.registerTstoreProduct(cb, "t-app", PurchaseTestSupport.GEM,
                "tid-1", "receipt-1"));
        assertEquals(s.gemId, gem.getProductId());
        // A virtual-currency product tied to a new "Coin" account. Its own receipt is confirmed
        // before registerTstoreVaProduct is asked for it by "coins_50".
        long coins = s.api.addVaProduct(SdkTestSupport.APP_ID, "Coins", "coin", "500.00", "KRW", "coins_50",
                s.api.addAccount(SdkTestSupport.APP_ID, "Coin"), 50);
        s.api.confirmStoreReceipt("receipt-2");
        VaProduct va = SdkTestSupport.call(cb -> s.pp.registerTstoreVaProduct(cb, "t-app", "coins_50", "tid-2",
                "receipt-2", 0));
        assertEquals(coins, va.getProductId());
    }

    @Test
    public void aGuestMustBecomeAMemberFirst() {
        // The true flag logs the SDK in as the device's guest. Payment then first asks for
        // MemberMergeController with request code 1123927, and cancelling it ends the payment as
        // cancelled.
        s = new PurchaseTestSupport(PPConfig.PG.PAYGATE, true);
        PPPaymentActivity pay = start();
        ShadowActivity.IntentForResult merge = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(1123927, merge.requestCode);
        assertEquals("com.brareno.ui.dialog.login.MemberMergeController", merge.intent.getComponent().getClassName());

        shadowOf(pay).receiveResult(merge.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
    }

    @Test
    public void nothingStartsWhenLoggedOut() {
        PPConfig.OptionalConfig options = new PPConfig.OptionalConfig();
        options.pg = PPConfig.PG.PAYGATE;
        // The SDK is started again without logging in. startPurchaseWithPayload then returns an
        // empty TID and the game screen starts nothing.
        assertEquals("", SdkTestSupport.start(s.game, options).startPurchaseWithPayload(s.screen, s.gemId, null, 7));
        assertNull(shadowOf(s.screen).getNextStartedActivityForResult());
    }
}
