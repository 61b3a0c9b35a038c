/*
 * Starts the member-merge flow from UIHelper for a guest who played on this device and checks both
 * ways out. In one, the guest merges into an account registered on another device; in the other,
 * the guest creates a new account. Each test ends with the controller finishing OK and PPCore's
 * login member being the target account.
 */
package com.brareno.ui.dialog.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ScorePostParam;
import com.brareno.core.model.Storage;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberMergeTest extends FlowTestSupport {

    @Test
    public void guestWhoPlayedIsMergedIntoTheExistingAccount() throws Exception {
        memberElsewhere("amy@ray.example", "amy", "secret1");
        api.addLeaderboardMenu(APP_ID, 0, "Main", 11L, "pt", true);
        PPImpl.getInstance().autoLogin(); // this device's guest
        await(() -> delegate.loggedIn != null);
        // Confirms auto-login produced an anonymous member, so the merge really starts from a
        // guest session.
        assertEquals(YN.Y, delegate.loggedIn.getAnonymousYn());
        call(cb -> PPCore.getInstance().postScore(new ScorePostParam(11L, 100), cb));
        String guest = delegate.loggedIn.getNickname();

        // The guest's nickname is passed in so the confirm screen can show it in eF, as checked
        // below.
        UIHelper.startMemberMerge(host, 1123922, guest);
        MemberMergeController controller = open(host, MemberMergeController.class);
        PPMemberMerge merge = open(controller, PPMemberMerge.class);
        type(merge, R.id.cv, "amy@ray.example");
        type(merge, R.id.cF, "abc");
        tap(merge, R.id.ct);
        // The gZ message appears right after the tap, without await, and the merge screen stays
        // open.
        assertEquals(merge.getString(R.string.gZ), text(merge, R.id.cG));
        type(merge, R.id.cF, "secret9"); // amy's e-mail, not her password
        tap(merge, R.id.ct);
        // The wrong password is refused only after the server answers, so the test polls for the
        // gS alert; afterwards the button must be enabled again for a retry.
        await(() -> merge.getString(R.string.gS).equals(currentAlert()));
        alert();
        assertTrue(merge.findViewById(R.id.ct).isEnabled());
        type(merge, R.id.cF, "secret1");
        tap(merge, R.id.ct);
        close(merge, controller);

        PPMemberMergeConfirm confirm = open(controller, PPMemberMergeConfirm.class);
        assertEquals(guest, text(confirm, R.id.eF));
        // The confirm screen's list holds exactly one row.
        assertEquals(1, ((ListView) confirm.findViewById(R.id.eE)).getAdapter().getCount());
        tap(confirm, R.id.by);
        close(confirm, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        // Both PPCore's session and the Recorder's latest member must be the existing account, so
        // a merge that updates only one of them fails.
        assertEquals("amy@ray.example", PPCore.getInstance().getLoginMember().getEmail());
        assertEquals("amy@ray.example", delegate.loggedIn.getEmail());
    }

    @Test
    public void guestWhoPlayedJoinsWithANewAccountThatKeepsWhatTheGuestSaved() {
        PPImpl.getInstance().autoLogin(); // this device's guest, who then plays
        await(() -> delegate.loggedIn != null);
        // This private value under "stage" is what the new account must keep.
        call(cb -> PPCore.getInstance().saveValueToStorage("stage", "9", Storage.StorageType.PRIVATE, cb));

        UIHelper.startMemberMerge(host, 1123922, delegate.loggedIn.getNickname());
        MemberMergeController controller = open(host, MemberMergeController.class);
        PPMemberMerge merge = open(controller, PPMemberMerge.class);
        type(merge, R.id.cv, "cy@ray.example");
        type(merge, R.id.cF, "secret3");
        tap(merge, R.id.ct);
        close(merge, controller);
        PPMemberMergeConfirm confirm = open(controller, PPMemberMergeConfirm.class);
        tap(confirm, R.id.by);
        close(confirm, controller);

        await(controller::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertEquals("cy@ray.example", PPCore.getInstance().getLoginMember().getEmail());
        // The key list must be exactly the guest's key, so the new account carries the guest's
        // private storage and nothing more.
        assertEquals(java.util.Arrays.asList("stage"),
                call(cb -> PPCore.getInstance().listKeysFromStorage(Storage.StorageType.PRIVATE, cb)));
    }
}
