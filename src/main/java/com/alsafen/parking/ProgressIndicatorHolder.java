package com.alsafen.parking;

import android.content.Context;

/**
 * Shows a busy indicator while event sources are open; firing each source hides it again. Both
 * methods may be called from any thread: the holder updates its views on the main thread.
 */
public interface ProgressIndicatorHolder {

	MultipleEventHandler.EventSource showProgress();

	/** Shows the indicator; its source goes into out[0]. */
	default void showProgressFromGui(MultipleEventHandler.EventSource[] out) {
		out[0] = showProgress();
	}

	/** The context itself when it holds an indicator, else one that shows nothing. */
	static ProgressIndicatorHolder getProgressIndicatorHolder(Context ctx) {
		return ctx instanceof ProgressIndicatorHolder ? (ProgressIndicatorHolder) ctx : () -> new MultipleEventHandler().newEventSource();
	}
}
