/*
 * Listens for clicks on the logout button and, on each click, shows the logout confirmation dialog
 * of the PPMemberSetting it was built with.
 */
package com.brareno.ui.activity;

import android.view.View;

/**
 * The logout button of PPMemberSetting: asks for confirmation before logging out.
 */
class PPMemberSettingLogoutClickListener implements View.OnClickListener {

	final PPMemberSetting setting;

	PPMemberSettingLogoutClickListener(PPMemberSetting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		setting.showDialog(setting.logoutConfirmDialogId);
	}
}
