/*
 * Stand-in for Google Play services' ConnectionResult (the device's Play services, not served here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
