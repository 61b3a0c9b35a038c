/*
 * Signs in through the platform menu's login screen and checks what follows a successful sign-in.
 * The cases are a plain login, a login that first confirms merging this device's guest, a social
 * post requested while signed out, and an adults-only game for a member without certification.
 * Each test opens screens in the order the controller starts them and ends on the controller's
 * result or the Recorder.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.SnsPostingController;

import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends FlowTestSupport {

    @Test
    public void platformMenuSignsInWithEmailAndPassword() {
        member("amy@ray.example", "amy", "secret1");
        member("bob@ray.example", "bob", "secret2");

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPLogin login = fromSignUp(controller, R.id.cA, PPLogin.class); // already have an account
        type(login, R.id.bS, "bob@ray.example");
        // Tapping with only the e-mail filled in shows the cG alert and leaves the login screen
        // open, so the same screen takes the password next.
        tap(login, R.id.bA);
        assertEquals(login.getString(R.string.cG), alert());
        type(login, R.id.bT, "secret2");
        tap(login, R.id.bA);
        close(login, controller);

        // The controller finishes only after handling the login screen's result, so the test waits
        // for that before reading its result code.
        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("bob@ray.example", delegate.loggedIn.getEmail());
    }

    @Test
    public void loginThatNeedsTheGuestMergedConfirmsTheMerge() throws Exception {
        memberElsewhere("amy@ray.example", "amy", "secret1");
        api.addLeaderboardMenu(APP_ID, 0, "Main", 11L, "pt", true);
        // autoLogin signs the device in as a guest. The score posted to leaderboard 11 gives that
        // guest play data, and the later login then goes through the merge screens.
        PPImpl.getInstance().autoLogin(); // this device's guest, who then plays
        await(() -> delegate.loggedIn != null);
        call(cb -> PPCore.getInstance().postScore(new ScorePostParam(11L, 100), cb));

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPLogin login = fromSignUp(controller, R.id.cA, PPLogin.class); // already have an account
        type(login, R.id.bS, "amy@ray.example");
        type(login, R.id.bT, "secret1");
        tap(login, R.id.bA);
        close(login, controller);
        // The controller shows PPMemberMergeConfirm; tapping by accepts, then PPMemberMergeOk
        // shows the account's e-mail in eK, and cD closes it.
        PPMemberMergeConfirm confirm = open(controller, PPMemberMergeConfirm.class);
        tap(confirm, R.id.by);
        close(confirm, controller);
        PPMemberMergeOk done = open(controller, PPMemberMergeOk.class);
        assertEquals("amy@ray.example", text(done, R.id.eK));
        tap(done, R.id.cD);
        close(done, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("amy@ray.example", delegate.loggedIn.getEmail());
    }

    @Test
    public void snsPostAskedWhileSignedOutGoesOnAfterLogin() {
        member("amy@ray.example", "amy", "secret1");
        SnsBundle bundle = new SnsBundle();
        bundle.setMessage("hello");
        // connectSns is called while signed out, so the first screen started from host is the
        // LoginController, not a posting screen.
        PPImpl.getInstance().connectSns(host, SnsService.FB, bundle, 9);

        LoginController controller = open(host, LoginController.class);
        PPLogin login = fromSignUp(controller, R.id.cA, PPLogin.class); // already have an account
        type(login, R.id.bS, "amy@ray.example");
        type(login, R.id.bT, "secret1");
        tap(login, R.id.bA);
        close(login, controller);

        await(controller::isFinishing); // then the post asked for, through Facebook
        // Once login is done, the controller itself starts SnsPostingController, so that screen is
        // opened with the controller as parent.
        SnsPostingController posting = open(controller, SnsPostingController.class);
        // The posting screen starts PPFbLogin twice, one after the other; each must be closed
        // before the next open can find the second start.
        PPFbLogin fbLogin = open(posting, PPFbLogin.class);
        close(fbLogin, posting);
        PPFbLogin feed = open(posting, PPFbLogin.class);
        close(feed, posting);
        await(posting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(posting).getResultCode());
        // Only the last callback is checked, because the login callbacks come earlier in the list.
        assertEquals("onSnsPostingSuccess", delegate.calls.get(delegate.calls.size() - 1));
    }

    @Test
    public void loginToAnAdultsOnlyGameOfAMemberNotCertifiedOpensAdultApproval() {
        api.setAdultOnly(APP_ID);
        member("amy@ray.example", "amy", "secret1");

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPLogin login = fromSignUp(controller, R.id.cA, PPLogin.class); // already have an account
        type(login, R.id.bS, "amy@ray.example");
        type(login, R.id.bT, "secret1");
        tap(login, R.id.bA);
        close(login, controller);

        // The login screen ends with RESULT_APPROVE_ADULT_LOGIN instead of OK, and the controller
        // answers by opening PPAdultApprove while staying open itself.
        assertEquals(LoginController.RESULT_APPROVE_ADULT_LOGIN, shadowOf(login).getResultCode());
        open(controller, PPAdultApprove.class);
        assertEquals(false, controller.isFinishing());
    }
}
