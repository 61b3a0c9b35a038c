/*
 * Button handler that opens the system Wi-Fi settings screen, starting it from the download
 * activity's context.
 */
package com.zalvenix.ray.support;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {

	final DownloadFileserverActivity downloadActivity;

	SettingsClickListener(DownloadFileserverActivity activity) {
		this.downloadActivity = activity;
	}

	@Override
	public void onClick(View v) {
		downloadActivity.startActivity(new Intent(
				Settings.ACTION_WIFI_SETTINGS));
	}

}
