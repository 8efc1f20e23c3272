/*
 * Stand-in for Firebase Analytics (a cloud analytics service, not served here): it keeps what it is
 * given in memory, so that the events the app logs can be seen.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String VALUE = "value";
    }

    private static FirebaseAnalytics instance;

    public String userId;
    public boolean collectionEnabled;
    /** The events logged: each name with its parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }
}
