package com.brareno.ui.activity;

import static com.brareno.ui.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The extra-gateway chooser and the web payment page, started as showWebPage starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDialogsShadow.class)
public class GoogleChooserTest {
    PurchaseTestSupport s;

    @Before
    public void setUp() {
        s = new PurchaseTestSupport(PPConfig.PG.GOOGLEPLAY);
        PurchaseTestSupport.installBilling();
    }

    private void pgCodes(String... codes) {
        for (String code : codes) {
            s.api.addPgCode(SdkTestSupport.APP_ID, code, "Y");
        }
        PPCore.getInstance().getPgCode();
        await(() -> PPCore.getInstance().getPgCodes().size() == codes.length);
    }

    /** showWebPage; the game answers the auth request with setCustomData; the chooser loads. */
    private PPPurchaseGoogleChooserActivity openChooser(String sku) {
        s.pp.showWebPage(s.screen, sku);
        PPPurchaseActivity router = PurchaseTestSupport.follow(s.screen, PPPurchaseActivity.class);
        s.pp.setCustomData(s.game.last("gameauth ").substring("gameauth ".length()));
        final PPPurchaseGoogleChooserActivity ch = PurchaseTestSupport.follow(router, PPPurchaseGoogleChooserActivity.class);
        drain(ch);
        await(() -> ((TextView) ch.findViewById(R.id.gw)).length() > 0
                || shadowOf(ch).peekNextStartedActivityForResult() != null);
        return ch;
    }

    /** Forgets the starts that led to the chooser (they head the list of started activities). */
    private static void drain(Activity ch) {
        ShadowActivity.IntentForResult head;
        while ((head = shadowOf(ch).peekNextStartedActivityForResult()) != null
                && (head.intent.getComponent().getClassName().equals(ch.getClass().getName())
                        || head.intent.getComponent().getClassName().equals(PPPurchaseActivity.class.getName()))) {
            shadowOf(ch).getNextStartedActivityForResult();
        }
    }

    @Test
    public void anUnknownItemFallsBackToGooglePlay() {
        pgCodes("PAYGATE", "MARKET");
        PPPurchaseGoogleChooserActivity ch = openChooser("no_such_item");
        ShadowActivity.IntentForResult next = shadowOf(ch).getNextStartedActivityForResult();
        assertEquals(PPPaymentGoogleplayInputActivity.class.getName(), next.intent.getComponent().getClassName());
    }
}
