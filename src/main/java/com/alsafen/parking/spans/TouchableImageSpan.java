/*
 * Draws one of two drawables in place of its character, switching to the pressed one while a touch
 * is down, and records where it last drew. getSize reserves the current drawable's width and sets
 * the line's font metrics to its height, shifted by vShift. draw places the icon at x, or at the
 * clip's right edge with ALIGN_OPPOSITE, then stores that rectangle for getClipBounds. Touch and
 * focus-loss events flip the pressed state through setPressed, which invalidates the TextView so
 * it redraws. Both drawables need bounds set beforehand, since size and position come only from
 * getBounds.
 */
package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsafen.parking.App;
import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.spans.i.ITouchable;

/**
 * An icon in place of its character, drawn pressed while a touch is down on it. It reports the
 * rectangle it last drew, so that a tap on it reaches the clickable span on the same character.
 */
public class TouchableImageSpan extends ReplacementSpan implements ITouchable, IBounds {

	protected Drawable dReleased;
	protected Drawable dPressed;

	private boolean pressed = false;
	private int vShift = 0;
	private Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
	private Rect clipRect = null;

	public TouchableImageSpan(Drawable released) {
		// With one drawable for both states, a press changes nothing visible, though it still
		// triggers a redraw.
		this(released, released);
	}

	public TouchableImageSpan(Drawable released, Drawable pressed) {
		dReleased = released;
		dPressed = pressed;
	}

	/** Moves the icon down by dp. */
	public TouchableImageSpan setVShift(int dp) {
		vShift = App.self.scaler.densityScaleIt(dp);
		return this;
	}

	/** ALIGN_OPPOSITE puts the icon at the right edge. */
	public TouchableImageSpan setAlign(Layout.Alignment align) {
		this.align = align;
		return this;
	}

	private Drawable current() {
		return pressed ? dPressed : dReleased;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect b = current().getBounds();
		if (fm != null) {
			// For a height of 48 and vShift of 6, ascent is -42 and descent 6: the icon spans 42
			// px above the baseline and 6 below, matching iconTop in draw.
			fm.ascent = fm.top = vShift - b.height();
			fm.descent = fm.bottom = vShift;
		}
		// If the two drawables differ in size, the reserved width follows whichever one is current
		// when the text is measured.
		return b.width();
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable d = current();
		Rect b = d.getBounds();
		// For example, with a clip right edge of 720 and a width of 48, the icon starts at 672.
		int left = align == Layout.Alignment.ALIGN_OPPOSITE ? canvas.getClipBounds().right - b.width() : (int) x;
		int iconTop = y - b.height() + vShift;
		canvas.save();
		canvas.translate(left, iconTop);
		d.draw(canvas);
		canvas.restore();
		// Stays null until the first draw, and afterwards always describes the latest draw.
		clipRect = new Rect(left, iconTop, left + b.width(), iconTop + b.height());
	}

	@Override
	public Rect getClipBounds() {
		return clipRect;
	}

	private void setPressed(TextView tv, boolean yes) {
		// Only a real change invalidates, so repeated DOWN or UP events cause no extra redraws.
		if (pressed != yes) {
			pressed = yes;
			tv.invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(widget, true);
				// Only ACTION_DOWN returns true. UP and CANCEL release the icon and fall through
				// to return false.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(widget, false);
				break;
		}
		return false;
	}

	@Override
	public void onFocusLose(TextView widget, Spannable buffer, MotionEvent event) {
		setPressed(widget, false);
	}
}
