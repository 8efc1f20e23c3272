package com.alsafen.parking;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.alsafen.parking.feed.mail.MailFeedControllerK9;
import com.alsafen.parking.model.MailService;
import com.alsafen.parking.pref.PasswordPreference;
import com.alsafen.parking.pref.PrefsActivity;
import com.facebook.Profile;
import com.facebook.ProfileManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, with the user's answers -Danswers=no,yes and -Dgrant=false for
 * a user who denies; then prints what was said and what the screen shows. -Dmail=readNext then
 * has the mail feed do that reading call, as the voice layer does, against the IMAP server
 * (GreenMail, started for the run); -Dmailbox=ADDRESS:PASSWORD puts that account in the
 * preferences first. GreenMail's TLS needs the JDK's: Conscrypt is off. -Dprefs opens the settings
 * instead of the launch (-Dprefs=GROUP on that group), -Dtap=TEXT then taps what shows that text,
 * and -Dfacebook=NAME has that user signed in to Facebook.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    /** The mailbox on the IMAP server, holding the messages of stubs/server/data/mail. */
    public static final String MAIL_USER = "driver@gmail.com", MAIL_PASSWORD = "secret";

    @Test
    public void start() throws Exception {
        String answers = System.getProperty("answers", ""), mail = System.getProperty("mail"), mailbox = System.getProperty("mailbox");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        if (mailbox != null)
            setMailbox(mailbox.substring(0, mailbox.indexOf(':')), mailbox.substring(mailbox.indexOf(':') + 1));
        GreenMail mailServer = mail != null ? mailServer() : null;
        String broadcast = System.getProperty("broadcast"), prefs = System.getProperty("prefs"), tap = System.getProperty("tap");
        if (System.getProperty("facebook") != null)
            ProfileManager.Companion.getInstance().setCurrentProfile(new Profile(System.getProperty("facebook")));
        if (broadcast != null) {
            App.self.sendBroadcast(new Intent(broadcast));
            host.settle();
        } else if (prefs != null)
            host.start(new Intent("true".equals(prefs) ? null : "ACTION_OPEN_GROUP").putExtra("EXTRA_GROUP_ID", prefs)
                    .setClass(App.self, PrefsActivity.class));
        else
            host.launch();
        if (tap != null)
            host.tap(tap);
        if (mail != null) {
            MailFeedControllerK9.class.getMethod(mail).invoke(new MailFeedControllerK9(host.top()));
            host.settle();
            mailServer.stop();
        }
        for (String s : host.said)
            System.out.println("says: " + s);
        for (String s : host.screen())
            System.out.println("screen: " + s);
    }

    /** The mail settings of the preferences' "messages" group. */
    public static void setMailbox(String address, String password) {
        PreferenceManager.getDefaultSharedPreferences(App.self).edit().putString(MailService.PREF_ADDRESS, address)
                .putString(MailService.PREF_IMAP_SERVER, "imap." + address.substring(address.indexOf('@') + 1)).apply();
        PasswordPreference.putEncoded(MailService.PREF_PASSWORD, password);
    }

    /** GreenMail as the IMAPS server on 993, its mailbox holding the messages in file name order. */
    public static GreenMail mailServer() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        server.start();
        File[] files = new File("stubs/server/data/mail").listFiles();
        Arrays.sort(files);
        for (File f : files)
            try (InputStream in = new FileInputStream(f)) {
                server.setUser(MAIL_USER, MAIL_USER, MAIL_PASSWORD).deliver(new MimeMessage(Session.getInstance(new Properties()), in));
            }
        return server;
    }
}
