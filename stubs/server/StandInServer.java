package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls: ONE local HTTPS server on 127.0.0.1:443 that
 * answers for each host name in HOSTS through that host's handler, computing each answer from the
 * request and the data files in stubs/server/data. The JVM reaches it through stubs/server/hosts
 * (-Djdk.net.hosts.file) and trusts it through stubs/server/truststore.jks (-Djavax.net.ssl.trustStore);
 * keys.sh remakes the key when a host is added. Tests call start(); a run starts it with main().
 */
public class StandInServer {

	public static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs/server"));

	/** One handler per host name; each name is also in the hosts file. */
	static final Map<String, HttpHandler> HOSTS = Map.of(
			"data.test", new TestDataHost(),
			"api.mapbox.com", new MapboxHost(),
			"sapi.audioburst.com", new AudioburstHost(),
			"storage.audioburst.com", new StorageHost(),
			"api.alsafen.test", new BackendHost(),
			"nominatim.openstreetmap.org", new NominatimHost(),
			"places.ls.hereapi.com", new HereHost(),
			"weather-ydn-yql.media.yahoo.com", new YahooHost());

	/** Starts the server once per JVM (Robolectric's sandboxes share System's properties, not statics). */
	public static synchronized void start() throws IOException {
		if (System.getProperty("standin.started") != null)
			return;
		try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
			final char[] pass = "standin".toCharArray();
			final KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pass);
			final SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			warmUpWithoutConscrypt(ctx);
			final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server.createContext("/", StandInServer::dispatch);
			server.start();
		} catch (BindException e) {
			System.out.println("stand-in server: port 443 is taken, so the stand-in already there answers");
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		System.setProperty("standin.started", "https://127.0.0.1:443");
	}

	/**
	 * The JDK's first TLS engine lists every EC curve through the first provider; Robolectric puts
	 * Conscrypt first, which rejects the binary curves, so that first engine is made without it.
	 */
	private static void warmUpWithoutConscrypt(SSLContext ctx) {
		final List<Provider> all = List.of(Security.getProviders());
		final List<Provider> conscrypt = all.stream().filter(p -> p.getName().startsWith("Conscrypt")).collect(Collectors.toList());
		conscrypt.forEach(p -> Security.removeProvider(p.getName()));
		try {
			ctx.createSSLEngine();
		} finally {
			conscrypt.forEach(p -> Security.insertProviderAt(p, all.indexOf(p) + 1));
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on https://127.0.0.1:443 for " + HOSTS.keySet());
	}

	private static void dispatch(HttpExchange x) throws IOException {
		final String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		try {
			final HttpHandler h = HOSTS.get(host);
			if (h == null)
				reply(x, 404, "text/plain", "no stand-in for " + host);
			else
				h.handle(x);
		} catch (RuntimeException e) {
			reply(x, 500, "text/plain", e.toString());
		} finally {
			x.close();
		}
	}

	public static void reply(HttpExchange x, int code, String type, String body) throws IOException {
		reply(x, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	/** The request's query parameters, decoded. */
	public static Map<String, String> query(HttpExchange x) {
		final Map<String, String> m = new HashMap<>();
		final String q = x.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&")) {
				final int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	public static String body(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A string or number member of a flat JSON object, or null. */
	public static String jsonField(String json, String name) {
		final Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\d.eE+]+)").matcher(json);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	/** The rows of a data file, split at whitespace, without comments and blank lines. */
	public static List<String[]> data(String file) throws IOException {
		return Files.readAllLines(DIR.resolve("data").resolve(file)).stream()
				.filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.trim().split("\\s+")).collect(Collectors.toList());
	}
}
