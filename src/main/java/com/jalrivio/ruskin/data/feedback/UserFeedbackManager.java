/*
 * Submits one feedback ticket as a multipart HTTP POST on its own thread. run builds the request
 * body in stages: text fields, an optional zip of the application logs, then the user's
 * attachments. It checks for interruption between stages and then posts the request. Outcomes go
 * to FeedbackEventListeners, and exceptions from the build stages go to ExceptionListeners.
 * getReference holds the resulting ticket reference or error text. Any temporary zip files made
 * along the way are deleted in run's finally block.
 */
package com.jalrivio.ruskin.data.feedback;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.beans.ExceptionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

public class UserFeedbackManager extends Thread {

	/**
	 * FINISHED means a 2xx reply with a JSON body, FAILED a non-2xx reply or a body that is not
	 * JSON, RETRIABLE_FAILURE an IOException during the POST, and CANCELLED a call to interrupt().
	 */
	public enum FeedbackEvent {
		FINISHED, FAILED, RETRIABLE_FAILURE, CANCELLED
	}

	public interface FeedbackEventListener {
		void receivedFeedbackEvent(FeedbackEvent event);
	}

	private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

	private static final Logger LOG = Logger.getLogger(UserFeedbackManager.class);

	private static final String LOG_DIRECTORY = RBRPreferences.getLogFileDirectory();

	/**
	 * Holds three logs under the preference log directory plus the workspace .metadata/.log, with
	 * all four paths resolved once when the class loads.
	 */
	private static final String[] LOG_FILES = new String[] {
			Paths.get(LOG_DIRECTORY, "ruskin.log").toString(), Paths.get(LOG_DIRECTORY, "ruskin_instrument.log").toString(),
			Paths.get(LOG_DIRECTORY, "ruskin_serial.log").toString(), Paths.get(Platform.getLocation().toString(), ".metadata", ".log").toString() };

	/**
	 * This is a relative path, so the zip is written to the process's working directory.
	 */
	private static final String LOG_ZIP = "logs.zip";

