/*
 * Handles the logout confirmation: the positive button shows the progress dialog and starts the
 * core logout, and PPMemberSettingLogoutCallback handles the result.
 */
package com.brareno.ui.activity;

import android.content.DialogInterface;

import com.brareno.core.internal.PPCore;

class PPMemberSettingLogoutDialogListener implements DialogInterface.OnClickListener {

	final PPMemberSetting setting;

	PPMemberSettingLogoutDialogListener(PPMemberSetting setting) {
		this.setting = setting;
	}

	private void logout() {
		setting.showDialog(setting.progressDialogId);
		PPCore.getInstance().logout(new PPMemberSettingLogoutCallback(this));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		default:
			break;
		// -1 is DialogInterface.BUTTON_POSITIVE; any other button does nothing.
		case -1:
			setting.showDialog(setting.progressDialogId);
			PPCore.getInstance().logout(new PPMemberSettingLogoutCallback(this));
			break;
		}
	}

}
