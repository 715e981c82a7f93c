/*
 * Stand-in for the maker's start-page content service (RBRPreferences.getDynamicBackgroundEndpoint,
 * default http://127.0.0.1:8093/background, shown in a browser on the empty editor page), which
 * can't be had: it serves a folder.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /background answers background/index.html of the data folder, and /background/FILE the
 * files beside it (images, styles). Without an index.html the page shows the folder's images, one
 * under the other; without images it is blank.
 */
final class BackgroundStandIn {

	private final Path folder;

	BackgroundStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("background");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("background", exchange -> handle(exchange, path)));
	}

	private void handle(HttpExchange exchange, String contextPath) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		String name = Http.subPath(exchange);
		Path file = Http.inside(folder, name.isEmpty() ? "index.html" : name);
		if (file != null && Files.isRegularFile(file)) {
			Http.file(exchange, file);
			return;
		}
		if (!name.isEmpty() && !name.equals("index.html")) {
			Http.text(exchange, 404, "text/plain", "Not found: " + name);
			return;
		}
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ruskin</title></head>"
				+ "<body style=\"margin:0;background:#fff;text-align:center\">");
		for (Path image : images()) {
			String href = contextPath + "/" + image.getFileName().toString().replace("\"", "%22").replace(" ", "%20");
			page.append("<img style=\"max-width:100%\" src=\"").append(Http.escapeHtml(href)).append("\" alt=\"\"><br>");
		}
		page.append("</body></html>");
		Http.text(exchange, 200, "text/html; charset=utf-8", page.toString());
	}

	private List<Path> images() throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> stream = Files.list(folder)) {
			return stream.filter(Files::isRegularFile).filter(p -> Http.contentType(p).startsWith("image/")).sorted().toList();
		}
	}
}
