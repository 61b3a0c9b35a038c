/*
 * Tests PPFindPPFriend, which searches members by nickname. An empty search must show a dialog
 * instead of sending a request. A search for part of a nickname lists the match, and the row's
 * button sends a friend request that Bob then finds among his requests. A second test makes the
 * search fail and checks that the screen leaves its loading page.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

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
        // performClick returns true only when a click listener is set, so the assert also proves
        // the search button is wired.
        assertTrue(find.findViewById(R.id.fM).performClick());
        // Runs pending main-looper work so the dialog is showing before its message is read.
        idle();
        assertEquals("Please enter a nickname.", latestDialogMessage());

        ((EditText) find.findViewById(R.id.fN)).setText("bo");
        // "bo" matches only Bob, so a single result row is expected.
        find.findViewById(R.id.fM).performClick();
        ListView found = (ListView) find.findViewById(R.id.dl);
        await(() -> rows(found).equals(Arrays.asList("Bob")));

        // Builds the first row's view from the adapter and clicks its request button directly.
        assertTrue(found.getAdapter().getView(0, null, found).findViewById(R.id.aH).performClick());
        // The member leaves the results once the request has been sent.
        await(() -> found.getAdapter().isEmpty());
        login("bob@mail.example");
        // Bob's list fetched with "@all" holds his incoming requests, so Ann appears first in it.
        PagingList<BasicMember> requests = call(cb -> PPCore.getInstance().getRecommFriendList(cb, "@all", firstPage()));
        assertEquals("Ann", requests.getList().get(0).getNickname());
    }

    /** A search that fails brings the results page back from the loading one. */
    @Test
    public void aFailedSearchLeavesTheLoadingPage() {
        PPFindPPFriend find = open(PPFindPPFriend.class, new Intent(host, PPFindPPFriend.class));
        ViewSwitcher switcher = (ViewSwitcher) find.findViewById(R.id.ef);
        ((EditText) find.findViewById(R.id.fN)).setText("bo");
        // a base url under which nothing is served: the search answers 404
        System.setProperty("brareno.api.url", api.baseUrl() + "/gone");
        try {
            find.findViewById(R.id.fM).performClick();
            // The failure starts another activity; waiting for that start means the error path has
            // run.
            await(() -> shadowOf(find).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so a failed assertion cannot leave the broken URL to later
            // tests.
            System.setProperty("brareno.api.url", api.baseUrl());
        }
        // Child 0 is the results page; being left on the loading page would show child 1.
        assertEquals(0, switcher.getDisplayedChild());
    }
}
