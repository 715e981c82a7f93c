/*
 * Stand-in for the maker's Marketing Service (RBRPreferences.getMarketingEndpoint, default
 * http://127.0.0.1:8095/marketing), which can't be had: it serves the images of a folder.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the images in marketing/ of the data folder, as MarketingClient reads them:
 * <ul>
 * <li>GET /marketing: a JSON list of {"filename", "startDate", "endDate", "description"}, one per
 * image. The dates (yyyy-MM-dd) and description come from NAME.properties beside the image when
 * there is one (keys startDate, endDate, description); otherwise the image is shown from its file
 * date on, without end.</li>
 * <li>GET /marketing?revoked=true: the same for the images in marketing/revoked/.</li>
 * <li>GET /marketing/NAME: the image's bytes.</li>
 * </ul>
 */
final class MarketingStandIn {

	/** The end date of an image shown without end, as MarketingClient stores local images. */
	private static final String OPEN_END = "9999-12-31";

	private final Path folder;

	MarketingStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("marketing");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("marketing", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		String name = Http.subPath(exchange);
		if (name.isEmpty()) {
			boolean revoked = "true".equalsIgnoreCase(Http.query(exchange).get("revoked"));
			Http.json(exchange, 200, list(revoked ? folder.resolve("revoked") : folder));
			return;
		}
		Path file = Http.inside(folder, name);
		if (file == null || !Files.isRegularFile(file) || !file.getParent().equals(folder) || name.endsWith(".properties")) {
			Http.error(exchange, 404, "No image " + name);
			return;
		}
		Http.file(exchange, file);
	}

	private static List<Object> list(Path dir) throws IOException {
		List<Object> entries = new ArrayList<>();
		if (!Files.isDirectory(dir)) {
			return entries;
		}
		List<Path> images;
		try (Stream<Path> stream = Files.list(dir)) {
			images = stream.filter(Files::isRegularFile)
					.filter(p -> !p.getFileName().toString().endsWith(".properties") && !p.getFileName().toString().startsWith("."))
					.sorted().toList();
		}
		for (Path image : images) {
			String name = image.getFileName().toString();
			Properties meta = new Properties();
			Path metaFile = image.resolveSibling(name + ".properties");
			if (Files.isRegularFile(metaFile)) {
				try (Reader reader = Files.newBufferedReader(metaFile)) {
					meta.load(reader);
				}
			}
			String fileDate = LocalDate.ofInstant(Files.getLastModifiedTime(image).toInstant(), ZoneId.systemDefault()).toString();
			int dot = name.lastIndexOf('.');
			String extension = dot < 0 ? "" : name.substring(dot);
			entries.add(Json.object("filename", name, "startDate", meta.getProperty("startDate", fileDate), "endDate",
					meta.getProperty("endDate", OPEN_END),
					"description", meta.getProperty("description", "File Extension: " + extension)));
		}
		return entries;
	}
}
