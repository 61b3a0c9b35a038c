/*
 * Gives title activities a white-label mode, enabled by a true "WHITELABEL" intent extra. In that
 * mode navigateBack finishes with result code 1123899 instead of using the parent's navigation,
 * back presses take that path when the subclass's canExit allows it, and the parent's options menu
 * is skipped. Subclasses supply getUiType and canExit.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.brareno.ui.PPDelegate;

public abstract class PPWhiteLabelSupportingActivity extends PPTitleActivity {

	/**
	 * Read once in onCreate; false when the intent has no extras.
	 */
	boolean whiteLabel = false;

	private void setWhiteLabel(boolean whiteLabel) {
		this.whiteLabel = whiteLabel;
	}

	@Override
	protected void navigateBack(Activity from) {
		finishWhiteLabel(from);
	}

	protected final void finishWhiteLabel(Activity from) {
		if (this.whiteLabel) {
			// BrareNoMain.onActivityResult closes the whole dashboard on this result code, so
			// both values must stay the same.
			setResult(1123899);
			finish();
		} else {
			super.navigateBack(from);
		}
	}

	abstract PPDelegate.UIType getUiType();

	abstract boolean canExit();

	public final boolean isWhiteLabel() {
		return whiteLabel;
	}

	@Override
	public void onBackPressed() {
		// When canExit is false, white-label mode falls back to the default back handling.
		if (this.whiteLabel && canExit()) {
			navigateBack(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null) {
			whiteLabel = getIntent().getExtras().getBoolean("WHITELABEL", false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return this.whiteLabel ? true : super.onCreateOptionsMenu(menu);
	}
}
