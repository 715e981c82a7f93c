package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareDao;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Service client for getting firmware images and other information from the Firmware Service.
 */
public class FirmwareClient {

    private static final Logger LOG = Logger.getLogger(FirmwareClient.class);

    static {
        // Runs once, when the class is first loaded, so the bundled firmware is in the database
        // before any other method here runs.
        loadBundledFirmware();
    }

    /**
     * Loads all of our bundled firmware into the database if isn't already present. If this is the first time Ruskin
     * has run, this will install all the firmwares that were bundled with it.  If Ruskin has already started before
     * then we'll skip over all the bundled firmware that's already installed.
     */
    private static void loadBundledFirmware() {
        LOG.info("Loading bundled firmware....");

        File firmwareDir = new File(FileUtilities.getAbsolutePath(new Path("/Firmware")));
        String[] firmwareNames = firmwareDir.list();
        // File.list returns null when the path is not a directory or on an I/O error; startup goes
        // on with no bundled firmware.
        if (firmwareNames == null) {
            LOG.error(String.format("Failed to load bundled firmware. The %s abstract pathname does not denote a "
                    + "directory, or an I/O error occurred", firmwareDir));
            return;
        }

        for (String firmwareName : firmwareNames) {
            if (ignoreFile(firmwareName)) {
                continue;
            }

            // Names already stored are skipped, which makes repeated starts cheap and avoids
            // duplicate rows.
            if (FirmwareDao.firmwareExists(firmwareName)) {
                continue;
            }

            try {
                // .bin and RBRFW4 files go through the import handler rather than being saved
                // directly as bundled images.
                if (firmwareName.endsWith(RBRFileTypeID.BIN.getExtension())
                        || firmwareName.endsWith(RBRFileTypeID.RBRFW4.getExtension())) {
                    // Check if this bundled firmware needs to be migrated/decoded
                    FirmwareImportHandler.importFile(
                            Paths.get(firmwareDir.getAbsolutePath(), firmwareName).toString());
                } else {
                    FirmwareImage image = FirmwareService.getFirmwareImageFromPath(FileUtilities.getAbsolutePath(
                            FirmwareService.getLocalFirmwarePath(firmwareName)));
                    FirmwareDao.saveBundledFirmware(firmwareName, image);
                }
            } catch (FirmwareException | IOException e) {
                LOG.error("Failed to save bundled firmware " + firmwareName, e);
            }
        }
    }

    private static boolean ignoreFile(String firmwareName) {
        // Case-insensitive match for the macOS folder metadata file.
        return firmwareName == null || firmwareName.toLowerCase().equals(".ds_store");
    }

    /**
     * Checks the Firmware Service for new firmware updates.
     *
     * @return always null
     */
    public static IStatus updateFirmware() {
        // Names of the firmware already stored in the database
        List<String> firmwareInDb = FirmwareDao.getAllFirmwareNames();

        // Firmware updates
        LOG.debug("Checking for updated firmware...");
        try {
            final String response = RestClient.get(RBRPreferences.getFirmwareServiceEndpoint());
            // A null body is treated like a network failure, so the revoked check still runs
            // afterwards.
            if (response == null) {
                throw new IOException("Firmware Service is unreachable.");
            }

            List<FirmwareMetadata> updates = parseImagesResponse(response);
            updates.stream()
                    .filter(m -> m != null)
                    .forEach(m -> LOG.info("Firmware Service - Available Firmware: " + m.getFilename()));

            for (FirmwareMetadata meta : updates) {
                // Validate firmware metadata
                if (meta == null || meta.getNotes() == null) {
                    continue;
                }

                // Firmware needing a newer Ruskin is never installed, even when it is absent from
                // the database.
                if (FirmwareService.insufficientRuskinVersion(meta.getNotes())) {
                    LOG.info(String.format("Firmware %s unsupported, skipping installation... ", meta.getFilename()));
                    continue;
                }

                // Check if firmware is already present in database, if not then install it
                if (!firmwareInDb.contains(meta.getFilename())) {
                    LOG.info("Found new firmware: " + meta.getFilename());
                    installFirmwareFromService(meta);
                }
            }
        } catch (RestClientException | IOException e) {
            LOG.error("Failed checking for firmware updates: " + e.getMessage());
        }

        LOG.debug("Checking for revoked firmware...");
        try {
            // A separate request with revoked=true; only revoked names that are also installed
            // locally are removed.
            final String response = RestClient.get(
                    RBRPreferences.getFirmwareServiceEndpoint() + "?revoked=true");
            if (response == null) {
                throw new IOException("Firmware Service is unreachable.");
            }
            List<FirmwareMetadata> updates = parseImagesResponse(response);
            updates.stream()
                    .filter(m -> m != null)
                    .map(m -> m.getFilename())
                    .filter(firmwareInDb::contains)
                    .forEach(fw -> {
                        try {
                            LOG.info("Found revoked firmware: " + fw);
                            FirmwareDao.removeFirmware(fw);
                        } catch (FirmwareException e) {
                            LOG.error("Failed to remove firmware " + fw + " : " + e.getMessage());
                        }
                    });
        } catch (RestClientException | IOException e) {
            LOG.error("Failed checking for revoked firmware: " + e.getMessage());
        }

        // Always null, as the Javadoc says; callers get no status object.
        return null;
    }

