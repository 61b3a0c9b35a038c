/*
 * Lets the user pick a district from three lists: a fixed top entry for the local server area, the
 * district list loaded from the server, and a fixed bottom entry for all districts. A fixed entry,
 * or a district whose serial is 9999, is returned to the caller at once. Any other district opens
 * PPSelectCounty with request code 1123304, and the county it returns is passed straight back.
 * DistrictAdapter, also used by PPSelectCounty, shows each name and marks the item whose county
 * serial equals the currently selected one.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.District;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPCommonBaseAdapter;
import com.brareno.ui.widget.PPTitle;
import com.brareno.ui.widget.RoundedRectListView;

import java.util.List;

public class PPSelectDistrict extends PPWhiteLabelSupportingActivity {

    RoundedRectListView districtList;
    int countySrl;
    DistrictAdapter adapter;

    @Override
    final boolean canExit() {
        return false;
    }

    @Override
    final int getContentLayoutId() {
        return R.layout.bb;
    }

    @Override
    final PPDelegate.UIType getUiType() {
        return PPDelegate.UIType.LEADERBOARD;
    }

    @Override
    final void initContent() {
        districtList = (RoundedRectListView) findViewById(R.id.fR);
        ((PPTitle) findViewById(R.id.gl)).setText(getString(R.string.hk));

        RoundedRectListView topDistrictList = (RoundedRectListView) findViewById(R.id.fP);
        RoundedRectListView bottomDistrictList = (RoundedRectListView) findViewById(R.id.fQ);
        countySrl = getIntent().getExtras().getInt("county_srl");

        // Built locally with serial -100 and a name formatted from the area name; it never comes
        // from the server.
        District localServerDistrict = new District();
        String localServerName = Utility.getAreaNameOrDefault(getResources());
        localServerDistrict.setDistrictName(getString(R.string.av, localServerName));
        localServerDistrict.setDistrictSrl(-100);

        // Built locally with serial 0, shown alone in the bottom list.
        District alldistricts = new District();
        alldistricts.setDistrictSrl(0);
        alldistricts.setDistrictName(getString(R.string.aw));

        showDistricts(topDistrictList, Util.newList(new District[]{localServerDistrict}));
        showDistricts(bottomDistrictList, Util.newList(new District[]{alldistricts}));

        // One listener serves both fixed lists, since each returns the tapped item unchanged.
        AdapterView.OnItemClickListener closeWhenClicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                District selected = (District) parent.getAdapter().getItem(position);
                finishWithDistrict(selected);
            }
        };

        topDistrictList.setOnItemClickListener(closeWhenClicked);
        bottomDistrictList.setOnItemClickListener(closeWhenClicked);

        districtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                District selected = (District) parent.getAdapter().getItem(position);
                // Serial 9999 is returned as it is; every other district needs a county chosen
                // first.
                if (selected.getDistrictSrl() == 9999) { // chosen directly, without county selection
                    finishWithDistrict(selected);
                } else {
                    openCountySelect(selected);
                }
            }
        });

        loadData();
    }

    @Override
    protected final void loadData() {
        showLoading();
        PPCore.getInstance().listDistrict(new ApiCallbackAdapter() {
            @Override
            public void onSuccess(Object data) {
                List<District> result = (List<District>) data;
                showDistricts(districtList, result);
                PPSelectDistrict.this.hideLoading();
            }

            @Override
            public void onError(Throwable e) {
                PPSelectDistrict.this.handleError(e);
            }
        });
    }

    /**
     * Each call builds a new adapter in district mode with the current countySrl. The local
     * variable hides the adapter field, which this method never assigns.
     */
    private void showDistricts(ListView list, List<District> districts) {
        DistrictAdapter adapter = new DistrictAdapter(getApplicationContext(), countySrl, false);
        list.setAdapter(adapter);
        adapter.setListViewHeightAutoChange(list);
        for (District item : districts) {
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private void openCountySelect(District district) {
        Intent intent = new Intent(PPSelectDistrict.this, PPSelectCounty.class);
        intent.putExtra("county", district);
        // The current county serial goes along so the county list can mark it.
        intent.putExtra("county_srl", countySrl); // currently selected
        intent.putExtra("WHITELABEL", this.whiteLabel);
        // The request code must match the check in onActivityResult, or the chosen county is not
        // passed on.
        startActivityForResult(intent, 1123304);
    }

    private void finishWithDistrict(District selected) {
        Intent data = new Intent();
        data.putExtra("county", selected);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Binds District items into rows; showCounty picks county names instead of district names, and
     * countySrl decides which row gets the check icon.
     */
    static class DistrictAdapter extends PPCommonBaseAdapter {

        private int countySrl;
        private boolean showCounty = false;

        public DistrictAdapter(Context context, int countySrl, boolean showCounty) {
            super(context, R.layout.aL);
            this.countySrl = countySrl;
            this.showCounty = showCounty;
        }

        @Override
        protected void setItemContent(int position, View convertView, Object item) {
            District districtItem = (District) item;
            // The Tag caches the two child views on the row the first time it is bound, so a
            // reused row skips the lookups.
            Tag tag = (Tag) convertView.getTag();
            if (tag == null) {
                tag = new Tag(convertView);
                convertView.setTag(tag);
            }
            // shows text
            tag.nameText.setText(showCounty ? districtItem.getCountyName()
                    : districtItem.getDistrictName());

            // shows and init with right image
            if (districtItem.isSpecialDistrict() || showCounty) {
                // Hiding comes first and the match test runs after, so a match wins. For example,
                // with countySrl 5 in county mode, an item with county serial 5 is hidden and then
                // shown with the check drawable.
                tag.checkIcon.setVisibility(View.GONE);
            }
            if (districtItem.getCountySrl() == countySrl) {
                tag.checkIcon.setVisibility(View.VISIBLE);
                tag.checkIcon
                .setImageDrawable(getContext().getResources().getDrawable(R.drawable.cN));
            }
        }

        /**
         * Same binding as setItemContent, but takes a typed District.
         */
        private void bindItem(View convertView, District item) {
            Tag tag = (Tag) convertView.getTag();
            if (tag == null) {
                tag = new Tag(convertView);
                convertView.setTag(tag);
            }

            // shows text
            tag.nameText.setText(showCounty ? item.getCountyName() : item.getDistrictName());

            // shows and init with right image
            if (item.isSpecialDistrict() || showCounty) {
                tag.checkIcon.setVisibility(View.GONE);
            }
            if (item.getCountySrl() == countySrl) {
                tag.checkIcon.setVisibility(View.VISIBLE);
                tag.checkIcon.setImageDrawable(getContext().getResources().getDrawable(
                        R.drawable.cN));
            }
        }

        class Tag {

            final ImageView checkIcon;
            final TextView nameText;

            Tag(final View convertView) {
                checkIcon = (ImageView) convertView.findViewById(R.id.cP);
                nameText = (TextView) convertView.findViewById(R.id.cQ);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the county screen is passed on; if that screen is closed without
        // a choice, this one stays open.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1123304) {
            finishWithDistrict((District) data.getExtras().getSerializable("county"));
        }
    }

}
