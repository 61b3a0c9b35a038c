/*
 * Opens the field editor when a profile row is tapped. It reads the row's MemberEditItem and
 * starts PPMemberSettingInput with the field code and current value as extras.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brareno.ui.widget.PPLabelValueAdapter;

class PPMemberSettingItemClickListener implements AdapterView.OnItemClickListener {

	final PPMemberSetting setting;

	private final PPLabelValueAdapter adapter;

	PPMemberSettingItemClickListener(PPMemberSetting setting, PPLabelValueAdapter adapter) {
		this.setting = setting;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent;
		intent = new Intent(setting, PPMemberSettingInput.class);
		PPMemberSetting.MemberEditItem item = (PPMemberSetting.MemberEditItem) adapter.getItem(position);
		intent.putExtra("ATTR_CODE", item.code);
		intent.putExtra("ATTR_VALUE", item.value);
		// The row code is also the request code, so the result returns to
		// PPMemberSetting.onActivityResult, where RESULT_OK rebuilds the screen.
		setting.startActivityForResult(intent, item.code);
	}

}
