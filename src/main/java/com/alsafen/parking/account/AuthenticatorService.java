/*
 * Hands each binding client the binder of a new Authenticator created with this service as its
 * context.
 */
package com.alsafen.parking.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
