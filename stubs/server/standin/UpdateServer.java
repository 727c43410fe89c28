/*
 * Stand-in for the game's update server (update list, resource archives, APK, update notice), which
 * is not rebuilt. It serves one folder over HTTP: the request path names the file and the query is
 * ignored; GET and POST answer the file, HEAD its headers; "Range: bytes=N-" answers 206 with the
 * rest of the file; a missing file answers 404. Each request is logged on System.out with its
 * Range and body.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {

	private final HttpServer server;
	private final File folder;

	private UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Serves the folder on 127.0.0.1:80, where the hosts file sends the game's server names. */
	public static UpdateServer start(File folder) throws IOException {
		return new UpdateServer(folder, 80);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		System.out.println("UpdateServer: " + method + " " + path + (range == null ? "" : " Range: " + range)
				+ (body.isEmpty() ? "" : " " + body));
		File file = new File(folder, path);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int start = 0;
		int status = 200;
		Headers headers = exchange.getResponseHeaders();
		if (range != null && range.startsWith("bytes=")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
			status = 206;
			headers.set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		int length = data.length - start;
		if (method.equals("HEAD")) {
			headers.set("Content-Length", String.valueOf(length));
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, length);
			OutputStream out = exchange.getResponseBody();
			out.write(data, start, length);
			out.close();
		}
		exchange.close();
	}
}
