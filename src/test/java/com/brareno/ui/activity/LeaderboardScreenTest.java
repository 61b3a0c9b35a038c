/*
 * Exercises the leaderboard screens against the shared ApiStandIn API. Each test registers players
 * and posts scores through the Screens helpers, opens a screen from the game via PPImpl, and reads
 * rows once await sees the expected counts. The first test walks the menu tree down to a board and
 * its share action. The second sends a profile result back to a board and checks the row image
 * that changes.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeaderboardScreenTest {

    @Test
    public void menusLeadToTheBoardWithEveryonesAndMyRank() {
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        // Parent 0 puts "Songs" at the top level; its returned id makes it the parent of "Stage
        // 1", which shows board 501 with the unit pts.
        long songs = api.addLeaderboardMenu(SdkTestSupport.APP_ID, 0, "Songs", 0, null, true);
        api.addLeaderboardMenu(SdkTestSupport.APP_ID, songs, "Stage 1", 501, "pts", true);
        // Bee scores 900 and Ann 500 on board 501, so Ann, who stays logged in, ranks second of
        // two.
        Screens.register("bee@player.example", "Bee");
        Screens.postScore(501, 900);
        Screens.logout();
        Screens.register("ann@player.example", "Ann");
        Screens.postScore(501, 500);
        // Ann also registers an SNS token of kind FB, which the share choice at the end uses.
        SdkTestSupport.call(cb -> PPCore.getInstance().registerSnsToken(cb,
                new SnsServiceToken(SnsService.FB, "fb-token-ann", null)));

        Activity game = Screens.game();
        PPImpl.getInstance().showLeaderboardList(game);
        // Each tap starts a new activity, and openStarted builds the one the previous screen
        // started: menus, then the Songs list, then the board.
        PPLeaderBoardList top = Screens.openStarted(game, PPLeaderBoardList.class);
        ListView menus = (ListView) top.findViewById(R.id.e);
        SdkTestSupport.await(() -> menus.getAdapter().getCount() == 1);
        assertEquals("Songs", Screens.text(Screens.rows(menus).get(0), R.id.eT));

        menus.performItemClick(null, 0, 0);
        PPLeaderBoardList songList = Screens.openStarted(top, PPLeaderBoardList.class);
        ListView boards = (ListView) songList.findViewById(R.id.e);
        SdkTestSupport.await(() -> boards.getAdapter().getCount() == 1);
        assertEquals("Stage 1", Screens.text(Screens.rows(boards).get(0), R.id.eT));

        boards.performItemClick(null, 0, 0);
        PPLeaderBoard board = Screens.openStarted(songList, PPLeaderBoard.class);
        ListView everyone = (ListView) board.findViewById(R.id.dT);
        SdkTestSupport.await(() -> everyone.getAdapter().getCount() == 2);
        List<View> rows = Screens.rows(everyone);
        // Rows run by score, Bee's 900pts first; Ann's row shows rank 2.
        assertEquals("Bee", Screens.text(rows.get(0), R.id.eT));
        assertEquals("900pts", Screens.text(rows.get(0), R.id.fi));
        assertEquals("Ann", Screens.text(rows.get(1), R.id.eT));
        assertEquals("2", Screens.text(rows.get(1), R.id.ft));
        assertEquals("2 players", Screens.text(board, R.id.dV));
        assertEquals("1 friend", Screens.text(board, R.id.dU));
        // The own-rank text ends with place and score; the period text is two date strings, each
        // starting with two three-letter words, joined by " ~ ".
        assertTrue(Screens.text(board, R.id.dO).endsWith("2 place\n500pts"));
        assertTrue(Screens.text(board, R.id.dL).matches("\\w{3} \\w{3} .+ ~ \\w{3} \\w{3} .+"));
        assertEquals(View.VISIBLE, board.findViewById(R.id.gn).getVisibility());

        // The share button opens a dialog whose item 0 starts PPPostOnSns for FB with text
        // beginning with Ann's rank and Ray.
        board.findViewById(R.id.dQ).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent post = shadowOf(board).getNextStartedActivity();
        assertEquals(PPPostOnSns.class.getName(), post.getComponent().getClassName());
        assertEquals(SnsService.FB, post.getSerializableExtra("SNS"));
        assertTrue(post.getStringExtra("ETC"), post.getStringExtra("ETC").startsWith("I am ranked 2 in Ray"));
    }

    @Test
    public void aProfileAnswerMarksTheRowOfTheListItWasOpenedFrom() {
        SdkTestSupport.start(null, null);
        ApiStandIn.shared().addLeaderboardMenu(SdkTestSupport.APP_ID, 0, "Stage 1", 501, "pts", true);
        // Ann scores 500, Cid 900 and Bee 700; Bee and Ann each send the other a friend request,
        // and Ann ends logged in.
        Member ann = Screens.register("ann@player.example", "Ann");
        Screens.postScore(501, 500);
        Screens.logout();
        Screens.register("cid@player.example", "Cid");
        Screens.postScore(501, 900);
        Screens.logout();
        Member bee = Screens.register("bee@player.example", "Bee");
        Screens.postScore(501, 700);
        SdkTestSupport.call(cb -> PPCore.getInstance().sendFriendRequest(cb, ann.getMemberId()));
        Screens.logout();
        SdkTestSupport.call(cb -> PPCore.getInstance().login(cb, "ann@player.example", "secret1", false, null));
        SdkTestSupport.call(cb -> PPCore.getInstance().sendFriendRequest(cb, bee.getMemberId()));

        Activity game = Screens.game();
        // showMemberProfile with 501 opens the board directly; the everyone list must reach three
        // rows and the friends list two.
        PPImpl.getInstance().showMemberProfile(game, 501);
        PPLeaderBoard board = Screens.openStarted(game, PPLeaderBoard.class);
        ListView everyone = (ListView) board.findViewById(R.id.dT);
        ListView friends = (ListView) board.findViewById(R.id.dS);
        SdkTestSupport.await(() -> everyone.getAdapter().getCount() == 3 && friends.getAdapter().getCount() == 2);
        // Bee, at 700, heads the friends list above Ann.
        assertEquals("Bee", Screens.text(Screens.rows(friends).get(0), R.id.eT));

        // Tapping friends row 0 starts PPFriendInfo tagged with that list position.
        friends.performItemClick(null, 0, 0);
        Intent profile = shadowOf(board).getNextStartedActivity();
        assertEquals(PPFriendInfo.class.getName(), profile.getComponent().getClassName());
        assertEquals(0, profile.getIntExtra("LIST_POSITION", -1));
        // The answer names Bee as the requested friend at position 0 and arrives as
        // RESULT_CANCELED.
        Intent answer = new Intent().putExtra("REQUEST_FRIEND", bee.getMemberId()).putExtra("LIST_POSITION", 0);
        shadowOf(board).receiveResult(profile, Activity.RESULT_CANCELED, answer);

        // Row 0 of the everyone list is Cid at 900, and its dj image must now be created from
        // drawable dd.
        View cid = Screens.rows(everyone).get(0);
        assertEquals("Cid", Screens.text(cid, R.id.eT));
        assertEquals(R.drawable.dd, shadowOf(((ImageView) cid.findViewById(R.id.dj)).getDrawable()).getCreatedFromResId());
    }
}
