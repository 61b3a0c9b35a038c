/*
 * Walks the Friend tab. Its menu shows the count of new messages, and its first row opens
 * PPFriendsFriends with pending requests. Accepting a request makes a friend, who then shows up in
 * a newly opened friends screen. Bob sends both a request and a message before Ann logs in, so she
 * sees one of each.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Friend;
import com.brareno.core.model.PagingList;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends SocialTestSupport {

    /** J4/J12: the Friend tab leads to the requests; accepting one makes a friend. */
    @Test
    public void friendTabLeadsToRequestWhichIsAccepted() {
        login("bob@mail.example");
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, annId));
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "add me"));
        login("ann@mail.example");

        PPMainFriend tab = open(PPMainFriend.class, new Intent(host, PPMainFriend.class));
        ListView menu = (ListView) tab.findViewById(R.id.fS);
        // Two rows mark the end of the load, since the message row needs the unread count.
        await(() -> rows(menu).size() == 2);
        assertEquals(Arrays.asList("Friends", "Messages (1 new)"), rows(menu));

        // Clicks the first row as the ListView reports it; open(tab, ...) then builds the screen
        // that the click started.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        PPFriendsFriends friends = open(tab, PPFriendsFriends.class);
        // Requests have their own list, separate from the friends list read further down.
        ListView requests = (ListView) friends.findViewById(R.id.fv);
        await(() -> rows(requests).equals(Arrays.asList("Bob")));
        assertEquals("1 friend request", text(friends, R.id.dn));

        assertTrue(requests.getAdapter().getView(0, null, requests).findViewById(R.id.aH).performClick());
        // The request leaves the list once the acceptance is confirmed.
        await(() -> requests.getAdapter().isEmpty());
        PagingList<Friend> mine = call(cb -> PPCore.getInstance().listFriends(cb, firstPage()));
        assertEquals("Bob", mine.getList().get(0).getNickname());

        // A new screen is opened so the friend list comes from a fresh load.
        PPFriendsFriends again = open(PPFriendsFriends.class, new Intent(host, PPFriendsFriends.class));
        ListView list = (ListView) again.findViewById(R.id.dl);
        await(() -> rows(list).equals(Arrays.asList("Bob")));
        assertEquals("1 friend", text(again, R.id.dm));
    }
}
