package com.alsafen.parking.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.spans.i.ITouchable;

/**
 * An image of a given side, with its text beside it in up to a number of lines, drawn at the start of
 * its paragraph (the text itself is left to a MultiLinesSpan, which reserves the height). The image
 * may come later; until then its square stays empty. A tap on the image or on the text runs its
 * callback.
 */
public class LmSpan implements LeadingMarginSpan, ITouchable, IBounds {

	private final int lines;
	private final int side;
	private final Runnable onImageClick, onTextClick;

	private Drawable drawable = null;
	private String imageUrl = null;
	private int layoutHeight = 0;
	private Rect bounds = null, imageRect = null;

	private LmSpan(int lines, int side, Runnable onImageClick, Runnable onTextClick) {
		this.lines = lines;
		this.side = side;
		this.onImageClick = onImageClick;
		this.onTextClick = onTextClick;
	}

	/** A span whose image, of side px, is set later. */
	public static LmSpan createFromFutureImageSize(int lines, int side, Runnable onImageClick, Runnable onTextClick) {
		return new LmSpan(lines, side, onImageClick, onTextClick);
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** The height of the text beside the image, as last drawn. */
	public int getLayoutHeight() {
		return layoutHeight;
	}

	/** The image's height. */
	public int getHeight() {
		return side;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return 0;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start,
			int end, boolean first, Layout layout) {
		Spanned sp = (Spanned) text;
		if (start != sp.getSpanStart(this))
			return;
		int gap = side / 10;
		if (drawable != null) {
			c.save();
			c.translate(x, top);
			drawable.draw(c);
			c.restore();
		}
		String title = text.subSequence(start, sp.getSpanEnd(this)).toString().trim();
		StaticLayout sl = StaticLayout.Builder.obtain(title, 0, title.length(), new TextPaint(p), Math.max(layout.getWidth() - side - gap, 1))
				.setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();
		layoutHeight = sl.getHeight();
		c.save();
		c.translate(x + side + gap, top);
		sl.draw(c);
		c.restore();
		imageRect = new Rect(x, top, x + side, top + side);
		bounds = new Rect(x, top, layout.getWidth(), top + Math.max(side, layoutHeight));
	}

	@Override
	public Rect getClipBounds() {
		return bounds;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Rect r = imageRect;
			Runnable action = r != null && r.contains((int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX(),
					(int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY()) ? onImageClick : onTextClick;
			if (action != null)
				action.run();
		}
		return false;
	}

	@Override
	public void onFocusLose(TextView widget, Spannable buffer, MotionEvent event) {
	}
}
