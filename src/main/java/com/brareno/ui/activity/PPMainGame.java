/*
 * Hosts a PPGameInfoController for the configured app id and hands view setup, data loading,
 * activity results and the dialog with id 2 to it.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.Intent;

import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;

public class PPMainGame extends PPMainActivity {

	PPGameInfoController controller;

	/**
	 * Creates the controller lazily, so onActivityResult can run before setupViews; the subclass
	 * forwards onLoaded to this activity and reports a notice.
	 */
	private void ensureController() {
		if (controller == null) {
			controller = new PPGameInfoController(this, PPCore.getInstance().getConfig().appId) {
				@Override
				final void onLoaded() {
					PPMainGame.this.onLoaded();
				}

				@Override
				final boolean hasNotice() {
					return true;
				}
			};
		}
	}

	@Override
	final void setupViews() {
		ensureController();
		controller.initViews();
		controller.requestData();
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.af;
	}

	@Override
	protected final void loadData() {
		// Relies on setupViews having run first, since only ensureController creates controller.
		controller.requestData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == 1123899)
			return;
		if (resultCode == 1123888)
			return;

		ensureController();
		controller.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return controller.createSnsLoginDialog();
		}
		return null;
	}

}
