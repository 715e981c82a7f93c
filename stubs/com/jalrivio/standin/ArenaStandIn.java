/*
 * Stand-in for the Arena PLM REST API (RBRPreferences.getArenaEndpoint, default
 * http://127.0.0.1:8091/v1), which can't be had: items, bills of materials and files kept in a
 * folder, for the accounts of the stand-in's own store only.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The calls of the program's ArenaAPI, below /v1, on the store in arena/ of the data folder:
 * <ul>
 * <li>arena/accounts.properties: who may sign in (see {@link AccountStore}); none by default, so
 * every login is refused until an account is added.</li>
 * <li>arena/items/NUMBER/item.properties: an item, with keys name, revision, category (its item
 * category), marketingItemNumber, and bom (a comma list of the item numbers on its bill of
 * materials, each optionally NUMBER:QUANTITY).</li>
 * <li>arena/items/NUMBER/files/CATEGORY/FILE: the files of the item, by file category.</li>
 * </ul>
 * POST /login {"email","password"} opens a session whose id ("arenaSessionId") every other call
 * must send in the arena_session_id header; PUT /logout ends it. The GUIDs of items, files and
 * categories are derived from their names, so they stay the same across restarts.
 */
final class ArenaStandIn {

	private static final String SESSION_HEADER = "arena_session_id";
	private static final int DEFAULT_LIMIT = 20;
	private static final int MAX_LIMIT = 400;

	private final Path folder;
	private final AccountStore accounts;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	ArenaStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("arena");
		this.accounts = new AccountStore(folder.resolve("accounts.properties"));
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("arena", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = Http.subPath(exchange).split("/");
		String method = exchange.getRequestMethod();
		if (path.length == 1 && path[0].equals("login") && method.equals("POST")) {
			login(exchange);
			return;
		}
		String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
		if (session == null || !sessions.containsKey(session)) {
			arenaError(exchange, 401, "The session is not valid; log in first");
			return;
		}
		if (path.length == 1 && path[0].equals("logout") && method.equals("PUT")) {
			sessions.remove(session);
			Http.send(exchange, 204, null, null);
			return;
		}
		if (!method.equals("GET")) {
			arenaError(exchange, 405, method + " is not served");
			return;
		}
		if (path.length == 3 && path[0].equals("settings") && path[2].equals("categories")
				&& (path[1].equals("items") || path[1].equals("files"))) {
			List<Object> results = new ArrayList<>();
			for (String name : path[1].equals("items") ? itemCategories() : fileCategories()) {
				results.add(Json.object("guid", guid("category:" + (path[1].equals("items") ? "item:" : "file:") + name), "name", name));
			}
			Http.json(exchange, 200, Json.object("count", results.size(), "results", results));
			return;
		}
		if (path.length >= 1 && path[0].equals("items")) {
			if (path.length == 1) {
				items(exchange, Http.query(exchange));
				return;
			}
			Item item = itemByGuid(path[1]);
			if (item == null) {
				arenaError(exchange, 404, "No item " + path[1]);
				return;
			}
			if (path.length == 2) {
				Map<String, Object> json = item.summary();
				List<Object> attributes = new ArrayList<>();
				if (item.properties.getProperty("marketingItemNumber") != null) {
					attributes.add(Json.object("name", "Marketing Item Number", "value", item.properties.getProperty("marketingItemNumber")));
				}
				json.put("additionalAttributes", attributes);
				Http.json(exchange, 200, json);
				return;
			}
			if (path.length == 3 && path[2].equals("bom")) {
				bom(exchange, item);
				return;
			}
			if (path.length == 3 && path[2].equals("files")) {
				List<Object> results = new ArrayList<>();
				for (Path file : item.files()) {
					results.add(fileAssociation(item, file));
				}
				Http.json(exchange, 200, Json.object("count", results.size(), "results", results));
				return;
			}
			if (path.length == 5 && path[2].equals("files") && path[4].equals("content")) {
				for (Path file : item.files()) {
					if (path[3].equals(fileGuid(item, file, "association")) || path[3].equals(fileGuid(item, file, "file"))) {
						Http.file(exchange, file);
						return;
					}
				}
				arenaError(exchange, 404, "No file " + path[3] + " on item " + item.number);
				return;
			}
		}
		arenaError(exchange, 404, "No such resource");
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, Object> body = Json.parseObject(Http.body(exchange));
		String email = Json.string(body.get("email"));
		if (!accounts.verify(email, Json.string(body.get("password")))) {
			arenaError(exchange, 401, "The email or password is not valid");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, email);
		Http.json(exchange, 200, Json.object("arenaSessionId", session, "user", Json.object("email", email)));
	}

