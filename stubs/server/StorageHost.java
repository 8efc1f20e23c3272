package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Stand-in for the Audioburst storage, storage.audioburst.com: GET of an image URL that a burst of
 * data/bursts.jsonl names answers the one placeholder image data/burst-image.png; any other path is 404.
 */
class StorageHost implements HttpHandler {

	@Override
	public void handle(HttpExchange x) throws IOException {
		final String url = "\"https://storage.audioburst.com" + x.getRequestURI().getPath() + "\"";
		if (AudioburstHost.bursts().stream().anyMatch(b -> b.matches(".*\"imageURL\":\\[[^\\]]*" + Pattern.quote(url) + ".*")))
			StandInServer.reply(x, 200, "image/png", Files.readAllBytes(StandInServer.DIR.resolve("data/burst-image.png")));
		else
			StandInServer.reply(x, 404, "text/plain", "no such image");
	}
}
