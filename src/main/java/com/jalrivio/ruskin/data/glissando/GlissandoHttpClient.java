package com.jalrivio.ruskin.data.glissando;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DatasetHeaderResponse;
import com.jalrivio.ruskin.server.glissando.dto.DatasetListResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentRequest;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStateDetails;
import com.jalrivio.ruskin.server.glissando.dto.Deployments;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoConfig;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoIdentity;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentConfigResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentListResponse;
import com.jalrivio.ruskin.server.glissando.dto.InstrumentResponse;
import com.jalrivio.ruskin.server.glissando.dto.MoveRequest;
import com.jalrivio.ruskin.server.glissando.dto.StateDetailsResponse;
import com.jalrivio.ruskin.server.glissando.dto.StateResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * The REST calls of the Glissando API, one method per call. Every path is relative to
 * {@code http://host:port/api}, where host and port are those the user connected to (kept in the
 * preferences). JSON bodies are the DTOs of {@code server.glissando.dto}; dataset samples and
 * profiles come back as raw bytes ({@code application/octet-stream}).
 *
 * <pre>
 * GET    /identity                              GlissandoIdentity
 * GET    /state                                 StateResponse
 * GET    /state/details                         StateDetailsResponse
 * POST   /state/enable, /state/disable          StateResponse
 * GET    /config,  PATCH /config                GlissandoConfig
 * POST   /move/absolute, /move/relative         MoveRequest
 * POST   /move/stop, /home
 * GET    /deployments                           Deployments
 * GET    /deployments/{id}, PATCH (update)      DeploymentResponse
 * GET    /deployments/{id}/state                DeploymentStateDetails
 * POST   /deployments/{id}/{start|abort|finish|pause|resume}  DeploymentStateDetails
 * GET    /instruments, POST /instruments/discover              InstrumentListResponse
 * POST   /instruments {"serial"}, DELETE /instruments/{serial}
 * GET    /instruments/{serial}, POST /instruments/{serial}/connect  InstrumentResponse
 * GET    /instruments/{serial}/config, PATCH {"sampling":{...}}     InstrumentConfigResponse
 * POST   /instruments/{serial}/logging/{start|stop}                 InstrumentResponse
 * GET    /datasets                              DatasetListResponse
 * DELETE /datasets/{udi}
 * GET    /datasets/{udi}/header                 DatasetHeaderResponse
 * GET    /datasets/{udi}/samples[?offset=&amp;count=]    bytes
 * GET    /datasets/{udi}/profiles/{n}[/downcast|/upcast] bytes
 * </pre>
 */
class GlissandoHttpClient {

    /**
     * Each path below starts with '/' and is appended straight after this.
     */
    static final String API_PATH = "/api";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(2);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /** Dataset transfers can be large. */
    private static final Duration DATA_TIMEOUT = Duration.ofSeconds(120);

    /**
     * Unknown JSON fields are ignored, so extra fields in an answer do not fail the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String baseUrl;
    private final HttpClient client;

    GlissandoHttpClient(String host, int port) {
        // an IPv6 literal needs brackets in a URL
        String urlHost = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        this.baseUrl = "http://" + urlHost + ":" + port + API_PATH;
        // The connect timeout is set once for the client; each request gets its own overall
        // timeout.
        this.client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    String getBaseUrl() {
        return baseUrl;
    }

    // --- state ---

    GlissandoIdentity getIdentity() throws ApiException {
        return get("/identity", GlissandoIdentity.class);
    }

    StateResponse getState() throws ApiException {
        return get("/state", StateResponse.class);
    }

    StateDetailsResponse getStateDetails() throws ApiException {
        return get("/state/details", StateDetailsResponse.class);
    }

    StateResponse enable() throws ApiException {
        // Posted with an empty body and no Content-Type.
        return post("/state/enable", null, StateResponse.class);
    }

    StateResponse disable() throws ApiException {
        return post("/state/disable", null, StateResponse.class);
    }

    // --- configuration ---

    GlissandoConfig getConfiguration() throws ApiException {
        return get("/config", GlissandoConfig.class);
    }

    GlissandoConfig updateConfiguration(GlissandoConfig config) throws ApiException {
        // PATCH goes through send because HttpRequest.Builder has no PATCH shortcut.
        return send("PATCH", "/config", config, GlissandoConfig.class, REQUEST_TIMEOUT);
    }

    // --- movement ---

    void moveAbsolute(MoveRequest request) throws ApiException {
        // With a null type, the answer body is not parsed.
        post("/move/absolute", request, null);
    }

    void moveRelative(MoveRequest request) throws ApiException {
        post("/move/relative", request, null);
    }

    void stopMovement() throws ApiException {
        post("/move/stop", null, null);
    }

    void setHome() throws ApiException {
        post("/home", null, null);
    }

    // --- deployments ---

    Deployments getDeployments() throws ApiException {
        return get("/deployments", Deployments.class);
    }

    DeploymentResponse getDeployment(Integer id) throws ApiException {
        // The id goes into the path unencoded, and a null id becomes the text "null".
        return get("/deployments/" + id, DeploymentResponse.class);
    }

    DeploymentResponse updateDeployment(Integer id, DeploymentRequest request) throws ApiException {
        return send("PATCH", "/deployments/" + id, request, DeploymentResponse.class, REQUEST_TIMEOUT);
    }

    DeploymentStateDetails getDeploymentState(Integer id) throws ApiException {
        return get("/deployments/" + id + "/state", DeploymentStateDetails.class);
    }

    /**
     * @param action one of start, abort, finish, pause, resume
     */
    DeploymentStateDetails deploymentAction(Integer id, String action) throws ApiException {
        // The action is not encoded and must be one of the listed words.
        return post("/deployments/" + id + "/" + action, null, DeploymentStateDetails.class);
    }

