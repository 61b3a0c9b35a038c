/*
 * Walks the sign-up screen field by field and checks what follows registration. With no guest on
 * the device, the controller goes from sign-up to the optional profile screen. There the feeling
 * and picture are set, and the flow ends on PPMemberMergeOk. With a guest who saved data, the flow
 * goes through the merge confirmation instead, and the new account keeps the guest's storage.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.Storage;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;
import com.brareno.ui.widget.PPPlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignUpFlowTest extends FlowTestSupport {

    @Test
    public void signUpChecksEachFieldRegistersAndTakesTheOptionalProfile() {
        member("amy@ray.example", "amy", "secret1");

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPSignup signup = open(controller, PPSignup.class);
        type(signup, R.id.cv, "amy@ray.example"); // taken: the check answers at once
        // The e-mail check runs as the text changes, so the test waits for gS to appear in cw
        // instead of tapping anything.
        await(() -> signup.getString(R.string.gS).equals(text(signup, R.id.cw)));
        type(signup, R.id.cv, "cy@ray.example");
        // A free address hides cw entirely, and GONE is the sign that the check passed.
        await(() -> signup.findViewById(R.id.cw).getVisibility() == View.GONE);
        type(signup, R.id.cB, "cy");
        PPDialogEditItem nick = (PPDialogEditItem) signup.findViewById(R.id.cB);
        // The nickname field shows its OK icon once its own check succeeds.
        await(() -> nick.getIconOK().getVisibility() == View.VISIBLE);
        type(signup, R.id.cF, "secret3");
        tap(signup, R.id.ct);
        close(signup, controller);

        PPOptionalInfo info = open(controller, PPOptionalInfo.class);
        PPPlayerInfo player = (PPPlayerInfo) info.findViewById(R.id.eA);
        assertEquals("cy", player.getNick().getText().toString());
        player.getFeeling().performClick(); // feeling
        // Clicking the feeling view opens an input dialog; its positive button applies the text,
        // which shows in the view once the looper runs.
        AlertDialog feeling = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) feeling.findViewById(R.id.pp_feeling_input)).setText("happy");
        feeling.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "happy".equals(player.getFeeling().getText().toString()));
        player.getImage().performClick(); // picture, from the camera
        // Item 0 of the picture dialog's list is the camera choice; clicking it starts an activity
        // for result, read on the next line.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        // The result carries an 8 by 8 bitmap in the "data" extra, the way a camera app returns a
        // thumbnail.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, photo);
        await(() -> player.getImage().getBackground() != null); // uploaded
        // Reading the member back and finding a profile image URL shows the upload reached the
        // server, not just the view.
        BasicMember stored = (BasicMember) call(cb -> PPCore.getInstance().getMember(cb, 0L));
        assertNotNull(stored.getProfileImgUrl());
        // cl leaves the optional screen; the controller then shows PPMemberMergeOk.
        tap(info, R.id.cl);
        close(info, controller);

        PPMemberMergeOk done = open(controller, PPMemberMergeOk.class);
        tap(done, R.id.cD);
        close(done, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("cy@ray.example", delegate.loggedIn.getEmail());
        // The feeling set on the optional screen must reach the member handed to onLoggedIn.
        assertEquals("happy", delegate.loggedIn.getFeeling());
    }

    @Test
    public void guestWhoPlayedSignsUpAndTheNewAccountKeepsWhatTheGuestSaved() {
        PPImpl.getInstance().autoLogin(); // this device's guest, who then plays
        await(() -> delegate.loggedIn != null);
        call(cb -> PPCore.getInstance().saveValueToStorage("stage", "9", Storage.StorageType.PRIVATE, cb));

        PPImpl.getInstance().showPlatformMenu(host);
        LoginController controller = open(host, LoginController.class);
        PPSignup signup = open(controller, PPSignup.class);
        type(signup, R.id.cv, "cy@ray.example");
        await(() -> signup.findViewById(R.id.cw).getVisibility() == View.GONE);
        type(signup, R.id.cB, "cy");
        await(() -> ((PPDialogEditItem) signup.findViewById(R.id.cB)).getIconOK().getVisibility() == View.VISIBLE);
        type(signup, R.id.cF, "secret3");
        tap(signup, R.id.ct);
        close(signup, controller);
        // Because a guest was signed in, the controller asks for merge confirmation after sign-up,
        // unlike the first test.
        PPMemberMergeConfirm confirm = open(controller, PPMemberMergeConfirm.class);
        tap(confirm, R.id.by);
        close(confirm, controller);
        PPMemberMergeOk done = open(controller, PPMemberMergeOk.class);
        tap(done, R.id.cD);
        close(done, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("cy@ray.example", delegate.loggedIn.getEmail());
        assertEquals(java.util.Arrays.asList("stage"),
                call(cb -> PPCore.getInstance().listKeysFromStorage(Storage.StorageType.PRIVATE, cb)));
    }
}
