package com.alsafen.parking.spans.i;

import android.text.Spannable;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A span that gets every touch landing on it, and is told when the touch moves off it.
 */
public interface ITouchable {
	boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event);

	void onFocusLose(TextView widget, Spannable buffer, MotionEvent event);
}
