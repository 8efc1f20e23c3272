package com.alsafen.parking;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, or starts the activity -Dactivity=CLASS, or delivers the push
 * message -Dpush=key=value,key=value (-Dtap=true then taps its notification), with the user's answers
 * -Danswers=no,yes and -Dgrant=false for a user who denies; then prints what was said and what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        String answers = System.getProperty("answers", "");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        String broadcast = System.getProperty("broadcast"), activity = System.getProperty("activity");
        String push = System.getProperty("push");
        if (activity != null)
            host.start(new Intent().setClassName(App.self, activity));
        else if (push != null) {
            Map<String, String> data = new HashMap<>();
            for (String kv : push.split(","))
                data.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            host.push(data);
            if (Boolean.getBoolean("tap"))
                host.tapNotification();
        } else if (broadcast != null) {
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
