/*
 * Fetches forecast text for a coordinate from a remote weather endpoint using a one-legged OAuth
 * 1.0 HMAC-SHA1 request. The app id, client key and secret come from remote configuration.
 */
package com.alsafen.parking;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.common.io.BaseEncoding;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;

public class Yahoo {
	static String TAG = "Yahoo";

	private static final String WEATHER_URL_BASE = "https://weather-ydn-yql.media.yahoo.com/forecastrss";


	// Fetches the weather forecast text for the given point:
	public static CharSequence getWeatherTxt(DoublePoint point) {
		// Stays null if any step throws.
		CharSequence ret = null;
		try {
			String appId = App.self.getRemoteConfigParam("YahooAppId", false);
			String clientKey = App.self.getRemoteConfigParam("YahooClientId", false);
			String clientSecret = App.self.getRemoteConfigParam("YahooClientSecret", false);
			String url = WEATHER_URL_BASE + "?lat=" + point.getLat() + "&lon=" + point.getLon();
			// OAuth timestamps are in whole seconds, and the nonce is 32 random alphanumerics so
			// each request differs.
			long timestamp = new Date().getTime()/1000;
			String nonce = RandomStringUtils.randomAlphanumeric(32);

			// Create base string parameters:
			List<String> baseStringParams = new ArrayList<>();
			baseStringParams.add("oauth_consumer_key="+clientKey);
			baseStringParams.add("oauth_nonce="+nonce);
			baseStringParams.add("oauth_signature_method=HMAC-SHA1");
			baseStringParams.add("oauth_timestamp="+timestamp);
			baseStringParams.add("oauth_version=1.0");
			baseStringParams.add("lat="+point.getLat());
			baseStringParams.add("lon="+point.getLon());
			// The signature base needs the OAuth parameters and the query parameters in lexical
			// order. Here whole "key=value" strings are sorted, so "lat=..." comes before
			// "lon=..." and "oauth_...".
			Collections.sort(baseStringParams);

			// Add string parameters to string buffer
			StringBuffer buf = new StringBuffer();
			for (int i=0 ; i<baseStringParams.size() ; i++) {
				// Joins the parameters with "&" and puts no separator before the first.
				buf.append((i!=0?"&":"") + baseStringParams.get(i));
			}

			// Form the signature base string
			String signatureBase = "GET&" +
					URLEncoder.encode(WEATHER_URL_BASE, "UTF-8") + "&" +
					URLEncoder.encode(buf.toString(), "UTF-8");

			// Generate oauth HMAC signature
			Mac mac;

			// The signing key is the escaped client secret followed by "&" and an empty token
			// secret; a null secret yields a key of just "&".
			byte[] keyBytes = ((clientSecret == null ? "" : OAuthParameters.escape(clientSecret)) + '&').getBytes(StandardCharsets.UTF_8);
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
			mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHMAC = mac.doFinal(signatureBase.getBytes(StandardCharsets.UTF_8));
			// The Base64 HMAC becomes the oauth_signature value; the header repeats the same nonce
			// and timestamp that were signed.
			String signature = rawHMAC == null ? null : BaseEncoding.base64().encode(rawHMAC);

			// Build auth header
			String auth = "OAuth " +
					"oauth_consumer_key=\"" + clientKey + "\", " +
					"oauth_nonce=\"" + nonce + "\", " +
					"oauth_timestamp=\"" + timestamp + "\", " +
					"oauth_signature_method=\"HMAC-SHA1\", " +
					"oauth_signature=\"" + signature + "\", " +
					"oauth_version=\"1.0\"";

			URL weatherURL = new URL(url);
			// Opened through Firebase Performance instrumentation and with caching disabled.
			HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(weatherURL.openConnection());
			connection.setUseCaches(false);
			connection.setRequestProperty("Authorization", auth);
			connection.setRequestProperty("X-Yahoo-App-Id", appId);
			connection.setRequestProperty("Content-Type", "application/xml");
			connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");

			connection.connect();

			int HttpResult = connection.getResponseCode();

			// Non-200 responses read the error stream instead, so the returned text may be an
			// error body rather than a forecast.
			InputStream stream = HttpResult == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();

			ret = Utils.getTextFromStream(stream);
		}catch (Throwable e){
			Log.e(TAG, "Weather", e);
		}
		return ret;
	}

}
