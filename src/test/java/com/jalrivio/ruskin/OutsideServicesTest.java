package com.jalrivio.ruskin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.arena.ArenaAPI;
import com.jalrivio.ruskin.data.arena.ArenaAPIException;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.arena.json.JSONArray;
import com.jalrivio.ruskin.data.arena.json.JSONObject;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsageUtils;
import com.jalrivio.ruskin.feature.Feature;
import com.jalrivio.ruskin.feature.FeatureClient;
import com.jalrivio.ruskin.feature.FeatureDao;
import com.jalrivio.ruskin.feature.FeatureService;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.firmware.FirmwareMetadata;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.marketing.MarketingClient;
import com.jalrivio.ruskin.rcp.sync.S3SyncService;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.ui.feedback.EmployeeSession;
import com.jalrivio.ruskin.ui.feedback.EmployeeSignIn;
import com.jalrivio.ruskin.ui.feedback.UserFeedbackManager;
import com.jalrivio.standin.StandInServices;
import com.jalrivio.standin.StandInServices.Service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's clients of outside services, each talking to its loopback stand-in
 * (com.jalrivio.standin) through the endpoint of the settings, as the program does.
 */
class OutsideServicesTest {

	private static final String FIRMWARE = "[description]\n"
			+ "{\"content\": {\"version\": \"1.460\", \"fwtype\": 103, \"releasedate\": \"04/07/2025\"}}\n"
			+ "[notes]\n# 1.460\nRequires nothing new\n[image]\n@8000\n31 40 00 24\nq\n";

	@TempDir
	static Path data;

	private static StandInServices services;

