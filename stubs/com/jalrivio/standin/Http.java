/*
 * Part of the stand-in servers for the outside services Ruskin talks to, which can't be had (see
 * StandInServices): the HTTP plumbing they share, on the JDK's com.sun.net.httpserver.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Helpers for the stand-ins' handlers: reading requests, answering JSON, text and files, and
 * logging each request on standard output.
 */
final class Http {

	private Http() {
	}

	/** A handler that may throw; what it throws is answered as a server error. */
	interface Handler {
		void handle(HttpExchange exchange) throws IOException;
	}

	/**
	 * Wraps a handler so every request is logged with its answer, and a failure in the handler is
	 * answered 500 rather than dropping the connection.
	 */
	static HttpHandler logged(String service, Handler handler) {
		return exchange -> {
			try {
				handler.handle(exchange);
			} catch (IllegalArgumentException e) {
				error(exchange, 400, e.getMessage());
			} catch (Exception e) {
				error(exchange, 500, e.toString());
			} finally {
				System.out.println(LocalTime.now().withNano(0) + " [" + service + "] " + exchange.getRequestMethod() + " "
						+ exchange.getRequestURI() + " -> " + exchange.getResponseCode());
				exchange.close();
			}
		};
	}

	static byte[] bodyBytes(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	static String body(HttpExchange exchange) throws IOException {
		return new String(bodyBytes(exchange), StandardCharsets.UTF_8);
	}

	/**
	 * @return the path below the handler's context, without leading or trailing '/', URL-decoded
	 */
	static String subPath(HttpExchange exchange) {
		String context = exchange.getHttpContext().getPath();
		String path = exchange.getRequestURI().getRawPath();
		String rest = path.length() > context.length() ? path.substring(context.length()) : "";
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		while (rest.endsWith("/")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		return URLDecoder.decode(rest.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** The query parameters, decoded; for a name given twice the last value wins. */
	static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes "a=1&amp;b=2" (a query or an urlencoded form body). */
	static Map<String, String> form(String encoded) {
		Map<String, String> values = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return values;
		}
		for (String pair : encoded.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		if (body == null || body.length == 0) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static void json(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	static void text(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers {"message": ...}, the error body the program's clients read. */
	static void error(HttpExchange exchange, int status, String message) throws IOException {
		json(exchange, status, Json.object("message", message));
	}

	static void file(HttpExchange exchange, Path file) throws IOException {
		send(exchange, 200, contentType(file), Files.readAllBytes(file));
	}

	static String contentType(Path file) {
		String name = file.getFileName().toString();
		String type = URLConnection.guessContentTypeFromName(name);
		if (type != null) {
			return type;
		}
		if (name.endsWith(".json")) {
			return "application/json";
		}
		if (name.endsWith(".xml")) {
			return "application/xml";
		}
		if (name.endsWith(".pdf")) {
			return "application/pdf";
		}
		return "application/octet-stream";
	}

	/**
	 * Resolves a relative path inside a folder; null when it would leave the folder.
	 */
	static Path inside(Path folder, String relative) {
		Path resolved = folder.resolve(relative).normalize();
		return resolved.startsWith(folder.normalize()) ? resolved : null;
	}

	static boolean isMethod(HttpExchange exchange, String... methods) {
		for (String method : methods) {
			if (method.equals(exchange.getRequestMethod())) {
				return true;
			}
		}
		return false;
	}

	static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
