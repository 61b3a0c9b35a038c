/*
 * Handles the reply to a device unregister request: a non-2xx status throws, and otherwise it
 * wipes the core's shared preferences, deletes the local uuid file and reports true to the
 * parent's callback.
 */
package com.brareno.core.internal;

import android.content.SharedPreferences;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

final class PPCore$8$1 implements ResponseHandler<String> {
	final PPCore$8 parent;

	PPCore$8$1(PPCore$8 parent) {
		this.parent = parent;
	}

	@Override
	public final String handleResponse(HttpResponse r) throws HttpResponseException {
		int status = r.getStatusLine().getStatusCode();
		// Any status outside 200–299, such as 302 or 404, throws before anything local is cleared.
		if (status < 200 || status >= 300) {
			throw new HttpResponseException(status, "failed unregister device");
		}
		SharedPreferences.Editor editor = parent.core.getSharedPref().edit();
		editor.clear();
		editor.commit();

		// Once this file is gone, the next getOrCreateUuid finds no local uuid and falls back to
		// other apps or a fresh UUID.
		parent.core.ctx.deleteFile("brareno.uuid");

		Log.w("pplus", "succeeded unregister device");

		parent.callback.onSuccess(true);
		// The result goes out through the callback, so the handler itself returns null.
		return null;
	}
}
