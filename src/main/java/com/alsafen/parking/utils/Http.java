package com.alsafen.parking.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Opens HTTP(S) requests: a GET, or a POST when there is a body.
 */
public class Http {

	public static HttpURLConnection httpRq(URL url, String postBody, String referer) throws IOException {
		return httpRq(url, postBody, referer, null);
	}

	/** The body is sent as contentType, JSON when that is null. */
	public static HttpURLConnection httpRq(URL url, String postBody, String referer, String contentType) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		if (referer != null)
			c.setRequestProperty("Referer", referer);
		if (postBody != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType != null ? contentType : "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}
}
