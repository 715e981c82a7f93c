package com.jalrivio.ruskin.ui.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Employee sign-in at the Service Request Submitter (PKCE).
 *
 * <p>Sign-in relies on the submitter's "auth/*" endpoints to:</p>
 * <ol>
 *   <li>hand over an installation token -- registered when none is stored yet</li>
 *   <li>start the sign-in with a PKCE code challenge</li>
 *   <li>authorize the user in the browser, and return a code in the callback URL</li>
 *   <li>exchange the code for a session that is then used with later authenticated calls</li>
 * </ol>
 *
 * <p>The submitter's return path is "http://127.0.0.1:&lt;port&gt;/callback", so the redirect is caught by a
 * throwaway "ServerSocket" on the loopback address, on whatever port the OS hands out.</p>
 *
 * <p>Everything happens on the caller's thread, including "signIn()" which blocks while the user finishes
 * sign-in in the browser (for up to five minutes).</p>
 */
public final class EmployeeSignIn {

    /** why {@link #signIn} gave up, so the caller can tell the user what is actually wrong */
    public enum Failure {
        /** the sign-in was refused */
        DENIED,
        /** the signed-in user is not an employee */
        NOT_EMPLOYEE,
        /** the submitter could not be reached or did not accept the request */
        UNAVAILABLE,
        /** anything else: the sign-in timed out, the callback carried nothing usable, the code was rejected */
        UNFINISHED,
        /** the caller cancelled the wait */
        CANCELLED
    }

    /**
     * Carries a Failure alongside the message so callers can branch on the cause instead of
     * parsing text.
     */
    public static final class SignInException extends Exception {

        private static final long serialVersionUID = 1L;
        private final Failure failure;

        SignInException(Failure failure, String message) {
            super(message);
            this.failure = failure;
        }

        public Failure getFailure() { return failure; }
    }

    private static final Logger LOG = Logger.getLogger(EmployeeSignIn.class);

    /** preference key of the submitter's identifier for this installation */
    private static final String INSTALLATION_ID_KEY = "SERVICE_REQUEST_INSTALLATION_ID";
    private static final String INSTALLATION_TOKEN_KEY = "SERVICE_REQUEST_INSTALLATION_TOKEN";
    private static final String CALLBACK_PATH = "/callback";

    private static final Duration SIGN_IN_TIMEOUT = Duration.ofMinutes(5);
    /** how long one accept() may block, so cancellation and the deadline are both checked */
    private static final int ACCEPT_POLL_MS = 500;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** the signed-in session, not null only while it has not been seen to be expired */
    private static volatile EmployeeSession session;

    private EmployeeSignIn() {}

    /**
	 * Get the current sign-in session.
	 * A null return value means it is not signed in.
	 *
     * @return the session, not null if the submitter signed the user in and the session has not expired
     */
    public static EmployeeSession getSession() {
        EmployeeSession current = session;
        // An expired session is cleared the first time it is seen here, so later calls skip the
        // check.
        if (current != null && current.isExpiredAt(Instant.now())) {
            session = null;
            return null;
        }
        return current;
    }

    /** forgets the session the submitter refused, without telling it anything */
    static void forgetSession() { session = null; }

    /**
	 * Sign the current employee out.
	 *
     * <p>The local session is dropped at once; the revocation at the submitter runs on a
     * background daemon thread so a stalled network call does not block the caller.</p>
     */
    public static void signOut() {
        EmployeeSession current = session;
        // The field is cleared before any network call, so the app counts as signed out even if
        // revocation fails.
        session = null;
        String token = RBRPreferences.getString(INSTALLATION_TOKEN_KEY, "");
        // Without a stored installation token the revoke call cannot authenticate, so it is
        // skipped.
        if (current == null || token.isEmpty())
            return; // nothing to revoke
        Thread revoke = new Thread(() -> {
            try {
                RestClient.postJson(endpoint("v1/auth/revoke"), "{}", sessionHeaders(current, token));
            } catch (IOException | RestClientException e) {
                LOG.warn("Could not revoke the employee session: " + e.getMessage());
            }
        }, "Employee sign-out");
        // A daemon thread so a pending revoke does not keep the JVM alive at shutdown.
        revoke.setDaemon(true);
        revoke.start();
    }

