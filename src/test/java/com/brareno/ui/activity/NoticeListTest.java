/*
 * Checks the notice list screen: notices added to the API appear newest first, a tapped row
 * expands to show its text, and a list longer than one page ends with a More row that loads the
 * rest.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeListTest extends SocialTestSupport {

    /** J15: the notices, newest first; a tap opens one notice's text. */
    @Test
    public void listsNoticesAndOpensOne() {
        api.addNotice(SdkTestSupport.APP_ID, "Welcome", "Have fun.");
        api.addNotice(SdkTestSupport.APP_ID, "New songs", "Ten new songs are out.");

        PPNoticeList notices = open(PPNoticeList.class, new Intent(host, PPNoticeList.class));
        ListView list = (ListView) notices.findViewById(R.id.eo);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("[New songs, Welcome]", rows(list).toString());

        View row = list.getAdapter().getView(0, null, list);
        // Text view fG starts hidden; after the click, asking the adapter for the row again shows
        // it holding the notice's body.
        assertEquals(View.GONE, row.findViewById(R.id.fG).getVisibility());
        row.performClick();
        View opened = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.fG).getVisibility());
        assertEquals("Ten new songs are out.", ((android.widget.TextView) opened.findViewById(R.id.fG)).getText().toString());
    }

    /** The list pages: a "More" row fetches the next page and then goes away. */
    @Test
    public void moreRowFetchesNextPage() {
        // 21 notices exceed one page, so 20 notice rows plus the More row make 21 adapter items.
        for (int i = 1; i <= 21; i++) {
            api.addNotice(SdkTestSupport.APP_ID, "Notice " + i, "Text " + i);
        }
        PPNoticeList notices = open(PPNoticeList.class, new Intent(host, PPNoticeList.class));
        ListView list = (ListView) notices.findViewById(R.id.eo);
        await(() -> rows(list).size() == 20);
        assertEquals(21, list.getAdapter().getCount());
        View more = list.getAdapter().getView(20, null, list);
        assertEquals("More", ((android.widget.TextView) more).getText().toString());

        // More loads Notice 1, the oldest, as row 20; with the More row gone the count stays 21.
        more.performClick();
        await(() -> rows(list).size() == 21);
        assertEquals("Notice 1", rows(list).get(20));
        assertEquals(21, list.getAdapter().getCount());
    }
}
