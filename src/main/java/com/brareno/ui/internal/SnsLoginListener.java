/*
 * Callbacks that SnsLoginHelper and the SNS steps after it use to report back to the screen that
 * started them.
 */
package com.brareno.ui.internal;

/**
 * Hears how an SNS step started from an SDK screen ended. onLoginSuccess comes once the SNS screen
 * that follows the login (friend search or posting) has been started; getLoginInfo gives the text
 * that posting starts with.
 */
public interface SnsLoginListener {
	void onLoginSuccess();

	void onLoginFailure();

	String getLoginInfo();
}
