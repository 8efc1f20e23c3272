package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the here.com Places API host places.ls.hereapi.com: GET
 * /places/v1/places/{id}[;context=...] with apiKey (or app_id and app_code) answers the place's
 * details (JSON: name, location with position and address, contacts) from data/here-places.txt.
 */
class HereHost implements HttpHandler {

	static final String[] F = { "id", "lat", "lon", "name", "phone", "website", "house", "street", "postalCode", "city",
			"stateCode", "country", "countryCode" };

	@Override
	public void handle(HttpExchange x) throws IOException {
		final Map<String, String> q = StandInServer.query(x);
		// Any non-empty apiKey, or any non-empty app_id together with app_code, is accepted here,
		// while the real HERE service checks the credentials and answers 401 to ones it does not
		// know.
		if (isEmpty(q.get("apiKey")) && (isEmpty(q.get("app_id")) || isEmpty(q.get("app_code")))) {
			StandInServer.reply(x, 401, "application/json", "{\"error\":\"Unauthorized\",\"error_description\":\"No credentials found\"}");
			return;
		}
		final String path = x.getRequestURI().getPath();
		final String id = path.startsWith("/places/v1/places/") ? path.substring(18).replaceFirst(";.*", "") : null;
		for (Map<String, String> p : NominatimHost.rows("here-places.txt", F))
			if (p.get("id").equals(id)) {
				final String street = p.get("house") != null ? p.get("house") + " " + p.get("street") : p.get("street");
				final String text = street + "<br/>" + p.get("city") + ", " + p.get("stateCode") + " " + p.get("postalCode") + "<br/>" + p.get("country");
				final StringBuilder address = new StringBuilder("{\"text\":\"").append(text).append('"');
				for (String f : List.of("house", "street", "postalCode", "city", "stateCode", "country", "countryCode"))
					if (p.get(f) != null)
						address.append(",\"").append(f).append("\":\"").append(p.get(f)).append('"');
				StandInServer.reply(x, 200, "application/json", "{\"name\":\"" + p.get("name") + "\",\"placeId\":\"" + id
						+ "\",\"location\":{\"position\":[" + p.get("lat") + "," + p.get("lon") + "],\"address\":" + address
						+ "}},\"contacts\":{\"phone\":[{\"value\":\"" + p.get("phone") + "\",\"label\":\"Phone\"}],"
						+ "\"website\":[{\"value\":\"" + p.get("website") + "\",\"label\":\"Website\"}]}}");
				return;
			}
		StandInServer.reply(x, 404, "application/json", "{\"status\":404,\"message\":\"Place " + id + " not found\"}");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
