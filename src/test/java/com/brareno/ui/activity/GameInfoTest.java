/*
 * Tests the game info screens: PPMainGame for the Game tab, and PPGameInfo as opened from the Me
 * tab's game list. They show the game title, the friends who play it, the latest notice, the
 * achievement totals and the last login. When no friend plays the game, they offer an invite. Bob
 * and Ann become friends first through requests both ways.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInfoTest extends SocialTestSupport {

    /** J2: the Game tab shows the game, the friends who play it and its latest notice. */
    @Test
    public void gameTabShowsFriendsPlayingAndNotice() {
        login("bob@mail.example");
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, annId));
        login("ann@mail.example");
        call(cb -> PPCore.getInstance().sendFriendRequest(cb, bobId));
        api.addNotice(SdkTestSupport.APP_ID, "Server maintenance", "Tonight from 2 to 4.");
        api.addAchievement(SdkTestSupport.APP_ID, "First song", "Play a song", 10);
        // Two achievements worth 10 and 30 give the totals checked below: 2 in all, 40 points,
        // none done yet.
        api.addAchievement(SdkTestSupport.APP_ID, "Full combo", "No miss", 30);

        PPMainGame game = open(PPMainGame.class, new Intent(host, PPMainGame.class));
        // The title arrives with the load, so the other fields are read after it.
        await(() -> text(game, R.id.eu).equals("Ray"));
        assertEquals("[Bob]", rows((ListView) game.findViewById(R.id.ej)).toString());
        assertEquals("1 friend plays Ray", text(game, R.id.el));
        assertEquals("Server maintenance", text(game, R.id.fJ));
        assertEquals(" / 2", text(game, R.id.eg));
        assertEquals("0 / 40 points", text(game, R.id.ep));
        assertTrue(text(game, R.id.en).startsWith("Last login "));

        // performClick is true only when a listener is set; the click on the notice area starts
        // the notice list.
        assertTrue(game.findViewById(R.id.eX).performClick());
        Intent notices = org.robolectric.Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals(PPNoticeList.class.getName(), notices.getComponent().getClassName());
    }

    /** J2: a game opened from the Me tab; with no friend playing it offers to invite some. */
    @Test
    public void gameFromMeTabOffersInviteWithoutFriends() {
        PPMainMe me = open(PPMainMe.class, new Intent(host, PPMainMe.class));
        ListView games = (ListView) me.findViewById(R.id.ey);
        await(() -> rows(games).contains("Ray"));
        // Clicks the first game row; open(me, ...) then builds the PPGameInfo it started.
        games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
        PPGameInfo info = open(me, PPGameInfo.class);
        await(() -> text(info, R.id.eu).equals("Ray"));
        assertEquals("None of your friends plays Ray yet.", text(info, R.id.el));

        // isShown needs the view and all its parents to be visible, so the invite offer is truly
        // on screen when no friend plays.
        assertTrue(info.findViewById(R.id.ek).isShown());
        info.findViewById(R.id.ek).performClick();
        // Runs the click's posted work so the dialog exists before it is looked up.
        idle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
