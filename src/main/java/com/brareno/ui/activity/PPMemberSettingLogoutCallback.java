/*
 * Receives the result of the logout that PPMemberSettingLogoutDialogListener starts, and reaches
 * the settings activity through that listener. On success it drops the progress dialog and closes
 * to the dashboard; on failure it hides the progress dialog and shows the error dialog.
 */
package com.brareno.ui.activity;

import android.util.Log;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.UIHelper;

class PPMemberSettingLogoutCallback extends ApiCallbackAdapter {

	final PPMemberSettingLogoutDialogListener listener;

	PPMemberSettingLogoutCallback(PPMemberSettingLogoutDialogListener listener) {
		this.listener = listener;
	}

	private void onLogoutDone() {
		listener.setting.removeDialog(listener.setting.progressDialogId);
		UIHelper.closeAndShowDashboard(listener.setting);
	}

	@Override
	public void onError(Throwable t) {
		// dismissDialog throws if the progress dialog was not shown through showDialog, so a
		// failure here is only logged at WARN and the error dialog still appears.
		try {
			listener.setting.dismissDialog(listener.setting.progressDialogId);
		} catch (Throwable e) {
			if (PPCore.isLoggable(LogLevel.WARN)) {
				Log.w("pplus", "progress diag dismiss failed in PPMemberSetting", e);
			}
		}
		listener.setting.showDialog(listener.setting.errorDialogId);
	}

	@Override
	public void onSuccess(Object o) {
		// Unlike dismissDialog, removeDialog also discards the cached dialog instance.
		listener.setting.removeDialog(listener.setting.progressDialogId);
		UIHelper.closeAndShowDashboard(listener.setting);
    }

}
