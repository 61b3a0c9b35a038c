/*
 * Drives the settings screen through one member fetch. onPrepare shows loading; success and error
 * both build the profile list, SNS list and logout button, then hide loading. On success the
 * fetched feeling and nickname are copied into the login member first, so the nickname row shows
 * the new value. On error the lists use what the login member already holds, and an alert follows.
 */
package com.brareno.ui.activity;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberInfo;
import com.brareno.core.model.Member;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

class PPMemberSettingMemberCallback extends ApiCallbackAdapter {

	final PPMemberSetting setting;

	PPMemberSettingMemberCallback(PPMemberSetting setting) {
		this.setting = setting;
	}

	private void applyMemberInfo(MemberInfo memberInfo) {
		Member member = PPCore.getInstance().getLoginMember();
		member.setFeeling(memberInfo.getFeeling());
		member.setNickname(memberInfo.getNickname());
		setting.showMemberEditList();
		setting.showSnsList();
		setting.bindLogoutButton();
		setting.hideLoading();
	}

	@Override
	public void onError(Throwable t) {
		setting.showMemberEditList();
		setting.showSnsList();
		setting.bindLogoutButton();
		setting.hideLoading();
		UIHelper.showSimpleAlert(setting, setting.getString(R.string.bm));
	}

	@Override
	public void onPrepare() {
		setting.showLoading();
	}

	@Override
	public void onSuccess(Object obj) {
		// The result is cast to MemberInfo.
		MemberInfo memberInfo = (MemberInfo) obj;
		Member member = PPCore.getInstance().getLoginMember();
		member.setFeeling(memberInfo.getFeeling());
		member.setNickname(memberInfo.getNickname());
		setting.showMemberEditList();
		setting.showSnsList();
		setting.bindLogoutButton();
		setting.hideLoading();
	}

}
