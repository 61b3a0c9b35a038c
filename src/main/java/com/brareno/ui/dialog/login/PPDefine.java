/*
 * Holds result codes for the membership screens as constants; the private constructor keeps the
 * class from being instantiated.
 */
package com.brareno.ui.dialog.login;

/**
 * Result codes shared by the membership screens.
 */
public class PPDefine {

	/** The sign-up screen's portal sign-in button: opens the portal login (PPPmangLogin). */
	public static final int RESULT_SIGNIN_BUTTON = LoginController.RESULT_LOGIN_PMANG;

	private PPDefine() {
	}
}
