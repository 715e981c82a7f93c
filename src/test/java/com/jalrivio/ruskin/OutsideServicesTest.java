package com.jalrivio.ruskin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.arena.ArenaAPI;
import com.jalrivio.ruskin.data.arena.ArenaAPIException;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.arena.json.JSONArray;
import com.jalrivio.ruskin.data.arena.json.JSONObject;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinUsageUtils;
import com.jalrivio.ruskin.feature.Feature;
import com.jalrivio.ruskin.feature.FeatureClient;
import com.jalrivio.ruskin.feature.FeatureDao;
import com.jalrivio.ruskin.feature.FeatureService;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.marketing.MarketingClient;
import com.jalrivio.standin.StandInServices;
import com.jalrivio.standin.StandInServices.Service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's clients of outside services, each talking to its loopback stand-in
 * (com.jalrivio.standin) through the endpoint of the settings, as the program does.
 */
class OutsideServicesTest {

	@TempDir
	static Path data;

	private static StandInServices services;

	@BeforeAll
	static void startStandIns() throws Exception {
		Files.createDirectories(data.resolve("features"));
		Files.writeString(data.resolve("features/disabled.txt"), "GLISSANDO_V2\n");
		Files.createDirectories(data.resolve("marketing"));
		// The marketing test expects these exact bytes back for mark_1.jpg.
		Files.write(data.resolve("marketing/mark_1.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		Files.createDirectories(data.resolve("arena/items/0100-0001"));
		Files.writeString(data.resolve("arena/items/0100-0001/item.properties"), "name=Logger\nrevision=C\ncategory=Assembly\n");

		services = StandInServices.start(data, true);

		RBRPreferences.setFeaturesEndpoint(services.url(Service.FEATURES));
		RBRPreferences.setMarketingEndpoint(services.url(Service.MARKETING));
		RBRPreferences.setArenaEndpoint(services.url(Service.ARENA));
		RBRPreferences.setString("geolocationEndpoint", services.url(Service.GEOLOCATION));
	}

	@AfterAll
	static void stopStandIns() {
		StandInServices.stop();
		RBRPreferences.setFeaturesEndpoint(RBRPreferences.getFeaturesEndpointDefault());
		RBRPreferences.setMarketingEndpoint(RBRPreferences.getMarketingEndpointDefault());
		RBRPreferences.setArenaEndpoint(RBRPreferences.getArenaEndpointDefault());
		RBRPreferences.setString("geolocationEndpoint", "http://127.0.0.1:8099/json");
	}

	@Test
	void featureServiceGrantsNothingAndWithdrawsWhatItLists() throws Exception {
		// The database lives in the temporary folder, so the feature code added below touches no
		// other database.
		DatabaseManager.setFilePath(data.resolve("Ruskin.db").toString());
		DatabaseManager.getSingleton().initializeDatabases();
		// a code granted earlier that the service now lists as withdrawn
		FeatureDao.addRbrFeatureCode(new Feature(-1, "GLISSANDO_V2", null, true, "2025-01-01 00:00:00", "", false));
		assertTrue(FeatureDao.hasFeatureCode("GLISSANDO_V2"));

		FeatureClient.updateFeatures();
		// Reloaded after the update so the checks below see the codes the service returned.
		FeatureService.reloadCache();

		// Nothing is granted, and the code granted earlier is withdrawn.
		assertTrue(FeatureService.getEnabledFeatures().isEmpty());
		assertFalse(FeatureService.isEnabled(Features.GLISSANDO_V2));
	}

	@Test
	void marketingServiceServesItsImages() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, MarketingClient.getRemoteImage("mark_1.jpg"));
	}

	@Test
	void arenaSignsInOnlyAccountsOfItsStore() throws Exception {
		// no credentials and no account: the lookup is refused
		IOException refused = assertThrows(IOException.class, () -> ArenaManager.getBom("0100-0001"));
		assertTrue(refused.getMessage().startsWith("HTTP 401"), refused.getMessage());

		// The account is added only after the refused lookup, so that first check runs with no
		// account in the store.
		StandInServices.addAccount(services.getDataFolder(), Service.ARENA, "cal@example.com", "s3cret", "Cal", "");
		ArenaAPI arena = new ArenaAPI();
		arena.setUrl(RBRPreferences.getArenaEndpoint());
		assertThrows(ArenaAPIException.class,
				() -> arena.apiCall("login", null, new JSONObject().put("email", "cal@example.com").put("password", "wrong")));
		// The right password signs in. The next call then runs in that session.
		arena.apiCall("login", null, new JSONObject().put("email", "cal@example.com").put("password", "s3cret"));
		JSONObject found = (JSONObject) arena.apiCall("getItems", new JSONObject().put("number", "0100-0001"), null);
		JSONArray results = (JSONArray) found.get("results");
		assertEquals(1, results.size());
		assertEquals("C", results.get(0).get("revisionNumber").stringValue());
		arena.apiCall("logout", null, null);
		// After logout the same kind of call is refused again.
		assertThrows(ArenaAPIException.class, () -> arena.apiCall("getItems", null, null));
	}

	@Test
	void geolocationAnswersTheCallersAddress() {
		assertEquals("127.0.0.1", RuskinUsageUtils.getIPDetails().getPublicIP());
	}
}
