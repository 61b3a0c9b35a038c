/*
 * Opens PPPurchaseGoogleExtraMopActivity directly with a PaymentRequestInfo for one consumable KRW
 * cash product and reads the "google_extra_result" string of its result intent. setUp prepares
 * GOOGLEPLAY purchase support, installs CarrierCheckout, passes mopAppId through setExtraParams,
 * and sets the SIM operator and line number through the TelephonyManager shadow. Paying runs off
 * the main thread, so tests pump the main looper until mop.busy clears. Dialogs go through
 * AndroidDialogsShadow, so onPrepareDialog runs on every show.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.await;
import static com.brareno.ui.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavex.MopLib.CarrierBillingStandIn;
import standin.CarrierCheckout;

/** Carrier billing (MOP): the screen the chooser opens for the "MOP" gateway, over MopLib. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class CarrierBillingTest {
    /** A new phone for each test: the carrier remembers the phones that paid. */
    String phone;
    PurchaseTestSupport s;
    CarrierBillingStandIn carrier;

    @Before
    public void setUp() {
        s = new PurchaseTestSupport(PPConfig.PG.GOOGLEPLAY);
        carrier = CarrierBillingStandIn.shared();
        CarrierCheckout.install();
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put("mopAppId", "MOPAPP01");
        s.pp.setExtraParams(extra);
        // "010" followed by eight random digits gives eleven digits, for example 01012345678.
        phone = String.format("010%08d", new java.util.Random().nextInt(100000000));
        sim("45005", phone);
    }

    private static void sim(String operator, String number) {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // The screen reads these shadow values through TelephonyManager when it opens.
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    /** The carrier screen as the chooser starts it for a product. */
    private PPPurchaseGoogleExtraMopActivity open(long productId, String price) {
        AppProduct product = new AppProduct();
        product.setProductId(productId);
        product.setUseType("CONSUMABLE");
        product.setPayType("CASH");
        product.setPriceVat(price);
        product.setCurrency("KRW");
        PaymentRequestInfo info = new PaymentRequestInfo();
        info.setProduct(product);
        info.setProductId(productId);
        // A new transaction id from the SDK for every screen opened.
        info.setTransactionId(s.pp.createTransactionId());
        Intent intent = new Intent(context(), PPPurchaseGoogleExtraMopActivity.class)
                .putExtra("PAYMENT_REQUEST_INFO", info).putExtra("INAPP_ID", PurchaseTestSupport.GEM);
        // setup() runs the screen through create, start and resume, so its opening checks and
        // dialogs happen right away.
        return Robolectric.buildActivity(PPPurchaseGoogleExtraMopActivity.class, intent).setup().get();
    }

    private static String shown(Dialog d) {
        // Returns null while the dialog has no TextView with id 888.
        TextView message = (TextView) d.findViewById(888);
        return message == null ? null : message.getText().toString();
    }

    /** Pay, with the carrier's SMS reaching the phone; the payment thread's clock runs meanwhile. */
    private void pay(final PPPurchaseGoogleExtraMopActivity mop) throws InterruptedException {
        mop.findViewById(R.id.bV).performClick();
        // Retried until deliverSms reports at least one message delivered to this screen for the
        // phone.
        await(() -> carrier.deliverSms(mop, phone) > 0);
        // Up to 300 rounds of 500 ms of looper time while busy, with short real sleeps for the
        // payment thread. The await afterwards is a final check under its fifteen-second limit.
        for (int i = 0; i < 300 && mop.busy; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        await(() -> !mop.busy);
    }

    @Test
    public void firstPaymentWithResidentNumberAndSmsIsCheckedOut() throws Exception {
        final PPPurchaseGoogleExtraMopActivity mop = open(s.gemId, "1100.00");
        await(() -> mop.findViewById(R.id.cc) != null);
        // The number is shown split 3-4-4, for example 01012345678 becomes 010-1234-5678.
        assertEquals(phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7),
                ((TextView) mop.findViewById(R.id.bX)).getText().toString());

        ((EditText) mop.findViewById(R.id.cc)).setText("900101");
        ((EditText) mop.findViewById(R.id.cd)).setText("1234567");
        ((CheckBox) mop.findViewById(R.id.m)).setChecked(true);
        ((CheckBox) mop.findViewById(R.id.n)).setChecked(true);
        pay(mop);

        // Dismissing the last dialog lets the screen finish with "success".
        ShadowDialog.getLatestDialog().dismiss();
        await(mop::isFinishing);
        assertEquals("success", shadowOf(mop).getResultIntent().getStringExtra("google_extra_result"));
    }

    @Test
    public void aRegisteredPhoneUsesTheShortFormAndAWrongNumberIsRefused() throws Exception {
        // Pays once with this test's phone, so the second screen shows R.id.ce and not R.id.cc.
        firstPaymentWithResidentNumberAndSmsIsCheckedOut();

        final PPPurchaseGoogleExtraMopActivity mop = open(s.gemId, "1100.00");
        await(() -> mop.findViewById(R.id.ce) != null);
        assertNull(mop.findViewById(R.id.cc));
        ((EditText) mop.findViewById(R.id.ce)).setText("9001019");
        mop.findViewById(R.id.bV).performClick();
        await(() -> !mop.busy);
        // A wrong number entered in R.id.ce brings up the R.string.ea message and leaves the
        // screen open.
        assertEquals(context().getString(R.string.ea), shown(ShadowDialog.getLatestDialog()));
        assertTrue(!mop.isFinishing());
    }

    @Test
    public void withoutPayingNothingIsCheckedOut() {
        final PPPurchaseGoogleExtraMopActivity mop = open(s.gemId, "1100.00");
        await(() -> mop.findViewById(R.id.cc) != null);
        // R.id.bU ends the screen without paying, and the result is "cancel".
        mop.findViewById(R.id.bU).performClick();
        assertEquals("cancel", shadowOf(mop).getResultIntent().getStringExtra("google_extra_result"));
    }

    @Test
    public void aPriceUnderTheMinimumIsRefused() {
        final PPPurchaseGoogleExtraMopActivity mop = open(s.starId, "99.00");
        // The refusal dialog appears as the screen opens, so the wait requires a dialog that
        // exists, has its message, and is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog()) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context().getString(R.string.dA), shown(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void withoutAKoreanCarrierTheWebPaymentIsUsed() {
        // With a different SIM operator set before opening, the screen finishes at once with
        // RESULT_FIRST_USER.
        sim("31026", phone);
        PPPurchaseGoogleExtraMopActivity mop = open(s.gemId, "1100.00");
        assertTrue(mop.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(mop).getResultCode());
    }
}
