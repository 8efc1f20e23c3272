/*
 * Wraps a Runnable as a TimerTask; a null runnable makes each run do nothing.
 */
package com.alsafen.parking.utils;

import java.util.TimerTask;

public class RobinTimerTask extends TimerTask {

	private final Runnable runnable;

	public RobinTimerTask(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		if (runnable != null)
			runnable.run();
	}

}
