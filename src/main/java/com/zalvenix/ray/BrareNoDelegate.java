/*
 * Bridges login, profile and purchase callbacks from the PPDelegateImpl base class to native code
 * through Natives and to BrareNoManager. On login it pushes member data to native code, requests
 * the profile and product prices, moves the manager to state 2 and asks for an access token, while
 * a failed login sets state 3. A successful purchase registers the full product id with native
 * code only when it is new, otherwise it is reported as a failure, and the transaction is finished
 * either way. Most overrides also call the base implementation.
 */
package com.zalvenix.ray;

import android.util.Log;

import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegateImpl;
import com.brareno.ui.PPImpl;

public final class BrareNoDelegate extends PPDelegateImpl
{
	/**
	 * Sends the member to native code: the anonymous flag comes from the Y/N field, the profile
	 * image argument is the value returned by MediaUtils.downloadAndSave, and the last login time
	 * goes as epoch milliseconds in a decimal string, so a getTime() of 1500 becomes "1500".
	 */
	private static void syncMemberInfo(Member info)
	{
		final boolean isAnonymous = info.getAnonymousYn() == YN.Y;

		PPImpl.getInstance().isSnsConnected2(SnsService.FB);
		PPImpl.getInstance().isSnsConnected2(SnsService.TWT);

		long lastConnectTime = info.getRecentLoginDt().getTime();

		// 로그인 하자 마자 프로필 사진을 다운로드받는다.
		long memberId = info.getMemberId();
		String localProfileImageUrl = MediaUtils.downloadAndSave(info.getProfileImgUrl(), MainActivity.getExternalDataPath(), memberId);

		String nickname = info.getNickname();

		Natives.NativePPsetMemberInfo(memberId, nickname, localProfileImageUrl, isAnonymous, lastConnectTime + "");

        // A deferred purchase is retried only when BrareNoManager still has loginPending set and
        // the member who just logged in is not anonymous.
        if(BrareNoManager.getInstance().loginPending && !isAnonymous)
        {
        	BrareNoManager.getInstance().retryDeferredPurchase();
        }
	}

	private static void logDebug(String text) { Log.e("PPDelegate", text); }

	@Override
	public void onRestoreCompletedPurchases()
	{
		super.onRestoreCompletedPurchases();

		logDebug("[onRestoreCompletedPurchases] restore was done.");
	}

	@Override
	public void onVaProductPurchased(long id, String storeInAppId, long gameCurrencyAmount)
	{
		super.onVaProductPurchased(id, storeInAppId, gameCurrencyAmount);

		logDebug("[onPurchaseGameCurrencyProduct] id : " + id);
	}

	@Override
	public void onLoggedIn(Member info)
	{
		// The wait dialog is shown before the base handler and member sync run.
		Natives.ShowWaitDlg(true);

		super.onLoggedIn(info);
		syncMemberInfo(info);

		// 로그인 되었다. 이제 프로필을 불러오지~
        BrareNoManager.getInstance().sendMessage(BrareNoManager.ActionId.MY_PROFILE.ordinal(), 0l, 0l);

        // Product prices are requested with the member's recent login time in epoch milliseconds
        // as the timestamp.
        long utcStamp = info.getRecentLoginDt().getTime();
        BrareNoManager.getInstance().loadProductPrices(utcStamp);

		BrareNoManager.getInstance().setState(2);

		// The access token is requested last, after the manager has moved to state 2.
		Natives.GetAccessToken();
	}

	@Override
	public void requestConsume(String storeInAppId)
	{
		logDebug("[incompletePurchase] storeInAppId : " + storeInAppId);
	}

	@Override
	public void notifyPurchaseFailure(String storeInAppId, long purchasedTime, Throwable ex)
	{
		super.notifyPurchaseFailure(storeInAppId, purchasedTime, ex);
		Natives.NativePPPurchaseFail();

		logDebug("[onPurchaseFail] "
					+ "storeInAppId : " + storeInAppId
					+ ", purchasedTime : " + purchasedTime
					+ ", Throwable : " + ex.toString());
	}

	@Override
	public void notifyPurchaseSuccess(String storeInAppId, String transactionId, long purchasedTime, boolean alreadyPurchased)
	{
		logDebug("[onPurchase] "
				+ "storeInAppId : " + storeInAppId
				+ ", transactionId : " + transactionId
				+ ", purchasedTime : " + purchasedTime
				+ ", isAlreadyPurchased : " + alreadyPurchased);


		// Only a new purchase is registered, so the register call always receives false as its
		// second argument, while a repeat purchase is reported to native code as a failure.
		if(!alreadyPurchased)
		{
			String prodName = BrareNoManager.getInstance().getFullProductId(storeInAppId);

			Natives.NativePPdidRegister(prodName, alreadyPurchased);
		}
		else
		{
			Natives.NativePPPurchaseFail();
		}

		// Runs on both branches, so every reported transaction is finished.
		PPImpl.getInstance().finishPurchase(transactionId);
	}

	@Override
	public void onRestoreCompletedPurchasesFailed(IllegalStateException ex)
	{
		super.onRestoreCompletedPurchasesFailed(ex);
		logDebug("[onRestoreCompletedPurchasesFail] restore was failed." + ex);
	}

	@Override
	public void onLoginFailed(boolean autoLogin, Throwable throwable)
	{
		// The autoLogin flag is not checked, so every login failure clears memberInfoLoaded, sets
		// state 3 and sends the "AutoLogin" failure to native code before the base handler runs.
		BrareNoManager.getInstance().memberInfoLoaded = false;
	    // 자동 로그인 실패
		BrareNoManager.getInstance().setState(3);
		Natives.NativePPFailedGetStorageAction("AutoLogin");

		super.onLoginFailed(autoLogin, throwable);
	}

	@Override
	public void onLogout()
	{
		super.onLogout();

		BrareNoManager.getInstance().sendMessage(BrareNoManager.ActionId.OPEN_LOGIN.ordinal(), 0, 0);
	}

	@Override
	public void onMemberInfoChanged(Member info)
	{
		super.onMemberInfoChanged(info);
	}

	@Override
	public void onNicknameChanged(String nickname)
	{
		/**
		 * native 에 닉네임 변경을 알린다.
		 */
		Natives.NativePPOnChangeMyNick(nickname);

		super.onNicknameChanged(nickname);
	}

	@Override
	public void onProfileImageChanged()
	{
		// The image is downloaded again for the member currently logged in, and only after that
		// call is native code told of the change.
		Member info = PPImpl.getInstance().getLoginMember();

		// 변경된 프로필 사진을 다시 다운로드한다.
		MediaUtils.downloadAndSave(info.getProfileImgUrl(), MainActivity.getExternalDataPath(), info.getMemberId());

		/**
		 * native 에 프로필 사진 변경을 알린다.
		 */
		Natives.NativePPOnChangeMyProfileImage();

		super.onProfileImageChanged();
	}
}
