/*
 * Stand-in for the Facebook SDK's ProfileManager (a sign-in service, not served here): holds the
 * profile of the user signed in on this device, or null. Reached as in the Kotlin SDK, through
 * ProfileManager.Companion.getInstance().
 */
package com.facebook;

public class ProfileManager {
    public static final Companion Companion = new Companion();

    private static final ProfileManager instance = new ProfileManager();

    private Profile currentProfile;

    public static final class Companion {
        public ProfileManager getInstance() {
            return instance;
        }
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
