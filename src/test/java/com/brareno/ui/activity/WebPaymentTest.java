/*
 * Tests the payment page PPPurchaseGoogleExtraWebActivity and the two controllers that post into
 * its WebView. setUp builds a fresh PurchaseTestSupport and PaymentRequestInfo, and open puts that
 * info into the Intent extras the page reads. The tests then call the JavaScript interface
 * registered as brareno directly, as page script would, and read the outcome from the result code
 * and the google_extra_result extra. The controller tests post into PostedWebView so the URL and
 * form body can be compared as strings.
 */
package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The web payment page the chooser opens (PG_TYPE 255: Paygate, otherwise Mobiliance phone billing). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class WebPaymentTest {
    PurchaseTestSupport s;
    PaymentRequestInfo info;

    /** Keeps what the page was posted. */
    static final class PostedWebView extends WebView {
        String url;
        String form;

        PostedWebView() {
            super(context());
        }

        /**
         * Does not call super, so nothing is loaded; the body is decoded as UTF-8 so it can be
         * compared with a plain String.
         */
        @Override
        public void postUrl(String url, byte[] postData) {
            this.url = url;
            this.form = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() {
        // The product is a consumable priced 1100.00 KRW, and tid-1 and auth-1 reappear as the tid
        // and gameAuth fields of both posted forms.
        s = new PurchaseTestSupport(PPConfig.PG.GOOGLEPLAY);
        AppProduct product = new AppProduct();
        product.setProductId(s.gemId);
        product.setProductName("Gem pack");
        product.setUseType("CONSUMABLE");
        product.setPriceVat("1100.00");
        product.setCurrency("KRW");
        info = new PaymentRequestInfo();
        info.setProduct(product);
        info.setProductId(s.gemId);
        info.setTransactionId("tid-1");
        info.setGameAuth("auth-1");
    }

    /** The page as the chooser starts it. */
    private PPPurchaseGoogleExtraWebActivity open(int pgType) {
        Intent intent = new Intent(context(), PPPurchaseGoogleExtraWebActivity.class).putExtra("PG_TYPE", pgType)
                .putExtra("PAYMENT_REQUEST_INFO", info).putExtra("INAPP_ID", PurchaseTestSupport.GEM);
        // setup() runs create, start and resume, so the page's WebView and bridge exist before
        // bridge() looks them up.
        return Robolectric.buildActivity(PPPurchaseGoogleExtraWebActivity.class, intent).setup().get();
    }

    private static PPPurchaseGoogleExtraWebActivity.CustomBridge bridge(PPPurchaseGoogleExtraWebActivity web) {
        return (PPPurchaseGoogleExtraWebActivity.CustomBridge) shadowOf(web.webView).getJavascriptInterface("brareno");
    }

    private static String result(PPPurchaseGoogleExtraWebActivity web) {
        return shadowOf(web).getResultIntent().getStringExtra("google_extra_result");
    }

    @Test
    public void thePagesAnswerThroughTheBridgeEndsThePayment() {
        PPPurchaseGoogleExtraWebActivity web = open(255);
        // A result code alone leaves the page open; onClose finishes it, and the code seen earlier
        // picks the result string, with API_OK giving success.
        bridge(web).onResult("code=API_OK");
        assertFalse(web.isFinishing());
        bridge(web).onClose();
        assertTrue(web.isFinishing());
        assertEquals("success", result(web));
    }

    @Test
    public void alreadyOwnedAndCancelAreReportedAsSuch() {
        PPPurchaseGoogleExtraWebActivity owned = open(255);
        // This answer arrives through onPaymentResult and the cancel below through onResult; each
        // is reported only once onClose ends the page.
        bridge(owned).onPaymentResult("code=API_ERR_ALREADY_HAVE_PRODUCT");
        bridge(owned).onClose();
        assertEquals("already", result(owned));

        PPPurchaseGoogleExtraWebActivity canceled = open(255);
        bridge(canceled).onResult("code=ERR_PAY_CANCEL");
        bridge(canceled).onClose();
        assertEquals("cancel", result(canceled));
    }

    @Test
    public void selectAsksForAnotherPaymentMethod() {
        PPPurchaseGoogleExtraWebActivity web = open(255);
        // Unlike the code answers, select finishes at once, with result code 1 and no result
        // Intent.
        bridge(web).onResult("cmd=select");
        assertTrue(web.isFinishing());
        assertEquals(1, shadowOf(web).getResultCode());
        assertNull(shadowOf(web).getResultIntent());
    }

    @Test
    public void loadingShowsProgressAndLoadingEndDoesNotRestartIt() {
        PPPurchaseGoogleExtraWebActivity web = open(255);
        bridge(web).onResult("cmd=loading_end");
        // Idling the main looper one second past PPCore.HTTP_TIMEOUT lets any pending timeout
        // fire; after loading_end none does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PPCore.HTTP_TIMEOUT + 1000));
        assertFalse(web.loading.get());
        assertNull("no loading, so no timeout", ShadowDialog.getLatestDialog());

        // loading sets the flag, and since nothing ends it, the same idle brings up the error
        // dialog.
        bridge(web).onResult("cmd=loading");
        assertTrue(web.loading.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PPCore.HTTP_TIMEOUT + 1000));
        assertTrue("the timeout shows the error dialog", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paygateGetsTheFormWithTokenTidAndGameAuth() {
        PostedWebView page = new PostedWebView();
        new PPPurchaseGoogleExtraPaygateController(PurchaseTestSupport.GEM, info).loadPage(page);
        assertTrue(page.url, page.url.endsWith("/paygate/kr/app/" + s.gemId + "/pay#home"));
        // The form fields come in a fixed order: access_token, tid, lang fixed at kr, then
        // gameAuth.
        assertEquals("access_token=" + PPCore.getInstance().getAccessToken() + "&tid=tid-1&lang=kr&gameAuth=auth-1",
                page.form);
    }

    @Test
    public void phoneBillingGetsTheFormForTheAppsProduct() {
        PostedWebView page = new PostedWebView();
        new MobiliancePayController(ProductBase.ProductType.APP, info).loadPage(page);
        // For an APP product the address carries the configured appId and the product id, and the
        // form adds urlScheme and is_second_service=false.
        assertTrue(page.url, page.url.endsWith("/mbill/" + PPCore.getInstance().getConfig().appId + "/product/" + s.gemId
                + "/pay#home"));
        assertEquals("access_token=" + PPCore.getInstance().getAccessToken()
                + "&urlScheme=brareno&tid=tid-1&is_second_service=false&gameAuth=auth-1", page.form);
    }
}
