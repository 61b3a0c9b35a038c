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
public class LoginFlowTest extends FlowTestSupport {

    @Test
    public void platformMenuSignsInWithEmailAndPassword() {
        member("amy@ray.example", "amy", "secret1");
        member("bob@ray.example", "bob", "secret2");

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPSignup signup = open(controller, PPSignup.class);
        tap(signup, R.id.cA); // already have an account
        close(signup, controller);

        PPLogin login = open(controller, PPLogin.class);
        type(login, R.id.bS, "bob@ray.example");
        tap(login, R.id.bA);
        assertEquals(login.getString(R.string.cG), alert());
        type(login, R.id.bT, "secret2");
        tap(login, R.id.bA);
        close(login, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("bob@ray.example", delegate.loggedIn.getEmail());
    }
}
