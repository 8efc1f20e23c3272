/*
 * Looks up places through the Nominatim service of OpenStreetMap: forward search turns a free-text
 * query plus optional state, city, country, postcode and box into SearchResults, and reverse
 * lookup turns a coordinate into a ReverseGeocode. Both lookups build a query URL and fetch it.
 * When VoiceIO has a current UnderstandingProcessorBase they fetch through it and register an
 * abort handler that closes the stream; otherwise they make a direct HTTPS request. The XML body
 * is then mapped onto model classes through Xml. The public helpers choose one Place from the
 * results by name matching, or read the country code from a reverse lookup, and report failures as
 * null.
 */
package com.alsafen.parking.geo;

import com.annimon.stream.Stream;
import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.alsafen.parking.UnderstandingProcessorBase;
import com.alsafen.parking.VoiceIO;
import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.model.osm.Addressparts;
import com.alsafen.parking.model.osm.Place;
import com.alsafen.parking.model.osm.ReverseGeocode;
import com.alsafen.parking.model.osm.SearchResults;
import com.alsafen.parking.orm.Xml;
import com.alsafen.parking.utils.Http;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Document;

public class OsmGeocoder {
	static final String TAG = "OsmGeocoder";

	/**
	 * Returns the first place that passes the filters, or null when neither pass finds one or the
	 * request fails. A place is skipped when state is given and differs from its state, ignoring
	 * case. Otherwise it is accepted when no city is given, when its city equals city, when any
	 * name detail equals city after both are sanitized, or when it is a city whose city field is
	 * null.
	 */
	public static Place fromAddress(String q, String state, String city, String country, String zip, DoublePoint boundingbox, String language) {
		try {
            final String cleanedCityName = sanitizeCityName(city);
			// first try near the given point, then retry without it
			for (int i = 0; i < (boundingbox == null ? 1 : 2); i++) {
				// The DoublePoint overload adds the point to the query text rather than sending a
				// viewbox. A null result or an empty place array just moves on to the next pass.
				SearchResults results = getFromLocationName(q, state, city, country, zip, i == 0 ? boundingbox : null, language);
				if (results == null) continue;
				Place[] places = results.getPlaces();
				if (BaseUtils.isEmpty(places)) continue;
				for (Place place : places) {
                    if (!BaseUtils.isEmpty(state)) {
                        if (!state.equalsIgnoreCase(place.getState())) continue;
                    }
                    if (BaseUtils.isEmpty(city)) return place;
                    if (city.equalsIgnoreCase(place.getCity())) return place;
                    if (Stream.ofNullable(place.getNameDetails()).anyMatch(nameDetail ->
                            cleanedCityName.equalsIgnoreCase(sanitizeCityName(nameDetail.getName()))
                    )) return place;
                    if (place.isCity() && place.getCity() == null) {
                        return place;
                    }
                }
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}


	/**
	 * Searches with only the query and language and returns the first place whose country equals
	 * q, ignoring case.
	 */
	public static Place fromCountryName(String q, String language) {
		try {
			// The cast selects the reference-point overload; a bare null would be ambiguous
			// between the DoublePoint and DoublePoint[] versions.
			SearchResults results = getFromLocationName(q, null, null, null, null, (DoublePoint) null, language);
			if (results == null) return null;
			Place[] places = results.getPlaces();
			if (BaseUtils.isEmpty(places)) return null;
			for (Place place : places) {
				if (place.getCountry() != null && place.getCountry().equalsIgnoreCase(q)) {
					return place;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	public static ReverseGeocode getFromLatlon(DoublePoint latlon) {
		return getFromLatlon(latlon, "en-US");
	}

	/**
	 * Reverse-geocodes in en-US and returns the country code from the address parts, or null when
	 * the lookup or its address parts are missing.
	 */
	public static String getFromLatlonCountry(DoublePoint latlon) {
		ReverseGeocode reverseGeocode = getFromLatlon(latlon);
		if (reverseGeocode == null) return null;
		Addressparts addressparts = reverseGeocode.getAddressparts();
		if (addressparts == null) return null;
		return addressparts.getCountryCode();
	}

	public static ReverseGeocode getFromLatlonRusEng(DoublePoint latlon) {
		return getFromLatlon(latlon, App.self.isInRussianMode() ? "ru-RU" : "en-US");
	}

	public static SearchResults getFromLocationName(String q, String state, String city, String country, String zip, DoublePoint refPoint, String language) throws IOException {
		return getFromLocationName(q, state, city, country, zip, refPoint, language, false);
	}

	/**
	 * Orders and clamps the two corners to longitude -180..180 and latitude -90..90, so corner
	 * order does not matter. It rejects any array without exactly two corners and any box narrower
	 * or shorter than 1e-9 degrees. Example: corners at lat 10, lon 20 and lat 10, lon 30 give
	 * height 0, so the method returns false.
	 */
	private static boolean isAGoodBox(DoublePoint[] boundingBox) {
		if (BaseUtils.sizeof(boundingBox) == 2) {
			double[] bbox = new double[] {
				Math.max(-180, Math.min(boundingBox[0].getLon(), boundingBox[1].getLon())),
				Math.max(-90, Math.min(boundingBox[0].getLat(), boundingBox[1].getLat())),
				Math.min(180, Math.max(boundingBox[0].getLon(), boundingBox[1].getLon())),
				Math.min(90, Math.max(boundingBox[0].getLat(), boundingBox[1].getLat()))
			};
			return !(bbox[2] - bbox[0] < 1e-9) && !(bbox[3] - bbox[1] < 1e-9);
		}
		return false;
	}

    // drops whitespace, dashes, pipes and underscores for loose name comparison
    private static String sanitizeCityName(String name) {
        // Example: "Saint-Petersburg" and "Saint Petersburg" both become "SaintPetersburg", so the
        // two compare equal.
        return name == null ? null : name.replaceAll("(\\s|[-|_])+", "");
    }
	/**
	 * Returns null for a null point and on any failure. Failures are printed rather than thrown,
	 * so callers only ever see null.
	 */
	public static ReverseGeocode getFromLatlon(DoublePoint latlon, String language) {
		if (latlon != null) {
			try {
				final UnderstandingProcessorBase currentUP = VoiceIO.getCurrentUP();

				StringBuilder uri = new StringBuilder("https://nominatim.openstreetmap.org/reverse");
				uri.append("?format=xml"). //NON-NLS
				append("&zoom=18").
				append("&addressdetails=1").
				append("&namedetails=1").
				append("&lat=").append(latlon.getLat()).
				append("&lon=").append(latlon.getLon()).
				append("&accept-language=").append(language);
				Log.d(TAG, uri.toString());

				InputStream in = null;
				try {
					URL url = new URL(uri.toString());
					// The abort handler closes the stream, so aborting the processor ends a read
					// that is still blocked on this request.
					if (currentUP != null) {
						in = currentUP.invokeRequest(url, null, "http://referer.example/", null);
						if (in != null){
							final InputStream finalin = in;
							currentUP.addOnAbortHandlers(() -> {
								try {
                                    finalin.close();
								} catch (Throwable ignored) {
								}
							});
						}
					} else {
						HttpsURLConnection conn = (HttpsURLConnection) Http.httpRq(url, null, "http://referer.example/");
						if (conn != null) {
							int response = conn.getResponseCode();
							conn.getResponseMessage();
							// A non-200 reply is still read from the error stream and parsed as
							// XML. A body that is not XML yields null through the parse path or
							// the catch.
							if(response == HttpsURLConnection.HTTP_OK) {
								in = conn.getInputStream();
							} else {
								in = conn.getErrorStream();
							}
						}
					}

					if (in != null) {
						try {
							String geocodesStr = BaseUtils.toString(Utils.getTextFromStream(in,currentUP));

							Document dom = Xml.loadXmlData(geocodesStr);
							return ((dom != null) ? Xml.setPropertiesFrom(dom.getDocumentElement(), ReverseGeocode.class) : null);
						} finally {
							// Closing in finally releases the stream on every path, both after a
							// parse and after an exception.
							in.close();
						}
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Example: q "Main St" with a point at lat 55.75, lon 37.62 is sent as "Main St near
	 * [55.75,37.62]". An unset point leaves q unchanged.
	 */
	public static SearchResults getFromLocationName(String q, String state, String city, String country, String zip, DoublePoint refPoint, String language, boolean getPolygon) throws IOException {
		// A set reference point is appended to the free-text query as " near [lat,lon]" (Nominatim
		// reads a query's coordinates latitude first), not sent as a viewbox. The box argument is
		// passed as null.
		return getFromLocationName(
			(!DoublePoint.isSet(refPoint) ? q : (q + " near [" + refPoint.getLat() + "," + refPoint.getLon() + "]")),
			state, city, country, zip, (DoublePoint[]) null, language, getPolygon
		);
	}

	public static SearchResults getFromLocationName(String q, String state, String city, String country, String zip, DoublePoint[] boundingbox, String language) throws IOException {
		return getFromLocationName(q, state, city, country, zip, boundingbox, language, false);
	}

	/**
	 * Builds the search URL, fetches and parses it like the reverse lookup, and returns null on
	 * any failure after the URL is built. The declared IOException can come only from URLEncoder
	 * while the parameters are being encoded.
	 */
	public static SearchResults getFromLocationName(String q, String state, String city, String country, String zip, DoublePoint[] boundingbox, String language, boolean getPolygon) throws IOException {
		StringBuilder uri = new StringBuilder("https://nominatim.openstreetmap.org/search");
		uri.append("?addressdetails=1").
			append("&dedupe=1").
			append("&extratags=1").
			append("&format=xml").
			append("&namedetails=1");

		if (getPolygon) {
			uri.append("&polygon_kml=1");
		}
		if (!BaseUtils.isEmpty(q)) {uri.append("&q=").append(URLEncoder.encode(q, "UTF-8"));}
		if (!BaseUtils.isEmpty(state)) {uri.append("&state=").append(URLEncoder.encode(state, "UTF-8"));}
		if (!BaseUtils.isEmpty(city)) {uri.append("&city=").append(URLEncoder.encode(city, "UTF-8"));}
		// The country is sent in the street parameter, not a country parameter.
		if (!BaseUtils.isEmpty(country)) {
			String correctedCountry = country;
			if (!BaseUtils.isEmpty(country) && !BaseUtils.isEmpty(zip)) {
				// Example: country "US" with zip "94103" becomes "US94103 US".
				correctedCountry = country + zip + " " + country;
			}
			uri.append("&street=").append(URLEncoder.encode(correctedCountry, "UTF-8"));
		}
		// The language is appended without URL encoding.
		if (!BaseUtils.isEmpty(language)) {uri.append("&accept-language=").append(language);}
		// The viewbox uses the corners exactly as passed, lon/lat each. With bounded=1, Nominatim
		// returns only results inside the box.
		if (isAGoodBox(boundingbox)) {
			uri.append("&viewbox=").
				append(boundingbox[0].toLonLatString()).
				append(',').
				append(boundingbox[1].toLonLatString()).
				append("&bounded=1");
		}
		try {
			URL url = new URL(uri.toString());
			final UnderstandingProcessorBase currentUP = VoiceIO.getCurrentUP();

			InputStream in = null;
			if (currentUP != null) {
				in = currentUP.invokeRequest(url, null, "http://referer.example/", null);
				if (in != null) {
					final InputStream finalin = in;
					currentUP.addOnAbortHandlers(() -> {
						try {
                            finalin.close();
						} catch (Throwable ignored) {
						}
					});
				}
			} else {
				HttpsURLConnection conn = (HttpsURLConnection) Http.httpRq(url, null, "http://referer.example/");
				if (conn != null) {
					int response = conn.getResponseCode();
					conn.getResponseMessage();
					if (response == HttpsURLConnection.HTTP_OK) {
						in = conn.getInputStream();
					} else {
						in = conn.getErrorStream();
					}
				}
			}
			if (in != null) {
				try {
					String geocodesStr = BaseUtils.toString(Utils.getTextFromStream(in, currentUP));
					Document dom = Xml.loadXmlData(geocodesStr);
					SearchResults results = ((dom != null) ? Xml.setPropertiesFrom(dom.getDocumentElement(), SearchResults.class) : null);
					// Results that carry an error code are logged but still returned, so callers
					// must inspect the places themselves.
					if (results != null && results.getErrorCode() != null) {
						Log.d(TAG, results.getMessage());
					}
					return results;
				} finally {
					in.close();
				}
			}
		} catch (Throwable ex) {
			Log.e(TAG, "getFromLocationName", ex);
		}
		return null;
	}
}
