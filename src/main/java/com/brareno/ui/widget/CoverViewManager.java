/*
 * Keeps at most one popup banner window at a time and shows it over the current activity. The
 * constructor decodes a bundled image and, unless the banner type is NONE, posts a server request
 * whose callbacks store the banner data and may swap in a downloaded image. setPopupBannerVisible
 * creates, keeps, recreates or dismisses the window. checkCoverViewCanPopuped uses the fetched
 * data to decide whether a window may be created.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.CoverView;
import com.brareno.core.internal.model.CoverViewWrapper;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

public class CoverViewManager {

	public PPCoverViewWindow coverViewWindow = null;
	public CoverView coverViewData = null;
	public Bitmap coverViewImage = null;
	/**
	 * Set by both server callbacks, on success or on error; while it is false the banner check
	 * lets a window be created.
	 */
	private boolean coverViewDataCallCompleted = false;
	/**
	 * Stays true only until the first window is created, and is passed to that window's
	 * constructor.
	 */
	private boolean stateFirst = true;
	public boolean stateShowed = false;
	
	public CoverViewManager() {
		init();
	}

	/**
	 * Returns true while the request is unfinished. Afterwards it returns true only when data
	 * arrived, the banner's appId differs from the configured one, and the configured appId is not
	 * in the exclusion list.
	 */
	private boolean checkCoverViewCanPopuped() {
		if (!coverViewDataCallCompleted) {
			// 데이터 아직 받아오지 못했음
			return true;
		} else if (coverViewData != null
				&& coverViewData.getAppId() == PPCore.getInstance()
						.getConfig().appId) {
			// 데이터 정상적으로 받아왔으나, 배너의 appId와 활성화된 appId가 동일
			return false;
		} else if (coverViewData != null && isAmIExcludeApp()) {
			// 데이터 정상적으로 받아왔으나, 띄우고자 하는 앱이 배너에 명시된 제외 대상 앱인 경우
			return false;
		}
		// 배너 데이터가 없으면 띄우지 않는다
		return coverViewData != null;
	}

	/**
	 * Does nothing if a window already exists or the check fails, so repeated calls never stack
	 * windows.
	 */
	private void createWindow(Activity parent) {
		if (coverViewWindow == null) {
			if (checkCoverViewCanPopuped()) {
				View contentView = LayoutInflater
						.from(parent.getApplicationContext())
						.inflate(R.layout.aB, null);
				coverViewWindow = new PPCoverViewWindow(parent,
						contentView, coverViewImage, stateFirst);
				stateFirst = false;
			}
		}
	}

	/**
	 * The reference is cleared in finally even when dismiss throws, so the next createWindow
	 * builds a new window.
	 */
	private void destroyWindow() {
		if (coverViewWindow != null) {
			try {
				coverViewWindow.dismiss();
			} catch (Exception e) {
			} finally {
				coverViewWindow = null;
			}
		}
	}

	/**
	 * Spaces are removed before splitting on commas, so "12, 34" gives "12" and "34". A configured
	 * appId of 34 then matches as the decimal string "34".
	 */
	private boolean isAmIExcludeApp() {
		boolean responce = false;
		String[] excludeApps = coverViewData.getExcludeApps().replace(" ", "")
				.split(",");
		String myAppId = Long.toString(PPCore.getInstance().getConfig().appId);
		for (String excludeApp : excludeApps) {
			if (myAppId.equals(excludeApp)) {
				responce = true;
				break;
			}
		}
		return responce;
	}

	public void init() {
		// The bundled image is decoded first, so a window created before any download finishes
		// still has content.
		coverViewImage = BitmapFactory.decodeResource(PPCore.getInstance()
				.getCtx().getResources(), R.drawable.aI);

		// 팝업 배너 자동 노출이 아닌 설정일 경우는, 웹 서버와 통신하지 않는다.
		if (PPCore.getInstance().getConfig().optionalConfig.popupBannerType == PPConfig.PopupBannerType.NONE) {
			return;
		}

		// 서버로부터 팝업 배너 정보를 가져오기
		PPCore.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				String popupBannerType = PPCore.getInstance().getConfig().optionalConfig.popupBannerType.toString();
				PPCore.getInstance().getPopupBanner(popupBannerType,
						new ApiCallbackAdapter<CoverViewWrapper>() {
							public void onError(Throwable t) {
								// Once the call is marked complete with no data, the check returns
								// false from then on, so no window is created.
								coverViewDataCallCompleted = true;
								Utility.Log.debug("pplus", "getPopupBanner error: " + t.toString());
							};

							public void onSuccess(
									final CoverViewWrapper result) {
								coverViewData = result.getCoverViewData();
								coverViewDataCallCompleted = true;
								if (coverViewData != null) {
									String url = coverViewData.getImgPath1();
									if (url != null && url.length() > 0) {
										// The appId is appended as a query parameter; for example,
										// a path ending "?b=7" becomes "?b=7&from_app=42" for
										// appId 42.
										url += "&from_app=";
										url += PPCore.getInstance()
												.getConfig().appId;
										ImageGetter.getImage(new ImageCallbackAdapter() {

													@Override
													public void onError(Throwable t) {
														Utility.Log.debug("pplus",
																		"coverview image download error: "
																				+ t.toString());
													}
													public void onLoad(Bitmap coverviewImage) {
														// Stored so that windows created later use it. An
														// existing window is updated only if the banner is
														// still allowed.
														coverViewImage = coverviewImage;
														try {
															if (coverViewWindow != null && checkCoverViewCanPopuped()) {
																coverViewWindow.setContentImage(coverViewImage);
															}
														} catch (Exception e) {
														}
													}
												}, url, false);
									}
								}
							}
						});
			}
		});
	}

	public void setPopupBannerVisible(Activity activity, boolean isVisible) {

		// 팝업 배너 자동 노출이 아닌 설정일 경우는, 자동 노출 하지 않는다
		if (PPCore.getInstance().getConfig().optionalConfig.popupBannerType == PPConfig.PopupBannerType.NONE) {
			return;
		}
		
		if ( isVisible) { 
			if ( coverViewWindow != null ) {
				// Windows are matched by activity class name. With the same class and a finishing
				// parent, the old reference is dropped and a new window is made; with the same
				// class otherwise, the window is kept; with another class, the window is dismissed
				// and replaced.
				if ( activity.getClass().getName().equals(coverViewWindow.getParentActivity().getClass().getName()) ) {
					if ( coverViewWindow.getParentActivity().isFinishing() == true ) {
						coverViewWindow = null;
						createWindow( activity );
					}						
				} else {
					destroyWindow();
					createWindow( activity );
				}
			} else {
				createWindow( activity );
			}
		} else {
			destroyWindow();
		}

	}

}
