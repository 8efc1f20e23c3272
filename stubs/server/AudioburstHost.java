package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the Audioburst API, sapi.audioburst.com. GET /v2/burst?burstid=, /v2/search?q=,
 * /v2/topstories and /v2/topstories/category?category= answer a feed {query, actualQuery, queryID,
 * bursts[]} of the bursts in data/bursts.jsonl that have that id, whose title and keywords hold every
 * word of q, or whose category code or category (data/ab-categories.jsonl) is the one asked; an
 * unknown id is 404. POST /v2/events?event=NAME keeps a player event; GET /v2/events lists those kept.
 */
class AudioburstHost implements HttpHandler {

	private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

	private static long queryIds = 1000;

	@Override
	public void handle(HttpExchange x) throws IOException {
		final Map<String, String> q = StandInServer.query(x);
		final String path = x.getRequestURI().getPath();
		if (q.get("appkey") == null) {
			StandInServer.reply(x, 401, "application/json", "{\"error\":\"appkey required\"}");
			return;
		}
		switch (path) {
			case "/v2/burst":
				final List<String> one = bursts().stream().filter(b -> field(b, "burstId").equals(q.get("burstid"))).collect(Collectors.toList());
				if (one.isEmpty())
					StandInServer.reply(x, 404, "application/json", "{\"error\":\"burst not found\"}");
				else
					StandInServer.reply(x, 200, "application/json", feed(q.get("burstid"), q.get("burstid"), one));
				break;
			case "/v2/search":
				StandInServer.reply(x, 200, "application/json", feed(q.get("q"), q.get("q"), search(q.get("q"))));
				break;
			case "/v2/topstories":
				StandInServer.reply(x, 200, "application/json", feed("top stories", "top stories", bursts()));
				break;
			case "/v2/topstories/category":
				StandInServer.reply(x, 200, "application/json", feed(q.get("category"), q.get("category") + " category", category(q.get("category"))));
				break;
			case "/v2/events":
				if ("POST".equals(x.getRequestMethod())) {
					EVENTS.add("{\"event\":\"" + q.get("event") + "\",\"request\":" + StandInServer.body(x) + "}");
					StandInServer.reply(x, 200, "application/json", "{\"success\":true}");
				} else
					synchronized (EVENTS) {
						StandInServer.reply(x, 200, "application/json", "[" + String.join(",", EVENTS) + "]");
					}
				break;
			default:
				StandInServer.reply(x, 404, "application/json", "{\"error\":\"unknown path\"}");
		}
	}

	/** The bursts of the data file, each a line of JSON. */
	static List<String> bursts() throws IOException {
		return Files.readAllLines(StandInServer.DIR.resolve("data/bursts.jsonl")).stream()
				.filter(l -> l.startsWith("{")).collect(Collectors.toList());
	}

	static String field(String json, String name) {
		final String v = StandInServer.jsonField(json, name);
		return v == null ? "" : v;
	}

	/** Bursts whose title and keywords hold every word of the query. */
	static List<String> search(String query) throws IOException {
		final String[] words = String.valueOf(query).toLowerCase(Locale.ROOT).split("\\W+");
		final List<String> r = new ArrayList<>();
		for (String b : bursts()) {
			final Matcher kw = Pattern.compile("\"keywords\":\\[([^\\]]*)\\]").matcher(b);
			final String text = (field(b, "title") + " " + (kw.find() ? kw.group(1) : "")).toLowerCase(Locale.ROOT);
			boolean all = query != null && !query.isBlank();
			for (String w : words)
				all &= w.isEmpty() || text.contains(w);
			if (all)
				r.add(b);
		}
		return r;
	}

	/** Bursts of a category: a part of their code, or a category named so whose codes start theirs. */
	static List<String> category(String category) throws IOException {
		final String c = String.valueOf(category).toLowerCase(Locale.ROOT).trim();
		final List<String> codes = new ArrayList<>();
		for (String cat : categories())
			if (cat.toLowerCase(Locale.ROOT).matches(".*\"(name|displayname)\":\"" + Pattern.quote(c) + "\".*")) {
				final Matcher sub = Pattern.compile("\"SubCategories\":\\[([^\\]]*)\\]").matcher(cat);
				if (sub.find())
					for (String s : sub.group(1).split(","))
						codes.add(s.replace("\"", ""));
			}
		final List<String> r = new ArrayList<>();
		for (String b : bursts()) {
			final String code = field(b, "category");
			if (List.of(code.split("\\.")).contains(c) || codes.stream().anyMatch(code::startsWith))
				r.add(b);
		}
		return r;
	}

	static List<String> categories() throws IOException {
		return Files.readAllLines(StandInServer.DIR.resolve("data/ab-categories.jsonl")).stream()
				.filter(l -> l.startsWith("{")).collect(Collectors.toList());
	}

	static synchronized String feed(String query, String actualQuery, List<String> bursts) {
		return "{\"query\":" + quote(query) + ",\"actualQuery\":" + quote(actualQuery) + ",\"queryID\":" + ++queryIds
				+ ",\"bursts\":[" + String.join(",", bursts) + "]}";
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
