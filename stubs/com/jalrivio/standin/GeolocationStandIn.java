/*
 * Stand-in for the IP geolocation service of the usage reports (RBRPreferences.getGeolocationEndpoint,
 * default http://127.0.0.1:8099/json, answering as ip-api.com's /json does), which can't be had.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /json locates the caller's address: "query" is the address the request came from, and the
 * place comes from geolocation.properties of the data folder (keys ADDRESS.country,
 * ADDRESS.regionName, ADDRESS.city, ADDRESS.lat, ADDRESS.lon). An address not listed there is
 * answered as the service answers it: {"status":"fail"} with "private range" for loopback and
 * private addresses, "reserved range" for the others.
 */
final class GeolocationStandIn {

	private final Path table;

	GeolocationStandIn(Path dataFolder) {
		this.table = dataFolder.resolve("geolocation.properties");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("geolocation", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!Http.isMethod(exchange, "GET", "HEAD")) {
			Http.error(exchange, 405, "Only GET is served");
			return;
		}
		// /json/ADDRESS still locates the caller here; ip-api.com locates ADDRESS.
		InetAddress caller = exchange.getRemoteAddress().getAddress();
		String address = caller.getHostAddress();
		Properties places = new Properties();
		if (Files.isRegularFile(table)) {
			try (Reader reader = Files.newBufferedReader(table)) {
				places.load(reader);
			}
		}
		// Unlisted public addresses fail here; ip-api.com locates them.
		if (places.getProperty(address + ".country") == null) {
			boolean local = caller.isLoopbackAddress() || caller.isSiteLocalAddress() || caller.isLinkLocalAddress();
			Http.json(exchange, 200, Json.object("status", "fail", "message", local ? "private range" : "reserved range", "query", address));
			return;
		}
		Http.json(exchange, 200, Json.object("status", "success", "country", places.getProperty(address + ".country"),
				"regionName", places.getProperty(address + ".regionName", ""), "city", places.getProperty(address + ".city", ""),
				"lat", Json.number(places.getProperty(address + ".lat"), 0), "lon", Json.number(places.getProperty(address + ".lon"), 0),
				"query", address));
	}
}
