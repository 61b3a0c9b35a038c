/*
 * Opens PPSelectDistrict with county_srl set to DEFAULT_COUNTY, waits for ApiStandIn's areas in
 * list R.id.fR, and checks each kind of pick. Tapping an area starts PPSelectCounty for a result.
 * Tapping the single row in R.id.fQ finishes the picker at once with a District whose district srl
 * is 0. The second test passes PPSelectCounty's result back by hand with receiveResult.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.brareno.core.model.District;
import com.brareno.ui.R;
import com.brareno.ui.SdkTestSupport;
import com.brareno.ui.widget.PPTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AreaPickerScreenTest {

    @Test
    public void listsTheServersAreasBetweenMyAreaAndAllAreasAndReturnsTheChoice() {
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        api.addCounty("Seoul");
        api.addCounty("Busan");

        Intent intent = new Intent(SdkTestSupport.context(), PPSelectDistrict.class);
        intent.putExtra("county_srl", PPLeaderBoard.DEFAULT_COUNTY);
        PPSelectDistrict picker = Screens.open(PPSelectDistrict.class, intent);
        ListView areas = (ListView) picker.findViewById(R.id.fR);
        // The areas arrive asynchronously; the rows appear in the order the counties were added.
        SdkTestSupport.await(() -> areas.getAdapter().getCount() == 2);
        assertEquals("Seoul", Screens.text(Screens.rows(areas).get(0), R.id.cQ));
        assertEquals("Busan", Screens.text(Screens.rows(areas).get(1), R.id.cQ));
        ListView all = (ListView) picker.findViewById(R.id.fQ);
        // The fixed "All areas" row is present without waiting.
        assertEquals("All areas", Screens.text(Screens.rows(all).get(0), R.id.cQ));

        // Position 0 is the first area added, "Seoul".
        areas.performItemClick(null, 0, 0);
        PPSelectCounty counties = Screens.openStarted(picker, PPSelectCounty.class);
        // The county screen's title shows the name of the tapped area.
        assertEquals("Seoul", ((PPTitle) counties.findViewById(R.id.gl)).getText().toString());

        all.performItemClick(null, 0, 0);
        // The all-areas tap sets RESULT_OK on the picker itself, with no screen in between.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        District chosen = (District) shadowOf(picker).getResultIntent().getSerializableExtra("county");
        assertEquals(0, chosen.getDistrictSrl());
    }

    @Test
    public void anAreaThenOneOfItsCountiesIsThePick() {
        SdkTestSupport.start(null, null);
        ApiStandIn api = ApiStandIn.shared();
        int seoul = api.addCounty("Seoul");
        int mapo = api.addDistrict(seoul, "Mapo");

        Intent intent = new Intent(SdkTestSupport.context(), PPSelectDistrict.class);
        intent.putExtra("county_srl", PPLeaderBoard.DEFAULT_COUNTY);
        PPSelectDistrict picker = Screens.open(PPSelectDistrict.class, intent);
        ListView areas = (ListView) picker.findViewById(R.id.fR);
        SdkTestSupport.await(() -> areas.getAdapter().getCount() == 1);
        areas.performItemClick(null, 0, 0);
        // Peeked rather than taken, so Screens.openStarted can still take the same intent; the
        // request is kept for receiveResult later.
        Intent sent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        PPSelectCounty counties = Screens.openStarted(picker, PPSelectCounty.class);
        ListView list = (ListView) counties.findViewById(R.id.v);
        SdkTestSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Mapo", Screens.text(Screens.rows(list).get(0), R.id.cQ));

        list.performItemClick(null, 0, 0);
        // Delivers the county screen's result code and intent to the picker, which then sets its
        // own result from them.
        shadowOf(picker).receiveResult(sent, shadowOf(counties).getResultCode(), shadowOf(counties).getResultIntent());
        District chosen = (District) shadowOf(picker).getResultIntent().getSerializableExtra("county");
        assertEquals(mapo, chosen.getCountySrl());
        // The chosen District returns the area through getDistrictName and the tapped county
        // through getCountyName, giving "Seoul" and "Mapo"; its county srl is the id addDistrict
        // returned.
        assertEquals("Seoul Mapo", chosen.getDistrictName() + " " + chosen.getCountyName());
    }
}
