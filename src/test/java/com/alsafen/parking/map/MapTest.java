/*
 * Tests the map layer against the local tile server that StandInServer.start() brings up once for
 * the class. The Mapbox styled, raster and traffic tile sources are checked for their tile URLs
 * and for tiles that download and decode, with the traffic tile drawing its roads in the
 * congestion colours. PlacemarkOverlay is drawn on a MapView through Host.draw and located by
 * counting pixels of its colour, and MapItemIterator is walked forward and back, then again after
 * a serialization round trip.
 */
package com.alsafen.parking.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.alsafen.parking.App;
import com.alsafen.parking.Host;
import com.alsafen.parking.model.GeoObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.TileDownloader;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import server.StandInServer;

/** Drawing needs Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /** Berlin, Unter den Linden at Friedrichstrasse: tile 8801/5373 at zoom 14. */
    static final long TILE = MapTileIndex.getTileIndex(14, 8801, 5373);

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    private static Bitmap fetch(OnlineTileSourceBase source, long tile) throws Exception {
        // The downloader gets no cache writer and returns null when no tile comes back.
        BitmapDrawable d = (BitmapDrawable) new TileDownloader().downloadTile(tile, null, source);
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void tileSourcesAskForTheirTilesWithTheTokenAndTheTilesDecode() throws Exception {
        String token = "?access_token=" + App.self.getMapboxToken();
        MapBoxStyledTileSource styled = new MapBoxStyledTileSource("streets-v11");
        assertEquals("https://api.mapbox.com/styles/v1/mapbox/streets-v11/tiles/14/8801/5373" + token, styled.getTileURLString(TILE));
        MapBoxTileSource raster = new MapBoxTileSource("mapbox.satellite");
        // The raster source asks for double-size tiles as @2x.jpg80, so its tiles are 512 pixels
        // wide like the styled ones.
        assertEquals("https://api.mapbox.com/v4/mapbox.satellite/14/8801/5373@2x.jpg80" + token, raster.getTileURLString(TILE));
        // the stand-in paints each tile in the colour (x, y, 8 z) mod 256
        for (OnlineTileSourceBase source : new OnlineTileSourceBase[] {styled, raster}) {
            Bitmap tile = fetch(source, TILE);
            assertEquals(512, tile.getWidth());
            // With the formula above, tile 8801/5373 at zoom 14 gives 8801 mod 256 = 97, 5373 mod
            // 256 = 253 and 8 * 14 = 112.
            int c = tile.getPixel(100, 100);
            // A summed difference below 8 allows for small colour shifts from lossy encoding.
            assertTrue(Math.abs(Color.red(c) - 97) + Math.abs(Color.green(c) - 253) + Math.abs(Color.blue(c) - 112) < 8);
        }
    }

    @Test
    public void trafficTilesDrawTheRoadsInTheirCongestionColours() throws Exception {
        MapBoxTrafficTileSource traffic = new MapBoxTrafficTileSource();
        assertEquals("https://api.mapbox.com/v4/mapbox.mapbox-traffic-v1/14/8801/5373.mvt?access_token=" + App.self.getMapboxToken(),
                traffic.getTileURLString(TILE));
        Bitmap tile = fetch(traffic, TILE);
        // Traffic tiles come as vector tiles and are drawn at 256 pixels wide.
        assertEquals(256, tile.getWidth());
        for (int color : CongColors.CONG_COLORS)
            assertTrue(Host.count(tile, color, null) > 20);
        // Friedrichstrasse runs on past the tile's bottom edge, so its line reaches the last row
        Bitmap lastRow = Bitmap.createBitmap(tile, 0, 255, 256, 1);
        assertTrue(Host.count(lastRow, CongColors.CONG_COLORS[2], null) > 0);
        // no road crosses this tile
        assertNull(fetch(traffic, MapTileIndex.getTileIndex(14, 8801, 5300)));
    }

    @Test
    public void placemarkIsDrawnAtItsLocationAndSwitchesAndHides() throws Exception {
        MapView map = new MapView(App.self);
        map.setTileSource(new MapBoxStyledTileSource("streets-v11"));
        map.getController().setZoom(14);
        map.getController().setCenter(new GeoPoint(52.517, 13.39));
        PlacemarkOverlay mark = new PlacemarkOverlay();
        map.getOverlays().add(mark);
        // The colours are opaque ARGB; green is the plain mark and red is the starred one.
        int green = 0xFF43A047, red = 0xFFE53935;

        mark.setLocation(52.517, 13.39);
        Bitmap screen = Host.draw(map, 512, 512);
        Rect at = new Rect();
        assertTrue(Host.count(screen, green, at) > 0);
        // A 16 x 16 box from 248 to 264 across and 240 to 256 down: on the 512-pixel view the
        // mark's bottom centre sits at the centre point (256, 256), where the location is.
        assertEquals(new Rect(248, 240, 264, 256), at);
        assertEquals(0, Host.count(screen, red, null));

        mark.setStar(true);
        screen = Host.draw(map, 512, 512);
        assertEquals(0, Host.count(screen, green, null));
        assertTrue(Host.count(screen, red, at) > 0);
        // The starred mark stays centred on the same point across.
        assertEquals(256, at.centerX());

        mark.hideTheMark();
        screen = Host.draw(map, 512, 512);
        // Once hidden, neither colour is drawn anywhere.
        assertEquals(0, Host.count(screen, red, null) + Host.count(screen, green, null));
    }

    /**
     * An empty GeoObject, so the iterator's tests rely on object identity alone.
     */
    static class Item implements GeoObject {
    }

    @Test
    @SuppressWarnings("unchecked")
    public void itemIteratorGoesNextAndBackVisitingEachItemOnce() throws Exception {
        Item a = new Item(), b = new Item(), c = new Item();
        MapItemIterator<Item> it = new MapItemIterator<>(new Item[] {a, b, c});
        // next() with no argument starts at the first item; next(x) and prev(x) step from the
        // given item.
        assertSame(a, it.next());
        assertSame(b, it.next(a));
        assertSame(a, it.prev(b));
        assertSame(b, it.next(a));

        // kept over a saved state: the visited items stay visited
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            out.writeObject(it);
        }
        // The round trip gives new objects, so the items are taken again by index from the
        // restored iterator.
        it = (MapItemIterator<Item>) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        Item b2 = it.get(1);
        Item c2 = it.next(b2);
        assertSame(it.get(2), c2);
        assertFalse(it.hasNext());
        // Past the last item next gives null, while going back is still possible.
        assertNull(it.next(c2));
        assertTrue(it.hasPrev());
    }
}
