/*
 * Stand-in for the app's servers (configuration, data, ads, program sync, podcast feeds, pictures
 * and the stations' audio stream): serves the files of stubs/data on 127.0.0.1, with {port} in
 * them replaced by its own port. As the JVM's HTTP proxy it also answers for the config host.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentServer {

	private static final Path DATA = Paths.get("stubs", "data");

	private final HttpServer server;
	/** The path of each request, in the order they came. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The query of each request, decoded as a form, in the same order. */
	public final List<String> queries = new CopyOnWriteArrayList<>();

	public ContentServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** How many requests asked for the path. */
	public long count(String path) {
		return requests.stream().filter(path::equals).count();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		queries.add(URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8));
		// The stations stream at the root of the host and port that the data names.
		Path file = DATA.resolve(path.equals("/") ? "audio.wav"
				: path.endsWith("/ws.do") ? "configuration.xml" : path.substring(1)).normalize();
		String name = file.getFileName().toString();
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".wav") ? "audio/wav" : null;
		if (!file.startsWith(DATA) || type == null || !Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		if (type.equals("text/xml")) {
			body = new String(body, StandardCharsets.ISO_8859_1).replace("{port}", String.valueOf(getPort()))
					.getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		// Audio goes out as a stream, without a length.
		exchange.sendResponseHeaders(200, type.startsWith("audio") ? 0 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
