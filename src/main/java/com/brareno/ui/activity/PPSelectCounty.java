/*
 * Lists the counties under the district passed in the "county" extra and returns the tapped county
 * to the caller as an OK result. initContent reads that district and the current county serial,
 * then binds a DistrictAdapter in county mode. loadData fetches the counties from PPCore by the
 * district serial and refills the adapter.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.District;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

public class PPSelectCounty extends PPWhiteLabelSupportingActivity {

  String districtName = null;
  District county;
  int countySrl;

  RoundedRectListView countyList;
  PPSelectDistrict.DistrictAdapter adapter;
  
  @Override
  final boolean canExit() {
    return false;
  }

  @Override
  final PPDelegate.UIType getUiType() {
    return PPDelegate.UIType.LEADERBOARD;
  }

  @Override
  final int getContentLayoutId() {
    return R.layout.ba;
  }

  @Override
  final void initContent() {
    // Both extras are required; a failure here is thrown out of initContent and reaches
    // handleError through PPTitleActivity.onCreate.
    county = (District) getIntent().getExtras().getSerializable("county");
    countySrl = getIntent().getExtras().getInt("county_srl");
    countyList = (RoundedRectListView) findViewById(R.id.v);
    adapter = new PPSelectDistrict.DistrictAdapter(getApplicationContext(), countySrl, true);
    countyList.setAdapter(adapter);
    adapter.setListViewHeightAutoChange(countyList);
    countyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        District selected = (District) adapter.getItem(position);
        // The parent district name is copied into the chosen county, so the caller gets both names
        // in one District. Clicks come only after districtName is set below.
        selected.setDistrictName(districtName);
        data.putExtra("county", selected);

        setResult(Activity.RESULT_OK, data);
        finish();
      }
    });

    districtName = county.getDistrictName();
    setTitleText(districtName);

    loadData();
  }

  @Override
  protected final void loadData() {
    showLoading();
    PPCore.getInstance().listCounty(new ApiCallbackAdapter() {
      @Override
      public void onSuccess(Object data) {
        List<District> result = (List<District>) data;

        // Clearing first makes a reload replace the list rather than append to it.
        adapter.clear();
        for (District item : result) {
          adapter.add(item);
        }
        adapter.notifyDataSetChanged();
        PPSelectCounty.this.hideLoading();
      }

      @Override
      public void onError(Throwable e) {
        PPSelectCounty.this.handleError(e);
      }
    }, county.getDistrictSrl());
  }

}
