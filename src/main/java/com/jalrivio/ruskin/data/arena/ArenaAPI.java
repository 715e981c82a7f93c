package com.jalrivio.ruskin.data.arena;

import com.jalrivio.ruskin.data.arena.json.JSONObject;
import com.jalrivio.ruskin.data.arena.json.JSONString;
import com.jalrivio.ruskin.data.arena.json.JSONValue;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.log4j.Logger;

/**
 * Client of the Arena PLM REST API. The server address comes from the Arena credentials setting
 * ({@link #setUrl(String)}); a successful "login" call opens a session whose id is sent with every
 * later call until "logout" or {@link #clearSession()}.
 *
 * <p>Calls are named; the "guid" and "fileguid" arguments fill the path, the other arguments go
 * into the query string, and the body, if any, is sent as JSON.</p>
 */
public class ArenaAPI {

	private static final Logger LOG = Logger.getLogger(ArenaAPI.class);

	/**
	 * This is the request header that sends the session id; login returns the id in the JSON field
	 * below.
	 */
	private static final String SESSION_HEADER = "arena_session_id";
	private static final String SESSION_FIELD = "arenaSessionId";
	/**
	 * Bounds both connecting and each request.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/**
	 * The calls this client makes: HTTP method, path (with {guid} and {fileguid} to fill in), and
	 * whether the answer is file content rather than JSON.
	 */
	private enum Call {
		LOGIN("login", "POST", "/login", false),
		LOGOUT("logout", "PUT", "/logout", false),
		GET_ITEMS("getItems", "GET", "/items", false),
		GET_ITEM("getItem", "GET", "/items/{guid}", false),
		GET_ITEM_BOM("getItemBOM", "GET", "/items/{guid}/bom", false),
		GET_ITEM_FILES("getItemFiles", "GET", "/items/{guid}/files", false),
		GET_ITEM_FILE_CONTENT("getItemFileContent", "GET", "/items/{guid}/files/{fileguid}/content", true),
		GET_ITEM_CATEGORIES("getItemCategories", "GET", "/settings/items/categories", false),
		GET_FILE_CATEGORIES("getFileCategories", "GET", "/settings/files/categories", false);

		private final String name;
		private final String method;
		private final String path;
		private final boolean binary;

		Call(String name, String method, String path, boolean binary) {
			this.name = name;
			this.method = method;
			this.path = path;
			this.binary = binary;
		}

		/**
		 * Names are case-sensitive, and an unknown name fails before any request is built.
		 */
		static Call of(String name) {
			for (Call call : values()) {
				if (call.name.equals(name)) {
					return call;
				}
			}
			throw new IllegalArgumentException("Unknown Arena API call: " + name);
		}
	}

	/**
	 * Base address of the Arena REST API, for example {@code http://127.0.0.1:8085/v1}.
	 */
	public String url;

	/**
	 * Null means no session. It is set only by a login answer carrying arenaSessionId and cleared
	 * by logout or clearSession().
	 */
	private String sessionId;

	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Forgets the session, so the next call needs a new login.
	 */
	public void clearSession() {
		sessionId = null;
	}

	/**
	 * Makes a call.
	 *
	 * @param name the call, e.g. "getItems" or "getItemFileContent"
	 * @param args path and query arguments, may be null
	 * @param body the JSON body, may be null
	 * @return the parsed JSON answer, or for file content its bytes; null for an empty answer
	 * @throws ArenaAPIException when Arena answers with a status outside 2xx
	 * @throws IOException when Arena cannot be reached or its answer cannot be read
	 * @throws URISyntaxException when the server address or an argument makes no valid URI
	 */
	public Object apiCall(String name, JSONObject args, JSONObject body) throws ArenaAPIException, IOException, URISyntaxException {
		Call call = Call.of(name);
		URI uri = buildUri(call, args);

		HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
				.header("Accept", call.binary ? "*/*" : "application/json");
		// Without a session, calls such as login go out with no session header; a stale id is
		// still sent until cleared.
		if (sessionId != null) {
			request.header(SESSION_HEADER, sessionId);
		}
		HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8);
		// Content-Type is sent only with a body, so GET and bodiless PUT carry no JSON header.
		if (body != null) {
			request.header("Content-Type", "application/json");
		}
		// method() is used so that the Call table alone decides the HTTP verb.
		request.method(call.method, publisher);

