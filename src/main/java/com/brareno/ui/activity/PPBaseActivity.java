/*
 * Base activity that keeps the orientation given by UIHelper.getOrientation: onCreate applies it,
 * and onConfigurationChanged rewrites the reported orientation to that value before passing the
 * change on.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.brareno.ui.internal.UIHelper;

public abstract class PPBaseActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int requestedOrientation = UIHelper.getOrientation(this);
		// Reports the orientation from getOrientation instead of the device rotation.
		if (newConfig.orientation != requestedOrientation) {
			newConfig.orientation = requestedOrientation;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.setOrientation(this, UIHelper.getOrientation(this));
	}
}
