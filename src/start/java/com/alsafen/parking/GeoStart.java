/*
 * Extra launch steps for the geocoding, place and weather code, driven by system properties.
 * locate must run before the launch: it grants the location permission and sets the GPS last known
 * location from -Dlocation. ask runs after the launch: it prints the country for that location,
 * then answers one -Dgeo request. Both call StandInServer.start before anything that may need it.
 */
package com.alsafen.parking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alsafen.parking.geo.OsmGeocoder;
import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.model.Poi;
import com.alsafen.parking.model.PoiReply;
import com.alsafen.parking.model.hereCom.SearchResponse;
import com.alsafen.parking.model.osm.Place;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.StandInServer;

/**
 * The start's part for the geocoding, place and weather jobs, which the app's own start doesn't
 * reach. -Dlocation=LAT,LON: the device's last known location, with the location permission granted
 * (before the launch). -Dgeo=KIND:ARG, asked after the launch, prints the answer: address:LAT,LON
 * (the address there in the app's language, and its country), place:TEXT[@LAT,LON] (the place
 * found, near the point), country:NAME, weather:LAT,LON, places:FILE (a here.com search answer:
 * its places, with their details).
 */
class GeoStart {

    /**
     * Does nothing unless -Dlocation is set.
     */
    static void locate() throws IOException {
        String at = System.getProperty("location");
        if (at == null)
            return;
        StandInServer.start();
        // The permission is granted first, so the app's location lookup can read the location set
        // below.
        shadowOf(App.self).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(point(at).getLat());
        l.setLongitude(point(at).getLon());
        // A current timestamp makes the fix look fresh, not stale.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) App.self.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static void ask() throws IOException {
        // Printed only when locate set a location.
        if (System.getProperty("location") != null)
            System.out.println("country: " + UserLocationProvider.getCountry());
        String geo = System.getProperty("geo");
        if (geo == null)
            return;
        StandInServer.start();
        // The kind runs up to the first colon and the argument is all of the rest, so "place:a:b"
        // searches "a:b"; a value with no colon throws here.
        String kind = geo.substring(0, geo.indexOf(':')), arg = geo.substring(geo.indexOf(':') + 1);
        switch (kind) {
            case "address":
                System.out.println("address: " + OsmGeocoder.getFromLatlonRusEng(point(arg)));
                System.out.println("country: " + OsmGeocoder.getFromLatlonCountry(point(arg)));
                break;
            case "place":
            case "country":
                // Anything after "@" is the point to search near; country uses the whole argument
                // instead.
                String[] q = arg.split("@");
                Place p = kind.equals("country") ? OsmGeocoder.fromCountryName(arg, "en")
                        : OsmGeocoder.fromAddress(q[0], null, null, null, null, q.length > 1 ? point(q[1]) : null, "en");
                System.out.println("place: " + (p == null ? null : p.getDisplayName() + " at " + p.toLonLatString()
                        + ", box " + p.getBoundingbox()));
                break;
            case "weather":
                System.out.println("weather: " + Yahoo.getWeatherTxt(point(arg)));
                break;
            case "places":
                UnderstandingProcessorBase up = new UnderstandingProcessorBase();
                // The file's JSON is turned into a DOM, bound onto SearchResponse, then converted
                // to a reply holding the places.
                PoiReply r = (PoiReply) Xml.setPropertiesFrom(Json.convertToDom(Files.readString(Paths.get(arg))), SearchResponse.class)
                        .toPoiLikeGeoSpannable(up);
                for (Poi poi : r.getPois()) {
                    // Details are filled in before printing, so the fields below include what that
                    // step adds.
                    poi.fullfillDetails(up);
                    System.out.println("place: " + poi.getName() + " (" + poi.getCategory() + ", " + poi.getDistance() + " m): "
                            + poi.getAddress().toString().replace('\n', ' ') + "; " + poi.getPhone() + "; " + poi.getUrl()
                            + "; " + poi.getHours() + "; " + poi.getAttribution());
                }
                break;
            default:
                System.out.println("geo: unknown kind " + kind);
        }
    }

    private static DoublePoint point(String latLon) {
        // "LAT,LON" with optional spaces: "32.1, 34.8" gives latitude 32.1 and longitude 34.8; a
        // value without a comma throws.
        String[] c = latLon.split(",");
        return new DoublePoint().setLat(Double.parseDouble(c[0].trim())).setLon(Double.parseDouble(c[1].trim()));
    }
}
