/*
 * Reserves vertical space for an LmSpan found in its range, and draws nothing itself. getSize
 * copies the paint's font metrics into fm. If the covered text carries an LmSpan, it raises the
 * top using the larger of that span's layout height and height. The returned width is the measured
 * width of the covered text.
 */
package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.alsafen.parking.utils.Utils;

public class MultiLinesSpan extends ReplacementSpan {

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

		// fm can be null when only the width is wanted, so metrics are changed only when the
		// layout passes them in.
		if (fm != null) {
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			fm.top = pfm.top;
			fm.ascent = pfm.ascent;
			fm.descent = pfm.descent;
			fm.bottom = pfm.bottom;
			LmSpan lmSpan = Utils.findFirstSpanOf(text.subSequence(start, end), LmSpan.class);
			if (lmSpan != null) {
				int height = lmSpan.getLayoutHeight();
				if (height < lmSpan.getHeight()) {
					height = lmSpan.getHeight();
				}
				// With a paint top of -20, a bottom of 5 and a height of 100, this gives 5 - (-20
				// + 100) = -75, so the line reaches 75 px above the baseline.
				fm.top = fm.bottom - (fm.top + height);
			}
		}
		return getSize(paint, text, start, end);
	}

	/**
	 * Draws nothing; the span only affects measurement.
	 */
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {


	}

	private int getSize(Paint paint, CharSequence text, int start, int end) {
		return getSize(paint, text.subSequence(start, end).toString());
	}

	private int getSize(Paint paint, CharSequence text) {
		return (int) (paint.measureText(text.toString()));
	}

}
