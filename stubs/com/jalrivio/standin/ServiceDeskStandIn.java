/*
 * Stand-in for the maker's Service Request Submitter in front of its Jira Service Desk
 * (RBRPreferences.getServiceRequestEndpoint, default http://127.0.0.1:8096/), which can't be had:
 * tickets are kept in a folder, and employees sign in only with accounts of the stand-in's own store.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The submitter's calls, as UserFeedbackManager and EmployeeSignIn make them:
 * <ul>
 * <li>POST /request (multipart: summary, description, email, type, attachments): a customer's
 * request; answers {"identifier": "SR-n"}.</li>
 * <li>POST /issue (multipart: summary, description, project, attachments, and either username and
 * password or the headers of a signed-in session): an employee's issue; answers {"url": ...} of the
 * issue's page, GET /browse/KEY.</li>
 * <li>POST /v1/installations {"installation_id", ...}: registers an installation; answers
 * {"token"}, the bearer token of its later calls.</li>
 * <li>GET /v1/auth/start (redirect_uri, state, code_challenge, code_challenge_method=S256,
 * installation_id): the sign-in page opened in the browser; its form posts to /v1/auth/login, which
 * sends the browser back to the loopback redirect_uri with a code (or an error: denied,
 * not_employee).</li>
 * <li>POST /v1/auth/token {"code", "code_verifier", "installation_id"} with the installation's
 * bearer token: exchanges the code, if the verifier matches the challenge, for {"session",
 * "display_name", "expires_at"}.</li>
 * <li>POST /v1/auth/revoke with the session headers: ends the session.</li>
 * </ul>
 * Tickets and their attachments are written to servicedesk/tickets/KEY/ of the data folder.
 * Employees are the accounts of servicedesk/accounts.properties with the right "employee" (see
 * {@link AccountStore}); there are none by default.
 */
final class ServiceDeskStandIn {

	private static final String SESSION_HEADER = "Employee-Session";
	private static final Duration SESSION_LIFETIME = Duration.ofHours(8);
	private static final Duration CODE_LIFETIME = Duration.ofMinutes(5);
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Path folder;
	private final AccountStore accounts;
	/** installation token -> installation id */
	private final Map<String, String> installations = new ConcurrentHashMap<>();
	private final Map<String, PendingSignIn> pending = new ConcurrentHashMap<>();
	private final Map<String, PendingSignIn> codes = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();

	ServiceDeskStandIn(Path dataFolder) {
		this.folder = dataFolder.resolve("servicedesk");
		this.accounts = new AccountStore(folder.resolve("accounts.properties"));
	}

	void install(HttpServer server, String path) {
		server.createContext(path.isEmpty() ? "/" : path, Http.logged("service-desk", this::handle));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = Http.subPath(exchange);
		boolean post = Http.isMethod(exchange, "POST");
		if (post && path.equals("request")) {
			ticket(exchange, false);
		} else if (post && path.equals("issue")) {
			ticket(exchange, true);
		} else if (post && path.equals("v1/installations")) {
			Map<String, Object> body = Json.parseObject(Http.body(exchange));
			String installation = Json.string(body.get("installation_id"));
			if (installation == null || installation.isBlank()) {
				Http.error(exchange, 400, "installation_id is required");
				return;
			}
			installations.values().remove(installation);
			String token = random(32);
			installations.put(token, installation);
			Http.json(exchange, 200, Json.object("token", token));
		} else if (Http.isMethod(exchange, "GET") && path.equals("v1/auth/start")) {
			start(exchange);
		} else if (post && path.equals("v1/auth/login")) {
			login(exchange);
		} else if (post && path.equals("v1/auth/token")) {
			token(exchange);
		} else if (post && path.equals("v1/auth/revoke")) {
			Session session = session(exchange);
			if (session == null) {
				Http.json(exchange, 401, Json.object("code", "session_invalid", "message", "The session is not valid"));
				return;
			}
			sessions.remove(session.id);
			Http.json(exchange, 200, Json.object());
		} else if (Http.isMethod(exchange, "GET") && path.startsWith("browse/")) {
			browse(exchange, path.substring("browse/".length()));
		} else {
			Http.error(exchange, 404, "No such resource: " + path);
		}
	}