    /**
     * Gets the raw bundled firmware string (*.fw.json)
     *
     * @param key the firmware filename (*.fw).
     * @return the raw firmware image string
     */
    public static String getRawBundledFirmware(String key) {
        try (Stream<String> lines = Files.lines(new File(FileUtilities.getAbsolutePath(
                FirmwareService.getLocalFirmwarePath(key))).toPath())) {
            return lines.collect(Collectors.joining("\n"));
        } catch (IOException e) {
            LOG.error("Failed to read file : " + FirmwareService.getLocalFirmwarePath(key) + " : " + e.getMessage());
            // An unreadable file gives an empty string rather than null.
            return "";
        }
    }

    /**
     * Gets the raw firmware string (*.fw.json) from the firmware service, if it is newer than the latest installed
     * version of its type.
     *
     * @param meta the firmware metadata.
     * @return The raw firmware image string
     */
    private static String getRawFirmwareIfNewer(FirmwareMetadata meta) throws FirmwareException {
        if (meta == null || meta.getDescription() == null) {
            LOG.warn("Invalid Firmware metadata");
            return null;
        }

        final FirmwareDescription description = meta.getDescription();
        final FirmwareVersion remoteVersion = description.getFirmwareVersion();
        FirmwareVersion latest = FirmwareDao.getLatestVersion(description.getFirmwareType());
        // Downloads when no version of this type is installed or the remote one is strictly newer;
        // an equal version is skipped.
        if (latest == null || remoteVersion.compareTo(latest) > 0) {
            return getRemoteFirmware(meta.getFilename());
        }

        LOG.debug("Skipping downloading of raw firmware : " + meta.getFilename() + " : " + remoteVersion.toString());
        return null;
    }

    /**
     * Gets firmware remotely from the firmware service.
     *
     * @param filename the name of the firmware file to retrieve.
     * @return The raw firmware, as JSON string, or null if it doesn't exist.
     */
    public static String getRemoteFirmware(String filename) throws FirmwareException {
        LOG.info("Downloading raw firmware : " + filename);
        try {
            return RestClient.get(RBRPreferences.getFirmwareServiceEndpoint() + filename);
        } catch (IOException | RestClientException e) {
            throw new FirmwareException("Failed retrieving " + filename + " from remote service", e);
        }
    }

    /**
     * De-serializes the retrieved image list response
     *
     * @param response The R2 response string.
     * @return List of firmware metadata
     */
    @SuppressWarnings("boxing")
    private static List<FirmwareMetadata> parseImagesResponse(String response) throws IOException, JsonParseException,
            JsonMappingException {
        LOG.debug("Deserializing Firmware Updates Response: " + response);
        ObjectMapper mapper = new ObjectMapper()
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        CollectionType javaType = mapper.getTypeFactory().constructCollectionType(
                ArrayList.class, FirmwareMetadata.class);
        List<FirmwareMetadata> metaData = mapper.readValue(response, javaType);
        LOG.debug("Deserializing Firmware Updates complete");
        return metaData;
    }

    private static void installFirmwareFromService(FirmwareMetadata meta) {
        LOG.info("Available Firmware Updates: " + meta.getFilename());
        try {
            // Validate we have the latest raw firmware
            String rawFirmware = getRawFirmwareIfNewer(meta);
            final FirmwareDescription description = meta.getDescription();
            FirmwareDao.saveFirmware(meta.getFilename(),
                    FirmwareTypeClassifier.getFirmwareType(description),
                    FirmwareTypeClassifier.getFeFirmwareType(description),
                    description.getFirmwareVersion().toString(),
                    description.getReleaseDate(),
                    meta.getNotes(),
                    description.toJson(),
                    rawFirmware);
            LOG.info("Installed Firmware : " + meta.getFilename());
        } catch (FirmwareException e) {
            LOG.error("Failed to save firmware " + meta.getFilename() + " : " + e.getMessage());
        } catch (DateTimeParseException e) {
            LOG.error("Failed to parse date param for " + meta.getFilename() + " : " + e.getMessage());
        } catch (JsonProcessingException e) {
            LOG.error("Failed to convert metadata to JSON format: " + e.getMessage());
        }
    }

    /**
     * Static-only utility; never instantiated.
     */
    private FirmwareClient() {
    }
}
