/*
 * Answers the forecast endpoint offline. It first checks the OAuth 1.0 HMAC-SHA1 signature against
 * the yahoo-keys.txt consumers. It then picks the weather.txt station nearest the requested point
 * and writes that station's stored condition and daily forecasts as RSS, dated from today's UTC
 * clock. Unlike the live service, the answer never follows real weather. Celsius values come from
 * the stored Fahrenheit ones by rounding (F-32)/1.8, so 70 gives 21.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Yahoo's weather API, weather-ydn-yql.media.yahoo.com: GET /forecastrss?lat&lon[&u=c]
 * signed with OAuth 1.0 (HMAC-SHA1, no token; RFC 5849) by a consumer in data/yahoo-keys.txt, with
 * that consumer's X-Yahoo-App-Id. It answers the forecast RSS (XML) of the station in
 * data/weather.txt nearest to the point; a request that fails the check gets 401 and an
 * oauth_problem body.
 */
class YahooHost implements HttpHandler {

	static final String BASE = "https://weather-ydn-yql.media.yahoo.com/forecastrss";
	static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	@Override
	public void handle(HttpExchange x) throws IOException {
		if (!"/forecastrss".equals(x.getRequestURI().getPath())) {
			StandInServer.reply(x, 404, "text/plain", "unknown path");
			return;
		}
		final String problem = checkOAuth(x);
		if (problem != null) {
			StandInServer.reply(x, 401, "text/plain", "oauth_problem=" + problem);
			return;
		}
		final Map<String, String> q = StandInServer.query(x);
		final double lat, lon;
		try {
			lat = Double.parseDouble(q.get("lat"));
			lon = Double.parseDouble(q.get("lon"));
		} catch (RuntimeException e) {
			StandInServer.reply(x, 400, "text/plain", "lat and lon are required numbers");
			return;
		}
		String[] st = null;
		double best = Double.MAX_VALUE;
		for (String[] r : rows()) {
			final double m = NominatimHost.meters(lat, lon, Map.of("lat", r[4], "lon", r[5]));
			if (m < best) {
				best = m;
				st = r;
			}
		}
		final boolean c = "c".equalsIgnoreCase(q.get("u"));
		final String[] now = st[6].split(",");
		final ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" "
				+ "xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">"
				+ "<channel><title>Yahoo! Weather - ").append(st[1]).append(", ").append(st[2]).append(", ").append(st[3])
				.append("</title><yweather:location woeid=\"").append(st[0]).append("\" city=\"").append(st[1]).append("\" region=\"")
				.append(st[2]).append("\" country=\"").append(st[3]).append("\"/><yweather:units temperature=\"").append(c ? "C" : "F")
				.append("\"/><item><title>Conditions for ").append(st[1]).append(", ").append(st[2]).append(" at ")
				.append(t.format(DateTimeFormatter.ofPattern("hh:mm a z", Locale.US))).append("</title><geo:lat>").append(st[4])
				.append("</geo:lat><geo:long>").append(st[5]).append("</geo:long><yweather:condition code=\"").append(now[1])
				.append("\" date=\"").append(t.format(DateTimeFormatter.RFC_1123_DATE_TIME)).append("\" temp=\"")
				.append(temp(now[0], c)).append("\" text=\"").append(now[2]).append("\"/>");
		final String[] days = st[7].split(";");
		for (int i = 0; i < days.length; i++) {
			final String[] d = days[i].split(",");
			final LocalDate day = t.toLocalDate().plusDays(i);
			sb.append("<yweather:forecast day=\"").append(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US))
					.append("\" date=\"").append(day.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US))).append("\" low=\"")
					.append(temp(d[1], c)).append("\" high=\"").append(temp(d[0], c)).append("\" text=\"").append(d[3])
					.append("\" code=\"").append(d[2]).append("\"/>");
		}
		StandInServer.reply(x, 200, "application/xml", sb.append("</item></channel></rss>").toString());
	}

	/** Null when the request is signed by a known consumer, else the OAuth problem. */
	private static String checkOAuth(HttpExchange x) throws IOException {
		final String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("OAuth "))
			return "parameter_absent";
		final Map<String, String> oauth = new TreeMap<>();
		final Matcher m = PARAM.matcher(auth);
		while (m.find())
			oauth.put(m.group(1), decode(m.group(2)));
		final String signature = oauth.remove("oauth_signature");
		oauth.remove("realm");
		String[] consumer = null;
		for (String[] k : StandInServer.data("yahoo-keys.txt"))
			if (k[1].equals(oauth.get("oauth_consumer_key")))
				consumer = k;
		if (consumer == null)
			return "consumer_key_unknown";
		if (signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
			return "signature_method_rejected";
		try {
			if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(oauth.get("oauth_timestamp"))) > 300)
				return "timestamp_refused";
		} catch (RuntimeException e) {
			return "timestamp_refused";
		}
		final List<String> params = new ArrayList<>();
		oauth.forEach((k, v) -> params.add(encode(k) + "=" + encode(v)));
		final String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				final String[] p = kv.split("=", 2);
				params.add(encode(decode(p[0])) + "=" + encode(p.length > 1 ? decode(p[1]) : ""));
			}
		params.sort(null);
		final String base = "GET&" + encode(BASE) + "&" + encode(String.join("&", params));
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumer[2]) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature))
				return "signature_invalid";
		} catch (Exception e) {
			throw new IOException(e);
		}
		return consumer[0].equals(x.getRequestHeaders().getFirst("X-Yahoo-App-Id")) ? null : "app_id_unknown";
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0 signs. */
	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** Percent-decoding only: a "+" stays a "+". */
	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String temp(String f, boolean celsius) {
		return celsius ? String.valueOf(Math.round((Integer.parseInt(f) - 32) / 1.8)) : f;
	}

	private static List<String[]> rows() throws IOException {
		return Files.readAllLines(StandInServer.DIR.resolve("data").resolve("weather.txt")).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().split("\\|")).collect(Collectors.toList());
	}
}
