/*
 * Fetches a part's bill of materials from Arena, finds the BOM item that belongs to the "JSON
 * Configuration" item category, and downloads that item's configuration file and can-act-as file
 * as raw bytes. getBom logs in, runs the populate steps in a fixed order (category guids, the
 * part's guid, its BOM items, the matching configuration item, the file contents), logs out and
 * caches the filled BOM under the part number. getConfigurationFile and getCanActAsFile turn the
 * cached bytes into objects with a case-insensitive Jackson mapper. Category guids and the list of
 * configuration item guids live in static fields and are reused by later lookups.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.credentials.ArenaCredentials;
import com.jalrivio.ruskin.data.arena.ArenaAPI;
import com.jalrivio.ruskin.data.arena.ArenaAPIException;
import com.jalrivio.ruskin.data.arena.ArenaBom;
import com.jalrivio.ruskin.data.arena.json.JSONArray;
import com.jalrivio.ruskin.data.arena.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Looks up JSON configuration files for a part number in Arena and caches the parsed BOM per part
 * number. All state is static and shared, and the current BOM is held in one static field while it
 * is being filled, so calls to getBom are serialized.
 */
public class ArenaManager {
    private static final Logger LOG = Logger.getLogger(ArenaManager.class);
    /**
     * Item category name to guid, filled by populateJsonItemCategoryGuid; only the "JSON
     * Configuration" entry is read back.
     */
    private static Map<String, String> categoryMap = new HashMap<String, String>();
    /**
     * File category name to guid, filled by populateJsonFileCategoryGuid; two entries are read
     * back from it.
     */
    private static Map<String, String> fileCategoryMap = new HashMap<String, String>();
    /**
     * These guids stay null until their category lookup runs; once one is set, its lookup is
     * skipped for the rest of the process.
     */
    private static String JSON_CONFIG_CATEGORY_GUID = null;
    private static String JSON_CONFIG_FILE_CATEGORY_GUID = null;
    private static String JSON_CAN_ACT_AS_FILE_CATEGORY_GUID = null;
    private static final String JSON_CONFIG_CATEGORY = "JSON Configuration";
    private static final String JSON_CONFIG_FILE_CATEGORY = "JSON Configuration File";
    private static final String JSON_CAN_ACT_AS_FILE_CATEGORY = "JSON Canactas File";
    /**
     * Holds only lookups that populateBom finished without throwing; purgeCache empties it.
     */
    private static final ConcurrentHashMap<String, ArenaBom>  bomCache = new ConcurrentHashMap<>();

    /**
     * The BOM being filled: every populate method reads and writes this field instead of taking a
     * parameter.
     */
    private static ArenaBom bom;
    private static final ArenaAPI arenaAPI = new ArenaAPI();
    /**
     * Guids of items in the JSON Configuration category, appended in pages of up to 100 and kept
     * between lookups, so later parts search the guids already fetched first.
     */
    private static ArrayList<String> JSON_GUIDs = new ArrayList<String>();

    /**
     * A failed lookup is not cached: Arena errors are reported inside populateBom and rethrown as
     * an IOException, so later calls retry.
     */
    public static synchronized ArenaBom getBom(String partNumber) throws IOException {
        if(bomCache.containsKey(partNumber)){
            return bomCache.get(partNumber);
        }
        ArenaCredentials credentials = new ArenaCredentials();
        arenaAPI.url = credentials.getServer();

        // A new object each time, so BOM objects already in the cache are never changed by a later
        // lookup.
        bom = new ArenaBom();
        bom.setPartNumber(partNumber);
        populateBom();
        // Reached only when populateBom returns normally; when it throws an IOException the part
        // is not cached.
        bomCache.put(partNumber, bom);
        return bom;
    }

