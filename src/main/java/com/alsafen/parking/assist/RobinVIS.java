/*
 * Acts as the app's voice interaction service. start() launches it through startService, throttled
 * to one launch per 700 ms. On Android 6 and later, each start command opens a session whose args
 * carry an Intent for MainActivity, then ends that start request. onReady logs whether the bind
 * permission is held and reports analytics. It then tries to create an always-on hotword detector
 * for "hey robin" in en-US, whose availability callback starts recognition once the keyphrase is
 * enrolled. Detection, errors, pauses and resumes are only logged.
 */
package com.alsafen.parking.assist;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.voice.AlwaysOnHotwordDetector;
import android.service.voice.VoiceInteractionService;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.alsafen.parking.MainActivity;
import com.alsafen.parking.utils.Utils;

import java.util.Locale;

@TargetApi(23)

public class RobinVIS extends VoiceInteractionService {

	/**
	 * The tag takes VoiceInteractionService's simple name, not this class's name.
	 */
	static final String TAG = VoiceInteractionService.class.getSimpleName();

	/**
	 * This is the time of the last accepted start() call, shared by all callers and guarded by the
	 * class lock of the synchronized start().
	 */
	private static long prevStartAttempt = 0;
	/**
	 * This stays null until onReady creates it, and stays null if creation throws. The helper
	 * dereferences it in the unenrolled and enrolled states.
	 */
	private AlwaysOnHotwordDetector mHotwordDetector;

	public final AlwaysOnHotwordDetector.Callback mHotwordCallback = new AlwaysOnHotwordDetector.Callback() {

		@Override
		public void onAvailabilityChanged(final int status) {
			Log.i(TAG, "onAvailabilityChanged(" + status + ")");
			hotwordAvailabilityChangeHelper(status);
		}

		@Override
		public void onDetected(final AlwaysOnHotwordDetector.EventPayload eventPayload) {
			Log.i(TAG, "onDetected");
		}

		@Override
		public void onError() {
			Log.i(TAG, "onError");
		}

		@Override
		public void onRecognitionPaused() {
			Log.i(TAG, "onRecognitionPaused");
		}

		@Override
		public void onRecognitionResumed() {
			Log.i(TAG, "onRecognitionResumed");
		}

	};

	/**
	 * Only the enrolled state starts recognition. The unenrolled state logs the enrollment intent,
	 * and the other states are only logged.
	 */
	private void hotwordAvailabilityChangeHelper(final int status) {
		Log.i(TAG, "Hotword availability = " + status);

		switch (status) {
		case AlwaysOnHotwordDetector.STATE_HARDWARE_UNAVAILABLE:
			Log.i(TAG, "STATE_HARDWARE_UNAVAILABLE");
			break;
		case AlwaysOnHotwordDetector.STATE_KEYPHRASE_UNSUPPORTED:
			Log.i(TAG, "STATE_KEYPHRASE_UNSUPPORTED");
			break;
		case AlwaysOnHotwordDetector.STATE_KEYPHRASE_UNENROLLED:
			Log.i(TAG, "STATE_KEYPHRASE_UNENROLLED");
			Log.i(TAG, "Need to enroll with " + mHotwordDetector.createEnrollIntent());
			break;
		case AlwaysOnHotwordDetector.STATE_KEYPHRASE_ENROLLED:
			Log.i(TAG, "STATE_KEYPHRASE_ENROLLED - starting recognition");
			if (mHotwordDetector.startRecognition(0)) {
				Log.i(TAG, "startRecognition succeeded");
			} else {
				Log.i(TAG, "startRecognition failed");
			}
			break;
		default:
			break;
		}
	}

	public static synchronized void start() {

		final long now = System.currentTimeMillis();

		// prevStartAttempt moves only when a start is accepted. For example, calls at 1000 ms and
		// 1500 ms drop the second (500 is not above 700), while a call at 1800 ms goes through.
		if (now - prevStartAttempt > 700) {
			App.self.startService(new Intent(App.self, RobinVIS.class));
			prevStartAttempt = now;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.xSafe(() -> App.self.writeIntoDebugFile("RobinVIS.onCreate"));
	}

	@Override
	public void onReady() {
		super.onReady();

		if (App.hasPermission(this, "android.permission.BIND_VOICE_INTERACTION")) {
			Log.d(TAG, "hasPermission(\"android.permission.BIND_VOICE_INTERACTION\")");
		} else {
			Log.d(TAG, "hasNotPermission(\"android.permission.BIND_VOICE_INTERACTION\")");
		}

		App.self.getAnalytics().track_assistant("RobinVIS.onReady");
		App.self.writeIntoDebugFile("RobinVIS.onReady");

		Log.i(TAG, "Creating " + this);

		// A Throwable here is logged rather than allowed to crash onReady, and mHotwordDetector
		// keeps its old value.
		try {
			mHotwordDetector = createAlwaysOnHotwordDetector(
					"hey robin", Locale.forLanguageTag("en-US"), mHotwordCallback);
		} catch (final Throwable t) {
			Log.d(TAG, "onReady", t);
		}
	}

	@Override
	public void onShutdown() {
		super.onShutdown();
		App.self.getAnalytics().track_assistant("RobinVIS.onShutdown");
		App.self.writeIntoDebugFile("RobinVIS.onShutdown");
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Below Android 6 no session is shown, and the default service handling applies.
		if (Utils.isAndroid6orAbove) {

			App.self.writeIntoDebugFile("RobinVIS.onStartCommand");

			final Bundle bundle = new Bundle();
			final Intent i = new Intent(this, MainActivity.class);
			// Under the key "intent", the session's args receive an Intent that targets
			// MainActivity.
			bundle.putParcelable("intent", i);

			showSession(bundle, 0);

			// Only this start request is stopped, and START_NOT_STICKY keeps the system from
			// recreating the service for it after a kill.
			stopSelf(startId);
			return Service.START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
