/*
 * Stand-in for the Facebook SDK's Profile (a sign-in service, not served here): the signed-in
 * user's public profile.
 */
package com.facebook;

public class Profile {
    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
