package com.alsafen.parking.feed.ab;

import android.widget.TextView;

/**
 * Invalidates the given TextView when run. kind is always 2.
 */
public final class ViewInvalidateRunnable implements Runnable {
	public final Object target;
	public final int kind;

	public ViewInvalidateRunnable(TextView view) {
		kind = 2;
		target = view;
	}

	public final void run() {
		switch (kind) {
		default:
			((TextView) target).invalidate();
			return;
		}
	}
}
