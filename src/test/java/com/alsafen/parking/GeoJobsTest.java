/*
 * Runs the geocoding, place search, POI detail and weather jobs against the servers that
 * StandInServer starts, and checks the parsed results field by field. Reverse geocoding is checked
 * for address text, country code and the language of the names. Forward search is checked for
 * state, bounding box, name details and polygon. A recorded search answer in JSON is mapped into
 * POIs and then completed with detail requests. The last test checks how the start-up country is
 * chosen, first from the last known location and then from the SIM.
 */
package com.alsafen.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.alsafen.parking.geo.OsmGeocoder;
import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.model.Poi;
import com.alsafen.parking.model.PoiReply;
import com.alsafen.parking.model.hereCom.Address;
import com.alsafen.parking.model.hereCom.SearchResponse;
import com.alsafen.parking.model.osm.Place;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import server.StandInServer;

/** The geocoding, place and weather jobs, against the stand-in servers and their data files. */
@RunWith(RobolectricTestRunner.class)
public class GeoJobsTest {

    /**
     * The server has to be up before any test runs, because every geocoder and weather call in
     * this class goes to it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Builds a point through the chained setters, so each test can write a coordinate in one
     * expression.
     */
    private static DoublePoint at(double lat, double lon) {
        return new DoublePoint().setLat(lat).setLon(lon);
    }

    @Test
    public void aPointGivesItsAddressAndCountryInTheAppsLanguage() {
        assertEquals("Lincoln Home,413 South 8th Street,Downtown,Springfield,United States",
                OsmGeocoder.getFromLatlon(at(39.7973, -89.6454)).toString());
        assertEquals("us", OsmGeocoder.getFromLatlonCountry(at(39.7973, -89.6454)));
        assertEquals("GUM,3 Red Square,Tverskoy District,Moscow,Russia", OsmGeocoder.getFromLatlonRusEng(at(55.7547, 37.6215)).toString());
        // VoiceIO.currentUP is static, so the finally block puts it back to null and later tests
        // do not see this processor.
        VoiceIO.currentUP = new UnderstandingProcessorBase();
        try {
            assertEquals("ru", OsmGeocoder.getFromLatlonCountry(at(55.7547, 37.6215)));
        } finally {
            VoiceIO.currentUP = null;
        }
        // Switching the Robolectric qualifiers to "ru" changes the app locale, so the same point
        // now comes back with Russian names; only the suffix after the first comma is compared.
        RuntimeEnvironment.setQualifiers("ru");
        assertTrue(OsmGeocoder.getFromLatlonRusEng(at(55.7547, 37.6215)).toString().endsWith(",3 Красная площадь,Тверской район,Москва,Россия"));
    }

    @Test
    public void aSearchFindsThePlaceWithItsBoxNamesAndPolygon() throws Exception {
        // With the city as the first argument and a hint point near 42.1, -72.59, the search
        // settles on the Massachusetts Springfield; the box comes back as two corner points.
        Place ma = OsmGeocoder.fromAddress("Springfield", null, null, null, null, at(42.1, -72.59), "en");
        assertEquals("Massachusetts", ma.getState());
        assertEquals(42.06, ma.getbBox()[0].getLat(), 1e-9);
        assertEquals(-72.47, ma.getbBox()[1].getLon(), 1e-9);
        assertEquals(42.1015, ma.getLat(), 1e-9);
        assertEquals("Springfield", ma.getNameDetails()[0].getName());
        // With the same city and no point, the "Illinois" argument alone picks the Illinois
        // Springfield.
        assertEquals("Illinois", OsmGeocoder.fromAddress(null, "Illinois", "Springfield", null, null, null, "en").getState());

        // Asking in "ru" gives the country name in Russian; the first polygon ring of the first
        // place has five points, and the second point is 41.3, 9.6.
        Place fr = OsmGeocoder.getFromLocationName("France", null, null, null, null, (DoublePoint) null, "ru", true).getPlaces()[0];
        assertEquals("Франция", fr.getCountry());
        DoublePoint[] ring = fr.getPoligons()[0].getPoints();
        assertEquals(5, ring.length);
        assertEquals(9.6, ring[1].getLon(), 1e-9);
        assertEquals(41.3, ring[1].getLat(), 1e-9);
        assertEquals("fr", OsmGeocoder.fromCountryName("france", "en").getCountryCode());
        // A city name does not resolve through the country lookup, so the result is null.
        assertNull(OsmGeocoder.fromCountryName("Springfield", "en"));
    }

