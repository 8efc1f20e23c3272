/*
 * Reports player events to the Audioburst events endpoint: each public trackABAction_ method only
 * picks an event name and hands it to track. track serializes an EventRequest from the player
 * state, burst id, client time and user id, then posts it on App.self.tpx with the name appended
 * to EVENTS_URL. Calls return at once, the response is read only for logging, and no failure
 * reaches the caller.
 */
package com.alsafen.parking;

import com.alsafen.parking.model.audioburst.event_logging.AudioStateRequest;
import com.alsafen.parking.model.audioburst.event_logging.EventRequest;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.utils.Http;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports the audio player's events to the Audioburst event-logging API, off the main thread: each an
 * EventRequest, with the player's state, posted under the event's name.
 */
public class ABActionTracker {

	static final String TAG = "ABActionTracker";
	/**
	 * The event name is concatenated after the trailing event=, so the query string ends with it,
	 * e.g. ...&event=Pause.
	 */
	static final String EVENTS_URL = "https://sapi.audioburst.com/v2/events?appkey=YOUR_APP_KEY&event=";

	private static void track(final String event, String burstId, AudioStateRequest state) {
		// Serialized on the caller's thread, so the timestamp and the state's values are those at
		// call time, not when the worker runs.
		final String body = Json.convertToJsonString(new EventRequest(state).setBurstId(burstId).setClientTs(System.currentTimeMillis())
				.setAudioburstAppkey("YOUR_APP_KEY").setCookieUid(App.self.getEffectiveUserId()).setEventsSource("android")
				.setPlayerType("bubble"));
		// tpx has two threads, so two events may be posted at once and arrive out of order.
		App.self.tpx.execute(() -> {
			try {
				// The name is appended without URL encoding; every name passed here is plain
				// letters and digits.
				HttpURLConnection c = Http.httpRq(new URL(EVENTS_URL + event), body, null);
				// A non-200 reply is only logged; the event is not retried.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					Log.i(TAG, event + ": " + c.getResponseCode());
				c.disconnect();
			} catch (Exception e) {
				// Any failure, network or URL, is logged at debug level and dropped.
				Log.d(TAG, event, e);
			}
		});
	}

	public static void trackABAction_2secPlaying(String burstId, AudioStateRequest state) {
		track("2secPlaying", burstId, state);
	}

	public static void trackABAction_Back(String burstId, AudioStateRequest state) {
		track("Back", burstId, state);
	}

	public static void trackABAction_ClickLogo(String burstId, AudioStateRequest state) {
		track("ClickLogo", burstId, state);
	}

	public static void trackABAction_ClickTitle(String burstId, AudioStateRequest state) {
		track("ClickTitle", burstId, state);
	}

	public static void trackABAction_Pause(String burstId, AudioStateRequest state) {
		track("Pause", burstId, state);
	}

	public static void trackABAction_Play(String burstId, AudioStateRequest state) {
		track("Play", burstId, state);
	}

	public static void trackABAction_Playing(String burstId, AudioStateRequest state) {
		track("Playing", burstId, state);
	}

	public static void trackABAction_Repeat(String burstId, AudioStateRequest state) {
		track("Repeat", burstId, state);
	}

	public static void trackABAction_Skip(String burstId, AudioStateRequest state) {
		track("Skip", burstId, state);
	}

	public static void trackABAction_backToBurst(String burstId, AudioStateRequest state) {
		track("backToBurst", burstId, state);
	}

	public static void trackABAction_endOfPlay(String burstId, AudioStateRequest state) {
		track("endOfPlay", burstId, state);
	}

	public static void trackABAction_forward(String burstId, AudioStateRequest state) {
		track("forward", burstId, state);
	}

	public static void trackABAction_keepListening(String burstId, AudioStateRequest state) {
		track("keepListening", burstId, state);
	}

	public static void trackABAction_rewind(String burstId, AudioStateRequest state) {
		track("rewind", burstId, state);
	}

	public static void trackABAction_shareBurst(String burstId, AudioStateRequest state) {
		track("shareBurst", burstId, state);
	}

	public static void trackABAction_startOfPlay(String burstId, AudioStateRequest state) {
		track("startOfPlay", burstId, state);
	}
}