    // --- instruments ---

    InstrumentListResponse getInstruments() throws ApiException {
        return get("/instruments", InstrumentListResponse.class);
    }

    InstrumentListResponse discoverInstruments() throws ApiException {
        return post("/instruments/discover", null, InstrumentListResponse.class);
    }

    InstrumentResponse addInstrument(String serial) throws ApiException {
        // Map.of throws NullPointerException for a null serial.
        return post("/instruments", Map.of("serial", serial), InstrumentResponse.class);
    }

    void removeInstrument(String serial) throws ApiException {
        send("DELETE", "/instruments/" + encode(serial), null, null, REQUEST_TIMEOUT);
    }

    InstrumentResponse getInstrumentState(String serial) throws ApiException {
        return get("/instruments/" + encode(serial), InstrumentResponse.class);
    }

    InstrumentResponse connectInstrument(String serial) throws ApiException {
        return post("/instruments/" + encode(serial) + "/connect", null, InstrumentResponse.class);
    }

    InstrumentConfigResponse getInstrumentConfiguration(String serial) throws ApiException {
        return get("/instruments/" + encode(serial) + "/config", InstrumentConfigResponse.class);
    }

    InstrumentConfigResponse updateInstrumentConfiguration(String serial, Map<String, Object> sampling) throws ApiException {
        return send("PATCH", "/instruments/" + encode(serial) + "/config", Map.of("sampling", sampling),
                InstrumentConfigResponse.class, REQUEST_TIMEOUT);
    }

    InstrumentResponse setLogging(String serial, boolean start) throws ApiException {
        return post("/instruments/" + encode(serial) + "/logging/" + (start ? "start" : "stop"), null, InstrumentResponse.class);
    }

    // --- datasets ---

    DatasetListResponse getDatasets() throws ApiException {
        return get("/datasets", DatasetListResponse.class);
    }

    void removeDataset(String udi) throws ApiException {
        send("DELETE", "/datasets/" + encode(udi), null, null, REQUEST_TIMEOUT);
    }

    DatasetHeaderResponse getDatasetHeader(String udi) throws ApiException {
        return get("/datasets/" + encode(udi) + "/header", DatasetHeaderResponse.class);
    }

    byte[] getDatasetSamples(String udi) throws ApiException {
        return getBytes("/datasets/" + encode(udi) + "/samples");
    }

    byte[] getDatasetSamples(String udi, int offset, int count) throws ApiException {
        // The offset and count are numbers and need no encoding.
        return getBytes("/datasets/" + encode(udi) + "/samples?offset=" + offset + "&count=" + count);
    }

    /**
     * @param part null for the whole profile, or "downcast" / "upcast"
     */
    byte[] getDatasetProfile(String udi, int profile, String part) throws ApiException {
        // The part is appended unencoded.
        return getBytes("/datasets/" + encode(udi) + "/profiles/" + profile + (part == null ? "" : "/" + part));
    }

    // --- plumbing ---

    private <T> T get(String path, Class<T> type) throws ApiException {
        return send("GET", path, null, type, REQUEST_TIMEOUT);
    }

    private <T> T post(String path, Object body, Class<T> type) throws ApiException {
        return send("POST", path, body, type, REQUEST_TIMEOUT);
    }

    private <T> T send(String method, String path, Object body, Class<T> type, Duration timeout) throws ApiException {
        // URI.create sits outside the try, so a malformed address throws IllegalArgumentException
        // rather than ApiException.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(timeout)
                .header("Accept", "application/json");
        try {
            if (body != null) {
                // Content-Type is set only when there is a body. A JSON serialization error is an
                // IOException and becomes an ApiException.
                builder.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }
            HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // The status is checked first, so an error body is never parsed as the expected type.
            checkStatus(method, path, response.statusCode(), response.body());
            // Returns null for an untyped call or an empty body, so a typed call can still return
            // null on a 2xx answer.
            if (type == null || response.body() == null || response.body().isBlank()) {
                return null;
            }
            return MAPPER.readValue(response.body(), type);
        } catch (IOException e) {
            throw new ApiException(method + " " + path + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new ApiException(method + " " + path + " interrupted", e);
        }
    }

    private byte[] getBytes(String path) throws ApiException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(DATA_TIMEOUT)
                .header("Accept", "application/octet-stream").GET().build();
        try {
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // The bytes are decoded only for the error message; on success they are returned
            // undecoded.
            checkStatus("GET", path, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
            return response.body();
        } catch (IOException e) {
            throw new ApiException("GET " + path + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException("GET " + path + " interrupted", e);
        }
    }

    private static void checkStatus(String method, String path, int status, String body) throws ApiException {
        // Any status outside 200–299 throws, 3xx included, since HttpClient follows no redirects
        // by default.
        if (status < 200 || status >= 300) {
            // Example: a 404 with the body "not found" gives "GET /datasets/x answered 404: not
            // found".
            String detail = (body == null || body.isBlank()) ? "" : ": " + body.trim();
            throw new ApiException(status, method + " " + path + " answered " + status + detail);
        }
    }

    private static String encode(String value) {
        // URLEncoder does form encoding, where a space becomes '+', and in a path that would be a
        // literal plus. A real '+' is already encoded as %2B, so only spaces change: "A B+" gives
        // "A%20B%2B".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
