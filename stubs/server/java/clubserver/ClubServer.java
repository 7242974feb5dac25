/*
 * Replacement of the club's server (https://api.club.example/index.php?method=...), which can't be
 * had here. It answers on this machine's loopback each method that WebService calls, from the JSON
 * files in data/, read anew on every request, and serves the placeholder pictures in images/. In the
 * data, ${server} stands for this server's own address, and the // lines a file begins with, which
 * say what it is, are not sent. An unknown method or id answers 404.
 */
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClubServer {

	private static final String[] PUSH_KEYS = { "deviceToken", "uid", "ticker_tore", "ticker_strafen", "news" };

	private final HttpServer server;
	private final File root;
	/**
	 * The method of every request answered from data/, in order.
	 */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The choices of every registerPushNotification call, in order.
	 */
	public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/**
	 * @param root folder holding data/ and images/
	 */
	public ClubServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String method = query.get("method");
		File file = null;
		if (path.startsWith("/images/")) {
			file = new File(root, "images/" + new File(path).getName());
		} else if ("/index.php".equals(path) && "registerPushNotification".equals(method)) {
			Map<String, String> choices = new HashMap<String, String>();
			StringBuilder line = new StringBuilder("registerPushNotification");
			for (String key : PUSH_KEYS) {
				choices.put(key, query.get(key));
				line.append(' ').append(key).append('=').append(query.get(key));
			}
			registrations.add(choices);
			System.out.println(line);
			send(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
			return;
		} else if ("/index.php".equals(path) && method != null) {
			String name = method;
			if ("getNewsDetail".equals(method)) {
				name += "_" + query.get("type") + "_" + query.get("id");
			} else if ("getTeamDetail".equals(method)) {
				name += "_" + query.get("id");
			}
			if (name.matches("[A-Za-z0-9_]+")) {
				file = new File(root, "data/" + name + ".json");
				requests.add(method);
			}
		}
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else if (file.getName().endsWith(".json")) {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceFirst("^(//[^\n]*\n)+", "");
			send(exchange, 200, "application/json", json.replace("${server}", getAddress()).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
