package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;

import com.alsafen.parking.App;

/**
 * A pill border around its text, as HelpTaglistRoundedBorder draws it, that can sit at the right
 * edge shifted left, or be hidden: then it takes no room and reports no bounds.
 */
public class RoundedBorderSpan extends HelpTaglistRoundedBorder {

	private Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
	private int lShift = 0;
	private boolean hidden = false;

	public static RoundedBorderSpan newBlueBorder() {
		return new RoundedBorderSpan(0xff1565c0);
	}

	public RoundedBorderSpan(int borderColor) {
		super(borderColor);
	}

	@Override
	public RoundedBorderSpan setTopMargin(int i) {
		super.setTopMargin(i);
		return this;
	}

	public RoundedBorderSpan setAlign(Layout.Alignment align) {
		this.align = align;
		return this;
	}

	/** With ALIGN_OPPOSITE: dp left of the right edge. */
	public RoundedBorderSpan setLShift(int dp) {
		lShift = App.self.scaler.densityScaleIt(dp);
		return this;
	}

	public RoundedBorderSpan setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return hidden ? 0 : super.getSize(paint, text, start, end, fm);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float left, int top, int baseline, int bottom, Paint paint) {
		if (hidden) {
			clipRect = null;
			return;
		}
		if (align == Layout.Alignment.ALIGN_OPPOSITE)
			left = canvas.getClipBounds().right - lShift - super.getSize(paint, text, start, end, null);
		super.draw(canvas, text, start, end, left, top, baseline, bottom, paint);
	}
}
