/*
 * Static bridge for the native game library. The native declarations are entry points implemented
 * in that library. The static methods with bodies forward its requests to MainActivity, the
 * application object, BrareNoManager and MusicPlayer. Shared static state includes the current
 * activity set by SetMain, the server-target flag read by GetAccessToken, the opened expansion zip
 * files used for resource lookups, and a single swap listener. UI-facing calls return without
 * effect while no activity has been set.
 */
package com.zalvenix.ray;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Message;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Natives {
	private static String TAG = "Natives";
	
	private static MainActivity mMain = null;
	/**
	 * False until SetTargetSvr sees a non-QA target; GetAccessToken reads it to choose which
	 * server notification to send.
	 */
	private static boolean realServer = false; 
	
	/**
	 * zrf is the main expansion zip opened by ReadObbFile, and zPatFile is the patch zip opened by
	 * OpenObbPatternFile; CloseObbFiles clears both.
	 */
	public static ZipResourceFile zrf = null;
	public static ZipResourceFile zPatFile = null;

	public static native boolean NativeTouchEvent(int[] id, float[] x, float[] y);
	public static native void NativeRun();
	public static native void NativeInitialize(boolean highResolution, int downloadMethod);
	public static native void NativeEnd();
	public static native void NativeGameCreate(AssetManager vv);
	
	public static native void NativeSetMixingLevel(boolean value);
	
	public static native void NativePPAddProduct(long keyid, String itemkey, String keyname, float count);	
	public static native void NativePPTargetQASvr();
	public static native void NativePPTargetRealSvr();
	public static native void NativePPPurchaseFail();
	
	public static native void NativeMusicPlayerNotiStopSong(String fileName);
	public static native void NativeMusicPlayerNotiPlaySong(String fileName);
	
	public static native void NativePPsetMemberInfo(long memberNo, String nick, String csurl, boolean strategy_setting, String accessToken);
	public static native void NativePPsetMemberAppInfo(int cur_exp);
	public static native void NativePPLoadStorage(String key, String groupkey, int index);
	public static native boolean NativePPdidRegister(String kind, boolean flag);		
	public static native void NativePPdidRegisterOfInventory(String pid);
	
	public static native void NativePPOnChangeMyProfileImage();
	public static native void NativePPOnChangeMyNick(String nick);
	
	public static native void NativePPAccessToken(String accessToken);
	
	public static native void NativePPFailedGetStorageAction(String error);
	public static native void NativePPSucessStorageAction(String body);
	public static native void NativePPFailedPTDownload(String error);

	public static native void NativeShowChangeDataPopup();
	public static native void NativeSetEndIngameOutSavingEnd();	
	
	public static native void NativePPFailedSetStorageAction(String error, String cloudKey, int index);
	
	public static native void NativeGetKeylist();

	public static native void NativePPRankingInfos(long memberId, long cacheTimestamp, long giftPoint, int szRankingList, BrareNoManager.RankingInfo[] rankingList);
	public static native boolean NativePPIsKey(String key);
	
	public static native void NativeSetCallingState(boolean start);
	public static native boolean NativeSetPause(boolean pause);
	
	
	public static native void NativePPRegiPrice(String key, String name, float price);
	
	
	public static native void NativeMemoryInfo(double []value);
	public static native void NativeLoadAll();
	
	public static native void NativeGameViewShow(boolean value);
	
	public static native void NativeClearMyData();
	
	public static void LoadPT(String data){
		BrareNoManager PPM = BrareNoManager.getInstance();
		PPM.parseStorageResponse(data);
	}
	
	
	
	public static void GetMemberInfo(){   
		
		BrareNoManager.getInstance().loadMemberInfo();	
				
	}
	
	public static void GetAccessToken()
	{
		// The server target is sent to native code before the token, so the token arrives after
		// the target has been chosen.
		if (Natives.realServer) {
	         	 Natives.NativePPTargetRealSvr();
	    } else {
	         	 Natives.NativePPTargetQASvr();
	    }
		String access_token =PPCore.getInstance().getAccessToken();
		
		Natives.NativePPAccessToken(access_token);
	}
	
	public static void SetTargetSvr(PPConfig.ApiServer target){
		// Any value other than QA, including null, selects the real server.
		if (target == PPConfig.ApiServer.QA) {
        	Natives.realServer =false;
        } else {
        	Natives.realServer =true;
        }
	}
	
	/**
	 * The parameters are stored under different names: salt becomes BrareNoManager.appId, appid
	 * becomes appKey and appscr becomes appSecret.
	 */
	public static void RegistPubKeySalt(String key, int salt, String appid, String appscr){
		MainActivity.licenseKey = key;
		BrareNoManager.appId = salt;
		BrareNoManager.appKey = appid;
		BrareNoManager.appSecret = appscr;
	}

	public static void SetMain(MainActivity _activity) {
		mMain = _activity;
	}

	public static void ShowCSView(String url) {
		// mMain stays null until SetMain runs, and until then this call does nothing.
		if (mMain == null) {
			return;
		}
		mMain.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public static void Vibrate() {
		if (mMain == null) {
			return;
		}
		mMain.vibrate();
	}
	private static void LOG(String str) 	{
		Log.e(TAG, str);
	}
	public static void SaveUserOptions(int preDefaultSelect, boolean preLiveSelect,  int preSyncValue, boolean preVibrationEnabled, boolean preKeyFullScreenEnabled, int volume)		{
		// The argument order changes here: the full-screen flag goes second and the live flag
		// fourth, with each boolean turned into 1 or 0. For example, live true and full screen
		// false send (preDefaultSelect, 0, preSyncValue, 1, ...).
		MainActivity.application.saveUserOptions(preDefaultSelect, preKeyFullScreenEnabled ? 1 : 0, preSyncValue, preLiveSelect ? 1 : 0, preVibrationEnabled ? 1 : 0, volume);
	}
	
	public static void ShowWaitDlg(int nPrePageType, int alphaLevel) {
		 if (mMain == null) {
			 return;
		 }
		
		 // The page type travels as what and the alpha level as arg1, and progressHandler acts on
		 // them on its own thread.
		 Message msg = mMain.progressHandler.obtainMessage();
		 msg.what = nPrePageType;
		 msg.arg1 = alphaLevel;
		 mMain.progressHandler.sendMessage(msg);
	}
	
	public static void ShowWaitDlg(boolean show) {
		 if (mMain == null) {
			 return;
		 }		
		 // This overload sends what 1 to show and 0 to hide, on the same handler and without arg1.
		 mMain.progressHandler.sendEmptyMessage(show ? 1 : 0);		
	}	
	
	public static void ShowGuideMessage()	{
		MainActivity.application.handler.sendEmptyMessage(0);
	}
	public static boolean GetDefaultResoultion() {
		return MainActivity.application.getHighResolutionDefault();
	}
	public static boolean GetLiveMode() {
		return MainActivity.application.isLiveMode();
	}
	public static boolean GetVibration() {
		return MainActivity.application.isVibrationEnabled();
	}
	public static boolean GetFullScreen() {
		return MainActivity.application.isKeyFullScreen();
	}
	public static int GetKeyVolume() {
		return MainActivity.application.getKeyVolume();
	}
	public static int GetDefaultSyncValue() {
		return MainActivity.application.getSyncValueDefault();
	}
	public static int ReadUserSyncValue() {
		return MainActivity.application.getSyncValue();
	}
	
	public static String GetVersionCode() {
		return MainActivity.versionName;
	}
	
	public static void ShowWriteReviewAD() {
		if (mMain == null) {
			return;
		}
		
		mMain.showReviewDialog();
	}
	public static void ReadObbFile() {
		try {			
			Natives.LOG("ReadObbFile %s"+MainActivity.mainObbPath);
			
			// If opening throws, zrf keeps its previous value, which is null on the first call,
			// and GetResourceFile then returns null.
			zrf = new ZipResourceFile(MainActivity.mainObbPath);
					
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
		 
	public static void CloseObbFiles() {
		// Only the references are dropped; the next lookup sees null and returns no descriptor.
		zrf = null;
		zPatFile = null;
	}
	
	public static void OpenObbPatternFile() {		
			Natives.LOG("OpenObbPatternFile %s"+MainActivity.patchObbPath);
			
			// The patch file is opened at most once; later calls reuse it until
			// CloseObbPatternFile or CloseObbFiles clears it.
			if( zPatFile != null ) {
				Natives.LOG("zPatFile != null");
				return;
			}else{
				try {
					zPatFile = new ZipResourceFile(MainActivity.patchObbPath);					 
				} catch (IOException e) {
					e.printStackTrace();
				}				
				Natives.LOG("zPatFile = "+zPatFile);
			}	 
	}
	
	public static void CloseObbPatternFile() { 
		zPatFile = null; 
	}
			
	public static AssetFileDescriptor GetResourceFile(String fileName) {		
		AssetFileDescriptor descriptor = null;
		// The main zip is searched first and the patch zip only when the main zip lacks the name.
		// If the main zip is not open, the result is null even when the patch zip is open.
		// Example: the main zip lacks "a.png" and the patch zip holds it, so the patch descriptor
		// is returned.
		if( zrf == null ) {
			Natives.LOG("ZipResourceFile zrf = null");
			return descriptor;
		}else{
			descriptor = zrf.getAssetFileDescriptor(fileName);
			// fall back to the pattern expansion file
			if( descriptor == null ) {
				descriptor = Natives.GetResourceFileInPatObbFile(fileName);				
			}
		}			 
		return descriptor;
	}
	
	public static AssetFileDescriptor GetResourceFileInPatObbFile(String fileName) {		
		AssetFileDescriptor descriptor = null;
		if( zPatFile == null ) {
			Natives.LOG("ZipResourceFile zPatFile = null <>" + fileName);
			return descriptor;
		}else{
			descriptor = zPatFile.getAssetFileDescriptor(fileName);
			if( descriptor == null ) {
				 Natives.LOG("Natives - getAssetFileDescriptor Error File is "+fileName);
			}
		} 
		
		return descriptor;
	}
			
	private static void PPCallPromotionBanners(String position) {
		BrareNoManager.getInstance().showPromotionBanner(position);	
	}
	
	public static void PPPostFaceBook(String uid) { 
		BrareNoManager.getInstance().shareFacebook(uid);		
	}

	public static void PPPostTwitter(String str) {
		BrareNoManager.getInstance().shareTwitter(str);
	}
	
	public static void AutoLogin()
	{
		BrareNoManager.getInstance().reinitialize();
	}	
	
	public static boolean PPisConnected() {
		return BrareNoManager.getInstance().connected;
	}
	
	public static double GetAllocatedHeapSize()
	{
		// Bytes divided by 1024 give kilobytes; for example 2,097,152 bytes returns 2048.0.
		return Debug.getNativeHeapAllocatedSize()/1024.0f;
	}
		
	public static void ChangeFullScreenView(boolean value) {		
		if( mMain != null )	{
			// aspectHandler receives what 1 for full screen and 0 otherwise; the message is
			// dropped while no activity is set.
			mMain.aspectHandler.sendEmptyMessage(value ? 1 : 0);
		}
	}

	public static void MusicPlayer_Resume() {
		MusicPlayer.getInstance().resume();
	}

	public static void MusicPlayer_Pause() {
		MusicPlayer.getInstance().pause();
	}

	public static void MusicPlayer_SetShuffleMode(boolean shuffleSound) {
		MusicPlayer.getInstance().setShuffleMode(shuffleSound);
	}

	public static void MusicPlayer_RewindPlay() {
		MusicPlayer.getInstance().restart();
	}

	public static void MusicPlayer_BeforeSongPlay() {
		MusicPlayer.getInstance().playPrevious();
	}

	public static void MusicPlayer_NextSongPlay() {
		MusicPlayer.getInstance().playNext();
	}

	public static boolean MusicPlayer_IsPlay(String fileName) {
		return MusicPlayer.getInstance().isPlaying(fileName);
	}

	public static void MusicPlayer_Play(String fileName, int vol) {
		MusicPlayer.getInstance().playSound(fileName, vol);
	}

	public static void MusicPlayer_Stop(String fileName) {
		MusicPlayer.getInstance().stopSound(fileName);
	}
	
	public static void PlayWakeupSound() {
		MusicPlayer.getInstance().playWakeSound();
	}

	public static void MusicPlayer_StopAll() {
		MusicPlayer.getInstance().stopAll();
	}

	public static void MusicPlayer_SetPlayMode(int mode) 	{
		MusicPlayer.getInstance().setPlayMode(mode);
	}

	public static void MusicPlayer_CleanUp() {
		MusicPlayer.getInstance().reset();
	}

	public static void MusicPlayer_Release(String fileName) 	{
		MusicPlayer.getInstance().removeTrack(fileName);
	}

	public static void MusicPlayer_ReadySound(String fileName) {
		MusicPlayer.getInstance().addTrack(fileName);
	}

	public static int MusicPlayer_GetPlayTime(String fileName) {
		return MusicPlayer.getInstance().getPosition(fileName);
	}

	public static int MusicPlayer_GetDuration(String fileName) {
		return MusicPlayer.getInstance().getDuration(fileName);
	}
		
	private static int PPSendMessage(int type, long id, long value)	{ 
		// When the network flag is off, 1 is returned without contacting BrareNoManager; otherwise
		// BrareNoManager's result is passed through.
		return !NetworkIsOn() ? 1 : BrareNoManager.getInstance().sendMessage(type, id, value);
	}
	
	private static void PPSendGetStorageData(String key, int index, long membernumber)	{
		// The index is narrowed to short, so values outside −32768..32767 wrap; for example 40000
		// becomes −25536.
		BrareNoManager.getInstance().getStorage((short)index, membernumber, key);
	}
	private static void PPSendSetStorageData(String encodeData, byte[] str, int index)	{
		try {
			// ISO-8859-1 maps every byte to one char unchanged
			BrareNoManager.getInstance().setStorage((short)index, encodeData, new String(str, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void EndKeylist()	{
		BrareNoManager.getInstance().endKeyList();
	}
	
	public static void UnChangeUserData()	{
		BrareNoManager.getInstance().syncPendingKeys();
	}
	
	public static void ChangeUserData()	{		
		BrareNoManager.getInstance().syncLoadedKeys();
	}
	
	public static void SetKeylist(String key)	{
		BrareNoManager.getInstance().addPendingKey(key);
	}
	
	private static void PPBuyItem(String key)	{
		LOG("PPBuyItem(String productID) = "+key);
		BrareNoManager.getInstance().buyItem(key);
	}
	
	private static void PPrestoreCompletedPurchases()	{
		BrareNoManager.getInstance().refreshPurchases();
	}
		
	/**
	 * Reads MainActivity's static connectivity flag; PPSendMessage and PPSendGetPT check it before
	 * any network request.
	 */
	private static boolean NetworkIsOn()	{
		return MainActivity.networkConnected;
	}
	
	private static int PPGetLoginState()	{
		return BrareNoManager.getInstance().getState();
	}
	
	private static void PPSendGetPT(String url)	{
		// When offline, the request is dropped with no failure callback to native code.
		if (NetworkIsOn()) {
			BrareNoManager.getInstance().downloadStorageItem(url);
		}
	}
	
	private static void PPSendSaveDatas(String key, String groupKey, byte[] keyList, byte[] encodeData)	{
		try {
			// Both byte arrays become Strings char-for-char, and groupKey is passed third, after
			// the key list.
			BrareNoManager.getInstance().saveStorageItem(key, new String(keyList, "ISO-8859-1"), groupKey, new String(encodeData, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	private static void GLSwapBuffers() {
		// Does nothing until setListener supplies a listener; passing null turns it off again.
		if (listener != null) {
			listener.onSwapBuffers();
		}
	}
	
	/**
	 * There is one static listener, and each setListener call replaces the previous one.
	 */
	private static SwapListener listener;

	public static void setListener(SwapListener listener) {
		Natives.listener = listener;
	}

	public interface SwapListener {
		public void onSwapBuffers();
	}

	
	
	public static void NativeTouchInit() {
		// Despite the Native prefix, this runs in Java and only resets MainActivity's touch
		// tracker.
		MainActivity.resetTouchTracker();
	}
	
	private static void TouchInit() 	{
	}		
	
	
}
