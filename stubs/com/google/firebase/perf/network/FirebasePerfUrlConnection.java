/*
 * Stand-in for Firebase Performance Monitoring's network tracing (a cloud service, not served here):
 * the connection is handed back as it is, untraced.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
