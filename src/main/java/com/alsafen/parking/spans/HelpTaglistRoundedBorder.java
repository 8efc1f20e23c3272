/*
 * Draws its text as a pill-shaped tag with a colored border, and shows a pressed look while
 * touched. getSize and draw both apply the same text size and light sans-serif typeface, so the
 * width reserved for layout matches the width drawn. draw also records the pill's bounds for
 * getClipBounds, which stays null until the first draw. The look depends on two flags: pressed,
 * set by touch events, and checked, set by the caller. When exactly one is true the pill is filled
 * with white text; otherwise its inside is white with black text.
 */
package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsafen.parking.App;
import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.spans.i.ITouchable;
import com.alsafen.parking.utils.Utils;

public class HelpTaglistRoundedBorder extends ReplacementSpan implements ITouchable, IBounds {	

	private int mBorderColor;
	private int mTextColor;
	private int mFillColor;

	/**
	 * Dimensions are converted from density-independent units through the app scaler when the span
	 * is built; the setters below convert their arguments the same way.
	 */
	private int mPadding = App.self.scaler.densityScaleIt(16.0F);
	private int mTopMargin = App.self.scaler.densityScaleIt(0.0F);
	private int mBottomMargin = App.self.scaler.densityScaleIt(20.0F);
	private int mTextSize = App.self.scaler.densityScaleIt(22.0F);
	private int mTextTopOffset = App.self.scaler.densityScaleIt(-40.0F);
	private int mDescent = mBottomMargin;
	/**
	 * Pill height in pixels; draw uses it for the rectangle and halves it for the corner radius.
	 */
	private int mHeight = App.self.scaler.densityScaleIt(50.0F);
	
	private boolean pressed = false;	
	protected boolean checked = false;
	/**
	 * Inset for the inner white fill, in raw pixels and not density-scaled; this many pixels of
	 * border color stay visible on each side.
	 */
	static final int borderWeight = 2;
	
	Rect clipRect = null;
	
	
	public static HelpTaglistRoundedBorder newMagentaBorder() {
		return new HelpTaglistRoundedBorder(0xffe60685);
	}	
	
	public HelpTaglistRoundedBorder(int borderColor) {
		this(borderColor, borderColor, 0xffffffff);
	}
	
	/**
	 * Invalidates the TextView only when the pressed state actually changes, so repeated events
	 * with the same state cause no redraw.
	 */
	private void setPressed(TextView tv, boolean yes) {
		if(pressed != yes) {
			pressed = yes;
			tv.invalidate();
		}		
	}

	public HelpTaglistRoundedBorder(int borderColor, int textColor, int fillColor) {
		mBorderColor = borderColor;	
		mTextColor = textColor;
		mFillColor = fillColor;
	}
	
	/**
	 * Both getSize and draw must call this before measuring, or the measured width will not match
	 * the width drawn.
	 */
	private void setTA(Paint paint) {
		paint.setTextSize(mTextSize);
		paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}	
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float left, int top, int baseline, int bottom, Paint paint) {
		
		// Wrapping save and restore in try/finally returns the canvas to its prior state even if
		// drawing throws.
		canvas.save();
		try {
			
			setTA(paint);
			
			float width = paint.measureText(text.subSequence(start, end).toString());
			// The pill runs from left to left plus text width plus padding on both sides, the same
			// width getSize reports. For example, 100 px of text with 16 px padding gives a 132 px
			// wide rectangle, mHeight - 1 pixels tall below top + mTopMargin.
			RectF rect = new RectF(left, top + mTopMargin, width + left + mPadding * 2, top + mHeight - 1 + mTopMargin);
			paint.setColor(mBorderColor);
			// A radius of half the height makes both ends semicircular.
			float rx = rect.height() / 2;
			float ry = rx;
			
			canvas.drawRoundRect(rect, rx, ry, paint);
			
			// Saved so getClipBounds reports the area of the last draw.
			clipRect = Utils.toRect(rect);
			
			// filled look when exactly one of pressed/checked is set
			boolean highlighted = pressed != checked;
			// Insetting by borderWeight and filling white leaves a ring of border color. The
			// radius is recomputed from the smaller height so the inner ends stay round.
			if(!highlighted) {				
				int bw = borderWeight;
				rect.left += bw;
				rect.top += bw;
				rect.bottom -= bw;
				rect.right -= bw;
				rx = rect.height() / 2;
				ry = rx;
				paint.setColor(Color.WHITE);	        
		        canvas.drawRoundRect(rect, rx, ry, paint);
		    }
			
			paint.setStrokeWidth(1);
			paint.setColor(highlighted ? Color.WHITE : Color.BLACK);
			// Text starts after the left padding and is shifted from the baseline by mTopMargin
			// plus mTextTopOffset. With the defaults at density 1 that is 0 + (-40), so it is
			// drawn 40 px above the line's baseline.
			canvas.drawText(text, start, end, left + mPadding, baseline + mTopMargin + mTextTopOffset, paint);
		} finally {
			canvas.restore();
		}
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		setTA(paint);
		// Reserved width is the measured text plus padding on both sides; fm is not touched, so
		// the line height comes from the text itself.
		return (int) (paint.measureText(text.subSequence(start, end).toString()) + mPadding + mPadding);
	}

	@Override
	public void onFocusLose(TextView tv, Spannable buffer, MotionEvent event) {
		setPressed(tv, false);
	}

	/**
	 * ACTION_DOWN sets pressed and returns true to claim the gesture; ACTION_UP clears it but
	 * returns false. Any other action changes nothing, and onFocusLose also clears the pressed
	 * state.
	 */
	@Override
	public boolean onTouchEvent(TextView tv, Spannable buffer, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(tv, true);
			return true;
		case MotionEvent.ACTION_UP:
			setPressed(tv, false);			
			break;
		}
		
		return false;
	}

	/**
	 * Each setter scales its argument through the app scaler and returns this for chaining; the
	 * new value takes effect on the next measure or draw.
	 */
	public HelpTaglistRoundedBorder setPadding(int i) {
		mPadding = App.self.scaler.densityScaleIt(i);
		return this;
	}

	public HelpTaglistRoundedBorder setTopMargin(int i) {
		mTopMargin = App.self.scaler.densityScaleIt(i);
		return this;
	}

	public HelpTaglistRoundedBorder setBottomMargin(int i) {
		mBottomMargin = App.self.scaler.densityScaleIt(i);
		return this;
	}

	public HelpTaglistRoundedBorder setTextTopOffset(int i) {
		mTextTopOffset = App.self.scaler.densityScaleIt(i);
		return this;
	}		

	public HelpTaglistRoundedBorder setDescent(int i) {
		mDescent = App.self.scaler.densityScaleIt(i);		
		return this;
	}

	@Override
	public Rect getClipBounds() {
		return clipRect;
	}	
	
	public boolean isChecked() {
		return checked;
	}	
	
	/**
	 * Does not invalidate any view, so the new look appears on the next redraw.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}		
	
}
