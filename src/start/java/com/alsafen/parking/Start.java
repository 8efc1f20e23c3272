package com.alsafen.parking;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, starts the service -Dservice=CLASS, or lets the user say the
 * hotword (-Dhotword), with the user's answers -Danswers=no,yes and -Dgrant=false for a user who
 * denies, the user's settings -Dprefs=key=value,... and -Dassistant for the app chosen as the
 * device's assistant; then prints what was said and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String answers = System.getProperty("answers", "");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        String prefs = System.getProperty("prefs"), broadcast = System.getProperty("broadcast"),
                service = System.getProperty("service"), hotword = System.getProperty("hotword");
        if (prefs != null)
            host.setPreferences(prefs.split(","));
        if (System.getProperty("assistant") != null)
            host.chooseAsAssistant();
        if (broadcast != null)
            host.broadcast(new Intent(broadcast));
        if (service != null) {
            App.self.startService(new Intent().setClassName(App.self, service));
            host.settle();
        }
        if (hotword != null)
            host.sayHotword();
        if (broadcast == null && service == null && hotword == null)
            host.launch();
        for (String s : host.said)
            System.out.println("says: " + s);
        for (String s : host.screen())
            System.out.println("screen: " + s);
    }
}
