package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.dialog.PasswordInputDiag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsScreenTest {

    @Test
    public void nicknameChangeRefusesATakenNameThenSavesAndLogoutEndsTheSession() {
        // "Bee" is registered first and logged out, so the name belongs to another member when
        // Ann, logged in second, tries to take it.
        SdkTestSupport.start(null, null);
        Screens.register("bee@player.example", "Bee");
        Screens.logout();
        Screens.register("ann@player.example", "Ann");

        Activity game = Screens.game();
        PPImpl.getInstance().showMemberSettings(game);
        PPMemberSetting settings = Screens.openStarted(game, PPMemberSetting.class);
        ListView profile = (ListView) settings.findViewById(R.id.fZ);
        // The profile list fills asynchronously and has three rows. As these tests use them, row 0
        // is the email, row 1 the nickname, and row 2 opens the password change.
        SdkTestSupport.await(() -> profile.getAdapter() != null && profile.getAdapter().getCount() == 3);
        assertEquals("ann@player.example", Screens.text(Screens.rows(profile).get(0), R.id.fL));
        assertEquals("Ann", Screens.text(Screens.rows(profile).get(1), R.id.fL));

        // Clicking position 1 opens the nickname input, prefilled with the current name.
        profile.performItemClick(null, 1, 0);
        PPMemberSettingInput input = Screens.openStarted(settings, PPMemberSettingInput.class);
        EditText field = (EditText) input.findViewById(R.id.fX);
        assertEquals("Ann", field.getText().toString());
        field.setText("Bee");
        input.findViewById(R.id.fV).performClick();
        // A taken name brings up the alert, and the input screen stays open for another name.
        assertEquals("This nickname is already in use.",
                Screens.alertText());

        field.setText("Annie");
        input.findViewById(R.id.fV).performClick();
        SdkTestSupport.await(input::isFinishing);
        MemberInfo stored = SdkTestSupport.call(cb -> PPCore.getInstance().getMember(cb, 0L));
        assertEquals("Annie", stored.getNickname());

        // The settings screen only refreshes when it gets the input's result, which is delivered
        // here as the system would.
        shadowOf(settings).receiveResult(input.getIntent(), Activity.RESULT_OK, null);
        SdkTestSupport.await(() -> "Annie".equals(Screens.text(Screens.rows(
                (ListView) settings.findViewById(R.id.fZ)).get(1), R.id.fL)));

        // Logging out needs the confirmation's positive button. Both PPCore and the PP layer must
        // then report logged out.
        settings.findViewById(R.id.fW).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.await(() -> !PPCore.getInstance().isLoggedIn());
        assertFalse(PPImpl.getInstance().isLoggedIn2());
    }

    @Test
    public void unlinkingFacebookDisconnectsItAtTheServer() {
        SdkTestSupport.start(null, null);
        Screens.register("ann@player.example", "Ann");
        // Registering a Facebook token first makes the SNS list show Facebook as linked.
        SdkTestSupport.call(cb -> PPCore.getInstance().registerSnsToken(cb,
                new SnsServiceToken(SnsService.FB, "fb-token-ann", null)));

        Activity game = Screens.game();
        PPImpl.getInstance().showMemberSettings(game);
        PPMemberSetting settings = Screens.openStarted(game, PPMemberSetting.class);
        ListView sns = (ListView) settings.findViewById(R.id.ga);
        // The SNS list has two rows, and Facebook is the first.
        SdkTestSupport.await(() -> sns.getAdapter() != null && sns.getAdapter().getCount() == 2);
        View facebook = Screens.rows(sns).get(0);
        assertEquals("Facebook", Screens.text(facebook, R.id.pp_status_title));
        assertEquals("Sign out", Screens.text(facebook, R.id.pp_status_button));

        facebook.findViewById(R.id.pp_status_button).performClick();
        // Unlinking happens in the background. The poll waits for PPCore to drop the link before
        // checking the button text.
        SdkTestSupport.await(() -> !PPCore.getInstance().isSnsConnected(SnsService.FB));
        assertEquals("Connect", Screens.text(Screens.rows(sns).get(0), R.id.pp_status_button));
        // Writing to Facebook must now fail, which shows the server also dropped the link.
        SdkTestSupport.callFailing(cb -> PPCore.getInstance().writeOnSns(cb, SnsService.FB, "still linked?"));
    }

    @Test
    public void passwordChangeAsksForTheCurrentPasswordFirst() {
        SdkTestSupport.start(null, null);
        Screens.register("ann@player.example", "Ann");
        Activity game = Screens.game();
        PPImpl.getInstance().showMemberSettings(game);
        PPMemberSetting settings = Screens.openStarted(game, PPMemberSetting.class);
        ListView profile = (ListView) settings.findViewById(R.id.fZ);
        SdkTestSupport.await(() -> profile.getAdapter() != null && profile.getAdapter().getCount() == 3);

        // Position 2 opens the password input, which first asks for the current password in a
        // PasswordInputDiag on top of it.
        profile.performItemClick(null, 2, 0);
        PPMemberSettingInput input = Screens.openStarted(settings, PPMemberSettingInput.class);
        PasswordInputDiag ask = (PasswordInputDiag) ShadowDialog.getLatestDialog();
        EditText current = Screens.find(ask.getWindow().getDecorView(), EditText.class);
        current.setText("wrong-one");
        ask.getSubmitButton().performClick();
        // A wrong password gives the alert, and the same prompt can be used again.
        assertEquals("Authentication failed. Please check your password.", Screens.alertText());

        current.setText("secret1");
        ask.getSubmitButton().performClick();
        // the check is done once its progress dialog is gone (Robolectric's removeDialog leaves
        // the prompt itself on screen)
        SdkTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) input.findViewById(R.id.fX)).setText("secret22");
        // Saves "secret22". The logout and login that follow prove the new password was stored.
        input.findViewById(R.id.fV).performClick();
        SdkTestSupport.await(input::isFinishing);

        Screens.logout();
        SdkTestSupport.call(cb -> PPCore.getInstance().login(cb, "ann@player.example", "secret22", false, null));
        assertTrue(PPCore.getInstance().isLoggedIn());
    }
}
