/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not served here): logOut()
 * signs the user out, leaving no current profile.
 */
package com.facebook.login;

import com.facebook.ProfileManager;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        ProfileManager.Companion.getInstance().setCurrentProfile(null);
    }
}
