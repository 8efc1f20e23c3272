package com.alsafen.parking.spans.i;

import android.graphics.Rect;

/**
 * A span that knows the rectangle it last drew, in content coordinates; null before the first draw.
 */
public interface IBounds {
	Rect getClipBounds();
}
