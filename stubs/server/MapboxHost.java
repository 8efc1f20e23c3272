package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for api.mapbox.com. GET /directions/v5/mapbox/{profile}/{lon,lat;lon,lat...}?access_token=...
 * answers a Directions reply (GeoJSON geometry) whose route runs straight from waypoint to waypoint,
 * with great-circle distances and durations at the profile's speed in data/mapbox-profiles.txt.
 */
class MapboxHost implements HttpHandler {

	@Override
	public void handle(HttpExchange x) throws IOException {
		final String[] p = x.getRequestURI().getPath().split("/");
		if (p.length != 6 || !"directions".equals(p[1]) || !"mapbox".equals(p[3])) {
			StandInServer.reply(x, 404, "application/json", "{\"message\":\"Not Found\"}");
			return;
		}
		if (StandInServer.query(x).get("access_token") == null) {
			StandInServer.reply(x, 401, "application/json", "{\"message\":\"Not Authorized - No Token\"}");
			return;
		}
		String[] profile = null;
		for (String[] r : StandInServer.data("mapbox-profiles.txt"))
			if (r[0].equals(p[4]))
				profile = r;
		final String[] pts = p[5].split(";");
		if (profile == null || pts.length < 2) {
			StandInServer.reply(x, profile == null ? 404 : 422, "application/json",
					profile == null ? "{\"code\":\"ProfileNotFound\"}" : "{\"code\":\"InvalidInput\"}");
			return;
		}
		final double speed = Double.parseDouble(profile[1]);
		final double[][] ll = new double[pts.length][];
		final StringBuilder coords = new StringBuilder(), legs = new StringBuilder(), wps = new StringBuilder();
		double total = 0;
		for (int i = 0; i < pts.length; i++) {
			final String[] c = pts[i].split(",");
			ll[i] = new double[] { Double.parseDouble(c[0]), Double.parseDouble(c[1]) };
			final String at = String.format(Locale.ROOT, "[%.6f,%.6f]", ll[i][0], ll[i][1]);
			coords.append(i > 0 ? "," : "").append(at);
			wps.append(i > 0 ? "," : "").append("{\"name\":\"\",\"location\":").append(at).append(",\"distance\":0.0}");
			if (i > 0) {
				final double d = meters(ll[i - 1], ll[i]);
				total += d;
				legs.append(i > 1 ? "," : "").append(wdd(d, speed)).append(",\"summary\":\"leg ").append(i).append("\"}");
			}
		}
		StandInServer.reply(x, 200, "application/json", "{\"code\":\"Ok\",\"uuid\":\"" + UUID.nameUUIDFromBytes(p[5].getBytes())
				+ "\",\"routes\":[" + wdd(total, speed) + ",\"weight_name\":\"" + profile[2]
				+ "\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords + "]},\"legs\":[" + legs
				+ "]}],\"waypoints\":[" + wps + "]}");
	}

	/** The opening of an object with weight, duration and distance. */
	private static String wdd(double meters, double speed) {
		return String.format(Locale.ROOT, "{\"weight\":%.1f,\"duration\":%.1f,\"distance\":%.1f", meters / speed, meters / speed, meters);
	}

	/** Great-circle distance between two [lon, lat] points. */
	private static double meters(double[] a, double[] b) {
		final double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
		final double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
	}
}
