package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtEncoder;
import com.wdtinc.mapbox_vector_tile.adapt.jts.UserDataKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;
import com.wdtinc.mapbox_vector_tile.build.MvtLayerParams;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for api.mapbox.com. GET /directions/v5/mapbox/{profile}/{lon,lat;lon,lat...}?access_token=...
 * answers a Directions reply (GeoJSON geometry) whose route runs straight from waypoint to waypoint,
 * with great-circle distances and durations at the profile's speed in data/mapbox-profiles.txt.
 * Tiles, for a token in data/mapbox-tokens.txt: GET /v4/{mapId}/{z}/{x}/{y}[@2x].{png|jpg[80]} and
 * /styles/v1/{user}/{styleId}/tiles/{z}/{x}/{y}[@2x] answer an image in the colour (x, y, 8z) mod 256;
 * /v4/mapbox.mapbox-traffic-v1/{z}/{x}/{y}.mvt answers a vector tile whose layer "traffic" holds the
 * roads of data/mapbox-traffic.txt that cross the tile, each with its "congestion".
 */
class MapboxHost implements HttpHandler {

	@Override
	public void handle(HttpExchange x) throws IOException {
		final String[] p = x.getRequestURI().getPath().split("/");
		if (p.length > 1 && (p[1].equals("v4") || p[1].equals("styles"))) {
			tile(x);
			return;
		}
		if (p.length != 6 || !"directions".equals(p[1]) || !"mapbox".equals(p[3])) {
			StandInServer.reply(x, 404, "application/json", "{\"message\":\"Not Found\"}");
			return;
		}
		// Only the presence of access_token is checked on this path, whereas api.mapbox.com
		// rejects a token it does not know; only the tile path below checks tokens, against
		// data/mapbox-tokens.txt.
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
			// Every waypoint gets an empty name and a snap distance of 0, unlike Mapbox, which
			// moves each coordinate onto the nearest road and gives that road's name.
			wps.append(i > 0 ? "," : "").append("{\"name\":\"\",\"location\":").append(at).append(",\"distance\":0.0}");
			if (i > 0) {
				// Each leg is a straight great-circle line whose duration is its distance divided
				// by the profile's fixed speed, whereas the real Directions API follows the road
				// network.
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

	private static final Pattern RASTER = Pattern.compile("/v4/([^/]+)/(\\d+)/(\\d+)/(\\d+)(@2x)?\\.(png|jpg\\d*|mvt)");
	private static final Pattern STYLED = Pattern.compile("/styles/v1/[^/]+/[^/]+/tiles/(?:(256|512)/)?(\\d+)/(\\d+)/(\\d+)(@2x)?");
	private static final int EXTENT = MvtLayerParams.DEFAULT.extent;

	private static void tile(HttpExchange x) throws IOException {
		final String token = StandInServer.query(x).get("access_token");
		if (token == null || StandInServer.data("mapbox-tokens.txt").stream().noneMatch(r -> r[0].equals(token))) {
			StandInServer.reply(x, 401, "application/json", "{\"message\":\"Not Authorized - Invalid Token\"}");
			return;
		}
		final String path = x.getRequestURI().getPath();
		final Matcher r = RASTER.matcher(path), s = STYLED.matcher(path);
		final Matcher m = r.matches() ? r : s.matches() ? s : null;
		final int z = m == null ? -1 : Integer.parseInt(m.group(2)), tx = m == null ? 0 : Integer.parseInt(m.group(3)),
				ty = m == null ? 0 : Integer.parseInt(m.group(4));
		if (m == null || z > 22 || tx >= 1 << z || ty >= 1 << z) {
			StandInServer.reply(x, 404, "application/json", "{\"message\":\"Not Found\"}");
			return;
		}
		final String format = m == r ? r.group(6) : "png";
		if (format.equals("mvt") != "mapbox.mapbox-traffic-v1".equals(m == r ? r.group(1) : "")) {
			StandInServer.reply(x, 404, "application/json", "{\"message\":\"Tileset does not exist\"}");
			return;
		}
		if (format.equals("mvt")) {
			StandInServer.reply(x, 200, "application/vnd.mapbox-vector-tile", traffic(z, tx, ty));
			return;
		}
		final int size = m.group(5) != null || m == s && !"256".equals(s.group(1)) ? 512 : 256;
		final BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		final int[] row = new int[size];
		// The whole tile is one flat colour taken from its coordinates, where Mapbox returns
		// rendered map imagery; for example, z=4, x=5, y=3 gives RGB (5, 3, 32).
		Arrays.fill(row, (tx & 255) << 16 | (ty & 255) << 8 | (8 * z & 255));
		for (int i = 0; i < size; i++)
			img.setRGB(0, i, size, 1, row, 0, size);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final String type = format.startsWith("jpg") ? "jpeg" : "png";
		ImageIO.write(img, type, out);
		StandInServer.reply(x, 200, "image/" + type, out.toByteArray());
	}

	/** The traffic tile: each road in tile units (y down), cut to the tile and a small buffer. */
	private static byte[] traffic(int z, int tx, int ty) throws IOException {
		final GeometryFactory gf = new GeometryFactory();
		final Geometry box = gf.toGeometry(new Envelope(-64, EXTENT + 64, -64, EXTENT + 64));
		final double n = 1 << z;
		final List<Geometry> roads = new ArrayList<>();
		for (String[] road : StandInServer.data("mapbox-traffic.txt")) {
			final Coordinate[] c = new Coordinate[road.length - 1];
			for (int i = 1; i < road.length; i++) {
				final String[] ll = road[i].split(",");
				final double lat = Math.toRadians(Double.parseDouble(ll[1]));
				c[i - 1] = new Coordinate(((Double.parseDouble(ll[0]) + 180) / 360 * n - tx) * EXTENT,
						((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n - ty) * EXTENT);
			}
			final Geometry g = gf.createLineString(c).intersection(box);
			if (!g.isEmpty()) {
				g.setUserData(Map.of("congestion", road[0]));
				roads.add(g);
			}
		}
		return MvtEncoder.encode(roads.isEmpty() ? new JtsMvt() : new JtsMvt(new JtsLayer("traffic", roads, EXTENT)),
				MvtLayerParams.DEFAULT, new UserDataKeyValueMapConverter());
	}
}
