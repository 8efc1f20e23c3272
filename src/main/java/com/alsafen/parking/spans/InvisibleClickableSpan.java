/*
 * Base for clickable text regions that keep the look of plain text, where a long click does the
 * same as a click. Subclasses supply onClick.
 */
package com.alsafen.parking.spans;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alsafen.parking.spans.i.IClickable;
import com.alsafen.parking.spans.i.ILongClickable;

import java.io.Serializable;

public abstract class InvisibleClickableSpan extends ClickableSpan implements
		ILongClickable, IClickable, Serializable {

	/**
	 * Left empty so the text keeps its own paint, without the link color and underline that
	 * ClickableSpan applies by default.
	 */
	@Override
	public void updateDrawState(final TextPaint ds) {
	}

	@Override
	public void onLongClick(View widget) {
		
		onClick(widget);
		
	}
	
	
}
