package com.jalrivio.ruskin.ui.feedback;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.http.MultipartBuilder;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.beans.ExceptionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

/**
 * Manages user submission of feedback.
 */
public class UserFeedbackManager extends Thread {
    /** Log4j logger. */
    private static final Logger LOG = Logger.getLogger(UserFeedbackManager.class);

    /** Error code returned by the Service Desk when the employee session is no longer valid. */
    private static final String SESSION_INVALID = "session_invalid";

    /** Base name for logs zip file. */
    private static final String LOG_ZIP = "logs.zip";

    /** Directory where logfiles are located. */
    private static final String LOG_DIRECTORY = RBRPreferences.getLogFileDirectory();

    /** Path to the zipped logfiles. */
    private static final String ZIPPED_FILE = LOG_DIRECTORY + File.separator + LOG_ZIP;

    /**
     * Generates a list of Ruskin logfile names.
     *
     * @return A List containing logfile names.
     */
    private static final List<String> generateLogFiles() {
        final List<String> logFiles = new ArrayList<>();
        logFiles.addAll(getLogs("ruskin.log"));
        logFiles.addAll(getLogs("ruskin_instrument.log"));
        logFiles.addAll(getLogs("ruskin_serial.log"));

        // The workspace .metadata/.log file is added only when it exists, so a missing workspace
        // log does not produce a zip error.
        final String metadataLog = getLog(Paths.get(Platform.getLocation().toString(), ".metadata", ".log"));
        if (metadataLog != null) {
            logFiles.add(metadataLog);
        }

        return logFiles;
    }

    /**
     * Returns a log file as a string if it exists.
     *
     * @param path The path to the log file.
     * @return A string containing the log file path.
     */
    private static final String getLog(final Path path) {
        final File f = new File(path.toString());
        if (f.exists()) {
            return path.toString();
        }
        return null;
    }

    /**
     * Returns a list of log file paths and rotation log file paths.
     *
     * @param logType The type of log to consolidate.
     *
     * @return The list of log files (base log file and rotation log files).
     */
    private static final List<String> getLogs(final String logType) {
        final List<String> logs = new ArrayList<>();

        // Add base log file
        logs.add(Paths.get(LOG_DIRECTORY, logType).toString());

        // Add the four rotated log files if they exist
        for (int i = 0; i < 4; i++) {
            final String file = Paths.get(LOG_DIRECTORY, logType + '.' + (i + 1)).toString();
            final File f = new File(file);
            if (f.exists()) {
                logs.add(file);
            }
        }
        return logs;
    }

