/*
 * Checks that DeviceStart's installed launcher apps are matched by spoken name, and that the app
 * itself, a package word excluded for the music command and an app that isn't installed find
 * nothing.
 */
package com.alsafen.parking.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsafen.parking.DeviceStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMatcherTest {

    @Test
    public void spokenNameFindsItsLauncherApp() throws Exception {
        // Must come before matching, because the matches are looked up among these installed apps.
        DeviceStart.installApps();

        AppMatcher waze = DeviceStart.match("Waze", "open");
        assertTrue(waze.isFound());
        assertEquals("com.waze", waze.getFoundEntry().getPkName());
        assertEquals("com.google.android.apps.maps", DeviceStart.match("maps", "open").getFoundEntry().getPkName());

        assertFalse("the app itself", DeviceStart.match("Alsafen Parking", "open").isFound());
        assertFalse("excluded package word", DeviceStart.match("spotify", "music").isFound());
        assertFalse("no such app", DeviceStart.match("calculator", "open").isFound());
    }
}
