/*
 * Immutable holder of the device id and the lowest and highest member serials, stored as strings
 * exactly as given, with no checks.
 */
package com.brareno.ui.dialog.login;

/**
 * What autologin reported when the accounts of this device need their password on first run:
 * the device id and the range of its member serials.
 */
public class FirstRunMemberInfo {
	private final String uuid;
	private final String minMemberSrl;
	private final String maxMemberSrl;

	public FirstRunMemberInfo(String uuid, String minMemberSrl, String maxMemberSrl) {
		this.uuid = uuid;
		this.minMemberSrl = minMemberSrl;
		this.maxMemberSrl = maxMemberSrl;
	}
}
