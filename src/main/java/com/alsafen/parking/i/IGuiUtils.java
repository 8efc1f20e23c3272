package com.alsafen.parking.i;

import android.os.Handler;
import android.os.Looper;

public interface IGuiUtils {

	/** Runs the action on the UI thread after the delay. */
	default void postDelayed(Runnable action, long delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(action, delayMs);
	}
}
