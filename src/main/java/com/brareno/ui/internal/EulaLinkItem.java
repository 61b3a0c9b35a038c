/*
 * Describes a label-and-link entry for the PPLabelLinkItem widget as three resource ids, with an
 * optional override label, and lets Android pass it between components as a Parcelable.
 * writeToParcel and the CREATOR write and read the same three ints in the same order (label,
 * override, url), so the three-argument constructor rebuilds an equal item on the receiving side.
 */
package com.brareno.ui.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.ui.widget.PPLabelLinkItem;

public class EulaLinkItem implements Parcelable, PPLabelLinkItem {
	private int labelRes;
	private int urlRes;

	// -1 means no override; the plain label is used instead
	private int overrideLabelRes = -1;

	/**
	 * Stores -1 as the override, so getEffectiveLabelRes falls back to labelRes.
	 */
	public EulaLinkItem(int labelRes, int urlRes) {
		this(labelRes, -1, urlRes);
	}

	public EulaLinkItem(int labelRes, int overrideLabelRes, int urlRes) {
		this.labelRes = labelRes;
		this.overrideLabelRes = overrideLabelRes;
		this.urlRes = urlRes;
	}

	/**
	 * Example: new EulaLinkItem(a, b, u) yields b, while new EulaLinkItem(a, u) yields a.
	 */
	public final int getEffectiveLabelRes() {
		return overrideLabelRes != -1 ? overrideLabelRes : labelRes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The interface getter always returns the base label, even when an override is set; callers
	 * that want the override must use getEffectiveLabelRes.
	 */
	@Override
	public int getLabelRes() {
		return labelRes;
	}

	@Override
	public int getUrlRes() {
		return urlRes;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match readFromParcel; swapping two writes would silently swap the
		// fields after unparcelling.
		dest.writeInt(labelRes);
		dest.writeInt(overrideLabelRes);
		dest.writeInt(urlRes);
	}

	public static final Parcelable.Creator<EulaLinkItem> CREATOR = new Parcelable.Creator<EulaLinkItem>() {
		@Override
		public EulaLinkItem createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		@Override
		public EulaLinkItem[] newArray(int len) {
			return newArrayOf(len);
		}

		private EulaLinkItem readFromParcel(Parcel src) {
			int labelRes = src.readInt();
			int overrideLabelRes = src.readInt();
			int urlRes = src.readInt();
			return new EulaLinkItem(labelRes, overrideLabelRes, urlRes);
		}

		private EulaLinkItem[] newArrayOf(int len) {
			return new EulaLinkItem[len];
		}
	};
}
