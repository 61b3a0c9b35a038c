/*
 * Input filter that removes whitespace from each inserted range of text before it enters an edit
 * field.
 */
package com.brareno.ui.internal;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops whitespace from typed or pasted text (e-mail addresses and nicknames).
 */
public class NonSpaceInputFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = null;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (Character.isWhitespace(c)) {
				// The builder starts at the first whitespace with the text before it, so "a b"
				// becomes "a" and then "ab", which is returned.
				if (kept == null) {
					kept = new StringBuilder(source.subSequence(start, i));
				}
			} else if (kept != null) {
				kept.append(c);
			}
		}
		// null keeps the source as it is
		return kept == null ? null : kept.toString();
	}
}
