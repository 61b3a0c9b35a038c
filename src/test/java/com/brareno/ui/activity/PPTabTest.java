package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.brareno.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PPTabTest extends SocialTestSupport {

    /** J5: the PP tab lists the app catalogue and shows the banner, which offers its page. */
    @Test
    public void ppTabShowsCatalogueAndBanner() {
        api.addApp(7002, "Drum Hero", "com.example.drum");
        api.addBanner("PP", "http://www.service.example/event");

        PPMainPP tab = open(PPMainPP.class, new Intent(host, PPMainPP.class));
        ListView list = (ListView) tab.findViewById(R.id.dq);
        // The list fills asynchronously, so the adapter is polled until it holds two rows: the
        // entry listed before the added app, then "Drum Hero".
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("[Ray, Drum Hero]", rows(list).toString());

        assertTrue(tab.findViewById(R.id.ai).performClick());
        // The banner click only posts its work, so the main looper is run until the confirmation
        // dialog exists.
        idle();
        assertEquals("Open the page in the browser?", latestDialogMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