    @Test
    public void aHereSearchAnswerGivesPoisWhoseDetailsFillPhoneSiteAndAddress() throws Exception {
        UnderstandingProcessorBase up = new UnderstandingProcessorBase();
        // The recorded JSON is turned into a DOM and then mapped onto SearchResponse by property
        // name, the same path a live answer takes.
        SearchResponse sr = Xml.setPropertiesFrom(Json.convertToDom(Files.readString(Paths.get("stubs/server/data/here-search.json"))), SearchResponse.class);
        Poi[] pois = ((PoiReply) sr.toPoiLikeGeoSpannable(up)).getPois();
        Poi home = pois[0], cafe = pois[1];
        assertEquals("Lincoln Home National Historic Site", home.getName());
        assertEquals(120L, (long) home.getDistance());
        assertEquals(-89.6454, home.getPoint().getLon(), 1e-9);
        assertEquals("Museum", home.getCategory());
        assertNotNull(home.getMarker());
        // Before the details are fetched, the address is the search answer's short form with a
        // <br/> between its lines.
        assertEquals("413 S 8th St<br/>Springfield, IL 62701", home.getAddress());
        assertEquals("Mon-Sun: 09:00 - 17:00", home.getHours().toString());
        assertEquals("Mon-Fri: 07:00 - 17:00; Sat: 08:00 - 14:00", cafe.getHours().toString());
        assertEquals("Coffee, Vegan", cafe.getAttribution().toString());

        // fullfillDetails sends the follow-up requests for each POI, filling phone and URL and
        // replacing the short address with the full one.
        for (Poi p : pois)
            p.fullfillDetails(up);
        assertEquals("+1 217-492-4241", home.getPhone());
        assertEquals("http://www.nps.gov/liho", home.getUrl());
        assertEquals("413 S 8th St\nSpringfield, IL 62701\nUSA", home.getAddress().toString());
        assertEquals("http://cafe-on-fifth.example", cafe.getUrl());
        // The cafe's address has the reverse-geocoder form, so its address is filled by a location
        // lookup rather than by the detail answer.
        assertEquals("201 South 5th Street,Downtown,Springfield,United States", cafe.getAddress().toString());
        // Both flags are false, so no further request is pending for the cafe.
        assertFalse(cafe.isDetailsRequestNeeded() || cafe.isAddressRequestNeeded());

        // A lowercase "state" key and a capitalised "State" key both land in the state property,
        // and the value survives a serialization round trip.
        Address il = Xml.setPropertiesFrom(Json.convertToDom("{\"state\":\"Illinois\"}"), Address.class);
        Address ma = Xml.setPropertiesFrom(Json.convertToDom("{\"State\":\"Massachusetts\"}"), Address.class);
        assertEquals("Illinois", il.getState());
        assertEquals("Massachusetts", BaseUtils.cloneSerializable(ma).getState());
    }

    @Test
    public void theWeatherAtAPointIsAskedWithTheShippedKeys() {
        // The returned RSS must name the Massachusetts city and carry a condition element.
        String rss = Yahoo.getWeatherTxt(at(42.1, -72.59)).toString();
        assertTrue(rss, rss.contains("city=\"Springfield\" region=\"MA\""));
        assertTrue(rss, rss.contains("<yweather:condition code=\"26\""));
        // The parameter is read once and then overwritten in remoteConfig, so the next request is
        // signed with a different value and the server answers that the signature is invalid.
        App.self.getRemoteConfigParam("YahooClientSecret", false);
        App.self.remoteConfig.put("YahooClientSecret", "not-the-secret");
        assertEquals("oauth_problem=signature_invalid", Yahoo.getWeatherTxt(at(42.1, -72.59)).toString());
    }

    @Test
    public void theCountryAtTheStartIsWhereTheLastLocationIsElseTheSims() {
        // The SIM says "de" while the last GPS fix is in Moscow; with the location permission
        // granted, the launch picks "ru" from the location.
        shadowOf((TelephonyManager) App.self.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        shadowOf(App.self).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(55.7547);
        l.setLongitude(37.6215);
        shadowOf((LocationManager) App.self.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        new Host().launch();
        assertEquals("ru", UserLocationProvider.getCountry());

        // Once the location permission is denied, the SIM's country is what comes back.
        shadowOf(App.self).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("de", UserLocationProvider.getCountry(true));
    }
}
