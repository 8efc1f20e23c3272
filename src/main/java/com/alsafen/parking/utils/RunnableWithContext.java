/*
 * A task that receives a Context; its plain run() does nothing.
 */
package com.alsafen.parking.utils;

import android.content.Context;

public interface RunnableWithContext<T extends Context> extends Runnable {
	@Override
	default void run() {}
	void run(final T ctx);
}