		HttpResponse<byte[]> response;
		try {
			response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Arena call " + name + " interrupted", e);
		}

		int status = response.statusCode();
		byte[] content = response.body();
		// This client's default redirect policy does not follow redirects, so a 3xx answer fails
		// here too.
		if (status < 200 || status >= 300) {
			throw new ArenaAPIException(status, parseErrors(content));
		}
		// File content is returned raw even when empty; only JSON calls map an empty answer to
		// null.
		if (call.binary) {
			return content;
		}
		JSONValue result = content == null || content.length == 0 ? null : JSONValue.parse(content);
		// A login answer without arenaSessionId leaves any earlier session in place.
		if (call == Call.LOGIN && result != null && result.get(SESSION_FIELD) != null) {
			sessionId = result.get(SESSION_FIELD).stringValue();
		} else if (call == Call.LOGOUT) {
			sessionId = null;
		}
		return result;
	}

	/**
	 * Logs the outcome of a call: the status and, when there are any, the errors Arena gave and
	 * the result.
	 *
	 * @param what what the call was for
	 * @param statusCode the HTTP status
	 * @param errors the error body, may be null
	 * @param result the result, may be null
	 */
	public void showResult(String what, int statusCode, JSONObject errors, JSONValue result) {
		StringBuilder sb = new StringBuilder("Arena ").append(what).append(": HTTP ").append(statusCode);
		if (errors != null) {
			sb.append(" errors ").append(errors.toJSONString());
		}
		if (result != null) {
			sb.append(" result ").append(result.toJSONString());
		}
		if (statusCode >= 200 && statusCode < 300) {
			LOG.info(sb.toString());
		} else {
			LOG.error(sb.toString());
		}
	}

	private URI buildUri(Call call, JSONObject args) throws URISyntaxException {
		if (url == null || url.isBlank()) {
			// Reported as a URI error so that callers handle a missing server together with other
			// address problems.
			throw new URISyntaxException(String.valueOf(url), "No Arena server is set");
		}
		String path = call.path;
		StringBuilder query = new StringBuilder();
		if (args != null) {
			for (String key : args.keySet()) {
				JSONValue value = args.get(key);
				// A JSON null argument becomes an empty value, and a string is used without
				// quotes: guid "ABC" fills /items/ABC.
				String text = value == null ? "" : value.stringValue();
				String placeholder = "{" + key + "}";
				if (path.contains(placeholder)) {
					// Replaces every occurrence, and the argument then does not also go into the
					// query.
					path = path.replace(placeholder, encode(text));
				} else {
					query.append(query.length() == 0 ? "?" : "&").append(encode(key)).append('=').append(encode(text));
				}
			}
		}
		// encode() escapes braces, so any brace left here is an unfilled guid or fileguid.
		if (path.contains("{")) {
			throw new URISyntaxException(path, "Missing argument for Arena call " + call.name);
		}
		// Drops one trailing slash, so both .../v1 and .../v1/ give .../v1/items.
		String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		return new URI(base + path + query);
	}

	private static String encode(String text) {
		// URLEncoder writes a space as '+' but a literal '+' as %2B, so only spaces change here:
		// "a b" becomes a%20b.
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Arena answers a failed call with a JSON body, usually {"errors":[{"code":..,"message":..}]};
	 * anything else is kept as its text under "message".
	 */
	private static JSONObject parseErrors(byte[] content) {
		if (content == null || content.length == 0) {
			return null;
		}
		try {
			JSONValue value = JSONValue.parse(content);
			if (value instanceof JSONObject) {
				return (JSONObject) value;
			}
		} catch (IOException e) {
			// not JSON: kept as text below
		}
		// Also reached for valid JSON that is not an object, such as an array or a bare string.
		return new JSONObject().put("message", new JSONString(new String(content, StandardCharsets.UTF_8)));
	}
}
