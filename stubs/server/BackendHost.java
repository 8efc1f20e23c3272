package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend, api.alsafen.test, over the bursts of AudioburstHost.
 * POST /audioburst/unified {query, userId, params{param}} answers a feed: "top stories" all bursts,
 * with the categories and a staging state; "X category" (AudioburstHost.category) or a search, each
 * burst with one playable step, kept as the user's list; "next" the burst after the user's last one,
 * "sync" with param N the user's N-th; past the list's end, a staging offer of a burst of the list's
 * categories not in it, if there is one. GET /audioburst/categories lists the categories IncludeInRepository;
 * GET /audioburst/route?q= names the request that serves q. /audioburst/playlist?userId=: POST keeps
 * the user's preferences, GET answers them (at first one unselected key per category).
 */
class BackendHost implements HttpHandler {

	private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();
	private static final Map<String, Integer> PLACES = new ConcurrentHashMap<>();
	private static final Map<String, String> PLAYLISTS = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange x) throws IOException {
		final Map<String, String> q = StandInServer.query(x);
		switch (x.getRequestURI().getPath()) {
			case "/audioburst/unified":
				unified(x);
				break;
			case "/audioburst/categories":
				StandInServer.reply(x, 200, "application/json", "[" + AudioburstHost.categories().stream()
						.filter(c -> c.contains("\"IncludeInRepository\":true")).collect(Collectors.joining(",")) + "]");
				break;
			case "/audioburst/route":
				route(x, String.valueOf(q.get("q")).trim());
				break;
			case "/audioburst/playlist":
				playlist(x, q.get("userId"));
				break;
			default:
				StandInServer.reply(x, 404, "application/json", "{\"error\":\"unknown path\"}");
		}
	}

	private static void unified(HttpExchange x) throws IOException {
		final String body = StandInServer.body(x);
		final String query = AudioburstHost.field(body, "query"), user = AudioburstHost.field(body, "userId");
		final List<String> list = LISTS.getOrDefault(user, List.of());
		List<String> bursts;
		String staging = null;
		if (query.equals("next") || query.equals("sync")) {
			final String param = StandInServer.jsonField(body, "param");
			final int at = query.equals("next") ? PLACES.getOrDefault(user, -1) + 1 : param == null ? -1 : Integer.parseInt(param);
			bursts = at >= 0 && at < list.size() ? List.of(list.get(at)) : List.of();
			PLACES.put(user, at);
			if (bursts.isEmpty())
				staging = offer(user, list);
		} else if (query.equals("top stories")) {
			// played in full, then more of a category is offered
			StandInServer.reply(x, 200, "application/json", AudioburstHost.feed(query, query, AudioburstHost.bursts()).replaceFirst("}$",
					",\"staging\":{\"id\":" + AudioburstHost.quote(user) + ",\"userId\":" + AudioburstHost.quote(user)
					+ ",\"name\":\"top stories\"},\"categories\":{\"category\":[" + String.join(",", AudioburstHost.categories()) + "]}}"));
			return;
		} else {
			bursts = query.endsWith(" category") ? AudioburstHost.category(query.substring(0, query.length() - 9)) : AudioburstHost.search(query);
			LISTS.put(user, bursts);
			PLACES.put(user, 0);
		}
		final List<String> steps = new ArrayList<>();
		for (String b : bursts)
			steps.add("{\"speak\":[{\"no\":0,\"entryType\":1}]," + b.substring(1));
		final String feed = AudioburstHost.feed(query, query, steps);
		StandInServer.reply(x, 200, "application/json", staging == null ? feed : feed.replaceFirst("}$", ",\"staging\":" + staging + "}"));
	}

	/** Past the end of the user's list: the offer of a burst of a category of the list, not in it; or null. */
	private static String offer(String user, List<String> list) throws IOException {
		for (String b : AudioburstHost.bursts()) {
			final String code = AudioburstHost.field(b, "category");
			if (!list.contains(b) && list.stream().map(l -> AudioburstHost.field(l, "category")).anyMatch(c -> c.startsWith(code) || code.startsWith(c)))
				return "{\"id\":" + AudioburstHost.quote(user) + ",\"userId\":" + AudioburstHost.quote(user) + ",\"latestOffer\":{\"offer\":"
						+ AudioburstHost.quote("Do you want to hear about this: " + AudioburstHost.field(b, "title") + "?")
						+ ",\"onYes\":{\"action\":1,\"burstId\":" + AudioburstHost.quote(AudioburstHost.field(b, "burstId")) + "}}}";
		}
		return null;
	}

	private static void route(HttpExchange x, String q) throws IOException {
		final String id = AudioburstHost.bursts().stream().map(b -> AudioburstHost.field(b, "burstId")).filter(q::equals).findFirst().orElse(null);
		final String cat = q.endsWith(" category") ? q.substring(0, q.length() - 9) : q;
		StandInServer.reply(x, 200, "application/json", id != null ? "{\"burstId\":" + AudioburstHost.quote(id) + "}"
				: q.equals("top stories") ? "{\"topStories\":true}"
				: !AudioburstHost.category(cat).isEmpty() ? "{\"query\":" + AudioburstHost.quote(cat) + ",\"topStories\":true}"
				: "{\"query\":" + AudioburstHost.quote(q) + "}");
	}

	private static void playlist(HttpExchange x, String user) throws IOException {
		if (user == null) {
			StandInServer.reply(x, 400, "application/json", "{\"success\":false}");
			return;
		}
		if ("POST".equals(x.getRequestMethod())) {
			final String body = StandInServer.body(x).trim();
			if (!body.startsWith("{") || !body.contains("\"preferences\"")) {
				StandInServer.reply(x, 400, "application/json", "{\"success\":false}");
				return;
			}
			PLAYLISTS.put(user, body);
		}
		String prefs = PLAYLISTS.get(user);
		if (prefs == null)
			prefs = "{\"userId\":" + AudioburstHost.quote(user) + ",\"preferences\":[{\"name\":\"categories\",\"keys\":["
					+ AudioburstHost.categories().stream().map(c -> "{\"key\":" + AudioburstHost.quote(AudioburstHost.field(c, "Name"))
					+ ",\"selected\":false}").collect(Collectors.joining(",")) + "]}]}";
		StandInServer.reply(x, 200, "application/json", "{\"success\":true,\"preferences\":" + prefs + "}");
	}
}
