package com.jalrivio.ruskin.data.arena;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.arena.json.JSONArray;
import com.jalrivio.ruskin.data.arena.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Arena REST client against a loopback server: calls, session, arguments and failures.
 */
public class ArenaAPITest {

	private HttpServer server;
	/**
	 * Copy-on-write because the server's handler thread appends while the test thread reads.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private ArenaAPI api;

	@BeforeEach
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		// A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v1", this::answer);
		server.start();
		api = new ArenaAPI();
		// Built after start() so the bound port is known.
		api.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
	}

	@AfterEach
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Records the method, URI, session header and body of each request. It then answers by path,
	 * and any other path gets a 404 with an errors array.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Uses the raw path, so a file guid "F 1" must arrive encoded as "F%201" to match.
		String path = exchange.getRequestURI().getRawPath();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " session="
				+ exchange.getRequestHeaders().getFirst("arena_session_id") + " body=" + body);
		int status = 200;
		String reply;
		if (path.equals("/v1/login")) {
			reply = "{\"arenaSessionId\":\"S-42\",\"workspaceId\":7}";
		} else if (path.equals("/v1/items")) {
			reply = "{\"count\":1,\"results\":[{\"guid\":\"G1\",\"number\":\"0001\",\"revisionNumber\":\"B\"}]}";
		} else if (path.equals("/v1/items/G1/files/F%201/content")) {
			reply = "{raw file}";
		} else {
			status = 404;
			reply = "{\"status\":404,\"errors\":[{\"code\":3001,\"message\":\"No such item\"}]}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		// The exact length is sent because the whole reply is already in memory.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	public void loginOpensSessionUsedByLaterCalls() throws Exception {
		api.apiCall("login", null, new JSONObject().put("email", "a@b").put("password", "p"));
		// A double limit of 100 must still be sent as "limit=100".
		JSONObject query = new JSONObject().put("number", "0001 A").put("offset", 0).put("limit", (double) 100);
		JSONObject result = (JSONObject) api.apiCall("getItems", query, null);

		assertEquals("POST /v1/login session=null body={\"email\":\"a@b\",\"password\":\"p\"}", requests.get(0));
		// The space is encoded as %20, and the session id returned by login goes in the
		// arena_session_id header.
		assertEquals("GET /v1/items?number=0001%20A&offset=0&limit=100 session=S-42 body=", requests.get(1));
		assertEquals("G1", ((JSONArray) result.get("results")).get(0).get("guid").stringValue());

		api.clearSession();
		api.apiCall("getItems", null, null);
		// After clearSession no session header is sent.
		assertEquals("GET /v1/items session=null body=", requests.get(2));
	}

	@Test
	public void fileContentIsReturnedAsBytesWithGuidsInThePath() throws Exception {
		JSONObject args = new JSONObject().put("guid", "G1").put("fileguid", "F 1");
		Object content = api.apiCall("getItemFileContent", args, null);
		assertArrayEquals("{raw file}".getBytes(StandardCharsets.UTF_8), (byte[]) content);
	}

	@Test
	public void failedCallCarriesStatusAndErrors() {
		ArenaAPIException e = assertThrows(ArenaAPIException.class,
				() -> api.apiCall("getItem", new JSONObject().put("guid", "nope"), null));
		assertEquals(404, e.statusCode);
		assertEquals("No such item", ((JSONArray) e.errors.get("errors")).get(0).get("message").stringValue());
	}

	@Test
	public void missingServerOrPathArgumentIsRefused() {
		// getItemBOM without its guid argument fails before sending. So does a null base URL, and
		// an unknown call name gives IllegalArgumentException.
		assertThrows(URISyntaxException.class, () -> api.apiCall("getItemBOM", null, null));
		api.setUrl(null);
		assertThrows(URISyntaxException.class, () -> api.apiCall("getItems", null, null));
		assertThrows(IllegalArgumentException.class, () -> api.apiCall("deleteEverything", null, null));
		assertTrue(requests.isEmpty(), "nothing was sent");
	}
}
