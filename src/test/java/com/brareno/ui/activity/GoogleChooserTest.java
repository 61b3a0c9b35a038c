/*
 * Tests the extra-gateway chooser, PPPurchaseGoogleChooserActivity, and the web payment page it
 * opens. Each test first registers gateway codes with the API and starts showWebPage. It answers
 * the game-auth request with setCustomData and follows the started activities to the chooser. Then
 * it clicks a tile and drives the page through its JavaScript bridge. Robolectric does not pass
 * results between activities, so the page's result is handed to the chooser with receiveResult,
 * and the test checks the game callbacks and whether the signed transaction record stays or is
 * removed.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.await;
import static com.brareno.ui.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.dialog.PasswordInputDiag;
import com.brareno.ui.internal.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoredPayment;


/** The extra-gateway chooser and the web payment page, started as showWebPage starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class GoogleChooserTest {
    /**
     * The purchase setup for one test: the API, the pp instance, the game screen and the game
     * callbacks it records.
     */
    PurchaseTestSupport s;

    @Before
    public void setUp() {
        // A fresh setup per test with Google Play as the gateway; billing is installed after it.
        s = new PurchaseTestSupport(PPConfig.PG.GOOGLEPLAY);
        PurchaseTestSupport.installBilling();
    }

    /**
     * Registers each code as a gateway for the app, then refreshes the SDK's copy.
     */
    private void pgCodes(String... codes) {
        for (String code : codes) {
            s.api.addPgCode(SdkTestSupport.APP_ID, code, "Y");
        }
        // getPgCode returns without waiting; the await makes sure every code is cached before the
        // chooser reads them.
        PPCore.getInstance().getPgCode();
        await(() -> PPCore.getInstance().getPgCodes().size() == codes.length);
    }

    /** showWebPage; the game answers the auth request with setCustomData; the chooser loads. */
    private PPPurchaseGoogleChooserActivity openChooser(String sku) {
        s.pp.showWebPage(s.screen, sku);
        // The router activity starts first and asks the game to authorize.
        PPPurchaseActivity router = PurchaseTestSupport.follow(s.screen, PPPurchaseActivity.class);
        // The game logged a line starting "gameauth "; the rest of that line is handed back as the
        // custom data the router waits for.
        s.pp.setCustomData(s.game.last("gameauth ").substring("gameauth ".length()));
        final PPPurchaseGoogleChooserActivity ch = PurchaseTestSupport.follow(router, PPPurchaseGoogleChooserActivity.class);
        // Clears the earlier starts so the next start the test reads is one the chooser itself
        // made.
        drain(ch);
        // The wait ends either when the product name loads or when the chooser goes straight on to
        // another activity, as it does for an unknown item.
        await(() -> ((TextView) ch.findViewById(R.id.gw)).length() > 0
                || shadowOf(ch).peekNextStartedActivityForResult() != null);
        return ch;
    }

    /** Forgets the starts that led to the chooser (they head the list of started activities). */
    private static void drain(Activity ch) {
        ShadowActivity.IntentForResult head;
        // Stops at the first start that is neither the chooser nor the router, and leaves that
        // start for the test.
        while ((head = shadowOf(ch).peekNextStartedActivityForResult()) != null
                && (head.intent.getComponent().getClassName().equals(ch.getClass().getName())
                        || head.intent.getComponent().getClassName().equals(PPPurchaseActivity.class.getName()))) {
            shadowOf(ch).getNextStartedActivityForResult();
        }
    }

    /** A tile, then the activity it opens for its result. */
    private ShadowActivity.IntentForResult choose(PPPurchaseGoogleChooserActivity ch, int tile) {
        ch.findViewById(tile).performClick();
        // The tile's start can come after asynchronous work, so the test waits before taking it.
        await(() -> shadowOf(ch).peekNextStartedActivityForResult() != null);
        return shadowOf(ch).getNextStartedActivityForResult();
    }

    private static PPPurchaseGoogleExtraWebActivity.CustomBridge bridge(PPPurchaseGoogleExtraWebActivity web) {
        // The page registers its bridge under the name "brareno"; the tests call it as the page's
        // JavaScript would.
        return (PPPurchaseGoogleExtraWebActivity.CustomBridge) shadowOf(web.webView).getJavascriptInterface("brareno");
    }

    @Test
    public void theServersGatewaysAreOfferedForTheProduct() {
        // With these two codes the test expects one tile shown and another hidden, as checked
        // below.
        pgCodes("PAYGATE", "MARKET");
        PPPurchaseGoogleChooserActivity ch = openChooser(PurchaseTestSupport.GEM);

        assertEquals(View.VISIBLE, ch.findViewById(R.id.ed).getVisibility());
        assertEquals("Gem pack", ((TextView) ch.findViewById(R.id.gw)).getText().toString());
        // The price text ends with a space, and the assert keeps it.
        assertEquals("1100 KRW ", ((TextView) ch.findViewById(R.id.gx)).getText().toString());
        assertEquals(View.GONE, ch.findViewById(R.id.ay).getVisibility());
        assertEquals(View.VISIBLE, ch.findViewById(R.id.an).getVisibility());

        // This tile leads to the Google Play input screen, passing the product id in INAPP_ID.
        ShadowActivity.IntentForResult market = choose(ch, R.id.aE);
        assertEquals(PPPaymentGoogleplayInputActivity.class.getName(), market.intent.getComponent().getClassName());
        assertEquals(PurchaseTestSupport.GEM, market.intent.getStringExtra("INAPP_ID"));
    }

    @Test
    public void thePaymentPagesAnswerCompletesThePurchase() {
        pgCodes("PAYGATE", "MARKET");
        PPPurchaseGoogleChooserActivity ch = openChooser(PurchaseTestSupport.GEM);
        ShadowActivity.IntentForResult page = choose(ch, R.id.an);
        // The page is told its gateway type through the PG_TYPE extra.
        assertEquals(255, page.intent.getIntExtra("PG_TYPE", 0));
        String tid = ch.transactionId;
        // A signed record is stored under the transaction id before the page opens.
        assertNotNull("signed record kept while paying", Utility.getTransactionMap(tid));

        PPPurchaseGoogleExtraWebActivity web = Robolectric.buildActivity(PPPurchaseGoogleExtraWebActivity.class, page.intent)
                .setup().get();
        // The page reports its result first and then closes; closing sets the result intent that
        // is checked next.
        bridge(web).onResult("code=API_OK");
        bridge(web).onClose();
        assertEquals("success", shadowOf(web).getResultIntent().getStringExtra("google_extra_result"));

        shadowOf(ch).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The game's success callback carries the product, the transaction id and a trailing
        // false.
        assertEquals("success gem_10 " + tid + " false", s.game.last("success"));
        assertTrue(ch.isFinishing());
    }

    @Test
    public void cancelOnThePageReleasesTheSignedRecord() {
        pgCodes("PAYGATE", "MARKET");
        PPPurchaseGoogleChooserActivity ch = openChooser(PurchaseTestSupport.GEM);
        ShadowActivity.IntentForResult page = choose(ch, R.id.an);
        PPPurchaseGoogleExtraWebActivity web = Robolectric.buildActivity(PPPurchaseGoogleExtraWebActivity.class, page.intent)
                .setup().get();
        bridge(web).onResult("code=ERR_PAY_CANCEL");
        bridge(web).onClose();

        shadowOf(ch).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The cancel code reaches the game as an ApiFailException with the user-cancel code, and
        // the signed record is removed.
        assertEquals(ErrorCode.API_ERR_PAY_USER_CANCEL, ((ApiFailException) s.game.errors.get(0)).resultCode);
        assertNull(Utility.getTransactionMap(ch.transactionId));
    }

    @Test
    public void selectOnThePageGoesBackToTheChooser() {
        pgCodes("PAYGATE", "MARKET");
        PPPurchaseGoogleChooserActivity ch = openChooser(PurchaseTestSupport.GEM);
        ShadowActivity.IntentForResult page = choose(ch, R.id.an);
        PPPurchaseGoogleExtraWebActivity web = Robolectric.buildActivity(PPPurchaseGoogleExtraWebActivity.class, page.intent)
                .setup().get();
        bridge(web).onResult("cmd=select");
        // "select" answers result code 1 right away, without onClose.
        assertEquals(1, shadowOf(web).getResultCode());

        // The chooser stays open, calls neither game callback, and removes the record for the
        // abandoned transaction.
        shadowOf(ch).receiveResult(page.intent, 1, shadowOf(web).getResultIntent());
        assertFalse(ch.isFinishing());
        assertTrue(s.game.calls.toString(), s.game.last("failure") == null && s.game.last("success") == null);
        assertNull(Utility.getTransactionMap(ch.transactionId));
    }

    @Test
    public void aStoredPaymentIsPaidWithThePassword() {
        // Gives the logged-in member a stored payment, so the tile asks for a password instead of
        // opening the page.
        StoredPayment.install().cardOnFile(PPCore.getInstance().getLoginMember().getMemberId());
        pgCodes("PAYGATE", "MARKET");
        final PPPurchaseGoogleChooserActivity ch = openChooser(PurchaseTestSupport.GEM);
        ch.findViewById(R.id.an).performClick();
        await(() -> shadowOf(ch).getDialogById(890) != null);
        PasswordInputDiag diag = (PasswordInputDiag) shadowOf(ch).getDialogById(890);

        ((EditText) diag.findViewById(R.id.bK)).setText("12345");
        // This first password is refused with a toast, and the dialog stays open for another try.
        diag.getSubmitButton().performClick();
        assertEquals(context().getString(R.string.gZ), ShadowToast.getTextOfLatestToast());

        ((EditText) diag.findViewById(R.id.bK)).setText("secret1");
        diag.getSubmitButton().performClick();
        // The accepted password pays and brings up a second dialog, whose dismissal finishes the
        // chooser with RESULT_OK.
        await(() -> shadowOf(ch).getDialogById(906) != null);
        shadowOf(ch).getDialogById(906).dismiss();
        // Runs the dismissal's posted work before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ch).getResultCode());
    }

    @Test
    public void anUnknownItemFallsBackToGooglePlay() {
        pgCodes("PAYGATE", "MARKET");
        // For an item the server does not know, the chooser skips its tiles and opens Google Play
        // input directly; openChooser's wait ends on that start.
        PPPurchaseGoogleChooserActivity ch = openChooser("no_such_item");
        // drain left this start in place, so it is the next one.
        ShadowActivity.IntentForResult next = shadowOf(ch).getNextStartedActivityForResult();
        assertEquals(PPPaymentGoogleplayInputActivity.class.getName(), next.intent.getComponent().getClassName());
    }
}
