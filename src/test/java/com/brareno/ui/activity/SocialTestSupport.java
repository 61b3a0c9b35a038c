/*
 * Base class for the social-screen tests. Before each test it starts the SDK with a login-flow
 * Recorder and registers Bob, then Ann. Registration leaves the device logged in, so Ann is the
 * member in session, and both ids are kept. Screens are built from the intent a parent recorded,
 * or from a given intent. The readers turn list items and dialog views into strings, so assertions
 * compare what the user sees.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.core.model.PagingParam;
import com.brareno.ui.PP;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.dialog.login.FlowTestSupport;
import com.brareno.ui.widget.PPCommonBaseItem;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.ApiStandIn;

/**
 * Two members in the API stand-in, Ann (logged in) and Bob; the screens are opened from the
 * intents the SDK starts, and read as the user sees them.
 */
public abstract class SocialTestSupport {
    /**
     * Every member made here shares this password, which login uses as well.
     */
    static final String PASSWORD = "secret12";

    ApiStandIn api;
    PP pp;
    Activity host;
    long annId, bobId;

    @Before
    public void twoMembers() {
        pp = SdkTestSupport.start(new FlowTestSupport.Recorder(), new PPConfig.OptionalConfig());
        api = ApiStandIn.shared();
        // Bob comes first and Ann last, because each registration logs the device in as the new
        // member. Tests that need Bob in session call login.
        bobId = register("bob@mail.example", "Bob");
        annId = register("ann@mail.example", "Ann");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static <T> T call(Consumer<ApiCallback<T>> job) {
        return SdkTestSupport.call(job);
    }

    static long register(String email, String nickname) {
        call(cb -> PPCore.getInstance().register(cb, email, nickname, PASSWORD));
        // Returns the id of the member the registration just logged in.
        return PPCore.getInstance().getLoginMember().getMemberId();
    }

    static Member login(String email) {
        call(cb -> PPCore.getInstance().login(cb, email, PASSWORD, false, null));
        return PPCore.getInstance().getLoginMember();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(java.util.function.BooleanSupplier done) {
        SdkTestSupport.await(done);
    }

    /** The activity the parent started last, built from the intent it used. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity parent, Class<T> screen) {
        // Takes the next recorded start and checks its class. Unlike Screens.openStarted, it
        // neither looks at the application's queue nor makes the screen visible.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertNotNull("nothing started by " + parent, intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The top lines of a list's rows, as shown. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Only PPCommonBaseItem entries count, each read by its top string. Other items are
            // skipped, and a null top string reads "null".
            if (item instanceof PPCommonBaseItem) {
                out.add(String.valueOf(((PPCommonBaseItem) item).getTopString()));
            }
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts the latest dialog shows, trimmed and joined by "|". */
    static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog has been shown.
        assertNotNull("no dialog", d);
        StringBuilder sb = new StringBuilder();
        collectTexts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectTexts(View v, StringBuilder sb) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are left out, so their captions are not joined with the message. Blank texts are
        // dropped too. A title "Notice" and a message "Go?" would give "Notice|Go?".
        if (v instanceof TextView && !(v instanceof android.widget.Button)) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) {
                sb.append(sb.length() > 0 ? "|" : "").append(t);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    static PagingParam firstPage() {
        // The paging parameter passed to list calls, built from 0L.
        return new PagingParam(0L);
    }
}
