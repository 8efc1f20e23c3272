package com.alsafen.parking;

import android.content.Intent;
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

import server.StandInServer;

/**
 * The program's start (README): launches the app in Robolectric as the launcher does, or delivers
 * the broadcast -Dbroadcast=ACTION, with the user's answers -Danswers=no,yes and -Dgrant=false for
 * a user who denies; then prints what was said and what the screen shows. With -Dmap (see map) it
 * shows the app's map parts instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String map = System.getProperty("map");
        if (map != null) {
            map(map.split(";"));
            return;
        }
        String answers = System.getProperty("answers", "");
        Host host = new Host(answers.isEmpty() ? new String[0] : answers.split(","));
        host.grant = !"false".equals(System.getProperty("grant"));
        String broadcast = System.getProperty("broadcast");
        if (broadcast != null) {
            App.self.sendBroadcast(new Intent(broadcast));
            host.settle();
        } else
            host.launch();
        for (String s : host.said)
            System.out.println("says: " + s);
        for (String s : host.screen())
            System.out.println("screen: " + s);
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
