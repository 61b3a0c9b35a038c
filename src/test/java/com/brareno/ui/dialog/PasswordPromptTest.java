/*
 * Opens PPMemberSettingInput for a registered member's email setting and checks that it first asks
 * for the password in a PasswordInputDiag. A wrong password only raises a toast and keeps the
 * prompt up. The prompt's other link opens a reset dialog showing the member's email, and
 * confirming it closes that dialog and brings a password prompt back.
 */
package com.brareno.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPMemberSettingInput;
import com.brareno.ui.dialog.login.FlowTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordPromptTest extends FlowTestSupport {

    @Test
    public void emailSettingAsksThePasswordAndItsForgottenLinkSendsTheResetMail() {
        call(cb -> PPCore.getInstance().register(cb, "amy@ray.example", "amy", "secret1"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PPMemberSettingInput.class)
                .putExtra("ATTR_CODE", 1123200).putExtra("ATTR_VALUE", "amy@ray.example");
        PPMemberSettingInput setting = Robolectric.buildActivity(PPMemberSettingInput.class, i).setup().get();

        // The prompt is already the latest dialog right after setup, so the screen must show it
        // with no further step.
        PasswordInputDiag prompt = (PasswordInputDiag) ShadowDialog.getLatestDialog();
        EditText field = (EditText) prompt.findViewById(R.id.bK);
        field.setText("abc");
        prompt.getSubmitButton().performClick();
        assertEquals(setting.getString(R.string.gZ), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());

        prompt.findViewById(R.id.bG).performClick(); // forgot it
        idle();
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("amy@ray.example", ((TextView) reset.findViewById(R.id.eD)).getText().toString());
        reset.findViewById(R.id.cq).performClick();
        // The reset request completes asynchronously, so the test waits until the reset dialog is
        // gone and a showing prompt is the latest dialog.
        await(() -> !reset.isShowing() && ShadowDialog.getLatestDialog() instanceof PasswordInputDiag
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
