/*
 * Base activity for dialog-styled screens. onCreate sets a fixed frame and lowers it by a
 * device-dependent margin. It then sets the title from getDialogTitle and inflates the subclass's
 * content layout, plus an extra layout when getExtraLayoutId is positive. Background work is
 * passed to showProgress, which keeps the AsyncTask and shows the progress dialog; cancelling that
 * dialog cancels the task. showErrorDialog and getMessageResId turn failures into message dialogs
 * that subclasses can reword by overriding.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public abstract class PPDialog extends PPBaseActivity {

	protected LinearLayout contentLayout;

	protected LinearLayout extraLayout;
	protected RelativeLayout footerLayout;
	protected ScrollView scrollView;

	/**
	 * Ids for showDialog. Both failDialogId and any unknown id fall to the default message in
	 * getMessageResId.
	 */
	protected final int timeoutDialogId = 911;
	protected final int failDialogId = 912;
	protected final int duplicateEmailDialogId = 913;
	protected final int progressDialogId = 914;
	AsyncTask<?, Integer, ?> asyncTask;

	protected abstract int getContentLayoutId();

	protected int getMessageResId(int id) {
		int resId;
		switch (id) {
		case timeoutDialogId:
			resId = R.string.bm;
			break;

		case duplicateEmailDialogId:
			resId = R.string.gS;
			break;

		default:
			resId = R.string.aQ;
		}
		return resId;
	}

	private static boolean isDialogEnabled() {
		return true;
	}

	protected abstract int getExtraLayoutId();

	protected abstract String getDialogTitle();

	/**
	 * True only while a task given to showProgress exists and has not finished. Cancelling the
	 * progress dialog sets asyncTask to null, so this turns false.
	 */
	protected final synchronized boolean isTaskRunning() {
		return asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	public final void dismissProgress() {
		dismissDialog(progressDialogId);
	}

	protected boolean shouldInitUtility() {
		return true;
	}

	public void showErrorDialog(Throwable e) {
		// Timeouts and request failures share one message. An ApiFailException whose resultCode is
		// API_ERR_REQ_DUP_EMAIL gets the duplicate-email message. Everything else gets the generic
		// failure message.
		if (e instanceof TimeoutException || e instanceof RequestFailException) {
			showDialog(timeoutDialogId);
		} else if (e instanceof ApiFailException) {
			ApiFailException fe = (ApiFailException) e;
			if (fe.resultCode == ErrorCode.API_ERR_REQ_DUP_EMAIL) {
				showDialog(duplicateEmailDialogId);
			} else {
				showDialog(failDialogId);
			}
		} else {
			showDialog(failDialogId);
		}
	}

	public final void showExitConfirm() {
		UIHelper.showConfirmDialog(PPDialog.this, getString(R.string.bc), false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(20);
				finish();
			}
		});
	}

	public final void showProgress(AsyncTask<?, Integer, ?> task) {
		this.asyncTask = task;
		showDialog(progressDialogId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so whatever it sets on the activity is in
		// place before the layout is inflated.
		if (shouldInitUtility()) {
			Utility.applyActivityTheme(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.k);

		ViewGroup layout = (ViewGroup) findViewById(R.id.bt);
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		// Base offset is dimen y, with dimen z added on Galaxy S. onPrepareDialog repeats this
		// offset for the progress window.
		marginLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.y);
		if (Util.isGalaxyS()) {
			marginLayoutParams.topMargin += getResources().getDimensionPixelSize(R.dimen.z);
		}
		layout.setLayoutParams(marginLayoutParams);

		TextView title = (TextView) findViewById(R.id.bR);
		title.setText(getDialogTitle());

		scrollView = (ScrollView) findViewById(R.id.cs);

		contentLayout = (LinearLayout) findViewById(R.id.bO);
		LayoutInflater.from(getApplicationContext()).inflate(getContentLayoutId(), contentLayout);

		extraLayout = (LinearLayout) findViewById(R.id.bw);
		int resId = getExtraLayoutId();
		// A value of zero or less means the subclass has no extra layout, and extraLayout stays
		// empty.
		if (resId > 0) {
			LayoutInflater.from(getApplicationContext()).inflate(resId, extraLayout);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are created once per id and reused, so the cancel listener is attached
		// only once. onPrepareDialog handles the per-show sizing.
		if (id == progressDialogId) {
			dialog = new Dialog(this, R.style.L);
			dialog.setContentView(R.layout.s);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (asyncTask != null) {
						asyncTask.cancel(true);
						asyncTask = null;
					}
				}

			});
		} else {
			dialog = UIHelper.createSimpleDialog(this, getString(getMessageResId(id)));
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == progressDialogId) {

			View mRootView = (View) findViewById(R.id.bt);

			// Sizes the progress window to the frame's measured size so that it covers the frame.
			// The frame has to be laid out first, or these sizes are zero.
			dialog.getWindow().setLayout(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight());
			WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
			TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.layout_gravity });
			wlp.gravity = a.getInt(0, 0);
			a.recycle();

			// Applies the same vertical offsets as onCreate, plus dimen x on Galaxy S2, to the
			// window's y so the overlay lines up with the frame.
			wlp.y = getWindow().getAttributes().y + getResources().getDimensionPixelSize(R.dimen.y);
			if (Util.isGalaxyS()) {
				wlp.y += getResources().getDimensionPixelSize(R.dimen.z);
			}

			if (Util.isGalaxyS2()) {
				wlp.y += getResources().getDimensionPixelSize(R.dimen.x);
			}

			dialog.getWindow().setAttributes(wlp);


			// Hides the keyboard while work is in progress.
			UIHelper.hideKeyboard(getApplicationContext(), contentLayout.getWindowToken());
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
}
