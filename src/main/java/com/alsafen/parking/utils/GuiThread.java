/*
 * Runs a thread with its own Looper: createAndStart blocks until run() has built the Handler, then
 * executeAndQuit posts one Runnable that quits the Looper once it finishes, ending the thread.
 */
package com.alsafen.parking.utils;

import android.os.Handler;
import android.os.Looper;

import com.alsafen.parking.Log;

public class GuiThread extends Thread {

	static final String TAG = "GuiThread";

	private Handler handler;

	volatile boolean started = false;

	private Object lock = new Object[0];

	public static GuiThread createAndStart() {
		GuiThread gth = new GuiThread();
		gth.start();
		synchronized (gth.lock) {
			try {
				// Checking started under the lock avoids waiting forever when run() has already
				// notified.
				if (!gth.started)
					gth.lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return gth;
	}

	public static GuiThread createExecuteAndQuit(final Runnable runnable) {
		return createAndStart().executeAndQuit(runnable);
	}

	private static void runAndQuit(final Runnable runnable) {
		try {
			runnable.run();
		} finally {
			Looper looper = Looper.myLooper();
			// Placed in finally so the Looper quits even when the runnable throws.
			looper.quit();
		}

	}

	public GuiThread executeAndQuit(final Runnable runnable) {
		// Returns null when the Handler refuses the post.
		return handler.post(() -> runAndQuit(runnable)) ? this : null;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler();
		started = true;
		synchronized (lock) {
			lock.notify();
		}
		Looper.loop();
		Log.d(TAG, "after loop");
	}

}
