/*
 * Answers two unrelated endpoints from local data files, with no live service behind them: /whois
 * returns a small XML record for the first whois.txt range that holds the dotted IP, and /token
 * gives any client_id and secret pair listed in clients.txt a new bearer token hashed from the id
 * and the clock.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in host "data.test" for the services whose host the code doesn't name:
 * GET /whois?query-string=IP answers a whois-resources XML document from data/whois.txt;
 * POST /token with a JSON body {client_id, client_secret} answers an OAuth token from data/clients.txt.
 */
class TestDataHost implements HttpHandler {

	@Override
	public void handle(HttpExchange x) throws IOException {
		switch (x.getRequestURI().getPath()) {
			case "/whois":
				whois(x);
				break;
			case "/token":
				token(x);
				break;
			default:
				StandInServer.reply(x, 404, "text/plain", "unknown path");
		}
	}

	private static void whois(HttpExchange x) throws IOException {
		final String ip = StandInServer.query(x).get("query-string");
		for (String[] r : StandInServer.data("whois.txt"))
			if (ip != null && ip.matches("[\\d.]+") && toLong(r[0]) <= toLong(ip) && toLong(ip) <= toLong(r[1])) {
				StandInServer.reply(x, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<whois-resources>"
						+ "<parameters><query-strings><query-string value=\"" + ip + "\"/></query-strings></parameters><objects>"
						+ "<object type=\"inetnum\"><attributes><attribute name=\"inetnum\" value=\"" + r[0] + " - " + r[1] + "\"/>"
						+ "<attribute name=\"netname\" value=\"" + r[2] + "\"/><attribute name=\"country\" value=\"" + r[3] + "\"/>"
						+ "</attributes></object>"
						+ "<object type=\"route\"><attributes><attribute name=\"origin\" value=\"" + r[4] + "\"/></attributes></object>"
						+ "</objects></whois-resources>");
				return;
			}
		StandInServer.reply(x, 404, "application/xml", "<whois-resources><errormessages><errormessage severity=\"Error\">"
				+ "No entries found</errormessage></errormessages></whois-resources>");
	}

	private static long toLong(String ip) {
		long n = 0;
		for (String p : ip.split("\\."))
			n = n * 256 + Long.parseLong(p);
		return n;
	}

	private static void token(HttpExchange x) throws IOException {
		final String body = StandInServer.body(x);
		final String id = StandInServer.jsonField(body, "client_id"), secret = StandInServer.jsonField(body, "client_secret");
		for (String[] c : StandInServer.data("clients.txt"))
			if (c[0].equals(id) && c[1].equals(secret)) {
				StandInServer.reply(x, 200, "application/json", "{\"access_token\":\"" + sha256(id + ':' + System.nanoTime())
						+ "\",\"token_type\":\"Bearer\",\"expires_in\":" + c[2] + "}");
				return;
			}
		StandInServer.reply(x, 401, "application/json", "{\"error\":\"invalid_client\"}");
	}

	private static String sha256(String s) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
