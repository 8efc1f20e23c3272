package com.alsafen.parking.fb;

import com.facebook.login.LoginManager;

public class FbHelper {

    /** Signs the user out of Facebook. */
    public static void doLogout() {
        LoginManager.getInstance().logOut();
    }
}
