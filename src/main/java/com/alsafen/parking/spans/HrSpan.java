/*
 * Replaces its text with a horizontal rule that takes no width in the line. The rule is black
 * unless setColor changes it, and it is drawn across the whole canvas.
 */
package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.alsafen.parking.App;

public class HrSpan extends ReplacementSpan {

	private int strokeWidth = App.self.scaler.densityScaleIt(2.5F);
	private int color = Color.BLACK;

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float left, int top, int baseline, int bottom, Paint paint) {

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		// The y position is midway between the line's top and bottom, in integer math, so an odd
		// sum rounds down. The line spans x 0 to the full canvas width rather than the span's own
		// bounds.
		float y = (top + bottom) / 2;
		canvas.drawLine(0, y, canvas.getWidth(), y, paint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

		// Zero width, so the span adds no horizontal space in the line.
		return 0;
	}

	public int getColor() {
		return color;
	}

	public HrSpan setColor(int color) {
		this.color = color;
		return this;
	}


}
