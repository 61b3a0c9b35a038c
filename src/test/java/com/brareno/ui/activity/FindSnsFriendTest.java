/*
 * Tests PPFindSnsFriend for Twitter. A member is linked to the network by registering a token. The
 * screen lists linked members, who can be sent friend requests, and Twitter friends with no link,
 * who can be invited. Registering and then unregistering a token is how a test fills the invite
 * list. Login switches the acting member, and Ann is logged in whenever a screen opens.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.BasicMember;
import com.brareno.core.model.PagingList;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.widget.PPTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FindSnsFriendTest extends SocialTestSupport {

    /** J13: members linked to the same SNS are found there and can be sent a request. */
    @Test
    public void findsTwitterFriendAndSendsRequest() {
        login("bob@mail.example");
        // Bob links first, so he is already a linked member when Ann's screen loads.
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "bob-token", "s")));
        login("ann@mail.example");
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "ann-token", "s")));

        PPFindSnsFriend find = open(PPFindSnsFriend.class,
                new Intent(host, PPFindSnsFriend.class).putExtra("SNS", SnsService.TWT));
        ListView members = (ListView) find.findViewById(R.id.dl);
        // Only Bob is listed: Ann, who runs the search, is not among her own results.
        await(() -> rows(members).equals(Arrays.asList("Bob")));
        assertEquals("Twitter friends", ((PPTitle) find.findViewById(R.id.gl)).getText().toString());
        // With one member found, the count line uses the singular.
        assertEquals("1 friend is already here", text(find, R.id.fm));

        assertTrue(members.getAdapter().getView(0, null, members).findViewById(R.id.aH).performClick());
        // The member list empties once the request to Bob has been sent.
        await(() -> members.getAdapter().isEmpty());
        login("bob@mail.example");
        PagingList<BasicMember> requests = call(cb -> PPCore.getInstance().getRecommFriendList(cb, "@all", firstPage()));
        assertEquals("Ann", requests.getList().get(0).getNickname());
    }

    /** Friends on the SNS who are no members (here: Bob, who unlinked it) are invited. */
    @Test
    public void invitesTwitterFriendWhoIsNoMember() {
        login("bob@mail.example");
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "bob-token", "s")));
        // Unlinking right after linking keeps Bob among Ann's Twitter friends but not as a linked
        // member, so he lands in the invite list and not the member list.
        call(cb -> PPCore.getInstance().unregisterSnsToken(cb, SnsService.TWT));
        login("ann@mail.example");
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "ann-token", "s")));

        PPFindSnsFriend find = open(PPFindSnsFriend.class,
                new Intent(host, PPFindSnsFriend.class).putExtra("SNS", SnsService.TWT));
        // This is a separate list from the member list; inviting uses the same row button.
        ListView others = (ListView) find.findViewById(R.id.gi);
        await(() -> rows(others).equals(Arrays.asList("Bob")));
        assertTrue(others.getAdapter().getView(0, null, others).findViewById(R.id.aH).performClick());
        await(() -> others.getAdapter().isEmpty());
    }

    /** With none to invite the header hides; a reload that finds two (Bob and Cy) shows it again. */
    @Test
    public void inviteHeaderShowsAgainWhenAReloadFindsFriendsToInvite() {
        // Ann links while no other account is linked, so the first load finds nobody.
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "ann-token", "s")));
        PPFindSnsFriend find = open(PPFindSnsFriend.class,
                new Intent(host, PPFindSnsFriend.class).putExtra("SNS", SnsService.TWT));
        TextView header = (TextView) find.findViewById(R.id.de);
        // Waits for the empty view to show, so the header check runs after the load has ended.
        await(() -> find.findViewById(R.id.cV).getVisibility() == View.VISIBLE); // nobody found
        assertEquals(View.GONE, header.getVisibility());

        login("bob@mail.example");
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "bob-token", "s")));
        call(cb -> PPCore.getInstance().unregisterSnsToken(cb, SnsService.TWT));
        // register also logs Cy in, so the token calls that follow act for Cy, who ends up
        // unlinked like Bob.
        register("cy@mail.example", "Cy");
        call(cb -> PPCore.getInstance().registerSnsToken(cb, new SnsServiceToken(SnsService.TWT, "cy-token", "s")));
        call(cb -> PPCore.getInstance().unregisterSnsToken(cb, SnsService.TWT));
        login("ann@mail.example");
        // Reloads the screen that is already open; the header must come back once the new load has
        // people to invite.
        find.loadData();
        ListView others = (ListView) find.findViewById(R.id.gi);
        // Bob and Cy both linked and then unlinked, so two rows.
        await(() -> rows(others).size() == 2);
        assertEquals(View.VISIBLE, header.getVisibility());
        // The header text counts the rows: two, in the plural.
        assertEquals("2 Twitter friends to invite", header.getText().toString());
    }
}
