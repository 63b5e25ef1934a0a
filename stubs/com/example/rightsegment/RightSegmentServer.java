/*
 * Stand-in for the RightSegment server that the SDK posts its forms to: a small HTTP server on
 * 127.0.0.1 at a free port. /app/info answers whether to launch and the url to open, /app/deeplink
 * resolves the sent link to the app's URL scheme, /app/event and /app/idsync take the fields with
 * 200; any other path is 404. Each request's form fields are printed and kept for poll.
 */
package com.example.rightsegment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RightSegmentServer {
	/** A request as received: its path and its form fields. */
	public static class Request {
		public final String path;
		public final Map<String, String> fields;

		Request(String path, Map<String, String> fields) {
			this.path = path;
			this.fields = fields;
		}
	}

	private final String scheme;
	private final BlockingQueue<Request> received = new LinkedBlockingQueue<>();
	private HttpServer server;
	private volatile int start = 1;
	private volatile String launchUrl;

	/** scheme: the app's URL scheme that deep links resolve to, e.g. "pocketfootballer". */
	public RightSegmentServer(String scheme) {
		this.scheme = scheme;
	}

	public RightSegmentServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/** http://127.0.0.1:port followed by the path. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** What /app/info answers from now on; a null url answers url("/landing"). */
	public void setLaunch(int start, String url) {
		this.start = start;
		this.launchUrl = url;
	}

	/** The next request received, or null when none comes within the time. */
	public Request poll(long timeoutMillis) throws InterruptedException {
		return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		System.out.println("RightSegmentServer " + exchange.getRequestMethod() + " " + path + " " + fields);
		int code = 200;
		String body = "";
		if (path.equals("/app/info")) {
			body = "{\"start\":" + start + ",\"url\":" + JSONObject.quote(launchUrl != null ? launchUrl : url("/landing")) + "}";
		} else if (path.equals("/app/deeplink")) {
			String link = fields.getOrDefault("deeplink", "");
			int colon = link.indexOf(':');
			body = "{\"deeplink\":" + JSONObject.quote(scheme + (colon < 0 ? "://" + link : link.substring(colon))) + "}";
		} else if (!path.equals("/app/event") && !path.equals("/app/idsync")) {
			code = 404;
		}
		// kept once the answer is fixed, so a test that has polled a request may change the next answer.
		received.add(new Request(path, fields));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
