package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for nominatim.openstreetmap.org, format=xml, over the places in data/nominatim-places.txt.
 * GET /reverse?lat&lon: the most detailed place whose box holds the point. GET /search: q (a free
 * query: the place's name, then, after commas, any parts of its address; "near [lat, lon]" keeps the
 * places within 100 km, nearest first) or the structured street, city, county, state, country,
 * postalcode (not both: an error, as the service documents); viewbox=lon,lat,lon,lat with
 * bounded=1; addressdetails, namedetails, polygon_kml (the box as a polygon); accept-language
 * picks the names' language. A request with neither Referer nor User-Agent is refused.
 */
class NominatimHost implements HttpHandler {

	static final String[] F = { "place_id", "osm_type", "osm_id", "class", "type", "place_rank", "importance", "lat", "lon",
			"boundingbox", "name", "house_number", "road", "suburb", "city", "county", "state", "postcode", "country", "country_code" };
	static final String[] ADDRESS = { "house_number", "road", "suburb", "city", "county", "state", "postcode", "country", "country_code" };
	static final String[] STRUCTURED = { "street", "city", "county", "state", "country", "postalcode" };
	static final Pattern NEAR = Pattern.compile("\\s*\\bnear\\s*\\[\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*\\]\\s*");

	@Override
	public void handle(HttpExchange x) throws IOException {
		if (x.getRequestHeaders().getFirst("Referer") == null && x.getRequestHeaders().getFirst("User-Agent") == null) {
			StandInServer.reply(x, 403, "text/html", "<html><body>Access blocked: no Referer or User-Agent</body></html>");
			return;
		}
		// The answer is always XML whatever the format parameter says, while the real service also
		// answers JSON and other formats when asked.
		final Map<String, String> q = StandInServer.query(x);
		// Only the first language of accept-language is kept, and its quality values are dropped;
		// real Nominatim works through the whole list in order of preference.
		final String lang = q.getOrDefault("accept-language", "en").replaceFirst("[-_,;].*", "").toLowerCase(Locale.ROOT);
		final List<Map<String, String>> places = rows("nominatim-places.txt", F);
		if ("/reverse".equals(x.getRequestURI().getPath()))
			reverse(x, q, places, lang);
		else if ("/search".equals(x.getRequestURI().getPath()))
			search(x, q, places, lang);
		else
			StandInServer.reply(x, 404, "text/plain", "unknown path");
	}

