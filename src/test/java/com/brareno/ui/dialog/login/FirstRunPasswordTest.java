/*
 * Creates two members, lets the plain autoLogin fail, then checks that autoLogin2 reports
 * onPasswordNeeded and that PPFirstrunCheckPasswd completes the login. On that screen, OK with
 * only the email typed brings up an alert. OK with the first member's password closes into the
 * controller, which ends with RESULT_OK and that member signed in.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brareno.ui.AutoLoginResultHandler;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunPasswordTest extends FlowTestSupport {

    @Test
    public void autoLoginAsksThePasswordOfTheDevicesAccount() {
        member("amy@ray.example", "amy", "secret1");
        member("bob@ray.example", "bob", "secret2");
        PP pp = PPImpl.getInstance();
        pp.autoLogin();
        // autoLogin reports through the delegate, so the test waits for onLoginFailed to be
        // recorded before calling autoLogin2.
        await(() -> delegate.calls.contains("onLoginFailed"));
        final StringBuilder outcome = new StringBuilder();
        pp.autoLogin2(host, new AutoLoginResultHandler() {
            public void onSuccess() { outcome.append("success"); }
            public void onAdultAuthRequired() { outcome.append("adult"); }
            public void onPasswordNeeded() { outcome.append("password"); }
            public void onMemberMergeNeeded() { outcome.append("merge"); }
            public void onOngoing() { outcome.append("ongoing"); }
            public void onNotTried() { outcome.append("not tried"); }
            public void onFail() { outcome.append("fail"); }
        }, 5);
        // Each callback appends its own word, so this single string also shows that exactly one
        // callback ran before autoLogin2 returned.
        assertEquals("password", outcome.toString());

        LoginController controller = open(host, LoginController.class);
        PPFirstrunCheckPasswd check = open(controller, PPFirstrunCheckPasswd.class);
        type(check, R.id.first_passwd_email, "amy@ray.example");
        tap(check, R.id.first_passwd_ok);
        assertEquals(check.getString(R.string.cE), alert());
        type(check, R.id.first_passwd_input, "secret1");
        tap(check, R.id.first_passwd_ok);
        close(check, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("amy@ray.example", delegate.loggedIn.getEmail());
    }
}
