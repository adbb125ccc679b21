/*
 * Stand-in for the storage server: an in-memory server for the v4 file calls the library makes.
 * Sign-in stands in plainly: a call passes when a header value, the Cookie included, holds the
 * start token. An image is its own preview.
 */
package storagestub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.*;
import java.util.regex.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.*;

public class StorageServerStub {

	private static final Gson GSON = new Gson();

	private static class StoredFile {
		String key, name, mimeType, content;
		int size, projectId;
		transient byte[] bytes;

		StoredFile set(String name, byte[] bytes) {
			this.name = name;
			this.mimeType = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name), "application/octet-stream");
			this.size = bytes.length;
			this.bytes = bytes;
			return this;
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Listening on port " + start(Integer.parseInt(args[0]), args[1]).getAddress().getPort());
	}

	public static HttpServer start(int port, String token) throws IOException {
		Map<String, StoredFile> files = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
				Matcher project = Pattern.compile("/api/v4/o/[^/]+/p/(\\d+)/files").matcher(path);
				Matcher file = Pattern.compile("/api/v4/o/[^/]+/files/([^/]+)(/serve)?").matcher(path);
				StoredFile stored = file.matches() ? files.get(file.group(1)) : null;

				if (exchange.getRequestHeaders().values().stream().flatMap(List::stream).noneMatch(value -> value.contains(token))) {
					send(exchange, 401, "Not signed in");
				} else if (project.matches() && method.equals("POST")) {
					String text = new String(body, ISO_8859_1);
					Matcher upload = Pattern.compile("name=\"upload_file\"; filename=\"([^\"]*)\".*?\r\n\r\n", Pattern.DOTALL).matcher(text);
					upload.find();
					stored = new StoredFile().set(upload.group(1), text.substring(upload.end(), text.lastIndexOf("\r\n--")).getBytes(ISO_8859_1));
					stored.key = UUID.randomUUID().toString();
					stored.projectId = Integer.parseInt(project.group(1));
					files.put(stored.key, stored);
					send(exchange, 200, List.of(stored));
				} else if (project.matches() && method.equals("PUT")) {
					List<StoredFile> updates = List.of(GSON.fromJson(new String(body, UTF_8), StoredFile[].class));
					if (updates.stream().allMatch(update -> files.containsKey(update.key))) {
						send(exchange, 200, updates.stream().map(update -> files.get(update.key).set(update.name, Base64.getDecoder().decode(update.content))).toList());
					} else {
						send(exchange, 404, "No such file");
					}
				} else if (stored == null || !method.equals("GET")) {
					send(exchange, 404, "Not found");
				} else if (file.group(2) == null) {
					send(exchange, 200, stored);
				} else if ("preview=true".equals(exchange.getRequestURI().getQuery()) && !stored.mimeType.startsWith("image/")) {
					send(exchange, 404, "No preview");
				} else {
					exchange.getResponseHeaders().set("Content-Type", stored.mimeType);
					send(exchange, 200, stored.bytes);
				}
			}
		});
		server.start();
		return server;
	}

	/** Bytes go as they are, a String as text, anything else as JSON. */
	private static void send(HttpExchange exchange, int code, Object answer) throws IOException {
		byte[] body = answer instanceof byte[] raw ? raw : (answer instanceof String text ? text : GSON.toJson(answer)).getBytes(UTF_8);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
