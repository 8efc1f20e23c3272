/*
 * Implements the connection, suspension and failure callbacks of GoogleApiClient with empty
 * bodies, so these events cause no action here.
 */
package com.alsafen.parking;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GapiClientCallbacks implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {


    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

}
