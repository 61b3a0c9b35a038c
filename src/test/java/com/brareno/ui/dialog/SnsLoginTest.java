/*
 * Walks each SNS and portal sign-in from the LoginController's sign-up screen to its end. config()
 * builds each test's configuration from the standalone and adultsOnly fields, which a test sets
 * before calling startSdk again. External logins finish by closing the child screen into the
 * controller, then checking the registration path of the member the delegate recorded. Web logins
 * find the WebView inside the latest dialog and pass a callback URL to its WebViewClient, as a
 * redirect from the page would. The Weibo and Kaixin tests start from SnsLoginHelper with a
 * registered member and end with the account marked connected.
 */
package com.brareno.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.login.FlowTestSupport;
import com.brareno.ui.dialog.login.LoginController;
import com.brareno.ui.internal.SnsLoginHelper;
import com.brareno.ui.internal.UIHelper;
import com.taldador.login.AuthDialog;
import com.taldador.login.PortalAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest extends FlowTestSupport {
    /**
     * Both default to false, so only tests that set them and then call startSdk change the SDK's
     * configuration.
     */
    private boolean standalone, adultsOnly;

    /**
     * Lets the standalone option and the adults-only flag vary per test, while the app id, server
     * and country stay fixed.
     */
    @Override
    protected PPConfig config() {
        PPConfig.OptionalConfig optional = new PPConfig.OptionalConfig();
        optional.isStandalone = standalone;
        return new PPConfig(APP_ID, PPConfig.ApiServer.REAL, PPConfig.Country.KOR, adultsOnly, optional);
    }

    /** The sign-up screen's button for one way of signing in, and the screen it opens. */
    private void endsSignedInBy(LoginController controller, String regPath) {
        // The controller finishes asynchronously after its child closes, so the test waits for it
        // before reading the result code and the registration path the delegate recorded.
        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals(regPath, delegate.loggedIn.getRegPath());
    }

    /**
     * The dialog's WebView is located by searching its window's decor view rather than by id.
     */
    private static WebView webViewOf(Dialog d) {
        return find(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search: the view itself if it is a WebView, otherwise each child in order. The
     * first match wins, and null means the tree holds none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void facebookSignsUpThroughExternLogin() {
        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPFbLogin fb = fromSignUp(controller, R.id.bP, PPFbLogin.class);
        close(fb, controller);
        endsSignedInBy(controller, "FB");
    }

    @Test
    public void twitterIdAndPasswordSignUpThroughExternLogin() {
        TwitterStandIn.install();
        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPTwtLogin twt = fromSignUp(controller, R.id.cI, PPTwtLogin.class);
        // With nothing typed, the tap must make the view checked next visible instead of signing
        // in.
        tap(twt, R.id.ct); // nothing typed
        assertEquals(View.VISIBLE, twt.findViewById(R.id.cM).getVisibility());
        type(twt, R.id.cK, "bobby");
        type(twt, R.id.cL, "tw-pass");
        tap(twt, R.id.ct);
        close(twt, controller);
        endsSignedInBy(controller, "TWT");
    }

    @Test
    public void portalSignInFromTheStandaloneSignUpButton() {
        // standalone is set before startSdk, which is called again here so that config() is read
        // with the new value.
        standalone = true;
        startSdk();
        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPPmangLogin portal = fromSignUp(controller, R.id.cu, PPPmangLogin.class);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof AuthDialog);
        WebView web = webViewOf(page);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PortalAuth.AUTHORIZE_URL));
        // The callback URL carries the access token and expiry in its fragment, as the authorize
        // page's redirect would, and the portal login then signs in with that token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                PortalAuth.CALLBACK_URL + "#access_token=portal-amy&expires_in=3600");
        close(portal, controller);
        endsSignedInBy(controller, "PMANG");
    }

    /** A game for adults only asks the portal whether its account is an adult: Amy is, Bob is not, and an unknown token is refused. */
    @Test
    public void portalSignInOfAnAdultsOnlyGameLetsTheAdultInAndStopsTheMinor() {
        standalone = adultsOnly = true;
        startSdk();
        // two portal accounts that signed in before; Amy's member is certified an adult
        call(cb -> PPCore.getInstance().externLogin(cb, "PMANG", "portal-bob", "", false));
        call(cb -> PPCore.getInstance().externLogin(cb, "PMANG", "portal-amy", "", false));
        call(cb -> PPCore.getInstance().requestAPI("/accounts/adult_auth", "POST", true, null, cb));
        call(cb -> PPCore.getInstance().logout(cb));

        // Each pass reopens the platform menu, so every token gets a fresh controller and portal
        // screen.
        for (String token : new String[]{"portal-amy", "portal-bob", "portal-expired"}) {
            PPImpl.getInstance().showPlatformMenu(host);
            LoginController controller = open(host, LoginController.class);
            PPPmangLogin portal = fromSignUp(controller, R.id.cu, PPPmangLogin.class);
            WebView web = webViewOf(ShadowDialog.getLatestDialog());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    PortalAuth.CALLBACK_URL + "#access_token=" + token + "&expires_in=3600");
            if (token.equals("portal-amy")) { // the adult signs in
                close(portal, controller);
                endsSignedInBy(controller, "PMANG");
                assertEquals(YN.Y, delegate.loggedIn.getAdultAuthYn());
                // The member is signed out again so the next pass starts signed out, like the
                // first.
                call(cb -> PPCore.getInstance().logout(cb));
            } else { // the minor, or a token that the portal refuses, is told so, and the sign-in ends
                // The refusal alert appears asynchronously. Both refused cases show the same
                // message, and dismissing it ends the portal screen with RESULT_CANCELED.
                await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(portal.getString(R.string.fN), shadowOf(refused).getMessage().toString());
                refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertTrue(portal.isFinishing());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(portal).getResultCode());
            }
        }
    }

    @Test
    public void weiboAuthorizationInTheWebPageConnectsTheAccount() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        SnsLoginHelper.startSnsLogin(host, SnsService.WEIBO, UIHelper.REQUEST_SNS_LOGIN);
        PPChineseSnsLogin weibo = open(host, PPChineseSnsLogin.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof PPSNSConnDialog);
        WebView web = webViewOf(ShadowDialog.getLatestDialog());
        // the authorize page sends the user back to its callback with a verifier
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The reply is assembled from the loaded page's own query: its oauth_callback becomes the
        // target, and its oauth_token is sent back together with the verifier v42.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("oauth_callback")
                + "?oauth_token=" + page.getQueryParameter("oauth_token") + "&oauth_verifier=v42");
        await(weibo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
        // The result Intent names the connected service under the SNS extra.
        assertEquals(SnsService.WEIBO, shadowOf(weibo).getResultIntent().getSerializableExtra("SNS"));
        assertTrue(PPCore.getInstance().isSnsConnected(SnsService.WEIBO));
    }

    @Test
    public void weiboCallbackWithoutAVerifierEndsTheSignIn() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        SnsLoginHelper.startSnsLogin(host, SnsService.WEIBO, UIHelper.REQUEST_SNS_LOGIN);
        PPChineseSnsLogin weibo = open(host, PPChineseSnsLogin.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof PPSNSConnDialog);
        WebView web = webViewOf(ShadowDialog.getLatestDialog());
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The bare callback, with no token or verifier, must end the screen with RESULT_CANCELED
        // rather than connect the account.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("oauth_callback"));
        await(weibo::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(weibo).getResultCode());
    }

    @Test
    public void kaixinAuthorizationConnectsTheAccount() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        SnsLoginHelper.startSnsLogin(host, SnsService.KAIXIN, UIHelper.REQUEST_SNS_LOGIN);
        PPChineseSnsLogin kaixin = open(host, PPChineseSnsLogin.class);
        // No page is driven here: the Kaixin screen must finish by itself with RESULT_OK and the
        // account connected.
        await(kaixin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(kaixin).getResultCode());
        assertTrue(PPCore.getInstance().isSnsConnected(SnsService.KAIXIN));
    }
}
