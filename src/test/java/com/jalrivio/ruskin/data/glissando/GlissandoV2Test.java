package com.jalrivio.ruskin.data.glissando;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.server.glissando.dto.MoveRequest;
import com.jalrivio.ruskin.server.glissando.dto.StateResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Glissando REST client against a loopback server, and how state replies become the winch
 * state.
 */
class GlissandoV2Test {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every /api/ path and records each call as "METHOD path body".
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().toString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's threads while the tests read the list, so both
            // sides lock it.
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path + " " + body);
            }
            int status = 200;
            byte[] reply;
            if (path.startsWith("/api/datasets/42/samples")) {
                reply = new byte[] { 1, 2, 3 };
            } else if (path.equals("/api/deployments/7/start")) {
                status = 409;
                reply = "deployment running".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/state")) {
                reply = "{\"state\":\"idle\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                reply = new byte[0];
            }
            // In HttpServer, a length of -1 sends no body, whereas 0 would switch to chunked
            // encoding.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private GlissandoHttpClient client() {
        return new GlissandoHttpClient("127.0.0.1", server.getAddress().getPort());
    }

    @Test
    void callsGoToTheApiOfTheConnectedHostAndPort() throws Exception {
        GlissandoHttpClient client = client();
        assertEquals("idle", client.getState().getState());

        // The null field is left out of the JSON; only "length" is sent.
        client.moveRelative(new MoveRequest(-2.5, null));
        assertArrayEquals(new byte[] { 1, 2, 3 }, client.getDatasetSamples("42", 10, 5));

        synchronized (requests) {
            assertTrue(requests.contains("POST /api/move/relative {\"length\":-2.5}"), requests.toString());
            // The trailing space is the empty body of the GET.
            assertTrue(requests.contains("GET /api/datasets/42/samples?offset=10&count=5 "), requests.toString());
        }
    }

    @Test
    void anErrorStatusBecomesAnApiExceptionWithThatStatus() {
        // The 409 reply's body text must be carried into the exception message.
        ApiException e = assertThrows(ApiException.class, () -> client().deploymentAction(7, "start"));
        assertEquals(409, e.getStatusCode());
        assertTrue(e.getMessage().contains("deployment running"));
    }

    /** A loopback port nothing listens on. */
    private static int closedPort() throws IOException {
        // The socket is closed on return, so the port is free and nothing is bound to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    void anUnreachableWinchGivesAnApiExceptionWithoutStatus() throws IOException {
        int port = closedPort();
        ApiException e = assertThrows(ApiException.class, () -> new GlissandoHttpClient("127.0.0.1", port).getState());
        // With no HTTP reply there is no status, so NO_STATUS is reported.
        assertEquals(ApiException.NO_STATUS, e.getStatusCode());
    }

    @Test
    void controlSourcesMapToControllers() {
        assertEquals(1, GlissandoV2.controlledBy("PC"));
        assertEquals(2, GlissandoV2.controlledBy("manual"));
        assertEquals(3, GlissandoV2.controlledBy("hydraulics"));
        // A source outside the three known ones maps to null.
        assertNull(GlissandoV2.controlledBy("elsewhere"));
    }

    /** The winch here is not reachable, so its own poller changes nothing while the test runs. */
    @Test
    void stateRepliesUpdateTheStateAndEndARequestedTransition() throws Exception {
        GlissandoV2 glissando = new GlissandoV2("127.0.0.1", closedPort());
        glissando.beginStateTransition("ready");
        assertTrue(glissando.isStateTransitioning());
        // While a requested transition is pending, the effective state already reads its target.
        assertEquals("ready", glissando.getEffectiveState());

        DeploymentResponse deployment = MAPPER.readValue("{\"id\":3,\"name\":\"Cast\",\"stages\":["
                + "{\"name\":\"Down\",\"sort_index\":1,\"target_length\":20.0,\"dwell_time\":30.0}]}", DeploymentResponse.class);
        glissando.setCurrentDeployment(deployment);

        StateResponse running = MAPPER.readValue("{\"state\":\"ready\",\"error\":[],"
                + "\"deployment\":{\"id\":3,\"stage\":\"Down\",\"time_in_stage\":10.0},"
                + "\"line\":{\"length\":12.5,\"homed\":true},\"sheave\":{\"speed\":0.5}}", StateResponse.class);
        // The reply's "ready" matches the requested state, which ends the transition; any reply
        // also marks the winch connected.
        glissando.applyStatus(running);

        GlissandoState state = (GlissandoState) glissando.getWinchState();
        assertFalse(glissando.isStateTransitioning());
        assertTrue(glissando.isConnected());
        assertEquals(12.5, glissando.getPosition(), 1e-6);
        assertEquals(0.5, glissando.getVelocity(), 1e-6);
        assertEquals("Cast", state.getDeploymentName());
        // 7.5 equals the stage's target length 20.0 less the line length 12.5.
        assertEquals(7.5f, state.getRemaining(), 1e-6);
        // 20.0 equals the stage's dwell time 30.0 less time_in_stage 10.0.
        assertEquals(20.0, state.getDeploymentTimer(), 1e-9);
        // The reply's error list is empty, so no generic error is set.
        assertFalse(glissando.getGenricError());
    }
}
