package com.alsafen.parking.spans.i;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A click target: a ClickableSpan, or any span that takes clicks.
 */
public interface IClickable {

	void onClick(View widget);

	/** The span itself, as it stands in the text. */
	default Object getSpan() {
		return this;
	}

	default boolean handlesLongClick() {
		return this instanceof ILongClickable;
	}

	/** null stays null, an IClickable stays as it is, any other ClickableSpan is wrapped. */
	static IClickable from(final ClickableSpan span) {
		if (span == null || span instanceof IClickable)
			return (IClickable) span;
		return new IClickable() {
			@Override
			public void onClick(View widget) {
				span.onClick(widget);
			}

			@Override
			public Object getSpan() {
				return span;
			}
		};
	}
}
