/*
 * Drives three web-backed screens and reads what their WebViews loaded through Robolectric
 * shadows. Each test first calls SdkTestSupport.start(null, null), because the screens are opened
 * through the shared PPImpl singleton. A screen is then either picked up with Screens.openStarted
 * from what game started, or built from a chosen Intent with Screens.open. Results are read from
 * the finishing activity's shadow.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Terms, customer centre and the in-app browser: the page each loads and what they hand back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebPagesTest {

    @Test
    public void termsLoadThePolicyPageAndAgreeingReturnsTheToken() {
        SdkTestSupport.start(null, null);
        Activity game = Screens.game();
        PPImpl.getInstance().showEula(game);
        PPEula terms = Screens.openStarted(game, PPEula.class);
        String url = shadowOf((WebView) terms.findViewById(R.id.db)).getLastLoadedUrl();
        // Only the shape of the default page address is pinned: it must begin with http and be
        // longer than ten characters.
        assertTrue(url, url.startsWith("http") && url.length() > 10);

        // This second PPEula is built from its own Intent so the extras are chosen here: the
        // EulaLinkItem selects the page and title, and the isAgreePmangAgreement string is the
        // value the screen must hand back.
        Intent agreement = new Intent(SdkTestSupport.context(), PPEula.class);
        agreement.putExtra(PPEula.eulaItemExtra, new EulaLinkItem(R.string.bs, R.string.bG));
        agreement.putExtra("isAgreePmangAgreement", "portal-token");
        PPEula asked = Screens.open(PPEula.class, agreement);
        assertEquals("Terms of Service", Screens.text(asked, R.id.gp));
        assertTrue(shadowOf((WebView) asked.findViewById(R.id.db)).getLastLoadedUrl().endsWith("/mobile/policies/tos"));
        // The click must finish the screen with RESULT_OK and return the isAgreePmangAgreement
        // value under the pmangtoken key.
        asked.findViewById(R.id.fx).performClick();
        assertTrue(asked.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(asked).getResultCode());
        assertEquals("portal-token", shadowOf(asked).getResultIntent().getStringExtra("pmangtoken"));
    }

    @Test
    public void customerCentreOpensTheHelpPageForTheMemberAndClosesOnItsLink() {
        SdkTestSupport.start(null, null);
        Screens.register("ann@player.example", "Ann");
        Activity game = Screens.game();
        PPImpl.getInstance().isPopupShown(game);
        PPCustomerCenter help = Screens.openStarted(game, PPCustomerCenter.class);
        WebView page = (WebView) help.findViewById(R.id.bp);
        String url = shadowOf(page).getLastLoadedUrl();
        // The member's email is percent-encoded in user_name, so its at sign becomes %40;
        // startsWith leaves room for further parameters after it.
        assertTrue(url, url.startsWith("https://www.service.example/mobile/help?app_id=" + SdkTestSupport.APP_ID
                + "&member_id=" + PPCore.getInstance().getMemerId() + "&user_type=BRARENO&user_name=ann%40player.example"));

        // Handing the close link to the page's WebViewClient, as a tap inside the page would, is
        // enough to finish the help screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "brareno://close=true");
        assertTrue(help.isFinishing());
    }

    @Test
    public void inAppBrowserWalksItsOwnHistory() {
        SdkTestSupport.start(null, null);
        Activity game = Screens.game();
        UIHelper.openWebView(game, "http://news.example/a");
        PPInLinkWebViewActivity browser = Screens.openStarted(game, PPInLinkWebViewActivity.class);
        WebView page = (WebView) browser.findViewById(R.id.gT);
        assertEquals("http://news.example/a", shadowOf(page).getLastLoadedUrl());
        // onPageFinished is called by hand because the shadow WebView runs no client callbacks.
        // With one page loaded the view checked next must be disabled, and a second finished page
        // enables it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://news.example/a");
        assertTrue(!browser.findViewById(R.id.g).isEnabled());

        page.loadUrl("http://news.example/b");
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://news.example/b");
        assertTrue(browser.findViewById(R.id.g).isEnabled());
        // The click must reload the first URL, so the screen steps back through the pages of its
        // own WebView.
        browser.findViewById(R.id.g).performClick();
        assertEquals("http://news.example/a", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://news.example/a");
        assertTrue(browser.findViewById(R.id.i).isEnabled());
    }
}
