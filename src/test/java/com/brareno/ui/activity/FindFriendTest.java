package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.PagingList;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FindFriendTest extends SocialTestSupport {

    /** J13: an empty nickname is refused; a found member gets a friend request. */
    @Test
    public void findsMemberByNicknameAndSendsRequest() {
        PPFindPPFriend find = open(PPFindPPFriend.class, new Intent(host, PPFindPPFriend.class));
        assertTrue(find.findViewById(R.id.fM).performClick());
        idle();
        assertEquals("Please enter a nickname.", latestDialogMessage());

        ((EditText) find.findViewById(R.id.fN)).setText("bo");
        find.findViewById(R.id.fM).performClick();
        ListView found = (ListView) find.findViewById(R.id.dl);
        await(() -> rows(found).equals(Arrays.asList("Bob")));

        assertTrue(found.getAdapter().getView(0, null, found).findViewById(R.id.aH).performClick());
        await(() -> found.getAdapter().isEmpty());
        login("bob@mail.example");
        PagingList<BasicMember> requests = call(cb -> PPCore.getInstance().getRecommFriendList(cb, "@all", firstPage()));
        assertEquals("Ann", requests.getList().get(0).getNickname());
    }
}
