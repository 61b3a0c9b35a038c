/*
 * Immutable value handed to a toast: all four fields are final and set once by the constructor,
 * with no checks on null or empty values.
 */
package com.brareno.ui.internal;

/**
 * What one toast shows: an icon resource, the message, an optional image URL that replaces the
 * icon once loaded, and whether the "new" mark is shown.
 */
public class ExtendedToastInfo {
	public final int iconResId;
	public final String message;
	public final String imageUrl;
	public final boolean showNewMark;

	public ExtendedToastInfo(int iconResId, String message, String imageUrl, boolean showNewMark) {
		this.iconResId = iconResId;
		this.message = message;
		this.imageUrl = imageUrl;
		this.showNewMark = showNewMark;
	}
}