	private static void reverse(HttpExchange x, Map<String, String> q, List<Map<String, String>> places, String lang) throws IOException {
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<reversegeocode timestamp=\"")
				.append(now()).append("\" attribution=\"Data © OpenStreetMap contributors, ODbL 1.0\" querystring=\"")
				.append(esc(x.getRequestURI().getRawQuery())).append("\">");
		Map<String, String> best = null;
		try {
			final double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
			final int maxRank = zoomRank(q.get("zoom"));
			// The place is picked by its bounding box holding the point, not by distance to the
			// geometry of nearby objects as the real reverse lookup does.
			for (Map<String, String> p : places)
				if (inBox(p, lat, lon) && rank(p) <= maxRank && (best == null || rank(p) > rank(best)))
					best = p;
		} catch (RuntimeException e) {
			StandInServer.reply(x, 400, "application/xml", "<error><code>400</code><message>Parameter 'lat'/'lon' must be a number.</message></error>");
			return;
		}
		if (best == null)
			sb.append("<error>Unable to geocode</error>");
		else {
			sb.append("<result place_id=\"").append(best.get("place_id")).append("\" osm_type=\"").append(best.get("osm_type"))
					.append("\" osm_id=\"").append(best.get("osm_id")).append("\" ref=\"").append(esc(local(best.get("name"), lang)))
					.append("\" lat=\"").append(best.get("lat")).append("\" lon=\"").append(best.get("lon"))
					.append("\" boundingbox=\"").append(best.get("boundingbox")).append("\" place_rank=\"").append(best.get("place_rank"))
					.append("\">").append(esc(displayName(best, lang))).append("</result>");
			if ("1".equals(q.get("addressdetails")))
				sb.append("<addressparts>").append(address(best, lang)).append("</addressparts>");
			if ("1".equals(q.get("namedetails")))
				sb.append(names(best));
		}
		StandInServer.reply(x, 200, "application/xml", sb.append("</reversegeocode>").toString());
	}

	private static void search(HttpExchange x, Map<String, String> q, List<Map<String, String>> places, String lang) throws IOException {
		final String free = q.get("q");
		final boolean structured = q.keySet().stream().anyMatch(k -> List.of(STRUCTURED).contains(k));
		if (free != null && structured) {
			StandInServer.reply(x, 400, "application/xml", "<error><code>400</code><message>Structured query parameters"
					+ "(amenity, street, city, county, state, postalcode, country) cannot be used together with 'q' parameter.</message></error>");
			return;
		}
		if (free == null && !structured) {
			StandInServer.reply(x, 400, "application/xml", "<error><code>400</code><message>Nominatim Search: no query given</message></error>");
			return;
		}
		List<Map<String, String>> found = new ArrayList<>();
		double[] near = null;
		String text = free;
		if (free != null) {
			final Matcher m = NEAR.matcher(free);
			if (m.find()) {
				near = new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
				text = m.replaceFirst(" ").trim();
			}
		}
		for (Map<String, String> p : places) {
			boolean ok = true;
			if (text != null) {
				final String[] terms = text.split(",");
				for (int i = 0; i < terms.length; i++) {
					final String term = terms[i].trim();
					// Each comma-separated term must equal a name exactly, ignoring case, where
					// real Nominatim matches words and partial or variant spellings.
					ok &= partNames(p, i == 0).stream().anyMatch(n -> n.equalsIgnoreCase(term));
				}
			}
			else {
				ok = matches(q.get("city"), p.get("city")) && matches(q.get("county"), p.get("county"))
						&& matches(q.get("state"), p.get("state")) && matches(q.get("postalcode"), p.get("postcode"))
						&& (matches(q.get("country"), p.get("country")) || matches(q.get("country"), p.get("country_code")))
						&& (q.get("street") == null || matches(q.get("street"), p.get("road"))
							|| matches(q.get("street"), p.get("house_number") + " " + p.get("road")));
			}
			if (ok && near != null)
				ok = meters(near[0], near[1], p) < 100_000;
			if (ok && "1".equals(q.get("bounded")) && q.get("viewbox") != null) {
				final String[] v = q.get("viewbox").split(",");
				final double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
				ok = lon >= Math.min(d(v[0]), d(v[2])) && lon <= Math.max(d(v[0]), d(v[2]))
						&& lat >= Math.min(d(v[1]), d(v[3])) && lat <= Math.max(d(v[1]), d(v[3]));
			}
			if (ok)
				found.add(p);
		}
		final double[] at = near;
		found.sort(at != null ? Comparator.comparingDouble(p -> meters(at[0], at[1], p))
				: Comparator.comparingDouble((Map<String, String> p) -> -d(p.get("importance"))));
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchresults timestamp=\"")
				.append(now()).append("\" attribution=\"Data © OpenStreetMap contributors, ODbL 1.0\" querystring=\"")
				.append(esc(free != null ? free : q.entrySet().stream().filter(e -> List.of(STRUCTURED).contains(e.getKey()))
						.map(Map.Entry::getValue).collect(Collectors.joining(", "))))
				.append("\" more_url=\"https://nominatim.openstreetmap.org/search?").append(esc(x.getRequestURI().getRawQuery())).append("\">");
		// No limit parameter is read here, so every match is returned, whereas real Nominatim
		// returns at most 10 results by default.
		for (Map<String, String> p : found) {
			sb.append("<place");
			for (String f : new String[] { "place_id", "osm_type", "osm_id", "place_rank", "boundingbox", "lat", "lon" })
				sb.append(' ').append(f).append("=\"").append(p.get(f)).append('"');
			sb.append(" display_name=\"").append(esc(displayName(p, lang))).append("\" class=\"").append(p.get("class"))
					.append("\" type=\"").append(p.get("type")).append("\" importance=\"").append(p.get("importance")).append("\">");
			// Extra tags are always empty here, while the real service lists the object's
			// additional OSM tags.
			if ("1".equals(q.get("extratags")))
				sb.append("<extratags/>");
			if ("1".equals(q.get("namedetails")))
				sb.append(names(p));
			// The bounding box stands in for the outline, unlike the real polygon_kml, which gives
			// the object's actual geometry.
			if ("1".equals(q.get("polygon_kml"))) {
				final String[] b = p.get("boundingbox").split(",");
				sb.append("<geokml><Polygon><outerBoundaryIs><LinearRing><coordinates>")
						.append(String.join(" ", b[2] + "," + b[0], b[3] + "," + b[0], b[3] + "," + b[1], b[2] + "," + b[1], b[2] + "," + b[0]))
						.append("</coordinates></LinearRing></outerBoundaryIs></Polygon></geokml>");
			}
			if ("1".equals(q.get("addressdetails")))
				sb.append(address(p, lang));
			sb.append("</place>");
		}
		StandInServer.reply(x, 200, "application/xml", sb.append("</searchresults>").toString());
	}

	/** The rows of a "|"-separated data file as maps by the given field names, "-" left out. */
	static List<Map<String, String>> rows(String file, String[] fields) throws IOException {
		final List<Map<String, String>> rows = new ArrayList<>();
		for (String l : Files.readAllLines(StandInServer.DIR.resolve("data").resolve(file))) {
			if (l.isBlank() || l.startsWith("#"))
				continue;
			final String[] v = l.split("\\|", -1);
			final Map<String, String> r = new java.util.HashMap<>();
			for (int i = 0; i < fields.length && i < v.length; i++)
				if (!"-".equals(v[i].trim()))
					r.put(fields[i], v[i].trim());
			rows.add(r);
		}
		return rows;
	}

	/** The value in that language, else the default one. */
	static String local(String v, String lang) {
		if (v == null)
			return null;
		for (String alt : v.split(";"))
			if (alt.startsWith(lang + "="))
				return alt.substring(lang.length() + 1);
		return v.split(";")[0];
	}

	/** The place's own names (or, with all, every part's), in all languages. */
	private static List<String> partNames(Map<String, String> p, boolean own) {
		final List<String> all = new ArrayList<>();
		for (String f : own ? new String[] { "name", "road", "postcode" }
				: new String[] { "name", "road", "suburb", "city", "county", "state", "postcode", "country", "country_code" })
			if (p.get(f) != null)
				for (String alt : p.get(f).split(";"))
					all.add(alt.replaceFirst("^\\w\\w=", ""));
		if (p.get("house_number") != null && p.get("road") != null)
			all.add(p.get("house_number") + " " + local(p.get("road"), "en"));
		return all;
	}

	private static boolean matches(String asked, String value) {
		if (asked == null)
			return true;
		if (value == null)
			return false;
		for (String alt : value.split(";"))
			if (alt.replaceFirst("^\\w\\w=", "").equalsIgnoreCase(asked.trim()))
				return true;
		return false;
	}

	private static String displayName(Map<String, String> p, String lang) {
		final List<String> parts = new ArrayList<>();
		for (String f : new String[] { "name", "house_number", "road", "suburb", "city", "county", "state", "postcode", "country" }) {
			final String v = local(p.get(f), lang);
			if (v != null && (parts.isEmpty() || !parts.get(parts.size() - 1).equals(v)))
				parts.add(v);
		}
		return String.join(", ", parts);
	}

	private static String address(Map<String, String> p, String lang) {
		final StringBuilder sb = new StringBuilder();
		for (String f : ADDRESS)
			if (p.get(f) != null)
				sb.append('<').append(f).append('>').append(esc(local(p.get(f), lang))).append("</").append(f).append('>');
		return sb.toString();
	}

	private static String names(Map<String, String> p) {
		final StringBuilder sb = new StringBuilder("<namedetails>");
		if (p.get("name") != null)
			for (String alt : p.get("name").split(";"))
				sb.append("<name desc=\"name").append(alt.matches("\\w\\w=.*") ? ":" + alt.substring(0, 2) : "").append("\">")
						.append(esc(alt.replaceFirst("^\\w\\w=", ""))).append("</name>");
		return sb.append("</namedetails>").toString();
	}

	/** The most detailed place rank a reverse lookup at that zoom returns (18, building level, and up: 30). */
	private static int zoomRank(String zoom) {
		final int z = zoom == null ? 18 : Integer.parseInt(zoom);
		return z >= 18 ? 30 : z >= 10 ? 2 * z - 6 : 2 * z;
	}

	private static int rank(Map<String, String> p) {
		return Integer.parseInt(p.get("place_rank"));
	}

	private static boolean inBox(Map<String, String> p, double lat, double lon) {
		final String[] b = p.get("boundingbox").split(",");
		return lat >= d(b[0]) && lat <= d(b[1]) && lon >= d(b[2]) && lon <= d(b[3]);
	}

	static double meters(double lat, double lon, Map<String, String> p) {
		final double la1 = Math.toRadians(lat), la2 = Math.toRadians(d(p.get("lat")));
		final double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(d(p.get("lon")) - lon) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
	}

	private static double d(String s) {
		return Double.parseDouble(s.trim());
	}

	private static String now() {
		return ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
