package com.alsafen.parking.i;

import android.accounts.Account;

import com.google.android.gms.common.api.ApiException;

/** Where a Google sign-in runs and reports back. */
public interface IGoogleSignContext {

    /** The signed-in account, or the error of a failed sign-in. */
    interface GoogleSignInResult {
        Account getAccount();

        ApiException getException();
    }
}
