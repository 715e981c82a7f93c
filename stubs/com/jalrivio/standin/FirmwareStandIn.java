/*
 * Stand-in for the maker's Firmware Service (RBRPreferences.getFirmwareServiceEndpoint, default
 * http://127.0.0.1:8094/firmware), which can't be had: it serves the firmware files of a folder.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the firmware images in firmware/ of the data folder, as FirmwareClient reads them:
 * <ul>
 * <li>GET /firmware: a JSON list of {"filename", "notes", "description"} for each image that
 * carries a [description] section; "description" is that section's JSON as a string, "notes" the
 * [notes] section (empty when there is none).</li>
 * <li>GET /firmware?revoked=true: the same list for the images in firmware/revoked/, the releases
 * withdrawn from use.</li>
 * <li>GET /firmware/NAME (also /firmwareNAME, the form the client builds when the endpoint has no
 * trailing '/'): the image's text.</li>
 * </ul>
 * An image is a text file of "[description]", "[notes]" and "[image]" sections (see
 * com.jalrivio.firmware.FirmwareImage).
 */
final class FirmwareStandIn {

	private final Path folder;

	FirmwareStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("firmware");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("firmware", exchange -> handle(exchange, path)));
	}

	private void handle(HttpExchange exchange, String contextPath) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		String rawPath = exchange.getRequestURI().getPath();
		String name = rawPath.substring(Math.min(rawPath.length(), contextPath.length()));
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		if (name.isEmpty()) {
			boolean revoked = "true".equalsIgnoreCase(Http.query(exchange).get("revoked"));
			Http.json(exchange, 200, list(revoked ? folder.resolve("revoked") : folder, revoked));
			return;
		}
		Path file = Http.inside(folder, name);
		if (file == null || !Files.isRegularFile(file) || !file.getParent().equals(folder)) {
			Http.error(exchange, 404, "No firmware " + name);
			return;
		}
		Http.send(exchange, 200, "text/plain; charset=ISO-8859-1", Files.readAllBytes(file));
	}

	private static List<Object> list(Path dir, boolean revoked) throws IOException {
		List<Object> entries = new ArrayList<>();
		if (!Files.isDirectory(dir)) {
			return entries;
		}
		List<Path> files;
		try (Stream<Path> stream = Files.list(dir)) {
			files = stream.filter(Files::isRegularFile).sorted().toList();
		}
		for (Path file : files) {
			String[] sections = sections(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
			String filename = file.getFileName().toString();
			if (filename.startsWith(".")) {
				continue;
			}
			// a release without a description can't be installed from the list; a revoked one is
			// still named so it is removed
			if (sections[0].isBlank() && !revoked) {
				continue;
			}
			entries.add(Json.object("filename", filename, "notes", sections[1].strip(), "description",
					sections[0].isBlank() ? null : sections[0].strip()));
		}
		return entries;
	}

	/**
	 * @return the description and notes sections of an image's text
	 */
	private static String[] sections(String text) {
		StringBuilder description = new StringBuilder();
		StringBuilder notes = new StringBuilder();
		StringBuilder image = new StringBuilder();
		StringBuilder section = image;
		for (String line : text.split("\\r?\\n", -1)) {
			String trimmed = line.trim().toLowerCase(Locale.ENGLISH);
			if (trimmed.equals("[description]")) {
				section = description;
			} else if (trimmed.equals("[notes]")) {
				section = notes;
			} else if (trimmed.equals("[image]")) {
				section = image;
			} else {
				section.append(line).append('\n');
			}
		}
		return new String[] { description.toString(), notes.toString() };
	}
}
