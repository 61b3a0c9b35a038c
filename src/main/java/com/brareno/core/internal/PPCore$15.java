/*
 * Turns a login-style response into a register result: each LoginResult goes through getResult to
 * toRegisterResult, so the wrapped callback gets a RegisterResult.
 */
package com.brareno.core.internal;

import com.brareno.core.ApiCallback;
import com.brareno.core.internal.model.LoginResult;
import com.brareno.core.internal.model.RegisterResult;

final class PPCore$15 extends PPCore.LoginCallback {
	PPCore$15(PPCore core, ApiCallback callback) {
		core.super(callback);
	}

	/**
	 * Only the member and the app list are copied; any other LoginResult data is dropped.
	 */
	private static RegisterResult toRegisterResult(LoginResult result) {
		RegisterResult registerResult = new RegisterResult(result.getMember());
		registerResult.setApps(result.getApps());
		return registerResult;
	}

	@Override
	public final Object getResult(LoginResult result) {
		return toRegisterResult(result);
	}
}