	private void ticket(HttpExchange exchange, boolean employee) throws IOException {
		Map<String, Part> parts = multipart(exchange);
		String summary = parts.containsKey("summary") ? parts.get("summary").text() : "";
		if (summary.isBlank()) {
			Http.error(exchange, 400, "A summary is required");
			return;
		}
		Properties ticket = new Properties();
		ticket.setProperty("summary", summary);
		ticket.setProperty("description", parts.containsKey("description") ? parts.get("description").text() : "");
		ticket.setProperty("created", Instant.now().toString());
		String prefix;
		if (employee) {
			String reporter;
			if (exchange.getRequestHeaders().containsKey(SESSION_HEADER)) {
				if (installation(exchange) == null) {
					Http.json(exchange, 401, Json.object("code", "installation_invalid", "message", "The installation token is not valid"));
					return;
				}
				Session session = session(exchange);
				if (session == null) {
					Http.json(exchange, 401, Json.object("code", "session_invalid", "message", "The session has expired; sign in again"));
					return;
				}
				reporter = session.user;
			} else {
				String user = parts.containsKey("username") ? parts.get("username").text() : null;
				String password = parts.containsKey("password") ? parts.get("password").text() : null;
				if (!accounts.verify(user, password) || !accounts.hasRight(user, "employee")) {
					Http.json(exchange, 401, Json.object("message", "The user name or password is not valid"));
					return;
				}
				reporter = user;
			}
			String project = parts.containsKey("project") ? parts.get("project").text().replaceAll("[^A-Za-z0-9]", "").toUpperCase() : "";
			prefix = project.isEmpty() ? "RSK" : project;
			ticket.setProperty("reporter", reporter);
			ticket.setProperty("project", prefix);
		} else {
			String email = parts.containsKey("email") ? parts.get("email").text().trim() : "";
			if (!email.matches("[^@\\s]+@[^@\\s]+")) {
				Http.error(exchange, 400, "A valid email address is required");
				return;
			}
			prefix = "SR";
			ticket.setProperty("email", email);
			ticket.setProperty("type", parts.containsKey("type") ? parts.get("type").text() : "");
		}
		String key = store(prefix, ticket, parts);
		if (employee) {
			Http.json(exchange, 201, Json.object("key", key, "url", base(exchange) + "browse/" + key));
		} else {
			Http.json(exchange, 201, Json.object("identifier", key));
		}
	}

	private synchronized String store(String prefix, Properties ticket, Map<String, Part> parts) throws IOException {
		Path tickets = folder.resolve("tickets");
		Files.createDirectories(tickets);
		int next = 1;
		try (Stream<Path> stream = Files.list(tickets)) {
			for (Path p : stream.toList()) {
				String name = p.getFileName().toString();
				if (name.startsWith(prefix + "-")) {
					try {
						next = Math.max(next, Integer.parseInt(name.substring(prefix.length() + 1)) + 1);
					} catch (NumberFormatException e) {
						// not a ticket folder
					}
				}
			}
		}
		String key = prefix + "-" + next;
		Path dir = tickets.resolve(key);
		Files.createDirectories(dir);
		List<String> attachments = new ArrayList<>();
		int index = 0;
		for (Part part : parts.values()) {
			for (Part file = part; file != null; file = file.next) {
				if (file.filename != null) {
					String name = (++index) + "-" + Path.of(file.filename).getFileName().toString();
					Files.write(dir.resolve(name), file.content);
					attachments.add(name);
				}
			}
		}
		ticket.setProperty("attachments", String.join(",", attachments));
		try (Writer writer = Files.newBufferedWriter(dir.resolve("ticket.properties"))) {
			ticket.store(writer, key);
		}
		return key;
	}

