package com.alsafen.parking;

import android.net.Uri;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * The requests to the app's backend, which answers the audio news queries for the Audioburst API.
 */
public class RequestFormers {

	static final String BACKEND = "https://api.alsafen.test/audioburst/";

	/** The unified request for a news query: the URL and the JSON body to post to it. */
	public static Pair<URL, String> createUnifiedAbRq(String query) {
		return createUnifiedAbRq(query, null);
	}

	public static Pair<URL, String> createUnifiedAbRq(String query, HashMap<String, Object> params) {
		try {
			JSONObject body = new JSONObject().put("query", query).put("userId", App.self.getEffectiveUserId());
			if (params != null)
				body.put("params", new JSONObject(params));
			return new Pair<>(url(BACKEND + "unified"), body.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	/** GET: a JSON array of the categories. */
	public static URL createAudioburstCategoriesRq() {
		return url(BACKEND + "categories");
	}

	/** GET: the route (ABRoute) that serves the query. */
	public static URL createAudioburstRoutingRq(String query) {
		return url(Uri.parse(BACKEND + "route").buildUpon().appendQueryParameter("q", query)
				.appendQueryParameter("userId", App.self.getEffectiveUserId()).build().toString());
	}

	/** POST: the user's playlist preferences; GET: the saved ones. */
	public static URL getPersonalPlaylistSettingsUrl() {
		return url(Uri.parse(BACKEND + "playlist").buildUpon().appendQueryParameter("userId", App.self.getEffectiveUserId()).build().toString());
	}

	private static URL url(String s) {
		try {
			return new URL(s);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
