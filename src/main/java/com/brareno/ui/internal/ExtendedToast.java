/*
 * A Toast that tells a listener when its display time is over. show() shows the toast and posts a
 * delayed message whose delay comes from getDurationMillis; when that message fires, the listener
 * present at that moment, if any, gets onToastExpired. The listener is read when the message
 * fires, so a setListener call made after show still takes effect.
 */
package com.brareno.ui.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

/**
 *         Extended Toast Message Object
 * 
 */
public class ExtendedToast extends Toast {
	public interface OnToastListener {
		public void onToastExpired();
	}

	private OnToastListener listener;

	public ExtendedToast(Context context) {
		super(context);
	}

	/**
	 * Maps LENGTH_LONG to 3500 ms and LENGTH_SHORT to 2000 ms; any other duration value gives 0,
	 * so the expiry message fires almost at once.
	 */
	private int getDurationMillis() {
		switch (super.getDuration()) {
		case ExtendedToast.LENGTH_LONG:
			return 3500;
		case ExtendedToast.LENGTH_SHORT:
			return 2000;
		}
		return 0;
	}

	public final void showText(TextView view, CharSequence text) {
		view.setText(text);
		this.show();
	}

	public final void setListener(OnToastListener listener) {
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();

		// A Handler built with no arguments binds to the calling thread's Looper, so show must run
		// on a thread that has one, normally the UI thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// On Toast Expired, notify to delegate
				if (listener != null) {
					listener.onToastExpired();
				}
			}
		};
		// The expiry time is computed from the duration setting, not from the moment the system
		// actually hides the toast.
		handler.sendEmptyMessageDelayed(0, this.getDurationMillis());
	}
}
