/*
 * Stand-in for the game's server, which is not rebuilt here: the JDK's HTTP server at
 * Config.SERVER_URL. It answers every request with 200 and records its method, path and body.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.zenlanex.stardunk.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer {
	/** "METHOD /path body", one entry a request. */
	public static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	static {
		try {
			URI uri = URI.create(Config.SERVER_URL);
			HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext("/", exchange -> {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
