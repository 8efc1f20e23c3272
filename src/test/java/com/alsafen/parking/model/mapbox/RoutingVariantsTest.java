/*
 * Checks that web service answers bind into model classes through Xml.setPropertiesFrom. The first
 * test starts StandInServer, fetches a Mapbox driving directions URL through Fetcher, reads the
 * body as text and turns the JSON into a DOM with Json.convertToDom before binding
 * RoutingVariants. The second test binds three answers given inline: a WHOIS XML document, an
 * OAuth token JSON and a translation JSON.
 */
package com.alsafen.parking.model.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alsafen.parking.fetchers.Fetcher;
import com.alsafen.parking.model.WhoisResources;
import com.alsafen.parking.model.ms.TranslationResult;
import com.alsafen.parking.model.oauth.TokenResponse;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoutingVariantsTest {

    @Test
    public void aDirectionsAnswerBindsRoutesLegsGeometryAndWaypoints() throws Exception {
        StandInServer.start();
        final Fetcher<Object> f = new Fetcher<>();
        // The path lists three longitude,latitude points separated by semicolons, which gives one
        // route with two legs, one between each neighbouring pair, and geometries=geojson asks for
        // the line as GeoJSON coordinates.
        final String json = f.textFromTheStream(f.invokeRequest(new URL("https://api.mapbox.com/directions/v5/mapbox/driving/"
                + "13.3777,52.5163;13.4050,52.5200;13.4132,52.5219?geometries=geojson&access_token=tk"), null, null, null));
        final RoutingVariants rr = Xml.setPropertiesFrom(Json.convertToDom(json), RoutingVariants.class);

        assertEquals("Ok", rr.getCode());
        final RoutingVariant route = rr.getRoutes()[0];
        assertFalse(RoutingVariant.isEmpty(route));
        assertEquals(2, route.getLegs().length);
        // The route distance must equal the sum of its two leg distances within 0.2.
        assertEquals(route.getDistance(), route.getLegs()[0].getDistance() + route.getLegs()[1].getDistance(), 0.2);
        final GeoPoint[] line = route.getGeometry().getGeoPointCoordinates();
        assertEquals(3, line.length);
        // The second line point matches the second URL point 13.4050,52.5200, which is written
        // longitude first, so getGeoPointCoordinates puts each pair into GeoPoint latitude and
        // longitude in the right order.
        assertEquals(52.52, line[1].getLatitude(), 1e-9);
        assertEquals(13.405, line[1].getLongitude(), 1e-9);
        // The third waypoint, read through the public waypoints field, holds the third URL point,
        // latitude 52.5219 and longitude 13.4132.
        assertEquals(52.5219, rr.waypoints[2].getLocation().getLat(), 1e-9);
        assertEquals(13.4132, rr.waypoints[2].getLocation().getLon(), 1e-9);
    }

    @Test
    public void whoisTokenAndTranslationAnswersBind() {
        final WhoisResources whois = Xml.setPropertiesFrom(Xml.loadXmlData("<whois-resources><objects>"
                + "<object type=\"route\"><attributes><attribute name=\"country\" value=\"US\"/></attributes></object>"
                + "<object type=\"inetnum\"><attributes><attribute name=\"netname\" value=\"N\"/>"
                + "<attribute name=\"country\" value=\"GB\"/></attributes></object></objects></whois-resources>")
                .getDocumentElement(), WhoisResources.class);
        // The document holds a route object with country US and an inetnum object with country GB;
        // getting GB shows that getInetnum picks the object by its type attribute.
        assertEquals("GB", whois.getInetnum().getCountryCode());

        // An expires_in of -1 must make the token count as expired.
        assertFalse(Xml.setPropertiesFrom(Json.convertToDom("{\"access_token\":\"t\",\"expires_in\":-1}"), TokenResponse.class).isNotExpired());

        final TranslationResult tr = Xml.setPropertiesFrom(Json.convertToDom("{\"detectedLanguage\":{\"language\":\"de\",\"score\":1.0},"
                + "\"translations\":[{\"text\":\"Hello\",\"to\":\"en\"},{\"text\":\"Salut\",\"to\":\"fr\"}]}"), TranslationResult.class);
        assertEquals("de", tr.getDetectedLanguage().getLanguage());
        assertEquals(1.0, tr.getDetectedLanguage().getScore(), 0);
        // Index 1 is the second array entry, so the binding keeps the JSON array order.
        assertEquals("Salut", tr.getTranslations()[1].getText());
        assertEquals("fr", tr.getTranslations()[1].getTo());
    }
}
