/*
 * A TextView that calls back any spans in its text that implement TextViewEventsListener. The
 * callbacks run before and after drawing, before layout, and after setText. Each hook looks the
 * spans up again at the moment it runs, so a listener takes part only while it is attached to the
 * text. No state is kept between events.
 */
package com.alsafen.parking.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alsafen.parking.Log;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

// Notifies TextViewEventsListener spans attached to the text about draw, layout and setText events
@SuppressLint("AppCompatCustomView")
public class SpanFriendlyTextView extends TextView {

	static final String TAG = SpanFriendlyTextView.class.getSimpleName();

	/**
	 * Every callback has an empty default body, so a span overrides only the events it cares
	 * about.
	 */
	public interface TextViewEventsListener {
		default void onBeforeDraw(TextView tv, Canvas canvas) {
		}
		default void onAfterDraw(TextView tv, Canvas canvas) {
		}
		default void onBeforeLayout(TextView tv, boolean changed, int left, int top, int right, int bottom) {
		}
		default void onAfterSetText(TextView tv, CharSequence text, BufferType type) {
		}
	}

	public SpanFriendlyTextView(Context context) {
		super(context);
	}

	public SpanFriendlyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpanFriendlyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The same text object is queried both before and after drawing, so the second lookup sees
		// spans that the before-draw callbacks added or removed.
		CharSequence charSequence = getText();
		TextViewEventsListener[] listeners = Utils.findSpansOf(charSequence, TextViewEventsListener.class);
		if (!BaseUtils.isEmpty(listeners))
			for (TextViewEventsListener t : listeners) {
				t.onBeforeDraw(this, canvas);
			}

		// Throwables from the platform draw are logged and swallowed so that the after-draw
		// callbacks still run for the same frame.
		try {
			super.onDraw(canvas);
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}

		listeners = Utils.findSpansOf(charSequence, TextViewEventsListener.class);
		if (!BaseUtils.isEmpty(listeners))
			for (TextViewEventsListener t : listeners) {
				t.onAfterDraw(this, canvas);
			}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		CharSequence charSequence = getText();
		TextViewEventsListener[] listeners = Utils.findSpansOf(charSequence, TextViewEventsListener.class);
		if (!BaseUtils.isEmpty(listeners))
			for (TextViewEventsListener t : listeners) {
				t.onBeforeLayout(this, changed, left, top, right, bottom);
			}
		// Listeners run before the superclass lays out the text, so they can adjust spans first.
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setText(CharSequence charSequence, BufferType type) {
		super.setText(charSequence, type);
		// Spans are looked up on the argument passed in, not on what getText() returns after the
		// superclass has stored it.
		TextViewEventsListener[] listeners = Utils.findSpansOf(charSequence, TextViewEventsListener.class);
		if (!BaseUtils.isEmpty(listeners))
			for (TextViewEventsListener t : listeners) {
				t.onAfterSetText(this, charSequence, type);
			}
	}
}
