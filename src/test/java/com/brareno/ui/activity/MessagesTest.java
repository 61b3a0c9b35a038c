/*
 * Tests the message screens between Ann and Bob with SocialTestSupport's login, open and call
 * helpers. Messages are sent through PPCore as one member and read on screen as the other. shown
 * extracts the message texts from the chat list, skipping rows without a message body such as the
 * older-messages and day rows. Both tests compare its output after each step.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.DailyMessages;
import com.brareno.core.internal.model.Message;
import com.brareno.core.internal.model.Messages;
import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends SocialTestSupport {

    /** J14: the conversation with Bob; an empty message is refused, a reply is sent. */
    @Test
    public void conversationShowsMessagesAndSendsReply() {
        login("bob@mail.example");
        // Bob writes first, so Ann's conversation list has exactly one partner.
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "hello Ann"));
        login("ann@mail.example");

        PPMessageMain main = open(PPMessageMain.class, new Intent(host, PPMessageMain.class));
        ListView conversations = (ListView) main.findViewById(R.id.eM);
        await(() -> rows(conversations).equals(Arrays.asList("Bob")));
        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        PPMessageList chat = open(main, PPMessageList.class);
        await(() -> shown(chat).equals(Arrays.asList("hello Ann")));
        ListView list = (ListView) chat.findViewById(R.id.eO);
        // Position 0 is the older-messages row and position 1 the day row headed with today's
        // date.
        assertEquals("No older messages", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        View dayRow = list.getAdapter().getView(1, null, list);
        assertEquals(new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date()),
                ((TextView) dayRow.findViewById(R.id.bq)).getText().toString());

        EditText input = (EditText) chat.findViewById(R.id.eS);
        // Whitespace-only input is refused with a dialog instead of being sent.
        input.setText("   ");
        chat.findViewById(R.id.eR).performClick();
        idle();
        assertEquals("Please enter a message.", latestDialogMessage());

        // 200 x characters are typed but the field keeps only 150.
        input.setText(new String(new char[200]).replace('\0', 'x'));
        assertEquals(150, input.getText().length());
        input.setText("hi Bob");
        chat.findViewById(R.id.eR).performClick();
        await(() -> shown(chat).equals(Arrays.asList("hello Ann", "hi Bob")));

        login("bob@mail.example");
        // Read as Bob, only messages he received count, so "hi Bob" is there and his own "hello
        // Ann" is not.
        Messages stored = call(cb -> PPCore.getInstance().getMessage(cb, annId, null));
        List<String> received = new ArrayList<>();
        for (DailyMessages day : stored.getMessages()) {
            for (Message m : day.getList()) {
                if (m.isReceive()) received.add(m.getMessageContent());
            }
        }
        assertEquals(Arrays.asList("hi Bob"), received);
    }

    @Test
    public void pullingTheConversationDownPrependsTheOlderPage() throws Exception {
        login("bob@mail.example");
        call(cb -> PPCore.getInstance().sendMessage(cb, annId, "old"));
        // Sleeping over a second gives "old" an earlier time than the twenty messages sent right
        // after it.
        Thread.sleep(1100);
        for (int i = 0; i < 20; i++) {
            String text = "new " + i;
            call(cb -> PPCore.getInstance().sendMessage(cb, annId, text));
        }
        login("ann@mail.example");

        Intent intent = new Intent(host, PPMessageList.class).putExtra("MEMBER_ID", bobId).putExtra("MEMBER_NAME", "Bob");
        PPMessageList chat = open(PPMessageList.class, intent);
        // The first page holds the 20 newest, so "new 0" comes first and "old" is left for the
        // next page.
        await(() -> shown(chat).size() == 20);
        assertEquals("new 0", shown(chat).get(0));
        ListView list = (ListView) chat.findViewById(R.id.eO);
        list.scrollListBy(-100000); // to the top
        // A touch down at y 0 and up at y 2000 after 9 ms is a downward drag from the top, which
        // must load the older page in front: 21 messages with "old" first, and the older-messages
        // row again at position 0.
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_UP, 0, 2000, 0));
        await(() -> shown(chat).size() == 21);
        assertEquals("old", shown(chat).get(0));
        assertEquals("No older messages", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    /** The message texts the list shows, in order. */
    static List<String> shown(PPMessageList chat) {
        ListView list = (ListView) chat.findViewById(R.id.eO);
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // Skips header positions reported as IGNORE_ITEM_VIEW_TYPE; rows without an eL view,
            // such as day rows, are dropped by the null check below.
            if (a.getItemViewType(i) == ListAdapter.IGNORE_ITEM_VIEW_TYPE && i < list.getHeaderViewsCount()) continue;
            View row = a.getView(i, null, list);
            TextView content = row.findViewById(R.id.eL);
            if (content != null) out.add(content.getText().toString());
        }
        return out;
    }
}
