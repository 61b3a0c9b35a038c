/*
 * A no-op SnsLoginListener, so subclasses override only the callbacks they need; getLoginInfo
 * returns an empty string by default.
 */
package com.brareno.ui.internal;

public class SnsLoginAdapter implements SnsLoginListener {
	@Override
	public void onLoginSuccess() {
	}
	
	@Override
	public void onLoginFailure() {
	}
	
	@Override
	public String getLoginInfo() {
		return "";
	}
	
}