	@BeforeAll
	static void startStandIns() throws Exception {
		Files.createDirectories(data.resolve("features"));
		Files.writeString(data.resolve("features/disabled.txt"), "GLISSANDO_V2\n");
		Files.createDirectories(data.resolve("firmware/revoked"));
		Files.writeString(data.resolve("firmware/L3_1.460.rbrfw"), FIRMWARE);
		Files.writeString(data.resolve("firmware/revoked/L3_1.440.rbrfw"), FIRMWARE.replace("1.460", "1.440"));
		Files.createDirectories(data.resolve("marketing"));
		Files.write(data.resolve("marketing/mark_1.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		Files.createDirectories(data.resolve("s3/ruskin-assets/docs/guides"));
		Files.writeString(data.resolve("s3/ruskin-assets/docs/guides/user guide.pdf"), "%PDF guide");
		Files.writeString(data.resolve("s3/ruskin-assets/images.txt"), "not under docs/");
		Files.createDirectories(data.resolve("arena/items/0100-0001"));
		Files.writeString(data.resolve("arena/items/0100-0001/item.properties"), "name=Logger\nrevision=C\ncategory=Assembly\n");

		services = StandInServices.start(data, true);

		RBRPreferences.setFeaturesEndpoint(services.url(Service.FEATURES));
		RBRPreferences.setFirmwareServiceEndpoint(services.url(Service.FIRMWARE));
		RBRPreferences.setMarketingEndpoint(services.url(Service.MARKETING));
		RBRPreferences.setArenaEndpoint(services.url(Service.ARENA));
		RBRPreferences.setServiceRequestEndpoint(services.url(Service.SERVICE_REQUEST));
		RBRPreferences.setString("s3Endpoint", services.url(Service.S3));
		RBRPreferences.setString("geolocationEndpoint", services.url(Service.GEOLOCATION));
	}

	@AfterAll
	static void stopStandIns() {
		StandInServices.stop();
		RBRPreferences.setFeaturesEndpoint(RBRPreferences.getFeaturesEndpointDefault());
		RBRPreferences.setFirmwareServiceEndpoint(RBRPreferences.getFirmwareServiceEndpointDefault());
		RBRPreferences.setMarketingEndpoint(RBRPreferences.getMarketingEndpointDefault());
		RBRPreferences.setArenaEndpoint(RBRPreferences.getArenaEndpointDefault());
		RBRPreferences.setServiceRequestEndpoint(RBRPreferences.getServiceRequestEndpointDefault());
		RBRPreferences.setString("s3Endpoint", "http://127.0.0.1:8098");
		RBRPreferences.setString("geolocationEndpoint", "http://127.0.0.1:8099/json");
	}

	@Test
	void featureServiceGrantsNothingAndWithdrawsWhatItLists() throws Exception {
		DatabaseManager.setFilePath(data.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
		// a code granted earlier that the service now lists as withdrawn
		FeatureDao.addRbrFeatureCode(new Feature(-1, "GLISSANDO_V2", null, true, "2025-01-01 00:00:00", "", false));
		assertTrue(FeatureDao.hasFeatureCode("GLISSANDO_V2"));

		FeatureClient.updateFeatures();
		FeatureService.reloadCache();

		assertTrue(FeatureService.getEnabledFeatures().isEmpty());
		assertFalse(FeatureService.isEnabled(Features.GLISSANDO_V2));
	}

	@Test
	void firmwareServiceListsAndServesTheImagesOfItsFolder() throws Exception {
		// FirmwareClient itself loads the bundled firmware from the OSGi bundle when first used, so
		// its requests and parsing are made here as it makes them
		ObjectMapper mapper = new ObjectMapper().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		String endpoint = RBRPreferences.getFirmwareServiceEndpoint();
		List<FirmwareMetadata> available = mapper.readValue(RestClient.get(endpoint),
				mapper.getTypeFactory().constructCollectionType(ArrayList.class, FirmwareMetadata.class));
		List<FirmwareMetadata> revoked = mapper.readValue(RestClient.get(endpoint + "?revoked=true"),
				mapper.getTypeFactory().constructCollectionType(ArrayList.class, FirmwareMetadata.class));

		assertEquals(1, available.size());
		assertEquals("L3_1.460.rbrfw", available.get(0).getFilename());
		assertEquals("1.460", available.get(0).getDescription().getFirmwareVersion().toString());
		assertTrue(available.get(0).getNotes().contains("Requires nothing new"));
		assertEquals("L3_1.440.rbrfw", revoked.get(0).getFilename());
		// the download, as getRemoteFirmware builds its address
		FirmwareImage image = FirmwareImage.fromString(RestClient.get(endpoint + available.get(0).getFilename()));
		assertEquals("1.460", image.getDescription().getFirmwareVersion().toString());
	}

	@Test
	void marketingServiceServesItsImages() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, MarketingClient.getRemoteImage("mark_1.jpg"));
	}

	@Test
	void s3SyncCopiesTheBucketPrefixOnce() throws Exception {
		Path cache = data.resolve("docs-cache");
		S3SyncService sync = new S3SyncService("ruskin-assets", "us-east-1", cache);

		assertEquals(1, sync.sync("docs/", null));
		assertEquals("%PDF guide", Files.readString(cache.resolve("docs/guides/user guide.pdf")));
		assertFalse(Files.exists(cache.resolve("images.txt")));
		assertEquals(0, sync.sync("docs/", null));
	}

	@Test
	void arenaSignsInOnlyAccountsOfItsStore() throws Exception {
		// no credentials and no account: the lookup is refused
		IOException refused = assertThrows(IOException.class, () -> ArenaManager.getBom("0100-0001"));
		assertTrue(refused.getMessage().startsWith("HTTP 401"), refused.getMessage());

		StandInServices.addAccount(services.getDataFolder(), Service.ARENA, "cal@example.com", "s3cret", "Cal", "");
		ArenaAPI arena = new ArenaAPI();
		arena.setUrl(RBRPreferences.getArenaEndpoint());
		assertThrows(ArenaAPIException.class,
				() -> arena.apiCall("login", null, new JSONObject().put("email", "cal@example.com").put("password", "wrong")));
		arena.apiCall("login", null, new JSONObject().put("email", "cal@example.com").put("password", "s3cret"));
		JSONObject found = (JSONObject) arena.apiCall("getItems", new JSONObject().put("number", "0100-0001"), null);
		JSONArray results = (JSONArray) found.get("results");
		assertEquals(1, results.size());
		assertEquals("C", results.get(0).get("revisionNumber").stringValue());
		arena.apiCall("logout", null, null);
		assertThrows(ArenaAPIException.class, () -> arena.apiCall("getItems", null, null));
	}

	@Test
	void serviceDeskTakesRequestsAndSignsInOnlyItsEmployees() throws Exception {
		UserFeedbackManager request = new UserFeedbackManager(false, "", "user@example.com", "", "support", "Chart is empty",
				"Steps ...", false, List.of());
		request.run();
		assertEquals("SR-1", request.getReference());

		// no such account: the browser comes back refused
		EmployeeSignIn.SignInException denied = assertThrows(EmployeeSignIn.SignInException.class,
				() -> EmployeeSignIn.signIn(url -> browse(url, "nobody", "x"), giveUpAfter(20_000)));
		assertEquals(EmployeeSignIn.Failure.DENIED, denied.getFailure());

		StandInServices.addAccount(services.getDataFolder(), Service.SERVICE_REQUEST, "ann", "pw", "Ann Lee", "employee");
		EmployeeSession session = EmployeeSignIn.signIn(url -> browse(url, "ann", "pw"), giveUpAfter(20_000));
		assertEquals("Ann Lee", session.getDisplayName());

		UserFeedbackManager issue = new UserFeedbackManager(session, "RSK", "Crash on export", "Trace ...", false, List.of());
		issue.run();
		assertTrue(issue.getReference().endsWith("/browse/RSK-1"), issue.getReference());
		EmployeeSignIn.signOut();
	}

	@Test
	void glissandoLineMovesWhenEnabledAndToldTo() throws Exception {
		GlissandoV2 glissando = new GlissandoV2("127.0.0.1", services.port(Service.GLISSANDO));
		try {
			// the poller reads the winch's identity once it answers
			long answered = System.currentTimeMillis() + 10_000;
			while (glissando.getSerialNumber() == null && System.currentTimeMillis() < answered) {
				Thread.sleep(50);
			}
			assertEquals("000001", glissando.getSerialNumber());
			ApiException idle = assertThrows(ApiException.class, () -> glissando.moveAbsolute(3.0, 2.0));
			assertEquals(409, idle.getStatusCode());

			glissando.enable();
			assertEquals("ready", glissando.getEffectiveState());
			glissando.moveAbsolute(3.0, 1.5);
			long deadline = System.currentTimeMillis() + 10_000;
			while (Math.abs(glissando.getPosition() - 3.0) > 1e-3 && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals(3.0, glissando.getPosition(), 1e-3);
			assertEquals("RBRglissando", glissando.getModel());
		} finally {
			try {
				// stops the poller first; telling the workbench then needs the OSGi event broker
				glissando.disconnect();
			} catch (RuntimeException noEventBroker) {
				// no workbench in a unit test
			}
		}
	}

	@Test
	void geolocationAnswersTheCallersAddress() {
		assertEquals("127.0.0.1", RuskinUsageUtils.getIPDetails().getPublicIP());
	}

	private static BooleanSupplier giveUpAfter(long millis) {
		long deadline = System.currentTimeMillis() + millis;
		return () -> System.currentTimeMillis() > deadline;
	}

	/**
	 * What the user's browser does with the sign-in address: opens the page, submits the form, and
	 * follows the answer back to the program's loopback callback. Runs on its own thread, as the
	 * browser does, while the program waits for the callback.
	 */
	private static void browse(String url, String user, String password) {
		Thread browser = new Thread(() -> {
			try {
				HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
				String page = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
				Matcher ticket = Pattern.compile("name=\"ticket\" value=\"([^\"]+)\"").matcher(page);
				assertTrue(ticket.find(), page);
				String form = "ticket=" + ticket.group(1) + "&username=" + user + "&password=" + password;
				HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create(url).resolve("login"))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
				String callback = answer.headers().firstValue("Location").orElseThrow();
				client.send(HttpRequest.newBuilder(URI.create(callback)).build(), HttpResponse.BodyHandlers.ofString());
			} catch (Exception e) {
				// the sign-in then times out and the test fails on it
				e.printStackTrace();
			}
		}, "browser");
		browser.start();
	}
}
