/*
 * Tracks one SNS disconnect for a single row. onPrepare shows a progress dialog stored on the
 * activity, and both success and error dismiss it and release snsBusy. Success also marks the row
 * disconnected and notifies the adapter, which flips the button text; error leaves the row as it
 * was and shows an alert. Both dismiss calls rely on onPrepare having run first.
 */
package com.brareno.ui.activity;

import android.app.ProgressDialog;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

class PPMemberSettingSnsUnregisterCallback extends ApiCallbackAdapter {

	final PPMemberSetting setting;

	final PPMemberSetting.SnSEditItemAdapter adapter;

	private final PPMemberSetting.SnsEditItem item;

	PPMemberSettingSnsUnregisterCallback(PPMemberSetting setting, PPMemberSetting.SnSEditItemAdapter adapter,
			PPMemberSetting.SnsEditItem item) {
		this.setting = setting;
		this.adapter = adapter;
		this.item = item;
	}

	private void onSnsUpdated() {
		setting.snsBusy.set(false);
		item.connected = false;
		adapter.notifyDataSetChanged();
		setting.progressDialog.dismiss();
	}

	@Override
	public void onError(Throwable t) {
		setting.snsBusy.set(false);
		setting.progressDialog.dismiss();
		UIHelper.showSimpleAlert(setting, setting.getString(R.string.bf));
	}

	@Override
	public void onPrepare() {
		setting.progressDialog = ProgressDialog.show(setting, "", setting.getString(R.string.fY));
		super.onPrepare();
	}

	@Override
	public void onSuccess(Object o) {
		setting.snsBusy.set(false);
		item.connected = false;
		adapter.notifyDataSetChanged();
		setting.progressDialog.dismiss();
	}
}
