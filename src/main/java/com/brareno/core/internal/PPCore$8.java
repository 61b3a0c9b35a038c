/*
 * Runnable that PPCore.unregisterDevice starts on its own thread. It posts the unregister URL with
 * the shared HTTP client and leaves the reply to PPCore$8$1. A failure to send is logged and
 * reported to the callback on the SDK's handler.
 */
package com.brareno.core.internal;

import android.util.Log;

import com.brareno.core.ApiCallback;
import com.brareno.core.internal.request.RequestProcessor;

import org.apache.http.client.methods.HttpPost;

/**
 * Sends the device unregister call off the UI thread; PPCore$8$1 then forgets the device's data.
 */
final class PPCore$8 implements Runnable {
	final PPCore core;
	final ApiCallback callback;

	PPCore$8(PPCore core, ApiCallback callback) {
		this.core = core;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			// This blocks the thread until the reply is handled. The URL already carries udid,
			// locale and token, so the POST has no body.
			RequestProcessor.getClient().execute(new HttpPost(core.deviceUnregisterUrl()), new PPCore$8$1(this));
		} catch (final Exception e) {
			Log.w("pplus", "failed to unregister device", e);
			core.getHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onError(e);
				}
			});
		}
	}
}