	private void items(HttpExchange exchange, Map<String, String> query) throws IOException {
		String number = query.get("number");
		String categoryGuid = query.get("category.guid");
		int offset = (int) Json.number(query.get("offset"), 0);
		int limit = Math.min(MAX_LIMIT, (int) Json.number(query.get("limit"), DEFAULT_LIMIT));
		List<Item> matching = new ArrayList<>();
		for (Item item : items()) {
			if (number != null && !number.equals(item.number)) {
				continue;
			}
			if (categoryGuid != null && !categoryGuid.equals(guid("category:item:" + item.category()))) {
				continue;
			}
			matching.add(item);
		}
		List<Object> results = new ArrayList<>();
		for (int i = Math.max(0, offset); i < matching.size() && results.size() < limit; i++) {
			results.add(matching.get(i).summary());
		}
		Http.json(exchange, 200, Json.object("count", results.size(), "results", results));
	}

	private void bom(HttpExchange exchange, Item item) throws IOException {
		List<Object> results = new ArrayList<>();
		int line = 1;
		for (String entry : item.properties.getProperty("bom", "").split(",")) {
			if (entry.isBlank()) {
				continue;
			}
			String[] parts = entry.trim().split(":");
			Item child = itemByNumber(parts[0].trim());
			Map<String, Object> childJson = child != null ? child.summary()
					: Json.object("guid", guid("item:" + parts[0].trim()), "number", parts[0].trim());
			results.add(Json.object("guid", guid("bom:" + item.number + ":" + line), "lineNumber", line, "quantity",
					parts.length > 1 ? Json.number(parts[1], 1) : 1.0, "item", childJson));
			line++;
		}
		Http.json(exchange, 200, Json.object("count", results.size(), "results", results));
	}

	private Map<String, Object> fileAssociation(Item item, Path file) {
		String categoryName = file.getParent().getFileName().toString();
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return Json.object("guid", fileGuid(item, file, "association"), "file", Json.object("guid", fileGuid(item, file, "file"),
				"number", dot > 0 ? name.substring(0, dot) : name, "name", name, "title", name, "category",
				Json.object("guid", guid("category:file:" + categoryName), "name", categoryName)));
	}

	private static String fileGuid(Item item, Path file, String kind) {
		return guid(kind + ":" + item.number + "/" + file.getParent().getFileName() + "/" + file.getFileName());
	}

	private TreeSet<String> itemCategories() throws IOException {
		TreeSet<String> names = new TreeSet<>();
		for (Item item : items()) {
			names.add(item.category());
		}
		return names;
	}

	private TreeSet<String> fileCategories() throws IOException {
		TreeSet<String> names = new TreeSet<>();
		for (Item item : items()) {
			for (Path file : item.files()) {
				names.add(file.getParent().getFileName().toString());
			}
		}
		return names;
	}

	private List<Item> items() throws IOException {
		List<Item> items = new ArrayList<>();
		Path dir = folder.resolve("items");
		if (!Files.isDirectory(dir)) {
			return items;
		}
		List<Path> itemDirs;
		try (Stream<Path> stream = Files.list(dir)) {
			itemDirs = stream.filter(Files::isDirectory).sorted().toList();
		}
		for (Path itemDir : itemDirs) {
			items.add(new Item(itemDir));
		}
		return items;
	}

	private Item itemByGuid(String guid) throws IOException {
		for (Item item : items()) {
			if (guid.equals(guid("item:" + item.number))) {
				return item;
			}
		}
		return null;
	}

	private Item itemByNumber(String number) throws IOException {
		for (Item item : items()) {
			if (number.equals(item.number)) {
				return item;
			}
		}
		return null;
	}

	static String guid(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
	}

	private static void arenaError(HttpExchange exchange, int status, String message) throws IOException {
		Http.json(exchange, status, Json.object("status", status, "errors", List.of(Json.object("code", status, "message", message))));
	}

	/** One item folder. */
	private static final class Item {
		final String number;
		final Path dir;
		final Properties properties = new Properties();

		Item(Path dir) throws IOException {
			this.dir = dir;
			this.number = dir.getFileName().toString();
			Path file = dir.resolve("item.properties");
			if (Files.isRegularFile(file)) {
				try (Reader reader = Files.newBufferedReader(file)) {
					properties.load(reader);
				}
			}
		}

		String category() {
			return properties.getProperty("category", "Uncategorized");
		}

		Map<String, Object> summary() {
			return Json.object("guid", guid("item:" + number), "number", number, "name", properties.getProperty("name", number),
					"revisionNumber", properties.getProperty("revision", "A"), "category",
					Json.object("guid", guid("category:item:" + category()), "name", category()));
		}

		List<Path> files() throws IOException {
			Path files = dir.resolve("files");
			if (!Files.isDirectory(files)) {
				return List.of();
			}
			try (Stream<Path> stream = Files.walk(files, 2)) {
				return stream.filter(Files::isRegularFile).filter(p -> p.getParent().getParent().equals(files)).sorted().toList();
			}
		}
	}
}