    /**
	 * Sign the current user in with employee login.
	 *
     * @param openBrowser launches the browser on exactly the URL the submitter returned
     * @param cancelled    is polled, so the caller can abort the wait
     * @return the session; on any failure a {@link SignInException} whose
     *         {@link SignInException#getFailure()} tells the caller what went wrong
     */
    public static EmployeeSession signIn(Consumer<String> openBrowser, BooleanSupplier cancelled) throws SignInException {
        String verifier = randomBase64Url(32);
        String state = randomBase64Url(16);
        String installationId = installationId();

        Map<String, String> callback;
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Without this timeout accept() would block indefinitely, and neither cancellation nor
            // the five-minute deadline would ever be checked.
            listener.setSoTimeout(ACCEPT_POLL_MS);
            // The redirect URI carries the actual port, so it can only be built after binding.
            String redirectUri = "http://127.0.0.1:" + listener.getLocalPort() + CALLBACK_PATH;

            URI start = RestClient.buildUrl(RBRPreferences.getServiceRequestEndpoint() + "v1/auth/start", List.of(
                Map.entry("redirect_uri", redirectUri),
                Map.entry("state", state),
                // the submitter gets the challenge now; the verifier itself is only sent with the code exchange
                Map.entry("code_challenge", challenge(verifier)),
                Map.entry("code_challenge_method", "S256"),
                Map.entry("installation_id", installationId)));
            // A null from buildUrl means the configured endpoint does not form a URL, and nothing
            // can be sent.
            if (start == null)
                throw new SignInException(Failure.UNAVAILABLE, "the service request endpoint is not a URL");
            openBrowser.accept(start.toString());

            // The socket stays open until the callback arrives, and try-with-resources closes it
            // on every path, including SignInException.
            callback = awaitCallback(listener, state, cancelled);
        } catch (IOException e) {
            throw new SignInException(Failure.UNAVAILABLE, e.getMessage());
        }

        // An error in the callback wins even when a code came with it.
        String error = callback.get("error");
        if (error != null)
            throw new SignInException(failureFor(error), error);
        String code = callback.get("code");
        if (code == null || code.isEmpty())
            throw new SignInException(Failure.UNFINISHED, "the callback carried neither a code nor an error");

