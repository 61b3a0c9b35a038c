/*
 * Tests the BrareNoMain dashboard that showTab opens: its four tabs each host a screen class, and
 * the Friend tab's indicator is a PPTabWidget whose badge shows Ann's unread message count.
 * Messages are sent while logged in as Bob, and logging back in as Ann makes her the reader. A
 * broadcast on com.brareno.bc.badge.update makes the badge count again. SocialTestSupport supplies
 * login, call, open, await, rows and the host, pp, api and annId used here.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;
import static org.robolectric.Shadows.shadowOf;


import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.widget.PPTabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends SocialTestSupport {

    /** J1: the four tabs, and the Friend tab's unread badge refreshed by its broadcast. */
    @Test
    public void showTabOpensDashboardWithUnreadBadge() {
        login("bob@mail.example");
        // call waits for the callback, so the message exists before Ann logs in.
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "hello Ann"));
        login("ann@mail.example");

        // showTab starts BrareNoMain from host; open(host, ...) then builds the activity that host
        // was asked to start.
        pp.showTab(host, BrareNoMain.TabId.Me);
        BrareNoMain main = open(host, BrareNoMain.class);
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        // The tab passed to showTab is the one selected when the dashboard opens.
        assertEquals("Me", main.getTabHost().getCurrentTabTag());
        assertEquals(PPMainGame.class.getName(), contentOf(tabs, "Game"));
        assertEquals(PPMainMe.class.getName(), contentOf(tabs, "Me"));
        assertEquals(PPMainFriend.class.getName(), contentOf(tabs, "Friend"));
        assertEquals(PPMainPP.class.getName(), contentOf(tabs, "PP"));
        PPTabWidget friendTab = (PPTabWidget) shadowOf(tabs.getSpecByTag("Friend")).getIndicatorAsView();
        // The badge fills in asynchronously, so the test polls; String.valueOf also copes with a
        // null badge text before the answer arrives.
        await(() -> "1".equals(String.valueOf(friendTab.getBadgeText())));

        login("bob@mail.example");
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "are you there?"));
        login("ann@mail.example");
        // The badge does not update by itself after the second message; this broadcast makes the
        // widget query again, and the count is now two.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brareno.bc.badge.update"));
        await(() -> "2".equals(String.valueOf(friendTab.getBadgeText())));
    }

    /** The badge's request and the Friend tab's own go out together; both are answered. */
    @Test
    public void friendTabLoadsWhileTheBadgeRequestIsInFlight() {
        login("bob@mail.example");
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "hello Ann"));
        login("ann@mail.example");

        pp.showTab(host, BrareNoMain.TabId.Friend);
        BrareNoMain main;
        PPMainFriend tab;
        // Both screens are created inside the block, so both requests are sent before either is
        // answered; the test checks that one answer does not cancel or drop the other.
        synchronized (api) { // the stand-in answers neither until both are sent
            main = open(host, BrareNoMain.class);
            tab = open(PPMainFriend.class, shadowOf(shadowOf(main.getTabHost()).getSpecByTag("Friend")).getContentAsIntent());
        }
        ListView menu = (ListView) tab.findViewById(R.id.fS);
        // Two menu rows mean the tab's own request was answered even though the badge request was
        // pending next to it.
        await(() -> rows(menu).size() == 2);
        PPTabWidget friendTab = (PPTabWidget) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("Friend")).getIndicatorAsView();
        await(() -> "1".equals(String.valueOf(friendTab.getBadgeText())));
    }

    /**
     * Returns the class name of the activity that a tab launches, read from the tab spec's content
     * intent through Robolectric's shadow.
     */
    static String contentOf(ShadowTabHost tabs, String tag) {
        return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
    }
}
