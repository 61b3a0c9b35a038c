/*
 * Shows the same adult-verification web flow as its parent and only relabels the cancel button
 * after the parent's setup.
 */
package com.brareno.ui.dialog.login;

import android.os.Bundle;
import android.widget.Button;

import com.brareno.ui.R;

public class PPAdultApproveAnonymous extends PPAdultApprove {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cancelButton = (Button) findViewById(R.id.cA);
		cancelButton.setText(R.string.o);
	}
}
