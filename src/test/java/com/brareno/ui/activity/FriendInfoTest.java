/*
 * Tests PPFriendInfo, opened with MEMBER_ID, MEMBER_NAME and IS_FRIEND extras. For a friend, it
 * shows the profile, the games both players share and the friend's own friends. Its remove button,
 * once confirmed in a dialog, ends the friendship and finishes the screen with a result. For a
 * non-friend, its button sends a friend request and is then disabled. Friendships are made by
 * requests in both directions, with login switched between them.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.ui.R;
import com.brareno.ui.widget.PPPlayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest extends SocialTestSupport {

    /** J11: a friend's profile with the games we share and his friends; removing him. */
    @Test
    public void friendProfileShowsSharedGamesAndRemovesFriend() {
        // register logs Cy in, so this request goes from Cy to Bob.
        long cyId = register("cy@mail.example", "Cy");
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, bobId));
        login("bob@mail.example");
        // Bob requests Cy back, which makes them friends, and also requests Ann, who answers
        // below.
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, cyId));
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, annId));
        login("ann@mail.example");
        // Ann's request back completes the pair, so Bob is Ann's only friend.
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, bobId));

        Intent intent = new Intent(host, PPFriendInfo.class).putExtra("MEMBER_ID", bobId)
                .putExtra("MEMBER_NAME", "Bob").putExtra("IS_FRIEND", true);
        PPFriendInfo info = open(PPFriendInfo.class, intent);
        PPPlayerInfo player = (PPPlayerInfo) info.findViewById(R.id.dk);
        ListView shared = (ListView) info.findViewById(R.id.gb);
        // The adapter is set only once the load returns, hence the null check before rows; Ray is
        // the game both players share.
        await(() -> shared.getAdapter() != null && rows(shared).equals(Arrays.asList("Ray")));
        assertEquals("Bob", player.getNick().getText().toString());
        // Bob's friends are Cy and Ann, and the viewer, Ann, is left out, which leaves Cy alone.
        assertEquals("[Cy]", rows((ListView) info.findViewById(R.id.dl)).toString());

        info.findViewById(R.id.br).performClick();
        idle();
        // Confirms the removal in the dialog that the remove button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes only once the removal is answered, so the test polls isFinishing.
        await(info::isFinishing);
        assertEquals(1123888, shadowOf(info).getResultCode());
        PagingList<Friend> left = call(cb -> PPCore.getInstance().listFriends(cb, firstPage()));
        // Ann's friend list is now empty, so the removal reached the API.
        assertEquals(0, left.getTotal());
    }

    /** J11: a member who is not a friend yet gets a friend request from his profile. */
    @Test
    public void memberProfileSendsFriendRequest() {
        Intent intent = new Intent(host, PPFriendInfo.class).putExtra("MEMBER_ID", bobId)
                .putExtra("MEMBER_NAME", "Bob").putExtra("IS_FRIEND", false).putExtra("LIST_POSITION", 3);
        PPFriendInfo info = open(PPFriendInfo.class, intent);
        PPPlayerInfo player = (PPPlayerInfo) info.findViewById(R.id.dk);
        // The nickname fills in when the profile load returns.
        await(() -> player.getNick().getText().toString().equals("Bob"));
        assertEquals("Send Bob a friend request?", text(info, R.id.fw));

        info.findViewById(R.id.fT).performClick();
        // The button turns disabled once the request is sent, which the test uses as its sign that
        // the request finished.
        await(() -> !info.findViewById(R.id.fT).isEnabled());
        assertEquals("A friend request was sent to Bob.", latestDialogMessage());
        // The button text changes to Requested as well.
        assertEquals("Requested", text(info, R.id.fT));

        login("bob@mail.example");
        PagingList<com.brareno.core.model.BasicMember> requests = call(
                cb -> PPCore.getInstance().getRecommFriendList(cb, "@all", firstPage()));
        assertEquals("Ann", requests.getList().get(0).getNickname());
    }
}
