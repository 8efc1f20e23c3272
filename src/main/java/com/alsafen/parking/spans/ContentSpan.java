/*
 * Wraps any object in a span so it can be attached to text and later read back from a TextView,
 * filtered by class.
 */
package com.alsafen.parking.spans;

import android.widget.TextView;

import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

public class ContentSpan {

	private final Object content;

	public ContentSpan(Object content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}

	public static Object getContent(TextView tv) {
		return getContent(tv, Object.class);
	}

	/**
	 * Only the first ContentSpan in the text is consulted; the result is null when there is none
	 * or when BaseUtils.isInstanceOf rejects its content for cl.
	 */
	public static <T> T getContent(TextView tv, Class<T> cl) {
		ContentSpan cs = Utils.findFirstSpanOf(tv.getText(), ContentSpan.class);
		Object o = null;
		if (cs != null) {
			o = cs.getContent();

			if (!BaseUtils.isInstanceOf(o, cl))
				o = null;
		}

		return (T) o;
	}
}