	private void browse(HttpExchange exchange, String key) throws IOException {
		Path file = Http.inside(folder.resolve("tickets"), key + "/ticket.properties");
		if (file == null || !Files.isRegularFile(file)) {
			Http.text(exchange, 404, "text/plain", "No ticket " + key);
			return;
		}
		Properties ticket = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			ticket.load(reader);
		}
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(Http.escapeHtml(key)).append("</title></head><body><h1>").append(Http.escapeHtml(key)).append(": ")
				.append(Http.escapeHtml(ticket.getProperty("summary", ""))).append("</h1><dl>");
		for (String name : ticket.stringPropertyNames().stream().sorted().toList()) {
			page.append("<dt>").append(Http.escapeHtml(name)).append("</dt><dd><pre>")
					.append(Http.escapeHtml(ticket.getProperty(name))).append("</pre></dd>");
		}
		Http.text(exchange, 200, "text/html; charset=utf-8", page.append("</dl></body></html>").toString());
	}

	private void start(HttpExchange exchange) throws IOException {
		Map<String, String> query = Http.query(exchange);
		String redirect = query.get("redirect_uri");
		if (!isLoopback(redirect) || query.get("state") == null || query.get("code_challenge") == null
				|| !"S256".equals(query.get("code_challenge_method"))) {
			Http.text(exchange, 400, "text/plain", "The sign-in request is not valid");
			return;
		}
		PendingSignIn signIn = new PendingSignIn(redirect, query.get("state"), query.get("code_challenge"), query.get("installation_id"));
		String ticket = random(16);
		pending.put(ticket, signIn);
		Http.text(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
				+ "<body><h1>Sign in</h1><form method=\"post\" action=\"login\">"
				+ "<input type=\"hidden\" name=\"ticket\" value=\"" + ticket + "\">"
				+ "<p><label>User <input name=\"username\"></label></p>"
				+ "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
				+ "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = Http.form(Http.body(exchange));
		PendingSignIn signIn = form.get("ticket") == null ? null : pending.remove(form.get("ticket"));
		if (signIn == null) {
			Http.text(exchange, 400, "text/plain", "This sign-in has expired; start again from Ruskin");
			return;
		}
		String user = form.get("username");
		String outcome;
		if (!accounts.verify(user, form.get("password"))) {
			outcome = "error=denied";
		} else if (!accounts.hasRight(user, "employee")) {
			outcome = "error=not_employee";
		} else {
			String code = random(24);
			signIn.user = user;
			signIn.issued = Instant.now();
			codes.put(code, signIn);
			outcome = "code=" + code;
		}
		String location = signIn.redirect + (signIn.redirect.contains("?") ? "&" : "?") + outcome + "&state="
				+ URLEncoder.encode(signIn.state, StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Location", location);
		Http.send(exchange, 302, null, null);
	}

	private void token(HttpExchange exchange) throws IOException {
		String installation = installation(exchange);
		if (installation == null) {
			Http.json(exchange, 401, Json.object("code", "installation_invalid", "message", "The installation token is not valid"));
			return;
		}
		Map<String, Object> body = Json.parseObject(Http.body(exchange));
		String code = Json.string(body.get("code"));
		PendingSignIn signIn = code == null ? null : codes.remove(code);
		if (signIn == null || signIn.issued.plus(CODE_LIFETIME).isBefore(Instant.now())
				|| !installation.equals(Json.string(body.get("installation_id")))
				|| (signIn.installation != null && !signIn.installation.equals(installation))
				|| !signIn.challenge.equals(challenge(Json.string(body.get("code_verifier"))))) {
			Http.json(exchange, 400, Json.object("code", "invalid_grant", "message", "The code is not valid"));
			return;
		}
		Session session = new Session(random(32), signIn.user, installation, Instant.now().plus(SESSION_LIFETIME));
		sessions.put(session.id, session);
		Http.json(exchange, 200, Json.object("session", session.id, "display_name", accounts.displayName(signIn.user), "expires_at",
				session.expires.toString()));
	}

	/** @return the installation of the request's bearer token, or null */
	private String installation(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		return installations.get(authorization.substring("Bearer ".length()).trim());
	}

	/** @return the live session of the request's headers, for the installation it was issued to, or null */
	private Session session(HttpExchange exchange) {
		String id = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
		Session session = id == null ? null : sessions.get(id);
		if (session == null) {
			return null;
		}
		if (session.expires.isBefore(Instant.now())) {
			sessions.remove(id);
			return null;
		}
		return session.installation.equals(installation(exchange)) ? session : null;
	}

	private static boolean isLoopback(String uri) {
		try {
			URI u = new URI(uri);
			return "http".equals(u.getScheme()) && ("127.0.0.1".equals(u.getHost()) || "localhost".equals(u.getHost()) || "[::1]".equals(u.getHost()));
		} catch (Exception e) {
			return false;
		}
	}

	private static String challenge(String verifier) {
		if (verifier == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Every Java runtime has SHA-256", e);
		}
	}

	private static String random(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
	}

	private static String base(HttpExchange exchange) {
		String context = exchange.getHttpContext().getPath();
		return "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + (context.endsWith("/") ? context : context + "/");
	}

	/**
	 * Reads a multipart/form-data body; parts of the same name are chained through {@link Part#next}.
	 */
	private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			throw new IllegalArgumentException("A multipart/form-data body is required");
		}
		String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
		byte[] body = Http.bodyBytes(exchange);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
		Map<String, Part> parts = new LinkedHashMap<>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length;
			if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
				break;
			}
			headersStart += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
			int next = indexOf(body, delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int contentEnd = next - 2; // CRLF before the delimiter
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
			String name = parameter(headers, "name");
			if (name != null) {
				Part part = new Part(parameter(headers, "filename"), content);
				Part first = parts.get(name);
				if (first == null) {
					parts.put(name, part);
				} else {
					Part last = first;
					while (last.next != null) {
						last = last.next;
					}
					last.next = part;
				}
			}
			start = next;
		}
		return parts;
	}

	private static String parameter(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String item : line.split(";")) {
				String trimmed = item.trim();
				if (trimmed.startsWith(name + "=")) {
					return trimmed.substring(name.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static final class Part {
		final String filename;
		final byte[] content;
		Part next;

		Part(String filename, byte[] content) {
			this.filename = filename;
			this.content = content;
		}

		String text() {
			return new String(content, StandardCharsets.UTF_8);
		}
	}

	private static final class PendingSignIn {
		final String redirect;
		final String state;
		final String challenge;
		final String installation;
		String user;
		Instant issued;

		PendingSignIn(String redirect, String state, String challenge, String installation) {
			this.redirect = redirect;
			this.state = state;
			this.challenge = challenge;
			this.installation = installation;
		}
	}

	private static final class Session {
		final String id;
		final String user;
		final String installation;
		final Instant expires;

		Session(String id, String user, String installation, Instant expires) {
			this.id = id;
			this.user = user;
			this.installation = installation;
			this.expires = expires;
		}
	}
}
