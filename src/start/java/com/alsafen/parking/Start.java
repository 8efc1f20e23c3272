package com.alsafen.parking;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, with the user's answers -Danswers=no,yes and -Dgrant=false for
 * a user who denies; then prints what was said and what the screen shows. -Dlocation= and -Dgeo=:
 * see GeoStart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String answers = System.getProperty("answers", "");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        GeoStart.locate();
        String broadcast = System.getProperty("broadcast");
        if (broadcast != null) {
            App.self.sendBroadcast(new Intent(broadcast));
            host.settle();
        } else
            host.launch();
        GeoStart.ask();
        for (String s : host.said)
            System.out.println("says: " + s);
        for (String s : host.screen())
            System.out.println("screen: " + s);
    }
}
