/*
 * Follows the forgotten-password link from the login screen. An unknown e-mail gets the aR alert;
 * a known one gets the gD alert, and then the reset screen finishes. The controller then opens a
 * fresh PPLogin, where the unchanged password still signs in.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends FlowTestSupport {

    @Test
    public void forgottenPasswordLinkSendsTheResetMailAndReturnsToLogin() {
        member("amy@ray.example", "amy", "secret1");

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPLogin login = fromSignUp(controller, R.id.cA, PPLogin.class); // already have an account
        // The link finishes the login screen, and the controller answers by starting
        // PPResetPasswd.
        tap(login, R.id.login_find_passwd);
        close(login, controller);

        PPResetPasswd reset = open(controller, PPResetPasswd.class);
        type(reset, R.id.cp, "nobody@ray.example");
        tap(reset, R.id.cq);
        await(() -> reset.getString(R.string.aR).equals(currentAlert()));
        alert();
        type(reset, R.id.cp, "amy@ray.example");
        tap(reset, R.id.cq);
        await(() -> reset.getString(R.string.gD).equals(currentAlert()));
        alert();
        close(reset, controller);

        // This is a new login screen built from the controller's next start, not the one closed
        // earlier.
        PPLogin again = open(controller, PPLogin.class);
        type(again, R.id.bS, "amy@ray.example");
        type(again, R.id.bT, "secret1");
        tap(again, R.id.bA);
        close(again, controller);
        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("amy@ray.example", delegate.loggedIn.getEmail());
    }
}