	/**
	 * Returns true only if at least one file was added. A file that cannot be opened or read is
	 * logged and skipped, and failing to create the output returns false. For example, if all four
	 * log files are missing, the result is false. Each entry is named by the exact path string
	 * passed in.
	 */
	private static boolean createZip(String[] filenames, String output) {
		boolean aFileWasZipped = false;

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output))) {
			byte[] buf = new byte[1024];
			int len;
			for (String filename : filenames) {
				try (FileInputStream in = new FileInputStream(filename)) {
					// The input is opened before the entry is started, so a missing file adds no
					// empty entry.
					out.putNextEntry(new ZipEntry(filename));
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
					aFileWasZipped = true;
				} catch (IOException e) {
					LOG.error("Failed to zip " + filename + ". Error: " + e.getMessage());
					// For loop continues with next file
				}
			}

		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}

		return aFileWasZipped;
	}

	/**
	 * Listeners are called in registration order on whichever thread fires the event, usually the
	 * worker thread.
	 */
	private final List<FeedbackEventListener> feedbackEventListeners = new LinkedList<>();

	private final List<ExceptionListener> exceptionListeners = new LinkedList<>();

	private ProgressListener progressListener;

	private final boolean employee;
	private final String name;
	private final String email;
	private final String password;
	private final String project;
	private final String summary;
	private final String description;
	private final boolean attachLogs;
	private final Set<String> attachments;

	/**
	 * Stays empty until a result is set: the ticket url or identifier on success, the server's
	 * message on an error status, the raw body if it is not JSON, or a localized failure text on
	 * an IOException.
	 */
	private String reference = "";

	/**
	 * Holds only zip copies made by this class, never the user's own files.
	 */
	private final Set<File> filesToRemove = new HashSet<>();

	public UserFeedbackManager(boolean employee, String name, String email, String password, String project, String summary,
			String description, boolean attachLogs, List<String> attachments) {
		super();

		this.employee = employee;
		this.name = name;
		this.email = email;
		this.password = password;
		this.project = project;
		this.summary = summary;
		this.description = description;
		this.attachLogs = attachLogs;
		// Copying into a set means a duplicated path is uploaded once, though the original list
		// order is not kept.
		this.attachments = new HashSet<>(attachments);
	}

	public void addExceptionListener(ExceptionListener listener) {
		exceptionListeners.add(listener);
	}

	public void addFeedbackEventListener(FeedbackEventListener listener) {
		feedbackEventListeners.add(listener);
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Also fires CANCELLED right away on the caller's thread; run itself only sees the interrupt
	 * flag at its next check.
	 */
	@Override
	public void interrupt() {
		super.interrupt();

		notifyFeedbackEventListeners(FeedbackEvent.CANCELLED);
	}

	private void notifyExceptionListeners(Exception exception) {
		for (ExceptionListener listener : exceptionListeners) {
			listener.exceptionThrown(exception);
		}
	}

	private void notifyFeedbackEventListeners(FeedbackEvent event) {
		for (FeedbackEventListener listener : feedbackEventListeners) {
			listener.receivedFeedbackEvent(event);
		}
	}

	@Override
	public void run() {
		try {
			reference = "";
			filesToRemove.clear();

			MultipartEntityBuilder multipart = MultipartEntityBuilder.create();

			addTicketData(multipart);
			// Returning here skips the POST, while the finally block still removes any zips
			// already made.
			if (isInterrupted()) {
				return;
			}

			addLogs(multipart);
			if (isInterrupted()) {
				return;
			}

			addAttachments(multipart);
			if (isInterrupted()) {
				return;
			}

			postTicket(multipart);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);

			// Once cancelled, errors are only logged, since interrupt has already reported
			// CANCELLED.
			if (!isInterrupted()) {
				notifyExceptionListeners(e);
			}

			return;
		} finally {
			filesToRemove.forEach(f -> {
				// delete can fail, for example while a file is still locked, so deletion is
				// deferred to JVM exit.
				if (!f.delete()) {
					f.deleteOnExit();
				}
			});
		}
	}

	private void postTicket(MultipartEntityBuilder multipart) {
		// The suffix "issue" or "request" is appended directly to the configured endpoint string.
		HttpPost post = new HttpPost(RBRPreferences.getServiceRequestEndpoint() + (employee ? "issue" : "request"));

		// progressListener is read here, so setProgressListener must be called before the worker
		// reaches this point to take effect.
		post.setEntity(new CountingMultipartRequestEntity(multipart.build(), progressListener));

		// Client and response are both closed by try-with-resources. An IOException from execute
		// or from reading the body gives RETRIABLE_FAILURE.
		try (CloseableHttpClient httpclient = HttpClients.createDefault(); CloseableHttpResponse response = httpclient.execute(post)) {
			handlePostTicketResponse(response);
		} catch (IOException e) {
			LOG.error("Failed to post ticket:", e);
			reference = Messages.UserFeedbackAction_FAIL_TO_POST;
			notifyFeedbackEventListeners(FeedbackEvent.RETRIABLE_FAILURE);
		}
	}

	private void handlePostTicketResponse(CloseableHttpResponse response) throws IOException {
		final int status = response.getStatusLine().getStatusCode();

		final HttpEntity entity = response.getEntity();

		final String body = EntityUtils.toString(entity);
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = new ObjectMapper().readValue(body, new TypeReference<Map<String, String>>() {
			});

			LOG.debug("POST Response body: " + body);

			// Success is 200 up to but not including 300.
			if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
				// Employees get the "url" field and others get "identifier". A missing key leaves
				// reference null.
				reference = map.get("url");
				if (!employee) {
					reference = map.get("identifier");
				}

				notifyFeedbackEventListeners(FeedbackEvent.FINISHED);
			} else {
				reference = map.get("message");
				notifyFeedbackEventListeners(FeedbackEvent.FAILED);
			}
		} catch (JsonParseException | JsonMappingException e) {
			reference = body;
			notifyFeedbackEventListeners(FeedbackEvent.FAILED);
		}
	}

	private void addAttachments(MultipartEntityBuilder multipart) throws IOException {
		for (String attachment : attachments) {
			// Attachments whose paths no longer exist are skipped without notice.
			if (Paths.get(attachment).toFile().exists()) {
				String zip = attachment + ".zip";
				// Only files over 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) are zipped, to a
				// sibling "<name>.zip". If that sibling already exists or zipping fails, the original
				// file is sent instead, and only the zip copy is queued for deletion, never the user's file.
				boolean zipped = (Files.size(Paths.get(attachment)) > 10 * 1024 * 1024) && !Files.exists(Paths.get(zip))
						&& createZip(new String[] { attachment }, zip);
				// For example, a 12 MiB "a.log" with no existing "a.log.zip" is sent as
				// "a.log.zip", while a 2 MiB file is sent as is.
				File f = Paths.get(zipped ? zip : attachment).toFile();

				multipart.addBinaryBody("attachments", f);

				if (zipped) {
					filesToRemove.add(f);
				}
			}
		}
	}

	private void addLogs(MultipartEntityBuilder multipart) {
		// Nothing is attached when logs are off or createZip reports that no log file could be
		// zipped.
		if (attachLogs && createZip(LOG_FILES, LOG_ZIP)) {
			File f = new File(LOG_ZIP);

			multipart.addBinaryBody("attachments", f);

			filesToRemove.add(f);
		}
	}

	private void addTicketData(MultipartEntityBuilder multipart) {
		multipart.addTextBody("summary", summary, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
		multipart.addTextBody("description", description, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));

		// Employees send username, password and project. Others send email and reuse project as
		// "type", and name is not sent.
		if (employee) {
			multipart.addTextBody("username", name, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
			multipart.addTextBody("password", password, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
			multipart.addTextBody("project", project, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
		} else {
			multipart.addTextBody("email", email, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
			multipart.addTextBody("type", project, ContentType.create(CONTENT_TYPE_TEXT_PLAIN).withCharset(StandardCharsets.UTF_8));
		}
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

}
