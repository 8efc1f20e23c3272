/*
 * Static controller for the pocketsphinx hotword recognizer, shared by all callers and guarded by
 * the class lock. open syncs the assets once on tpx and builds the recognizer from a cached setup.
 * It may then call start, which requests audio focus. Its focus listener starts the "main" search
 * on hotowordX when focus is granted and stops while keeping focus when focus is lost. The
 * startWhenReady flag carries a start request across the asynchronous open and is cleared by stop.
 * restartRecognizer coalesces restarts into one timer task.
 */
package com.alsafen.parking.voice.sphinx;

import android.media.AudioManager;

import com.alsafen.parking.App;
import com.alsafen.parking.AudioFocusManager;
import com.alsafen.parking.Log;
import com.alsafen.parking.Robin;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import edu.cmu.pocketsphinx.Assets;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class HotwordActivation {

	static final String TAG = HotwordActivation.class.getSimpleName() + ".Speech";

	public static SpeechRecognizer recognizer;
	private static SpeechRecognizerSetup setup;

	static File assetDir;

	/**
	 * Set by open(true) and read once the recognizer exists, so that a start asked for before
	 * asset loading finishes is not lost.
	 */
	static boolean startWhenReady = false;

	/**
	 * Non-null while a restart is pending; guarded by the class lock.
	 */
	private static TimerTask restartRecognizerTask = null;

	private static void _restartRecognizer() {
		App.self.writeIntoDebugFile("*** SPHINX restartRecognizer ***");
		try {
			// Close failures are only printed, so a reopen is still attempted.
			close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (isEnabled()) {
			try {
				open(true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static void restartRecognizer() {
		synchronized (HotwordActivation.class) {
			// Calls made while a task is pending are dropped, so any burst within the 2000 ms
			// delay causes a single restart.
			if (restartRecognizerTask == null) {
				restartRecognizerTask = new TimerTask() {

					public void run() {
						synchronized (HotwordActivation.class) {
							// Cleared before restarting so that later requests can schedule a new
							// task.
							restartRecognizerTask = null;
							_restartRecognizer();
							App.self.getTimer().purge();
						}
					}
				};
				BaseUtils.silentXSafe(() -> App.self.getTimer().schedule(restartRecognizerTask, 2000));
			}
		}
	}

	private static synchronized void _stop(boolean keepFocus) {
		Log.d(TAG, "*** SPHINX STOP ***");
		App.self.writeIntoDebugFile("*** SPHINX STOP *** " + Thread.currentThread().getId());
		// Clearing this first stops an open that is still in progress from auto-starting
		// afterwards.
		startWhenReady = false;
		if (recognizer == null)
			return;
		Log.d(TAG, "*** SPHINX STOP 1 ***");
		recognizer.cancel();
		Log.d(TAG, "*** SPHINX STOP 2 ***");

		if (!keepFocus) {
			Log.d(TAG, "*** SPHINX STOP 3 ***");
			// When keepFocus is true the focus listener stays registered, so a later focus grant
			// can resume listening.
			App.self.afm.abandonAudioFocus(recognizer.getFocusChangeListener());
		}
		Log.d(TAG, "*** SPHINX STOP 4 ***");
		// invalidate notification
		Robin.changeNotification(false);
		Log.d(TAG, "*** SPHINX STOP 5 ***");
	}

	public static synchronized void close() {
		Log.d(TAG, "*** SPHINX CLOSE ***");
		App.self.writeIntoDebugFile("*** SPHINX CLOSE ***");
		if (recognizer != null) {
			recognizer.cancel();
			recognizer.shutdown();
			Utils.silentNpeSafe(() -> recognizer.getDecoder().delete());
			// Nulling the field lets open build a fresh recognizer.
			recognizer = null;
			App.self.writeIntoDebugFile("*** SPHINX CLOSED ***");
		}
	}

	public static boolean isEnabled() {
		// Enabled when the "voiceactivation" preference is "on" or "sensitive", and, if the
		// charging-only preference is set, the device is plugged in.
		return BaseUtils.isOneFrom(App.self.getStringPref("voiceactivation"), "on", "sensitive") && (!shouldWorkWhenPluggedInOnly() || App.self.isPluggedIn());
	}

	public static synchronized void open() {
		open(false);
	}

	private static void setupRecognizer(File assetDir) throws IOException {
		App.self.writeIntoDebugFile("*** SPHINX setupRecognizer ***");
		// The setup is built once with the synced asset dir and reused for later recognizers.
		if (setup == null)
			setup = SpeechRecognizerSetup.defaultSetup().setDecoderClass(HotwordDicDecoder.class, assetDir);
		try {
			// If this throws, recognizer stays null and the start below does nothing, because
			// start checks for null.
			recognizer = setup.getRecognizer();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (startWhenReady) {
			start();
		}
	}

	public static boolean shouldWorkAlsoWhileSpeaking() {
		return App.self.getBooleanPref("voiceactivationWhileSpeaking");
	}

	public static boolean shouldWorkWhenPluggedInOnly() {
		return App.self.getBooleanPref("voiceactivationoncharging");
	}

	public static synchronized void start() {
		Log.d(TAG, App.self.writeIntoDebugFile("*** SPHINX START ***"));
		if (recognizer != null && isEnabled()) {
			// The listener is stored on the recognizer and reused, so repeated starts do not
			// register new listeners.
			AudioFocusManager.RobinOnAudioFocusChangeListener focusListener = recognizer.getFocusChangeListener();
			if (focusListener == null) {
				focusListener = new AudioFocusManager.RobinOnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange, boolean requestGranted, Boolean lossTransientCanDuck) {
						switch (focusChange) {
						case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
							android.util.Log.d(TAG, "*** audio focus changed: REQUEST GRANTED");
							break;

						case AudioManager.AUDIOFOCUS_LOSS:
							android.util.Log.d(TAG, "*** audio focus changed: LOSS");
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							android.util.Log.d(TAG, "*** audio focus changed: LOSS_TRANSIENT");
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							android.util.Log.d(TAG, "*** audio focus changed: LOSS_TRANSIENT_CAN_DUCK");
							break;

						case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
							android.util.Log.d(TAG, "*** audio focus changed: REQUEST FAILED");
							break;
						}

						// Acts only when the two flags differ: a grant with the duck flag not set
						// starts listening, and a loss with the flag set stops while keeping
						// focus. Equal values are ignored.
						if (requestGranted != BaseUtils.is(lossTransientCanDuck)) {
							if (requestGranted) {

								App.self.hotowordX.execute(() -> {
									synchronized (HotwordActivation.class) {
										Utils.NpeSafe(() -> recognizer.startListening("main"));
									}
								});
							} else {
								stop(true);
							}
						}
					}
				};

				recognizer.setFocusChangeListener(focusListener);
			}
			
			App.self.afm.requestAudioFocus(focusListener, true);

		}

	}

	public static void stop() {
		stop(false);
	}

	private static void stop(boolean keepFocus) {
		// Stopping is queued on the same executor that runs startListening, not done on the
		// caller's thread.
		App.self.hotowordX.execute(() -> _stop(keepFocus));
	}

	public static synchronized void open(boolean startWhenAllopened) {
		Log.d(TAG, "*** SPHINX OPEN ***");
		App.self.writeIntoDebugFile("*** SPHINX OPEN ***");
		// Does nothing if a recognizer already exists or hotword activation is disabled.
		if (recognizer == null && isEnabled()) {
			// OR-ing keeps an earlier auto-start request even if this call passes false.
			startWhenReady |= startWhenAllopened;
			if (assetDir == null) {
				// On the first open, asset syncing and recognizer setup run on tpx. The check is
				// repeated under the lock so that concurrent opens sync only once.
				App.self.tpx.execute(() -> {
					synchronized (HotwordActivation.class) {
						if (assetDir == null) {
							// Recognizer initialization is a time-consuming and it involves IO, so we
							// execute it in
							// async task
							try {
								// Sync the assets to the files folder
								Assets assets = new Assets(App.self);
								assetDir = assets.syncAssets();
								setupRecognizer(assetDir);
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}
				});
			} else
				try {
					// After the first sync, setup runs synchronously on the caller's thread.
					setupRecognizer(assetDir);
				} catch (IOException e) {
					e.printStackTrace();
				}

		}
	}

}
