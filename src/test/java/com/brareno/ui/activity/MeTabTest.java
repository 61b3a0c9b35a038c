/*
 * Checks the Me tab for the logged-in player Ann through SocialTestSupport's host, open, await and
 * call helpers: the nickname and game list load, a feeling typed into the dialog is shown and
 * stored on the member, and an emoticon picked in PPChooseEmoticon becomes the profile image the
 * server reports.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.ui.R;
import com.brareno.ui.widget.PPPlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends SocialTestSupport {

    /** J3: my nickname and games; a new feeling is saved and shown. */
    @Test
    public void meTabShowsMyGamesAndSavesFeeling() {
        PPMainMe me = open(PPMainMe.class, new Intent(host, PPMainMe.class));
        PPPlayerInfo info = (PPPlayerInfo) me.findViewById(R.id.eA);
        ListView games = (ListView) me.findViewById(R.id.ey);
        // The game list fills in later, so the count text is checked only once the list shows Ray.
        await(() -> rows(games).contains("Ray"));
        assertEquals("Ann", info.getNick().getText().toString());
        assertEquals("1 game", text(me, R.id.ez));

        info.getFeeling().performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pp_feeling_input)).setText("Happy today");
        // The positive button saves the feeling; the label updates, and getMember then confirms
        // the server kept it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> info.getFeeling().getText().toString().equals("Happy today"));

        MemberInfo stored = call(cb -> PPCore.getInstance().getMember(cb, annId));
        assertEquals("Happy today", stored.getFeeling());
    }

    /** J3/J25: an emoticon picked from all 58 becomes the profile image on the server. */
    @Test
    public void pickedEmoticonBecomesProfileImage() {
        PPMainMe me = open(PPMainMe.class, new Intent(host, PPMainMe.class));
        PPPlayerInfo info = (PPPlayerInfo) me.findViewById(R.id.eA);
        await(() -> rows((ListView) me.findViewById(R.id.ey)).contains("Ray"));
        MemberInfo before = call(cb -> PPCore.getInstance().getMember(cb, annId));
        // Ann starts with no profile image, so a non-null URL later shows the pick reached the
        // server.
        assertNull(before.getProfileImgUrl());

        info.getImage().performClick();
        idle();
        // Item 2 of the image dialog starts the emoticon chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // peek leaves the intent queued so open can build the chooser from it, and keeps it as the
        // request the result is later answered to.
        Intent pick = shadowOf(me).peekNextStartedActivity();
        PPChooseEmoticon chooser = open(me, PPChooseEmoticon.class);
        GridView grid = (GridView) chooser.findViewById(R.id.aJ);
        assertEquals(58, grid.getAdapter().getCount());
        // Position 57 is the last of the 58 emoticons; picking it sets RESULT_OK on the chooser.
        grid.performItemClick(grid.getAdapter().getView(57, null, grid), 57, 57);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // The chooser's result is delivered to the Me screen here, after which getMember is polled
        // until it shows a URL.
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        await(() -> ((MemberInfo) call(cb -> PPCore.getInstance().getMember(cb, annId))).getProfileImgUrl() != null);
    }
}
