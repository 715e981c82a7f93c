/*
 * Looks up parts in Arena over one shared static session and turns their attached JSON files into
 * configuration objects. getBom is the entry point. On a cache miss it logs in if needed, resolves
 * the category GUIDs once, and finds the item, its marketing number and its BOM lines. It then
 * searches the BOM for a line whose item is in the JSON configuration category and downloads that
 * item's files. All shared state lives in static fields written under LOCK, and clearCache and
 * logout reset it. Arena errors become IOExceptions after at most one retry on a rejected session.
 */
package com.jalrivio.ruskin.data.arena;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.credentials.ArenaCredentials;
import com.jalrivio.ruskin.data.arena.json.JSONArray;
import com.jalrivio.ruskin.data.arena.json.JSONObject;
import com.jalrivio.ruskin.data.arena.json.JSONString;
import com.jalrivio.ruskin.data.arena.json.JSONValue;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.BomConfigurationSelector;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArenaManager {
	private static final Logger LOG = Logger.getLogger(ArenaManager.class);
	/**
	 * Item category name to GUID, filled by one getItemCategories call and kept until clearCache.
	 */
	private static Map<String, String> categoryMap = new HashMap<>();
	/**
	 * File category name to GUID, filled from getFileCategories; it supplies the GUIDs of both the
	 * configuration and the can-act-as file categories.
	 */
	private static Map<String, String> fileCategoryMap = new HashMap<>();
	/**
	 * Resolved lazily from categoryMap. It stays null if Arena has no category with that name, and
	 * then every lookup fetches the categories again.
	 */
	private static String JSON_CONFIG_CATEGORY_GUID = null;
	private static String JSON_CONFIG_FILE_CATEGORY_GUID = null;
	private static String JSON_CAN_ACT_AS_FILE_CATEGORY_GUID = null;
	private static final String JSON_CONFIG_CATEGORY = "JSON Configuration";
	private static final String JSON_CONFIG_FILE_CATEGORY = "JSON Configuration File";
	private static final String JSON_CAN_ACT_AS_FILE_CATEGORY = "JSON Canactas File";
	private static final String MARKETING_ITEM_NUMBER_ATTRIBUTE = "Marketing Item Number";

	// Cache of BOMs keyed by part number. Writes are synchronized on LOCK and on the map itself;
	// the fast path reads while holding the map's monitor.
	private static final HashMap<String, ArenaBom> BOM_CACHE = new HashMap<>();
	/**
	 * One client shared by all threads; login sets its URL and logs in, and resetSession and
	 * logout call clearSession on it.
	 */
	private static final ArenaAPI arenaAPI = new ArenaAPI();
	private static final Object LOCK = new Object();
	/**
	 * GUIDs of items in the JSON configuration category, appended one page at a time and shared
	 * across all BOM lookups, so later parts first scan what earlier lookups already fetched.
	 */
	private static ArrayList<String> JSON_GUIDs = new ArrayList<>();
	// Whether an Arena session is currently established. All access is synchronized on LOCK.
	private static boolean sessionActive = false;
	// Whether JSON_GUIDs holds every item in the JSON category. All access is synchronized on LOCK.
	private static boolean allJsonGuidsFetched = false;

	/**
	 * BOM_CACHE is locked as well as LOCK because getBom's fast path reads the map without taking
	 * LOCK.
	 */
	public static void clearCache() {
		synchronized (LOCK) {
			synchronized (BOM_CACHE) {
				BOM_CACHE.clear();
			}
			JSON_GUIDs.clear();
			categoryMap.clear();
			fileCategoryMap.clear();
			JSON_CONFIG_CATEGORY_GUID = null;
			JSON_CONFIG_FILE_CATEGORY_GUID = null;
			JSON_CAN_ACT_AS_FILE_CATEGORY_GUID = null;
			allJsonGuidsFetched = false;
			resetSession();
		}
	}
	
	// Summarizes a failed Arena call into a single line, leading with the HTTP status and
	// appending each error message from the response body.
	private static String describe(ArenaAPIException e) {
		// Example: status 404 with messages "Not found" and "Bad guid" yields "HTTP 404 - Not
		// found; Bad guid"; without an errors array only "HTTP 404" is returned.
		StringBuilder sb = new StringBuilder("HTTP ").append(e.statusCode);
		if (e.errors != null && e.errors.get("errors") instanceof JSONArray) {
			JSONArray errors = (JSONArray) e.errors.get("errors");
			for (int i = 0; i < errors.size(); i++) {
				JSONObject error = (JSONObject) errors.get(i);
				if (error.get("message") != null) {
					sb.append(i == 0 ? " - " : "; ").append(error.get("message").stringValue());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Never returns null. A part Arena lacks is cached with a null GUID and is not queried again
	 * until clearCache. If populateBom throws, nothing is cached and the next call tries again.
	 * Because fetching holds LOCK, misses for different parts are also serialized.
	 */
	public static ArenaBom getBom(String partNumber) throws IOException {
		// Fast path: return an already cached BOM.
		ArenaBom cachedBom;
		synchronized (BOM_CACHE) {
			cachedBom = BOM_CACHE.get(partNumber);
		}
		if (cachedBom != null) {
			return cachedBom;
		}
		// Re-check under the lock so concurrent callers for the same part do not fetch it twice.
		synchronized (LOCK) {
			cachedBom = BOM_CACHE.get(partNumber);
			if (cachedBom != null) {
				return cachedBom;
			}
			ArenaBom bom = new ArenaBom();
			bom.setPartNumber(partNumber);
			populateBom(bom);
			synchronized (BOM_CACHE) {
				BOM_CACHE.put(partNumber, bom);
			}
			return bom;
		}
	}

	public static CanActAsFile getCanActAsFile(String partNumber) throws IOException {
		ArenaBom bom = getBom(partNumber);
		if (bom != null && bom.getCanActAsFile() != null) {
			// Property names in the file are matched without regard to case.
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
			CanActAsFile file = mapper.readValue(bom.getCanActAsFile(), CanActAsFile.class);
			// include the base configuration
			file.addConfiguration(getConfiguration(partNumber));
			// add the configuration of each listed product
			for (String part : file.getProducts()) {
				// Listed products that have no configuration file are skipped.
				BomConfiguration configFile = getConfiguration(part);
				if (configFile != null) {
					file.addConfiguration(configFile);
				}
			}
			return file;
		}
		return null;
	}

	public static BomConfiguration getConfiguration(String partNumber) throws IOException {
		ArenaBom bom = getBom(partNumber);
		if (bom != null && bom.getConfigurationFile() != null) {
			// Choosing and parsing the configuration type from the raw bytes is left to
			// BomConfigurationSelector.
			return BomConfigurationSelector.get(bom.getConfigurationFile());
		}
		return null;
	}

	/*
	 * Returns the item details for a part that exists in Arena, or null otherwise.
	 */
	public static ArenaItem getItem(String partNumber) throws IOException {
		ArenaBom bom = getBom(partNumber);
		// A null GUID marks a part that populateBomGuid did not find.
		if (bom != null && bom.getBomGuid() != null) {
			return new ArenaItem(bom.getItemNumber(), bom.getBomRevision(), bom.getMarketingPartNumber());
		}
		return null;
	}

	public static boolean isValid(String partNumber) throws IOException {
		// True only when the part has a configuration file and the selector returns a result for
		// it.
		return getConfiguration(partNumber) != null;
	}
	
	/**
	 * Linear scan starting at offset, so callers can skip GUIDs they have already checked; for
	 * example, offset 100 checks only the second page onward.
	 */
	private static boolean isJsonFileGuid(String guid, int offset) {
		for (int j = offset; j < JSON_GUIDs.size(); j++) {
			if (guid.equals(JSON_GUIDs.get(j))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * True when Arena rejected the session (HTTP 401 or 403).
	 */
	private static boolean isSessionRejection(ArenaAPIException e) {
		return e.statusCode == 401 || e.statusCode == 403;
	}

	/**
	 * Credentials and the server URL are read fresh on each login. sessionActive is set only after
	 * the login call returns, so a rejected login leaves it false and populateBom does not retry.
	 */
	private static boolean login() throws ArenaAPIException, IOException, URISyntaxException {
		ArenaCredentials credentials = new ArenaCredentials();
		arenaAPI.setUrl(credentials.getServer());
		JSONObject args = new JSONObject();
		args.put("email", credentials.getUser());
		args.put("password", credentials.getPass());
		arenaAPI.apiCall("login", null, args);
		sessionActive = true;
		return true;
	}

	public static void logout() {
		synchronized (LOCK) {
			// No call is made when no session exists.
			if (sessionActive) {
				try {
					arenaAPI.apiCall("logout", null, null);
				} catch (Exception e) {
					LOG.error("Arena logout failed: " + e.getMessage());
				} finally {
					// Local session state is dropped even when the logout call throws.
					sessionActive = false;
					arenaAPI.clearSession();
				}
			}
		}
	}

	private static void populateBom(ArenaBom bom) throws IOException {
		try {
			try {
				populateBomFromArena(bom);
			} catch (ArenaAPIException e) {
				// Retry once with a fresh session when Arena rejects the current one.
				if (isSessionRejection(e) && sessionActive) {
					// The retry runs only when the rejection followed a successful login. A second
					// rejection reaches the outer handler with no further retry.
					LOG.warn("Arena rejected the session, logging in again: " + describe(e));
					resetSession();
					populateBomFromArena(bom);
				} else {
					throw e;
				}
			}
		} catch (ArenaAPIException e) {
			// Report the full response, but keep only the short summary in the thrown exception.
			arenaAPI.showResult("lookup for part " + bom.getBomPartNumber(), e.statusCode, e.errors, null);
			// A rejected session forces a fresh login next time.
			if (isSessionRejection(e)) {
				// Also reached when the retry itself was rejected, so the next lookup logs in
				// again.
				resetSession();
			}
			throw new IOException(describe(e), e);
		} catch (URISyntaxException e) {
			// Covers a bad URI raised from login or from any later call in the lookup.
			throw new IOException("Arena endpoint is not a valid URI: " + e.getMessage(), e);
		}
	}

	private static void populateBomFromArena(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		// log in if no session is active
		if (!sessionActive) {
			// Once logged in, later lookups reuse the session until a rejection, clearCache or
			// logout clears it.
			login();
		}
		// populate JSON category and file category GUIDs
		populateJsonItemCategoryGuid();
		// Both category steps run before any item lookup because the later steps compare against
		// these GUIDs.
		populateJsonFileCategoryGuid();
		// populate part BOM GUID
		populateBomGuid(bom);
		// For a missing part the BOM keeps only its part number, and getBom still caches it.
		if (bom.getBomGuid() == null) {
			LOG.info("Arena has no part " + bom.getBomPartNumber());
			return;
		}
		// populate marketing part number
		populateMarketingPartNumber(bom);
		// populate part BOM contents
		populateBOMObjects(bom);
		// populate JSON configuration file GUID if JSON file attached to part
		populateConfigurationFileGuid(bom);
		// populate the JSON configuration file
		populateConfigurationFile(bom);
	}

	private static void populateBomGuid(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		JSONObject item = new JSONObject();
		item.put("number", bom.getBomPartNumber());
		// Only the first result is used, and its revision and optional number are copied; with no
		// results the GUID stays null and the part counts as missing.
		JSONObject result = (JSONObject) arenaAPI.apiCall("getItems", item, null);
		JSONArray results = (JSONArray) result.get("results");
		if (results.size() > 0) {
			JSONObject cat = (JSONObject) results.get(0);
			bom.setBomGuid(cat.get("guid").stringValue());
			bom.setBomRevision(cat.get("revisionNumber").stringValue());
			if (cat.get("number") != null)
				bom.setItemNumber(cat.get("number").stringValue());
		}
	}

	private static void populateBOMObjects(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		JSONObject args = new JSONObject();
		args.put("guid", bom.getBomGuid());
		JSONObject bomObject = (JSONObject) arenaAPI.apiCall("getItemBOM", args, null);
		// The results array is stored as returned; populateConfigurationFileGuid reads each
		// entry's item.guid.
		bom.setBomItems(((JSONArray) bomObject.get("results")));
	}

	private static void populateConfigurationFile(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		// Files are read from the configuration item found in the BOM, not from the part itself;
		// without such an item nothing is downloaded.
		if (bom.getConfigurationGuid() != null) {
			JSONObject args = new JSONObject();
			args.put("guid", bom.getConfigurationGuid());
			JSONObject result = (JSONObject) arenaAPI.apiCall("getItemFiles", args, null);
			JSONArray results = (JSONArray) result.get("results");
			for (int i = 0; i < results.size(); i++) {
				JSONObject file = (JSONObject) results.get(i);
				String guid = file.get("file").get("category").get("guid").stringValue();
				// If a file category was not found, its GUID is null and no file matches it. args
				// keeps the item guid and gains fileguid per match, and a later file of the same
				// category overwrites an earlier one.
				if (guid.equals(JSON_CONFIG_FILE_CATEGORY_GUID)) {
					args.put("fileguid", file.get("guid").stringValue());
					bom.setConfigurationFile((byte[]) arenaAPI.apiCall("getItemFileContent", args, null));
					LOG.info("Using JSON file : " + file.get("file").get("number").stringValue());
				} else if (guid.equals(JSON_CAN_ACT_AS_FILE_CATEGORY_GUID)) {
					args.put("fileguid", file.get("guid").stringValue());
					bom.setCanActAsFile((byte[]) arenaAPI.apiCall("getItemFileContent", args, null));
					LOG.info("Using JSON file : " + file.get("file").get("number").stringValue());
				}
			}
		}
	}

	/**
	 * Scans the BOM against the cached GUIDs, then fetches one page at a time and scans only the
	 * new entries. Example with 250 JSON items and no match: passes check offsets 0, 100 and 200.
	 * The third page holds 50, which sets allJsonGuidsFetched, so the next fetch adds nothing and
	 * the loop stops.
	 */
	private static void populateConfigurationFileGuid(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		int lastSize = 0;
		if (JSON_GUIDs.isEmpty()) {
			populateJsonGuids();
		}
		while (!JSON_GUIDs.isEmpty() && JSON_GUIDs.size() > lastSize) {
			populateConfigurationFileGuid(bom, lastSize);
			if (bom.getConfigurationGuid() != null) {
				return;
			}
			// Records what was scanned so the next pass checks only the newly fetched page.
			lastSize = JSON_GUIDs.size();
			populateJsonGuids();
		}
		if (bom.getConfigurationGuid() == null) {
			LOG.error("There is no JSON file associated with part number " + bom.getBomPartNumber());
		}
	}

	private static void populateConfigurationFileGuid(ArenaBom bom, int offset) throws ArenaAPIException, IOException, URISyntaxException {
		// The first BOM line whose item is a JSON configuration item wins; later lines are
		// ignored.
		for (int i = 0; i < bom.getBomItems().size(); i++) {
			JSONObject wol = (JSONObject) bom.getBomItems().get(i);
			String guid = wol.get("item").get("guid").stringValue();
			if (isJsonFileGuid(guid, offset)) {
				bom.setConfigurationGuid(guid);
				return;
			}
		}
	}

	private static void populateJsonFileCategoryGuid() throws ArenaAPIException, IOException, URISyntaxException {
		// Only the configuration file category GUID is checked here, so a missing can-act-as
		// category does not trigger another fetch.
		if (JSON_CONFIG_FILE_CATEGORY_GUID != null) {
			return;
		}
		JSONObject result = (JSONObject) arenaAPI.apiCall("getFileCategories", null, null);
		JSONArray results = (JSONArray) result.get("results");
		for (int i = 0; i < results.size(); i++) {
			JSONObject cat = (JSONObject) results.get(i);
			fileCategoryMap.put(cat.get("name").stringValue(), cat.get("guid").stringValue());
		}
		JSON_CONFIG_FILE_CATEGORY_GUID = fileCategoryMap.get(JSON_CONFIG_FILE_CATEGORY);
		JSON_CAN_ACT_AS_FILE_CATEGORY_GUID = fileCategoryMap.get(JSON_CAN_ACT_AS_FILE_CATEGORY);
	}

	// Each call fetches the next page of item GUIDs in the JSON configuration category,
	// 100 items at a time, until a page comes back short.
	private static final int JSON_GUID_PAGE_SIZE = 100;

	/**
	 * The offset is the number of GUIDs already held, so consecutive calls walk the pages in
	 * order. Example: with exactly 100 items, the first call adds 100, and the second gets an
	 * empty page at offset 100 and sets the flag.
	 */
	private static void populateJsonGuids() throws ArenaAPIException, IOException, URISyntaxException {
		if (allJsonGuidsFetched) {
			return;
		}
		JSONObject item = new JSONObject();
		// Relies on populateJsonItemCategoryGuid having run earlier in the same lookup.
		item.put("category.guid", JSON_CONFIG_CATEGORY_GUID);
		item.put("offset", JSON_GUIDs.size());
		item.put("limit", (double) JSON_GUID_PAGE_SIZE);
		JSONObject result = (JSONObject) arenaAPI.apiCall("getItems", item, null);
		JSONArray objects = (JSONArray) result.get("results");
		for (int i = 0; i < objects.size(); i++) {
			JSONObject categoryObject = (JSONObject) objects.get(i);
			JSON_GUIDs.add(categoryObject.get("guid").stringValue());
		}
		// A short page means there are no further items to fetch.
		if (objects.size() < JSON_GUID_PAGE_SIZE) {
			allJsonGuidsFetched = true;
		}
	}

	private static void populateJsonItemCategoryGuid() throws ArenaAPIException, IOException, URISyntaxException {
		if (JSON_CONFIG_CATEGORY_GUID != null) {
			return;
		}
		JSONObject result = (JSONObject) arenaAPI.apiCall("getItemCategories", null, null);
		JSONArray results = (JSONArray) result.get("results");
		for (int i = 0; i < results.size(); i++) {
			JSONObject cat = (JSONObject) results.get(i);
			categoryMap.put(cat.get("name").stringValue(), cat.get("guid").stringValue());
		}
		JSON_CONFIG_CATEGORY_GUID = categoryMap.get(JSON_CONFIG_CATEGORY);
	}

	private static void populateMarketingPartNumber(ArenaBom bom) throws ArenaAPIException, IOException, URISyntaxException {
		JSONObject args = new JSONObject();
		args.put("guid", bom.getBomGuid());
		JSONObject item = (JSONObject) arenaAPI.apiCall("getItem", args, null);
		// An item without additionalAttributes leaves the marketing number null.
		JSONArray attributes = (JSONArray) item.get("additionalAttributes");
		if (attributes == null) return;
		for (int i = 0; i < attributes.size(); i++) {
			JSONObject attribute = (JSONObject) attributes.get(i);
			JSONValue value;
			// Only a string value counts; an attribute with this name but a non-string value is
			// skipped and the search continues.
			if (attribute.get("name") != null && MARKETING_ITEM_NUMBER_ATTRIBUTE.equals(attribute.get("name").stringValue())
				&& (value = attribute.get("value")) instanceof JSONString) {
				JSONString value2 = (JSONString) value;
				bom.setMarketingPartNumber(value2.getValue());
				return;
			}
		}
	}

	// Drops the current session so the next call logs in fresh.
	private static void resetSession() {
		// Every caller here holds LOCK, which guards sessionActive.
		sessionActive = false;
		arenaAPI.clearSession();
	}
}
