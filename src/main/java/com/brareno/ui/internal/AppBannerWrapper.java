/*
 * Pairs an AppBanner model with the PPUrlImage that shows it, as two public, mutable fields with
 * no behaviour of their own.
 */
package com.brareno.ui.internal;

import com.brareno.core.model.AppBanner;
import com.brareno.ui.widget.image.PPUrlImage;

public class AppBannerWrapper {
	public AppBanner banner;
	public PPUrlImage image;

	public AppBannerWrapper(final AppBanner banner, final PPUrlImage image) {
		this.banner = banner;
		this.image = image;
	}
}
