/*
 * Stand-in for the maker's Feature Service (RBRPreferences.getFeaturesEndpoint, default
 * http://127.0.0.1:8092/features), which can't be had. It hands out no feature codes: the features
 * stay locked.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers FeatureClient's two calls, each a JSON list of {"code": ...}:
 * <ul>
 * <li>GET /features: the codes enabled for this installation; always an empty list, the stand-in
 * enables nothing.</li>
 * <li>GET /features?disabled=true: the codes withdrawn, one a line in features/disabled.txt of the
 * data folder (a withdrawn code is removed from the program, never added).</li>
 * </ul>
 */
final class FeatureStandIn {

	private final Path folder;

	FeatureStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("features");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("features", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		List<Object> features = new ArrayList<>();
		if ("true".equalsIgnoreCase(Http.query(exchange).get("disabled"))) {
			for (String code : disabledCodes()) {
				features.add(Json.object("code", code));
			}
		}
		Http.json(exchange, 200, features);
	}

	private List<String> disabledCodes() throws IOException {
		List<String> codes = new ArrayList<>();
		Path file = folder.resolve("disabled.txt");
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file)) {
				String code = line.trim();
				if (!code.isEmpty() && !code.startsWith("#")) {
					codes.add(code);
				}
			}
		}
		return codes;
	}
}
