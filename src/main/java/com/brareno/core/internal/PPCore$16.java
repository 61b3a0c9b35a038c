/*
 * Wraps a logout callback: on success it clears the stored raw login result, passes the Boolean
 * on, sets intentionalLogout, and then calls onLogout.
 */
package com.brareno.core.internal;

import com.brareno.core.ApiCallback;

final class PPCore$16 extends WrappedApiCallback {
	final PPCore core;

	PPCore$16(PPCore core, ApiCallback callback) {
		super(callback);
		this.core = core;
	}

	@Override public final void onSuccess(Object o) {
		Boolean b = (Boolean) o;
		// Clears the result through the singleton, not through the captured core field.
		PPCore.getInstance().setRawLoginResult(null);
		getOrignial().onSuccess(b);
		core.intentionalLogout.set(true);
		core.onLogout();
	}

}
