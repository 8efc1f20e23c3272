/*
 * Wraps the private SharedPreferences file "props" in one shared instance; writes use apply(), so
 * they show in reads at once and reach disk later.
 */
package com.alsafen.parking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent key/value store.
 */
public class Props {

	private static Props instance;

	private final App app;

	private final SharedPreferences prefs;

	private Props(App app) {
		this.app = app;
		prefs = app.getSharedPreferences("props", Context.MODE_PRIVATE);
	}

	public static synchronized Props getInstance() {
		// A changed App.self gets a fresh store bound to it.
		if (instance == null || instance.app != App.self)
			instance = new Props(App.self);
		return instance;
	}

	/** Increments the counter, which starts from initial, saves and returns it. */
	public synchronized int incAndSave(String key, int initial) {
		// With nothing stored and initial 5, this saves and returns 6.
		int value = prefs.getInt(key, initial) + 1;
		prefs.edit().putInt(key, value).apply();
		return value;
	}

	public float getFloat(String key, float dflt) {
		return prefs.getFloat(key, dflt);
	}

	public void setAndSave(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}
}