        EmployeeSession signedIn = exchange(code, verifier, installationId);
        // The session is stored only after a successful exchange, so a failed sign-in leaves the
        // previous value in place.
        session = signedIn;
        return signedIn;
    }

    // ------------------------------------------------------------------
    // package-visible helpers
    // ------------------------------------------------------------------

    /** headers for authenticated submitter calls: the installation bearer token and the session id */
    static Map<String, String> sessionHeaders(EmployeeSession employee, String installationToken) {
        return Map.of(
            "Authorization", "Bearer " + installationToken,
            SESSION_HEADER, employee.getSession());
    }

    static final String SESSION_HEADER = "Employee-Session";

    /* the stored installation token, or a freshly registered one when none is stored */
    static synchronized String installationToken() throws IOException, RestClientException {
        String token = RBRPreferences.getString(INSTALLATION_TOKEN_KEY, "");
        // Synchronized with renewInstallationToken so two callers cannot register at the same time
        // when nothing is stored.
        return token.isEmpty() ? renewInstallationToken() : token;
    }

    /**
	 * Register this installation at the submitter and store the installation token it returns.
	 */
    static synchronized String renewInstallationToken() throws IOException, RestClientException {
        String body = MAPPER.writeValueAsString(Map.of(
            "installation_id", installationId(),
            "app_version", System.getProperty("Ruskin.fullversion", "unknown"),
            "os", System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")));
        JsonNode answer = MAPPER.readTree(RestClient.postJson(endpoint("v1/installations"), body, Map.of()));
        // A missing token field reads as empty and is rejected, so an empty token is never stored.
        String token = answer.path("token").asText("");
        if (token.isEmpty())
            throw new IOException("The service request submitter returned no installation token");
        RBRPreferences.setString(INSTALLATION_TOKEN_KEY, token);
        return token;
    }

    /** the PKCE code challenge of a verifier: URL-safe Base 64 of SHA 256 without padding */
    static String challenge(String verifier) {
        try {
            // A verifier from randomBase64Url is ASCII only, so the US-ASCII bytes are exact; 32
            // random bytes give a 43-character verifier.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm in every Java runtime, so this cannot
            // happen in practice.
            throw new IllegalStateException("Every Java runtime has SHA-256", e);
        }
    }

    /**
	 * Parse the query of a callback request-target, or null if this is not the callback.
	 *
     * @param requestTarget the target of an HTTP request line, e.g. "/callback?code=abc&state=xyz".
     */
    static Map<String, String> callbackQuery(String requestTarget) {
        // Only "/callback" itself or "/callback?..." matches; "/callbackX" or "/other" gives null,
        // while a bare "/callback" gives an empty map.
        if (!requestTarget.equals(CALLBACK_PATH) && !requestTarget.startsWith(CALLBACK_PATH + "?"))
            return null;
        Map<String, String> query = new HashMap<>();
        int start = requestTarget.indexOf('?');
        if (start < 0)
            return query;
        for (String pair : requestTarget.substring(start + 1).split("&")) {
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            // A name with no '=' maps to an empty value, so "/callback?code" yields code="".
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            // Pairs with an empty name, such as from "&&" or "=x", are dropped; for repeated names
            // the last one wins.
            if (!name.isEmpty())
                query.put(
                    URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /* an unknown error value is a sign-in that never finished, not one that was refused */
    static Failure failureFor(String error) {
        // Any value not listed, including an empty one, maps to UNFINISHED.
        switch (error) {
            case "denied": return Failure.DENIED;
            case "not_employee": return Failure.NOT_EMPLOYEE;
            case "unavailable": return Failure.UNAVAILABLE;
            default: return Failure.UNFINISHED;
        }
    }

    // ------------------------------------------------------------------
    // plumbing
    // ------------------------------------------------------------------

    private static Map<String, String> awaitCallback(ServerSocket listener, String state, BooleanSupplier cancelled)
            throws IOException, SignInException {
        // nanoTime is used because it ignores wall-clock changes while the user is in the browser.
        long deadline = System.nanoTime() + SIGN_IN_TIMEOUT.toNanos();
        while (true) {
            if (cancelled.getAsBoolean())
                throw new SignInException(Failure.CANCELLED, "cancelled");
            if (System.nanoTime() > deadline)
                throw new SignInException(Failure.UNFINISHED, "the browser did not come back in time");
            // Each accepted connection is closed after a single response, because the page says
            // Connection: close.
            try (Socket socket = listener.accept()) {
                socket.setSoTimeout(READ_TIMEOUT_MS);
                String target = readRequestTarget(socket);
                Map<String, String> query = target == null ? null : callbackQuery(target);
                // Any request that is not the callback, or whose state differs from the one sent
                // at start, gets a 404 and the wait goes on, so stray or forged hits cannot end
                // the sign-in.
                if (query == null || !state.equals(query.get("state"))) {
                    respond(socket, "404 Not Found", "");
                    continue;
                }
                // This only chooses which page the browser shows; signIn makes its own decision
                // from the map that is returned.
                boolean signedIn = query.containsKey("code") && !query.containsKey("error");
                respond(socket, "200 OK",
                    signedIn
                        ? Messages.UserFeedbackAction_SIGN_IN_BROWSER_DONE
                        : Messages.UserFeedbackAction_SIGN_IN_BROWSER_FAILED);
                return query;
            } catch (SocketTimeoutException tick) {
                // just a poll to come back around and look at the clock and cancellation
            }
        }
    }

    /* the request target out of a GET request line, or null otherwise */
    private static String readRequestTarget(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = reader.readLine();
        if (requestLine == null)
            return null;
        String[] parts = requestLine.split(" ");
        // Only GET request lines with at least a method and a target count; a request that closes
        // before the line, or any other method, gives null and so a 404.
        return parts.length >= 2 && "GET".equals(parts[0]) ? parts[1] : null;
    }

    private static void respond(Socket socket, String status, String message) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Ruskin</title></head><body><p>"
            + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            + "</p></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 body bytes, not characters, so non-ASCII messages are
        // still framed correctly.
        byte[] head = ("HTTP/1.1 " + status + "\r\n"
            + "Content-Type: text/html; charset=utf-8\r\n"
            + "Content-Length: " + body.length + "\r\n"
            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        OutputStream out = socket.getOutputStream();
        out.write(head);
        out.write(body);
        out.flush();
    }

    private static EmployeeSession exchange(String code, String verifier, String installationId) throws SignInException {
        try {
            String body = MAPPER.writeValueAsString(Map.of(
                "code", code,
                "code_verifier", verifier,
                "installation_id", installationId));
            URI token = endpoint("v1/auth/token");
            String answer;
            try {
                answer = RestClient.postJson(token, body, bearer(installationToken()));
            } catch (RestClientException e) {
                // Only a 401 triggers re-registration; every other status goes straight to the
                // failure mapping below.
                if (e.getStatusCode() != 401)
                    throw e;
                // the stored installation token was refused: register again and retry once
                answer = RestClient.postJson(token, body, bearer(renewInstallationToken()));
            }
            return parseSession(answer);
        } catch (RestClientException e) {
            LOG.error("Employee sign-in: the code exchange answered HTTP " + e.getStatusCode());
            // a rejected code (400) counts as an unfinished sign-in; anything else as the submitter being unavailable
            throw new SignInException(
                e.getStatusCode() == 400 ? Failure.UNFINISHED : Failure.UNAVAILABLE,
                e.getMessage());
        } catch (IOException e) {
            LOG.error("Employee sign-in: the code exchange failed: " + e.getMessage());
            throw new SignInException(Failure.UNAVAILABLE, e.getMessage());
        }
    }

    static EmployeeSession parseSession(String answer) throws IOException, SignInException {
        JsonNode node = MAPPER.readTree(answer);
        String value = node.path("session").asText("");
        if (value.isEmpty())
            throw new SignInException(Failure.UNFINISHED, "the submitter returned no session");
        Instant expiresAt = null;
        try {
            String expires = node.path("expires_at").asText("");
            // A missing or empty expires_at gives a null deadline, meaning no local expiry.
            expiresAt = expires.isEmpty() ? null : Instant.parse(expires);
        } catch (DateTimeParseException e) {
            LOG.warn("Employee sign-in: unreadable expires_at; keeping the session until the submitter refuses it");
        }
        // A missing display_name becomes an empty string, never null.
        return new EmployeeSession(value, node.path("display_name").asText(""), expiresAt);
    }

    private static Map<String, String> bearer(String installationToken) {
        return Map.of("Authorization", "Bearer " + installationToken);
    }

    private static URI endpoint(String path) {
        return URI.create(RBRPreferences.getServiceRequestEndpoint() + path);
    }

    /**
     * Synchronized so concurrent first calls cannot each generate and store a different id.
     */
    private static synchronized String installationId() {
        String id = RBRPreferences.getString(INSTALLATION_ID_KEY, "");
        if (id.isEmpty()) {
            // Created once and then persisted, so every later sign-in and registration sends the
            // same id.
            id = UUID.randomUUID().toString();
            RBRPreferences.setString(INSTALLATION_ID_KEY, id);
        }
        return id;
    }

    private static String randomBase64Url(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        // Unpadded URL-safe Base64: 32 bytes give 43 characters and 16 bytes give 22.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
