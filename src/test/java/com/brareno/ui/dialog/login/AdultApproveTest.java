/*
 * Starts the AutoLoginAdultAuth flow for a registered member and drives PPAdultApprove by passing
 * URLs to its WebViewClient. The page must post the access token to the API host's adult_auth
 * path. It must stay open for any link that is not a close with result OK. Once the OK answer is
 * closed into the controller, the flow must end with the member marked adult and PPAchievementMain
 * started next.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.YN;
import com.brareno.ui.activity.PPAchievementMain;
import com.brareno.ui.internal.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdultApproveTest extends FlowTestSupport {

    @Test
    public void verificationPagePostsToTheApiHostAndItsOkMarksTheMemberAdult() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        // Taken before the flow starts, so the posted body is compared with the token from
        // registration.
        String token = PPCore.getInstance().getAccessToken();

        // autologin found an adult-only game: the flow, then the achievements asked for
        UIHelper.startLoginFlow(host, MembershipProcessController.LoginFlow.AutoLoginAdultAuth, 5, 1122002, null);
        LoginController controller = open(host, LoginController.class);
        PPAdultApprove approve = open(controller, PPAdultApprove.class);
        assertEquals(api.baseUrl() + "/kmc/adult_auth", approve.authUrl);
        // new String(byte[]) uses the platform default charset, which is enough for this ASCII
        // body.
        assertEquals("access_token=" + token, new String(approve.postData));

        // a page that is not the answer leaves the screen open
        assertTrue(shadowOf(approve.webView).getWebViewClient()
                .shouldOverrideUrlLoading(approve.webView, "brareno://link=eula1"));
        assertTrue(!approve.isFinishing());
        // so does a short answer that is not OK
        shadowOf(approve.webView).getWebViewClient()
                .shouldOverrideUrlLoading(approve.webView, "brareno://close=true&result=");
        assertTrue(!approve.isFinishing());
        shadowOf(approve.webView).getWebViewClient()
                .shouldOverrideUrlLoading(approve.webView, "brareno://close=true&result=OK");
        close(approve, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals(YN.Y, delegate.loggedIn.getAdultAuthYn());
        assertEquals(PPAchievementMain.class.getName(),
                shadowOf(controller).getNextStartedActivity().getComponent().getClassName());
    }
}
