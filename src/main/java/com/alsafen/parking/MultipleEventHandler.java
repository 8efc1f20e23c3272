package com.alsafen.parking;

import com.alsafen.parking.utils.Utils;

/**
 * Counts open event sources and runs onCompletion when the last one fires.
 */
public class MultipleEventHandler {

	protected int counter = 0;

	public class EventSource {

		private boolean fired = false;

		/** Closes this source; the last one closed completes the handler. Only the first call counts. */
		public void fireEvent() {
			synchronized (MultipleEventHandler.this) {
				if (fired)
					return;
				fired = true;
				if (--counter > 0)
					return;
			}
			onCompletion();
		}

		public void fireEventFromGui() {
			Utils.runInMainUiThread(this::fireEvent);
		}
	}

	public synchronized EventSource newEventSource() {
		counter++;
		return new EventSource();
	}

	public synchronized boolean isWaiting() {
		return counter > 0;
	}

	protected void onCompletion() {
	}
}
