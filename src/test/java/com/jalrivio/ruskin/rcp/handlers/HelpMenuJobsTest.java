package com.jalrivio.ruskin.rcp.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.feature.FeatureException;
import com.jalrivio.ruskin.feature.FeatureService;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.rcp.sync.DocumentSyncService;
import com.jalrivio.ruskin.rcp.sync.S3SyncService;
import com.jalrivio.ruskin.ui.feedback.FeedbackEvent;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackManager;
import com.jalrivio.standin.StandInServices;
import com.jalrivio.standin.StandInServices.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Help menu's jobs that need no display, through the classes their handlers hand the work to:
 * feature codes (FeatureCodeHandler lists what FeatureService enables), Synchronise Documents
 * (DocumentSyncHandler) and Send Feedback (CommentOnRuskinHandler), against the loopback stand-ins.
 */
class HelpMenuJobsTest {
	static {
		// Set in the static initializer so the property is in place before @BeforeAll and every
		// test in this class.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@TempDir
	static Path data;

	private static StandInServices services;

	@BeforeAll
	static void startStandIns() throws Exception {
		Files.createDirectories(data.resolve("s3/ruskin-assets/docs/guides"));
		Files.writeString(data.resolve("s3/ruskin-assets/docs/guides/Quick start.pdf"), "%PDF quick start");
		services = StandInServices.start(data, true);
		RBRPreferences.setServiceRequestEndpoint(services.url(Service.SERVICE_REQUEST));
		RBRPreferences.setString("s3Endpoint", services.url(Service.S3));
		// The database file path has to be set before the databases are initialised.
		DatabaseManager.setFilePath(data.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
	}

	@AfterAll
	static void stopStandIns() {
		StandInServices.stop();
		RBRPreferences.setServiceRequestEndpoint(RBRPreferences.getServiceRequestEndpointDefault());
		RBRPreferences.setString("s3Endpoint", "http://127.0.0.1:8098");
	}

	@Test
	void featureCodesThatCannotBeVerifiedAreRefused() {
		// Empty and null codes must be refused like an unknown one. String.valueOf turns the null
		// code into a readable "null" in the message.
		for (String code : new String[] { "GLISSANDO_V3", "", null }) {
			assertThrows(FeatureException.class, () -> FeatureService.addUserFeatureCode(code), String.valueOf(code));
		}
		// The cache is reloaded so the checks below read the state left after the refused codes.
		FeatureService.reloadCache();
		assertTrue(FeatureService.getEnabledFeaturesString().isEmpty());
		for (Features feature : Features.values()) {
			// what the Feature Codes dialog shows in its "Enabled" column
			assertFalse(feature.isEnabled(), feature.getFeatureCode());
		}
	}

	@Test
	void documentSyncDownloadsTheBucketDocumentsOnce() throws Exception {
		// as DocumentSyncHandler builds it, with the cache in a scratch folder instead of ~/.ruskin
		DocumentSyncService sync = new DocumentSyncService(new S3SyncService("ruskin-assets", "us-east-1", data.resolve("cache")));
		List<String> errors = new ArrayList<>();
		S3SyncService.SyncProgressCallback callback = new S3SyncService.SyncProgressCallback() {
			@Override
			public void onProgress(String message, int current, int total) {
				// the handler shows these in its progress dialog
			}

			@Override
			public void onError(String message) {
				errors.add(message);
			}
		};

		// The first run downloads the single seeded document. The second run finds it already in
		// the cache and returns 0.
		assertEquals(1, sync.syncDocuments(callback));
		// The object key docs/guides/... lands at the same relative path under the cache folder.
		assertEquals("%PDF quick start", Files.readString(data.resolve("cache/docs/guides/Quick start.pdf")));
		// "All documents are up to date."
		assertEquals(0, sync.syncDocuments(callback));
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Test
	void feedbackReachesTheServiceDeskWithItsAttachmentAndUnknownEmployeesAreRefused() throws Exception {
		Path screenshot = data.resolve("chart.png");
		// Only the file's presence and name matter to the ticket, not its content.
		Files.write(screenshot, new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		List<FeedbackEvent> events = new ArrayList<>();

		// UserFeedbackDialog's general-user request, as the dialog submits it (without the log zip)
		UserFeedbackManager request = new UserFeedbackManager(false, "Ann", "ann@example.com", "", "support",
				"Chart is empty", "Steps ...", false, List.of(screenshot.toString()));
		request.addFeedbackEventListener(events::add);
		request.run();
		// Exactly one event, FINISHED, with no other event before or after it.
		assertEquals(List.of(FeedbackEvent.FINISHED), events);
		Path ticket = data.resolve("servicedesk/tickets").resolve(request.getReference());
		assertTrue(Files.readString(ticket.resolve("ticket.properties")).contains("summary=Chart is empty"));
		try (var files = Files.list(ticket)) {
			// The name is matched by its ending, so a stored name with a prefix still counts.
			assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith("chart.png")));
		}

		// an employee issue signed with a name and password the service desk does not know
		events.clear();
		UserFeedbackManager issue = new UserFeedbackManager(true, "nobody", "", "secret", "RSK", "Crash", "Trace ...",
				false, List.of());
		issue.addFeedbackEventListener(events::add);
		issue.run();
		// A refused employee is reported through a single FAILED event, while run() returns
		// normally.
		assertEquals(List.of(FeedbackEvent.FAILED), events);
	}

	@Test
	void feedbackWithALargeAttachmentKeepsTheUsersZipOfTheSameName() throws Exception {
		Path log = data.resolve("cast.log");
		// One byte over 10 MiB (10,485,761 bytes), so the attachment takes the large-file path. A
		// zip named after it already exists next to it.
		Files.write(log, new byte[10 * 1024 * 1024 + 1]);
		Path own = data.resolve("cast.log.zip");
		Files.writeString(own, "the user's own archive");

		new UserFeedbackManager(false, "Ann", "ann@example.com", "", "support", "Large log", "Steps ...", false,
				List.of(log.toString())).run();
		// The user's own zip is left exactly as it was.
		assertEquals("the user's own archive", Files.readString(own));
	}
}