    /**
     * Zip multiple files into a single zipped file.
     *
     * @param filenames The paths to the files which will be zipped.
     * @param output The destination zip filename.
     * @return True if at least one file was zipped, False otherwise.
     */
    private static boolean createZip(final List<String> filenames, final String output) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output));) {
            boolean aFileWasZipped = false;
            for (final String filename : filenames) {
                // Each file is zipped on its own, so one unreadable log does not abort the whole
                // archive.
                if (zippedFile(out, filename)) {
                    aFileWasZipped = true;
                }
            }
            // This is false when no file could be added, even though an empty zip has still been
            // written to the output path.
            return aFileWasZipped;
        } catch (final IOException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    /** listeners to be notified about the result of sending the feedback. */
    private final List<FeedbackEventListener> feedbackEventListeners = new LinkedList<FeedbackEventListener>();

    /** listeners to be notified when an exception occurs. */
    private final List<ExceptionListener> exceptionListeners = new LinkedList<ExceptionListener>();

    /** Notified about the transfer progress of the feedback. */
    private ProgressListener progressListener;

    /** {@code true} if this is an employee limited request, otherwise {@code false}. */
    private final boolean employee;

    /** Name used for limited access employee requests. */
    private final String name;

    /** Email address used for public client requests. */
    private final String email;

    /** Password used for limited access employee requests. */
    private final String password;

    /** Project used for limited access employee requests or type used for clients. */
    private final String project;

    /** Feedback summary. */
    private final String summary;

    /** detailed feedback description. */
    private final String description;

    /** {@code true} if logs should be attached, otherwise {@code false}. */
    private final boolean attachLogs;

    /** Paths to files to attach. */
    private final Set<String> attachments;

    /**
     * Employee session used to authenticate Service Desk requests. {@code null} for requests that
     * are not made through a session.
     */
    private final EmployeeSession session;

    /** URL or error message of response from server. */
    private String reference = "";

    /** Temporary files that need to be removed. */
    private final Set<File> filesToRemove = new HashSet<File>();

    /**
     * Constructor for employee requests authenticated by name and password, or for client requests.
     *
     * @param employee {@code true} if this is an employee limited request, otherwise {@code false}.
     * @param name The name used for limited access employee requests.
     * @param email The email address used for public client requests.
     * @param password The password used for limited access employee requests.
     * @param project The project used for limited access employee requests or type used for clients.
     * @param summary The feedback summary.
     * @param description The detailed feedback description.
     * @param attachLogs if logs should be attached.
     * @param attachments The paths to files to attach.
     */
    public UserFeedbackManager(final boolean employee, final String name, final String email, final String password,
            final String project, final String summary, final String description, final boolean attachLogs,
            final List<String> attachments) {
        this(employee, name, email, password, project, summary, description, attachLogs, attachments, null);
    }

    /**
     * Authenticated employee constructor (via a Service Desk session): submits the ticket
     * authenticated with the session headers (see {@link #post}).
     *
     * @param session The employee's Service Desk session.
     * @param project The Service Desk request type.
     * @param summary The ticket summary.
     * @param description The ticket description.
     * @param attachLogs {@code true} if diagnostic logs should be attached.
     * @param attachments The paths to files to attach.
     */
    public UserFeedbackManager(final EmployeeSession session, final String project, final String summary,
            final String description, final boolean attachLogs, final List<String> attachments) {
        // The name, email and password are blank because session requests authenticate through
        // headers, and addTicketFields leaves out username and password when a session is present.
        this(true, "", "", "", project, summary, description, attachLogs, attachments, session);
    }

    private UserFeedbackManager(final boolean employee, final String name, final String email, final String password,
            final String project, final String summary, final String description, final boolean attachLogs,
            final List<String> attachments, final EmployeeSession session) {
        this.employee = employee;
        this.name = name;
        this.email = email;
        this.password = password;
        this.project = project;
        this.summary = summary;
        this.description = description;
        this.attachLogs = attachLogs;
        // The attachments are copied into a set, so a path listed twice is sent once. A null list
        // throws here.
        this.attachments = new HashSet<String>(attachments);
        this.session = session;
    }

    /**
     * Adds listener that will get notified when an exception occurs.
     *
     * @param listener The listener.
     */
    public void addExceptionListener(final ExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    /**
     * Adds listener that will get notified about the result of sending the feedback.
     *
     * @param listener The listener.
     */
    public void addFeedbackEventListener(final FeedbackEventListener listener) {
        feedbackEventListeners.add(listener);
    }

    /**
     * Returns the response from the server.
     *
     * @return The URL for employees, the identifier for clients, and the error message
     *         if the request was not successful.
     */
    public String getReference() {
        return reference;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void interrupt() {
        super.interrupt();
        // CANCELLED is sent on the calling thread, which may not be the worker thread. Listeners
        // get it even if the run has already finished.
        notifyFeedbackEventListeners(FeedbackEvent.CANCELLED);
    }

    /**
     * Notify all exception listeners that an exception has occurred.
     *
     * @param exception The exception that occurred.
     */
    private void notifyExceptionListeners(final Exception exception) {
        for (final ExceptionListener listener : exceptionListeners) {
            listener.exceptionThrown(exception);
        }
    }

    /**
     * Notify all listeners about the result of sending the feedback.
     *
     * @param event The event.
     */
    private void notifyFeedbackEventListeners(final FeedbackEvent event) {
        for (final FeedbackEventListener listener : feedbackEventListeners) {
            listener.receivedFeedbackEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        try {
            // The state is reset at the start of each run, so a reference or temp-file list left
            // from an earlier run does not leak into this one.
            reference = "";
            filesToRemove.clear();
            final MultipartBuilder builder = new MultipartBuilder();

            addTicketFields(builder);
            // Interruption is checked only between the build stages. A stage that has already
            // started runs to the end, and once postTicket begins the request is not cancelled.
            if (isInterrupted()) {
                return;
            }
            addLogs(builder);
            if (isInterrupted()) {
                return;
            }
            addAttachments(builder);
            if (isInterrupted()) {
                return;
            }

            // The body is fully built in memory before sending, so progress can only be reported
            // as serialised (0 of N) and then done (N of N).
            postTicket(builder.build(), builder.getBoundary());
        } catch (final IOException e) {
            LOG.error(e.getMessage(), e);
            // An interrupt makes interrupt() fire CANCELLED itself, so an IOException raised after
            // the cancel is only logged. That keeps listeners from seeing a cancel followed by an
            // error.
            if (!isInterrupted()) {
                notifyExceptionListeners(e);
            }
        } finally {
            // Attempt to delete any temporary files.
            filesToRemove.forEach(FileUtilities::deleteIfExists);
        }
    }

    /**
     * Returns the service request endpoint to POST tickets to.
     *
     * @return The endpoint base URL (ending with a trailing '/'); subclasses may override.
     */
    protected String getEndpointUrl() {
        return RBRPreferences.getServiceRequestEndpoint();
    }

    /**
     * POSTs the ticket to the service request endpoint (employee issue or client request), and
     * delegates the parsing and user feedback of the response.
     *
     * @param body The serialised multipart form data.
     * @param boundary The boundary used to separate multipart form data.
     */
    private void postTicket(final byte[] body, final String boundary) {
        // The base URL is expected to end with '/', so this yields e.g. ".../issue" for employees
        // and ".../request" for clients.
        final String url = getEndpointUrl() + (employee ? "issue" : "request");
        try {
            if (progressListener != null) {
                // Notify listener that zip and serialisation is complete.
                progressListener.transferred(body.length, 0);
            }

            final String responseBody = post(URI.create(url), body, boundary);

            if (progressListener != null) {
                // Notify listener that transfer is complete.
                progressListener.transferred(body.length, body.length);
            }

            handlePostTicketResponse(responseBody);
        } catch (final RestClientException e) {
            LOG.error("Failed to post ticket: HTTP " + e.getStatusCode(), e);
            // This branch runs only for session-based requests, and only when the server names
            // session_invalid. Every other rejection, including a plain 401, is treated as an
            // ordinary failure and its body is shown to the user.
            if (session != null && e.getStatusCode() == 401
                    && SESSION_INVALID.equals(errorCode(e.getResponseBody()))) {
                // The session is invalid: clear the cached session, explain, and stop.
                EmployeeSignIn.forgetSession();
                // The cached session is dropped before notifying, so the next attempt forces a new
                // sign-in.
                reference = Messages.UserFeedbackAction_SESSION_EXPIRED;
                notifyFeedbackEventListeners(FeedbackEvent.SESSION_EXPIRED);
            } else {
                handleErrorResponse(e.getResponseBody());
            }
        } catch (final IOException e) {
            LOG.error("Failed to post ticket:", e);
            reference = Messages.UserFeedbackAction_FAIL_TO_POST;
            // Only transport-level IO failures are marked as retriable. Server rejections are
            // reported as FAILED.
            notifyFeedbackEventListeners(FeedbackEvent.RETRIABLE_FAILURE);
        }
    }

    /**
     * Posts the serialised ticket, authenticating employee tickets with the session headers. On a
     * 401 other than {@code session_invalid} the installation token is renewed and the post
     * retried once.
     *
     * @param url The service request endpoint URL.
     * @param body The serialised multipart form data.
     * @param boundary The multipart form boundary.
     * @return The response body.
     * @throws IOException If the request cannot be executed.
     * @throws RestClientException If the server rejects the request, carrying the HTTP status and
     *             response body.
     */
    private String post(final URI url, final byte[] body, final String boundary)
            throws IOException, RestClientException {
        if (session == null) {
            return postMultipart(url, body, boundary, Map.of());
        }
        try {
            return postMultipart(url, body, boundary, EmployeeSignIn.sessionHeaders(session, installationToken()));
        } catch (final RestClientException e) {
            // A 401 whose error code is session_invalid is thrown on, because a fresh installation
            // token cannot revive a dead session. Any other 401 gets exactly one retry with a
            // renewed token, and a second failure is thrown to the caller.
            if (e.getStatusCode() == 401 && !SESSION_INVALID.equals(errorCode(e.getResponseBody()))) {
                // Renew the installation token, then retry the post once.
                return postMultipart(url, body, boundary,
                        EmployeeSignIn.sessionHeaders(session, renewInstallationToken()));
            }
            throw e;
        }
    }

    /**
     * Performs the multipart POST; subclasses may override.
     *
     * @param url The service request endpoint URL.
     * @param body The serialised multipart form data.
     * @param boundary The multipart form boundary.
     * @param headers Extra request headers (e.g. the session authorisation headers).
     * @return The response body.
     * @throws IOException If the request cannot be executed.
     * @throws RestClientException If the server rejects the request.
     */
    protected String postMultipart(final URI url, final byte[] body, final String boundary,
            final Map<String, String> headers) throws IOException, RestClientException {
        return RestClient.postMultipart(url, body, boundary, headers);
    }

    /** Returns the installation token; subclasses may override. */
    protected String installationToken() throws IOException, RestClientException {
        return EmployeeSignIn.installationToken();
    }

    /** Renews the installation token; subclasses may override. */
    protected String renewInstallationToken() throws IOException, RestClientException {
        return EmployeeSignIn.renewInstallationToken();
    }

    /**
     * Extracts the {@code code} field from a Service Desk JSON error body, or {@code null} if the
     * body is absent or is not JSON (for example, a proxy's HTML error page).
     */
    private static String errorCode(final String responseBody) {
        if (responseBody == null) {
            return null;
        }
        try {
            // A body that is not JSON makes readTree throw, and that is turned into null. A JSON
            // body without a "code" field gives a missing node, and asText(null) also returns null
            // for it, so callers only ever compare against a real code.
            return new ObjectMapper().readTree(responseBody).path("code").asText(null);
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Parses the response from the endpoint and notifies the user about the result.
     *
     * @param responseBody The response body from the POST.
     */
    private void handlePostTicketResponse(final String responseBody) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            // The response must be a flat JSON object of string values. Nested values make the
            // mapping fail, and the raw body is then shown as the failure text.
            final Map<String, String> map = mapper.readValue(responseBody, new TypeReference<Map<String, String>>() { });

            LOG.debug("POST Response body: " + responseBody);

            // Employees get back a "url" and clients an "identifier". A missing key leaves the
            // reference null even though FINISHED is sent.
            reference = employee ? map.get("url") : map.get("identifier");
            notifyFeedbackEventListeners(FeedbackEvent.FINISHED);
        } catch (final JsonParseException | JsonMappingException e) {
            // Not a valid JSON string - use the response body as the error message
            reference = responseBody;
            notifyFeedbackEventListeners(FeedbackEvent.FAILED);
        } catch (final IOException e) {
            LOG.error("Failed to parse response:", e);
            reference = responseBody;
            notifyFeedbackEventListeners(FeedbackEvent.FAILED);
        }
    }

    /**
     * Parses and handles client error responses.
     *
     * @param responseBody The response body.
     */
    private void handleErrorResponse(final String responseBody) {
        // A rejection without a body gives an empty reference rather than null, so callers can
        // display it directly.
        if (responseBody == null) {
            reference = "";
            notifyFeedbackEventListeners(FeedbackEvent.FAILED);
            return;
        }

        try {
            final ObjectMapper mapper = new ObjectMapper();

            // Service desk returns JSON formatted errors, try to parse it
            final Map<String, String> map = mapper.readValue(responseBody, new TypeReference<Map<String, String>>() { });
            // This is null if the JSON has no "message" key. FAILED is still sent below.
            reference = map.get("message");
        } catch (final IOException e) {
            // Not a valid JSON string, so we just use the response body
            reference = responseBody;
        }

        notifyFeedbackEventListeners(FeedbackEvent.FAILED);
    }

    /**
     * Adds the files specified in attachments to the multipart form data, zipping files larger than
     * 10 MiB.
     *
     * @param builder The multipart builder to add the files to.
     * @throws IOException If the file is inaccessible, duplicated, or does not exist.
     */
    private void addAttachments(final MultipartBuilder builder) throws IOException {
        for (final String s : this.attachments) {
            // If a string doesn't point to an existing file, don't do anything with it
            if (Paths.get(s).toFile().exists()) {
                // Zip the file if its size is more than 10 MiB
                final String zip = s + ".zip";
                // 10485760 is 10 × 1024 × 1024, so only files over 10 MiB are zipped. If the zip's
                // name is already taken, zipping fails or no part is zipped, the original file is
                // sent unchanged.
                final boolean zipped = (Files.size(Paths.get(s)) > 10485760L) && !Files.exists(Paths.get(zip))
                        && createZip(Arrays.asList(s), zip);
                final File f = Paths.get(zipped ? zip : s).toFile();

                builder.addFilePart("attachments", f);
                if (zipped) {
                    // Only the generated zip is marked for deletion. The user's own file is never
                    // removed.
                    filesToRemove.add(f);
                }
            }
        }
    }

    /**
     * Adds the ruskin log file to the multipart from data if {@link #attachLogs} is true.
     *
     * @param builder The multipart builder to add the files to.
     * @throws IOException If the file is inaccessible, duplicated, or does not exist.
     */
    private void addLogs(final MultipartBuilder builder) throws IOException {
        // Nothing is attached when no log could be zipped, so the server never receives an empty
        // archive.
        if (attachLogs && createZip(generateLogFiles(), ZIPPED_FILE)) {
            final File f = new File(ZIPPED_FILE);
            // The logs zip sits in the log directory under a fixed name, so each run overwrites
            // it, and it is deleted afterwards.
            filesToRemove.add(f);

            builder.addFilePart("attachments", f);
        }
    }

    /**
     * Adds all required ticket fields to the multipart builder depending if it is for an
     * authenticated Service Desk employee, a name and password authenticated employee, or a client.
     *
     * @param builder The multipart builder to add the ticket fields to.
     */
    private void addTicketFields(final MultipartBuilder builder) {
        builder.addTextField("summary", summary);
        builder.addTextField("description", description);
        if (employee) {
            // Credentials go in the form body only for name and password employees. Session
            // employees are authenticated by the headers set in post.
            if (session == null) {
                builder.addTextField("username", name);
                builder.addTextField("password", password);
            }
            builder.addTextField("project", project);
        } else {
            builder.addTextField("email", email);
            // For clients the project value is sent as the request "type".
            builder.addTextField("type", project);
        }
    }

    public void setProgressListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Zips a single file and adds it into the zip stream.
     *
     * @param out The output zip stream.
     * @param filename The file to zip.
     * @return True if file was added to zip, False otherwise.
     */
    private static boolean zippedFile(final ZipOutputStream out, final String filename) {
        try {
            FileUtilities.zipFile(out, filename);
            return true;
        } catch (final IOException e) {
            LOG.error(String.format("Failed to zip %s. Error: %s", filename, e.getMessage()));
            return false;
        }
    }

}
