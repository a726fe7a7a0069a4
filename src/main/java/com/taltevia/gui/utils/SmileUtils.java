package com.taltevia.gui.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * Chat text as a Spannable. The app ships no smiley images, so the text is returned unchanged.
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text) {
		// null becomes an empty Spannable, so the result is never null.
		return Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
	}
}
