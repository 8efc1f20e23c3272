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

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.alsafen.parking.map.CongColors;
import com.alsafen.parking.map.MapBoxStyledTileSource;
import com.alsafen.parking.map.MapBoxTileSource;
import com.alsafen.parking.map.MapBoxTrafficTileSource;
import com.alsafen.parking.map.MapItemIterator;
import com.alsafen.parking.map.PlacemarkOverlay;
import com.alsafen.parking.model.GeoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, or starts the activity -Dactivity=CLASS, or delivers the push
 * message -Dpush=key=value,key=value (-Dtap=true then taps its notification; -Dlaunch launches the app
 * first, and then shows the player while it plays and lets the feed play out), with the user's answers
 * -Danswers=no,yes and -Dgrant=false for a user who denies (a permission, or on a settings screen the
 * app opens); then prints what was said and what the screen shows. -Dmail=readNext then has the mail
 * feed do that reading call, as the voice layer does, against the IMAP server (GreenMail, started
 * for the run); -Dmailbox=ADDRESS:PASSWORD puts that account in the preferences first. GreenMail's
 * TLS needs the JDK's: Conscrypt is off.
 * -Dlocation= and -Dgeo=: see GeoStart. With -Dmap (see map) it shows the app's map parts instead,
 * with -Ddevice= it runs a device-data job (see DeviceStart).
 * -Dprefs opens the settings instead of the launch (-Dprefs=GROUP on that group), -Dtap=TEXT then
 * taps what shows that text, and -Dfacebook=NAME has that user signed in to Facebook.
 * -Dservice=CLASS starts that service, -Dhotword lets the user say the hotword, -Dsettings=key=value,...
 * gives the user's settings and -Dassistant has the app chosen as the device's assistant.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    /** The mailbox on the IMAP server, holding the messages of stubs/server/data/mail. */
    public static final String MAIL_USER = "driver@gmail.com", MAIL_PASSWORD = "secret";

    @Test
    public void start() throws Exception {
        String map = System.getProperty("map");
        if (map != null) {
            map(map.split(";"));
            return;
        }
        if (System.getProperty("device") != null) {
            DeviceStart.ask(new Host(), System.getProperty("device"));
            return;
        }
        StandInServer.start();
        String answers = System.getProperty("answers", ""), mail = System.getProperty("mail"), mailbox = System.getProperty("mailbox");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        if (mailbox != null)
            setMailbox(mailbox.substring(0, mailbox.indexOf(':')), mailbox.substring(mailbox.indexOf(':') + 1));
        GeoStart.locate();
        GreenMail mailServer = mail != null ? mailServer() : null;
        String broadcast = System.getProperty("broadcast"), activity = System.getProperty("activity");
        String push = System.getProperty("push"), prefs = System.getProperty("prefs"), tap = System.getProperty("tap");
        String settings = System.getProperty("settings"), service = System.getProperty("service"), hotword = System.getProperty("hotword");
        if (settings != null)
            host.setPreferences(settings.split(","));
        if (System.getProperty("assistant") != null)
            host.chooseAsAssistant();
        if (System.getProperty("facebook") != null)
            ProfileManager.Companion.getInstance().setCurrentProfile(new Profile(System.getProperty("facebook")));
        if (activity != null)
            host.start(new Intent().setClassName(App.self, activity));
        else if (push != null) {
            boolean launch = System.getProperty("launch") != null;
            if (launch)
                host.launch();
            Map<String, String> data = new HashMap<>();
            for (String kv : push.split(","))
                data.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            host.push(data);
            if (tap != null)
                host.tapNotification();
            if (tap != null && launch) {
                // the player while it plays, then the feed plays out
                for (String s : host.screen())
                    System.out.println("screen: " + s);
                host.listen(Integer.MAX_VALUE);
            }
            tap = null;
        } else if (broadcast != null)
            host.broadcast(new Intent(broadcast));
        else if (prefs != null)
            host.start(new Intent("true".equals(prefs) ? null : "ACTION_OPEN_GROUP").putExtra("EXTRA_GROUP_ID", prefs)
                    .setClass(App.self, PrefsActivity.class));
        else if (service != null) {
            App.self.startService(new Intent().setClassName(App.self, service));
            host.settle();
        } else if (hotword == null)
            host.launch();
        if (hotword != null)
            host.sayHotword();
        if (tap != null)
            host.tap(tap);
        if (mail != null) {
            MailFeedControllerK9.class.getMethod(mail).invoke(new MailFeedControllerK9(host.top()));
            host.settle();
            mailServer.stop();
        }
        GeoStart.ask();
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

    /** A place on the map; a leading "*" stars it. */
    static class Place extends GeoPoint implements GeoObject {
        final boolean star;

        Place(String latLon) {
            super(Double.parseDouble(latLon.replace("*", "").split(",")[0]), Double.parseDouble(latLon.split(",")[1]));
            star = latLon.startsWith("*");
        }
    }

    /**
     * -Dmap=ZOOM;LAT,LON;LAT,LON... (with -Drobolectric.graphicsMode=NATIVE, so that drawing draws):
     * the map parts on a 512 x 512 screen as a map screen shows them, centred on the first place: the
     * Mapbox tiles of -Dstyle (a style id, or a map id such as mapbox.satellite; streets-v11), the
     * traffic tiles over them, and the placemark going through the places with MapItemIterator, then
     * one back, then hidden.
     */
    private static void map(String[] arg) throws Exception {
        StandInServer.start();
        String style = System.getProperty("style", "streets-v11");
        OnlineTileSourceBase tiles = style.contains(".") ? new MapBoxTileSource(style) : new MapBoxStyledTileSource(style);
        TilesOverlay traffic = new TilesOverlay(new MapTileProviderBasic(App.self, new MapBoxTrafficTileSource()), App.self);
        traffic.setLoadingBackgroundColor(Color.TRANSPARENT);
        traffic.setLoadingLineColor(Color.TRANSPARENT);
        PlacemarkOverlay mark = new PlacemarkOverlay();
        MapView view = new MapView(App.self);
        view.setTileSource(tiles);
        view.getOverlays().add(traffic);
        view.getOverlays().add(mark);
        Place[] places = new Place[arg.length - 1];
        for (int i = 1; i < arg.length; i++)
            places[i - 1] = new Place(arg[i]);
        int zoom = Integer.parseInt(arg[0]);
        view.getController().setZoom(zoom);
        view.getController().setCenter(places[0]);
        System.out.println("map: " + tiles.getTileURLString(MapTileIndex.getTileIndex(zoom,
                MapView.getTileSystem().getTileXFromLongitude(places[0].getLongitude(), zoom),
                MapView.getTileSystem().getTileYFromLatitude(places[0].getLatitude(), zoom))));
        Bitmap screen = Host.draw(view, 512, 512);
        StringBuilder seen = new StringBuilder("screen: traffic");
        for (int i = 0; i < CongColors.CONG_NAMES.length; i++)
            seen.append(' ').append(CongColors.CONG_NAMES[i]).append(' ').append(Host.count(screen, CongColors.CONG_COLORS[i], null)).append(" px");
        System.out.println(seen);
        MapItemIterator<Place> it = new MapItemIterator<>(places);
        Place p = null;
        while (it.hasNext())
            show(view, mark, p = it.next(p), "");
        if (it.hasPrev())
            show(view, mark, it.prev(p), "back: ");
        mark.hideTheMark();
        show(view, mark, null, "hidden: ");
    }

    private static void show(MapView view, PlacemarkOverlay mark, Place p, String how) {
        if (p != null) {
            mark.setLocation(p);
            mark.setStar(p.star);
        }
        Bitmap screen = Host.draw(view, 512, 512);
        StringBuilder seen = new StringBuilder("screen: " + how);
        for (int art : new int[] {R.drawable.map_marker_greendot, R.drawable.placemark_red}) {
            Bitmap b = BitmapFactory.decodeResource(App.self.getResources(), art);
            Rect at = new Rect();
            if (Host.count(screen, b.getPixel(b.getWidth() / 2, b.getHeight() / 3), at) > 0)
                seen.append(App.self.getResources().getResourceEntryName(art)).append(" at ").append(at.toShortString()).append(' ');
        }
        System.out.println(seen + (p == null ? "" : "for " + p.getLatitude() + "," + p.getLongitude()));
    }
}