    /**
     * Parses the can-act-as bytes, then adds the part's own configuration file first (even when it
     * is null), then one configuration file for each listed product that has one. Each
     * getConfigurationFile call goes through getBom, so every uncached product costs another Arena
     * login and lookup.
     */
    public static CanActAsFile getCanActAsFile(String partNumber) throws IOException {
        ArenaBom bom = getBom(partNumber);
        if (bom == null || bom.getCanActAsFile() == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        CanActAsFile file = mapper.readValue(bom.getCanActAsFile(), CanActAsFile.class);
        file.addConfigurationFile(getConfigurationFile(partNumber));

        for (String part : file.getProducts()) {
            ConfigurationFile configurationFile = getConfigurationFile(part);

            if (configurationFile != null) {
                file.addConfigurationFile(configurationFile);
            }
        }

        return file;
    }

    public static ConfigurationFile getConfigurationFile(String partNumber) throws IOException {
        ArenaBom bom = getBom(partNumber);
        if (bom == null || bom.getConfigurationFile() == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        return mapper.readValue(bom.getConfigurationFile(), ConfigurationFile.class);
    }

    /**
     * Compares only from newCategoryOffset onward, so after a new page is fetched only the new
     * guids are checked. Example: with 100 guids already checked and 100 more appended, offset 100
     * checks indices 100 to 199.
     */
    private static boolean isJsonFileGuid(String guid, int newCategoryOffset) {
        for (int j = newCategoryOffset; j < JSON_GUIDs.size(); ++j) {
            if (guid.equals(JSON_GUIDs.get(j))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true or throws; populateBom therefore sees loggedIn false only when login itself
     * failed.
     */
    private static boolean login() throws ArenaAPIException, IOException, URISyntaxException {
        ArenaCredentials credentials = new ArenaCredentials();
        arenaAPI.url = credentials.getServer();
        JSONObject args =  new JSONObject();
        args.put("email", credentials.getUser());
        args.put("password", credentials.getPass());

        arenaAPI.apiCall("login", null, args);
        return true;
    }

    /**
     * The order matters: the item category guid is needed by populateJsonGuids, the file category
     * guids by populateConfigurationFile, the part's guid by populateBOMObjects, and the BOM items
     * by the configuration item search.
     */
    private static void populateBom() throws IOException {
    	boolean loggedIn = false;
        try {
        	loggedIn = login();

            if(loggedIn) {
                populateJsonItemCategoryGuid();
                populateJsonFileCategoryGuid();
                populateBomGuid();
                populateBOMObjects();
                populateConfigurationFileGuid();
                populateConfigurationFile();
            }
        } 
        catch (ArenaAPIException e) {
            // The Arena error is passed to showResult and then rethrown as an IOException, so
            // getBom does not cache the part.
            arenaAPI.showResult(e.getMessage(), e.statusCode, e.errors, null);
            throw new IOException(e.getMessage(), e);
        }
        catch (URISyntaxException e) {
            // Here the error is only logged; populateBom returns normally and getBom caches
            // whatever was filled before the failure.
            LOG.error(e.getMessage());
        }
        finally {
            // Runs whenever login succeeded, even if a later step threw. Logout errors are logged
            // or dropped, so they never replace the exception already on its way out.
            if (loggedIn) {
                try {
                    arenaAPI.apiCall("logout", null, null);
                } 
                catch (ArenaAPIException e) {
                } 
                catch (IOException e1) {
                    LOG.error(e1.getMessage());
                }
                catch (URISyntaxException e1) {
                    LOG.error(e1.getMessage());
                }
            }
        }
    }

    /**
     * Takes the guid and revision from the first item returned for the BOM's part number. No match
     * throws an IOException, which passes the ArenaAPIException handler, so the part is not
     * cached.
     */
    private static void populateBomGuid() throws ArenaAPIException, IOException, URISyntaxException {
        JSONObject item = new JSONObject();
        item.put("number", bom.getBomPartNumber());
        JSONObject result = (JSONObject) arenaAPI.apiCall("getItems", item, null);
        JSONArray results = (JSONArray) result.get("results");

        if (results.size() > 0) {
            JSONObject cat = (JSONObject) results.get(0);
            bom.setBomGuid(cat.get("guid").stringValue());
            bom.setBomRevision(cat.get("revisionNumber").stringValue());
        }
        else {
            throw new IOException("Part " + bom.getBomPartNumber() + " could not be found");
        }
    }

    private static void populateBOMObjects() throws ArenaAPIException, IOException, URISyntaxException {
        JSONObject args = new JSONObject();
        args.put("guid", bom.getBomGuid());
        JSONObject bomObject = (JSONObject) arenaAPI.apiCall("getItemBOM", args, null);
        bom.setBomItems((JSONArray) bomObject.get("results"));
    }

    /**
     * With no configuration item found, both file contents stay null, and the two public getters
     * then return null.
     */
    private static void populateConfigurationFile() throws ArenaAPIException, IOException, URISyntaxException {
        if (bom.getConfigurationGuid() == null)
            return;

        JSONObject args = new JSONObject();
        args.put("guid", bom.getConfigurationGuid());
        JSONObject result = (JSONObject) arenaAPI.apiCall("getItemFiles", args, null);
        JSONArray results = (JSONArray) result.get("results");
        for (int i = 0; i < results.size(); ++i) {
            JSONObject file = (JSONObject) results.get(i);
            String guid = file.get("file").get("category").get("guid").stringValue();
            // A file whose category matches neither guid is skipped. If several files match one
            // category, the last one read wins. The same args object is reused, and each put
            // replaces the previous "fileguid".
            if(guid.equals(JSON_CONFIG_FILE_CATEGORY_GUID)){
                args.put("fileguid", file.get("guid").stringValue());
                bom.setConfigurationFile((byte[]) arenaAPI.apiCall("getItemFileContent", args, null));
                LOG.info("Using JSON file : " + file.get("file").get("number").stringValue());
            }else if(guid.equals(JSON_CAN_ACT_AS_FILE_CATEGORY_GUID)){
                args.put("fileguid", file.get("guid").stringValue());
                bom.setCanActAsFile((byte[]) arenaAPI.apiCall("getItemFileContent", args, null));
                LOG.info("Using JSON file : " + file.get("file").get("number").stringValue());
            }
            
        }
    }

    /**
     * Alternates between searching and fetching. Example with 250 category items and no match: the
     * first fetch gives 100 guids and indices 0 to 99 are searched; the next fetch gives 200 and
     * 100 to 199 are searched; the next gives 250 and 200 to 249 are searched. The last fetch adds
     * nothing, so the size is no longer greater and the loop stops.
     */
    private static void populateConfigurationFileGuid() throws ArenaAPIException, IOException, URISyntaxException {
        int lastGuidListSize = 0;
        // Only fetches when nothing is cached yet. Guids left from earlier lookups are searched
        // from offset 0 before more pages are requested.
        if (JSON_GUIDs.isEmpty())
            populateJsonGuids();

        while (!JSON_GUIDs.isEmpty()) {
            if (JSON_GUIDs.size() > lastGuidListSize) {
                populateConfigurationFileGuid(lastGuidListSize);

                if (bom.getConfigurationGuid() != null)
                    break;

                lastGuidListSize = JSON_GUIDs.size();
                populateJsonGuids();
            } else {
                break;
            }
        }

        if (bom.getConfigurationGuid() == null)
            LOG.error("There is no JSON file associated with part number " + bom.getBomPartNumber());
    }

    /**
     * The first BOM item whose item guid appears among the guids from the offset onward is taken.
     */
    private static void populateConfigurationFileGuid(int newCategoryOffset) throws ArenaAPIException, IOException, URISyntaxException {
        for (int i = 0; i < bom.getBomItems().size(); ++i) {
            JSONObject wol = (JSONObject) bom.getBomItems().get(i);
            String guid = wol.get("item").get("guid").stringValue();
            if (isJsonFileGuid(guid, newCategoryOffset)) {
                bom.setConfigurationGuid(guid);
                break;
            }
        }
    }

    /**
     * Lists every file category and picks out two names. A name Arena does not return leaves its
     * guid null, so no file can match it.
     */
    private static void populateJsonFileCategoryGuid() throws ArenaAPIException, IOException, URISyntaxException {
        if (JSON_CONFIG_FILE_CATEGORY_GUID != null)
            return;

        JSONObject result = (JSONObject) arenaAPI.apiCall("getFileCategories", null, null);
        JSONArray results = (JSONArray) result.get("results");

        for (int i = 0; i < results.size(); ++i) {
            JSONObject cat = (JSONObject) results.get(i);
            fileCategoryMap.put(cat.get("name").stringValue(), cat.get("guid").stringValue());
        }

        JSON_CONFIG_FILE_CATEGORY_GUID = fileCategoryMap.get(JSON_CONFIG_FILE_CATEGORY);
        JSON_CAN_ACT_AS_FILE_CATEGORY_GUID = fileCategoryMap.get(JSON_CAN_ACT_AS_FILE_CATEGORY);
    }

    /**
     * The offset equals the current list size, so each call requests the next page of up to 100
     * items, filtered by the item category guid that populateJsonItemCategoryGuid set earlier.
     */
    private static void populateJsonGuids() throws ArenaAPIException, IOException, URISyntaxException {
        JSONObject item = new JSONObject();
        item.put("category.guid", JSON_CONFIG_CATEGORY_GUID);

        item.put("offset", JSON_GUIDs.size());
        item.put("limit", 100.0);
        JSONObject result = (JSONObject) arenaAPI.apiCall("getItems", item, null);
        JSONArray objects = (JSONArray) result.get("results");

        for (int i = 0; i < objects.size(); ++i) {
            JSONObject categoryObject = (JSONObject) objects.get(i);
            JSON_GUIDs.add(categoryObject.get("guid").stringValue());
        }
    }

    /**
     * If Arena has no "JSON Configuration" category, the guid stays null and the lookup runs again
     * on the next uncached part.
     */
    private static void populateJsonItemCategoryGuid() throws ArenaAPIException, IOException, URISyntaxException {
        if (JSON_CONFIG_CATEGORY_GUID != null)
            return;

        JSONObject result = (JSONObject) arenaAPI.apiCall("getItemCategories", null, null);
        JSONArray results = (JSONArray) result.get("results");
        for (int i = 0; i < results.size(); ++i) {
            JSONObject cat = (JSONObject) results.get(i);
            categoryMap.put(cat.get("name").stringValue(), cat.get("guid").stringValue());
        }
        JSON_CONFIG_CATEGORY_GUID = categoryMap.get(JSON_CONFIG_CATEGORY);
    }

    /**
     * Clears only the BOM cache. Category guids and the fetched configuration item guids stay, so
     * the next lookup skips those steps.
     */
    public void purgeCache() {
       bomCache.clear();
    }
}
