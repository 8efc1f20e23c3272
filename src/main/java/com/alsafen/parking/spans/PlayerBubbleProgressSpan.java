/*
 * Draws a media progress bar with the remaining time to its right, and takes no width in the text.
 * setProgress stores the fraction played and the formatted remaining time. draw places the text
 * against the right edge of the canvas clip, draws a light grey rounded bar and overlays the
 * played part with a blue gradient. Each draw records the bar rectangle, which getClipBounds
 * exposes enlarged vertically.
 */
package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.text.style.ReplacementSpan;
import android.util.Pair;

import com.alsafen.parking.App;
import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.utils.SerializableRectF;
import com.alsafen.parking.utils.Utils;

import java.io.Serializable;

public class PlayerBubbleProgressSpan extends ReplacementSpan implements IBounds, Serializable {

	private int position = 0;
	private int duration = 0;	

	private float progress;
	private CharSequence txt = "00:00";

	private int mTextSize = App.self.scaler.densityScaleIt(14.0F);
	private int mBarHeight = App.self.scaler.densityScaleIt(6.0F);
	private int mPadding = App.self.scaler.densityScaleIt(12.0F);	

	final int upDownClickMarging = App.self.scaler.densityScaleIt(5.0F); 

	private SerializableRectF rect = null;

	/**
	 * Converts milliseconds to mm:ss, with negative values clamped to 0. For example, 125000 ms is
	 * 125 s, which is 2 min 5 s, shown as 02:05. Minutes are not capped, so 6000000 ms shows
	 * 100:00.
	 */
	private static CharSequence formatDuration(int time) {

		if (time < 0)
			time = 0;

		StringBuilder sb = new StringBuilder();

		time /= 1000;
		int min = time / 60;
		time -= (min * 60);

		if (min < 10)
			sb.append('0');

		sb.append(Integer.toString(min));
		sb.append(':');

		if (time < 10)
			sb.append('0');

		sb.append(Integer.toString(time));

		return sb;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// Zero width: the bar is sized from the canvas clip in draw, not reserved in the line.
		return 0;
	}

	private void setFont(Paint paint) {
		paint.setTextSize(mTextSize);

		paint.setFakeBoldText(false);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float left,
			int top, int baseline, int bottom, Paint paint) {

		canvas.save();

		try {

			setFont(paint);
			final int lightGrey = Color.LTGRAY;
			final int grey = Color.DKGRAY;
			paint.setColor(lightGrey);
			int w = (int) paint.measureText(txt.toString());
			Rect clipBounds = canvas.getClipBounds();
			// The text is right-aligned, leaving mPadding to the clip's right edge; the bar ends
			// one pixel plus another mPadding before the text.
			int textLeft = clipBounds.right - w - mPadding;
			// The bar starts at x 0, is mBarHeight tall, and its bottom sits on the baseline.
			rect = new SerializableRectF(0, baseline - mBarHeight, textLeft - 1 - mPadding, baseline);

			float rx = rect.height() / 2;
			float ry = rx;
			canvas.drawRoundRect(
					rect, rx, ry, paint);

			paint.setColor(grey);

			canvas.drawText(txt, 0, txt.length(), textLeft, baseline, paint);

			// progress chunk

			LinearGradient gradient = new LinearGradient(rect.left, rect.top,
					rect.right, rect.bottom, Color.argb(255, 0x00, 0x00, 0x99), Color.argb(255, 0x33, 0x99, 0xcc), Shader.TileMode.MIRROR);

			// The gradient overlay is skipped when progress is zero or negative.
			boolean displayProgress = progress > 0f;

			if (displayProgress) {

				paint.setColor(Color.WHITE);
				paint.setShader(gradient);

				RectF progressRect = new RectF(rect);
				// Scaling right gives the played width only because the bar starts at x 0;
				// progress 0.25 on a 400 px bar clips at x 100.
				progressRect.right *= progress;

				// Drawing the full rounded bar through this clip keeps its rounded left end while
				// cutting the gradient off square at the played point.
				canvas.clipRect(progressRect, Region.Op.INTERSECT);

				canvas.drawRoundRect(rect, rx, ry, paint);

			}
		} finally {
			canvas.restore();
		}
	}

	public PlayerBubbleProgressSpan setProgress(Pair<Integer, Integer> p) {
		// The pair is read as first = duration and second = position.
		return setProgress(p.second, p.first);
	}

	public PlayerBubbleProgressSpan setProgress(int pos, int dur) {

		// A duration of 0 yields progress 0 instead of dividing by zero.
		progress = dur == 0 ? 0 : ((float) pos) / dur;

		position = pos;
		duration = dur;

		// Shows the time remaining; for pos 30000 and dur 95000 that is 65000 ms, shown as 01:05.
		txt = formatDuration(dur - pos);

		return this;
	}

	public SerializableRectF getBarRect() {
		return rect;
	}

	@Override
	public Rect getClipBounds() {

		// Converts the bar recorded by the last draw; the null check covers the case where toRect
		// yields no rectangle.
		Rect r = Utils.toRect(getBarRect());
		if (r != null) {
			// widen the touch area above and below the bar
			r.top -= upDownClickMarging;
			r.bottom += upDownClickMarging;
		}

		return r;
	}

}
