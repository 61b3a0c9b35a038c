/*
 * Opens the EULA for a tapped row: the position is looked up in the adapter given at construction,
 * and the EulaLinkItem found there is passed to UIHelper.startEula along with the settings
 * activity.
 */
package com.brareno.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPLabelLinkAdapter;

class PPMemberSettingEulaItemClickListener implements AdapterView.OnItemClickListener {

	final PPMemberSetting setting;

	private final PPLabelLinkAdapter adapter;

	PPMemberSettingEulaItemClickListener(PPMemberSetting setting, PPLabelLinkAdapter adapter) {
		this.setting = setting;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EulaLinkItem item = (EulaLinkItem) adapter.getItem(position);
		UIHelper.startEula(setting, item);
	}
}
