package com.alsafen.parking;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, or starts the activity -Dactivity=CLASS, with the user's answers -Danswers=no,yes and -Dgrant=false for
 * a user who denies; then prints what was said and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String answers = System.getProperty("answers", "");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        String broadcast = System.getProperty("broadcast"), activity = System.getProperty("activity");
        if (activity != null)
            host.start(new Intent().setClassName(App.self, activity));
        else if (broadcast != null) {
            App.self.sendBroadcast(new Intent(broadcast));
            host.settle();
        } else
            host.launch();
        for (String s : host.said)
            System.out.println("says: " + s);
        for (String s : host.screen())
            System.out.println("screen: " + s);
    }
}
