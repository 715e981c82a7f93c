/*
 * Syncs marketing images into the local database from two sources: a local folder and the remote
 * marketing service. updateMarketing reads the stored image names once, then imports any local
 * files not yet stored. Next it fetches the service's image list, downloading and saving each name
 * missing from the snapshot. Finally it fetches the revoked list and removes the named images that
 * are in the snapshot. Each phase catches and logs its own failures, so a failed service call does
 * not stop the later phases and nothing is thrown to the caller.
 */
package com.jalrivio.ruskin.marketing;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Client to communicate with the Marketing Service.
 */
public class MarketingClient {

	private static final Logger LOG = Logger.getLogger(MarketingClient.class);

	/**
	 * Matching is by file name only. Each service entry whose name is absent from the database
	 * snapshot is downloaded and saved one at a time through installMarketingFromService.
	 */
	private static void addNewMarketingFromService(List<String> marketingInDb, List<MarketingMetadata> metadata) {

		metadata.stream().filter(Objects::nonNull).forEach(m -> LOG.info("Marketing Service - Available images: " + m.getFilename()));

		for (MarketingMetadata meta : metadata) {
			if (!marketingInDb.contains(meta.getFilename())) {
				LOG.info("Found new image: " + meta.getFilename());
				installMarketingFromService(meta);
			}
		}
	}

	/**
	 * File.listFiles returns null when the path is not a readable directory. Turning that into an
	 * empty array lets callers loop without a null check.
	 */
	private static File[] getFilesFromPath(Path path) {
		File folder = new File(FileUtilities.getAbsolutePath(path));
		File[] files = folder.listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Gets a raw image from the cloud service.
	 * @param filename filename of the image synced to the marketing service. ex: mark_10.jpg
	 * @return A byte array of the image
	 * @throws MarketingException if the image can't be retrieved from the service
	 */
	public static byte[] getRemoteImage(String filename) throws MarketingException {
		LOG.info("Downloading raw image : " + filename);
		try {
			// The URL is the endpoint plus a slash and the file name, for example ending in
			// "/mark_10.jpg". RestClient.getBytes returns null on an I/O error, so this can return
			// null instead of throwing. Only a non-2xx status becomes a MarketingException.
			return RestClient.getBytes(RBRPreferences.getMarketingEndpoint() + "/" + filename);
		} catch (RestClientException e) {
			throw new MarketingException("Failed retrieving " + filename + " from remote service", e);
		}
	}

	/**
	 * A failed download, or a DateTimeParseException from saving the service's date strings, is
	 * logged and that image is skipped. The remaining images are still processed.
	 */
	private static void installMarketingFromService(MarketingMetadata meta) {
		LOG.info("Available marketing update: " + meta.getFilename());
		try {
			byte[] rawImage = getRemoteImage(meta.getFilename());
			MarketingDao.saveMarketing(meta, rawImage);
			LOG.info("Installed image : " + meta.getFilename());
		} catch (MarketingException e) {
			LOG.error("Failed to save image " + meta.getFilename() + " : " + e.getMessage());
		} catch (DateTimeParseException e) {
			LOG.error("Failed to parse date param for " + meta.getFilename() + " : " + e.getMessage());
		}
	}

	private static List<MarketingMetadata> parseImagesResponse(String response) throws IOException {
		LOG.debug("Deserializing marketing updates response: " + response);
		// Property names are matched in any case, and unknown JSON fields are ignored, so extra
		// fields sent by the service do not make parsing fail.
		ObjectMapper mapper = new ObjectMapper()
				.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		CollectionType javaType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, MarketingMetadata.class);
		List<MarketingMetadata> metaData = mapper.readValue(response, javaType);

		LOG.debug("Deserializing marketing updates complete");
		return metaData;
	}

	/**
	 * Only revoked names already in the database snapshot are removed. A failure on one image is
	 * logged and the loop moves on to the next.
	 */
	private static void removeRevokedMarketingFromService(List<String> marketingInDb, List<MarketingMetadata> metadata) {
		metadata.stream()
		.filter(Objects::nonNull)
		.map(MarketingMetadata::getFilename)
		.filter(marketingInDb::contains)
		.forEach(fw -> {
			try {
				LOG.info("Found revoked image: " + fw);
				MarketingDao.removeImage(fw);
			} catch (MarketingException e) {
				LOG.error("Failed to remove image " + fw + " : " + e.getMessage());
			}
		});
	}

	/**
	 * Save a local marketing image to the database.
	 * @param image local image file to store
	 */
	public static void saveLocalMarketing(File image) {
		try (FileInputStream fis = new FileInputStream(image)) {
			// Read the file into a byte array
			byte[] bytes = new byte[(int) image.length()];
			fis.read(bytes);
			// Local files get fixed date strings and a fixed metadata string here; nothing is read
			// from the file itself except its name and bytes.
			MarketingMetadata marketingMetadata = new MarketingMetadata(
					image.getName(),
					"0001-01-01", // Start date
					"9999-12-31", // End date
					"File Extension: .jpg"
					);
			MarketingDao.saveMarketing(marketingMetadata, bytes);
		}
		catch (Exception e) {
			LOG.error("Failed to read file." + e.getMessage());
		}
	}

	public static void updateLocalMarketing () {
		List<String> marketingInDb = MarketingDao.getAllMarketingNames();
		LOG.debug("Checking for local images...");
		// Only files whose names are not already stored are saved; existing names are left
		// untouched.
		for (File f : getFilesFromPath(MarketingService.getLocalMarketingPath())) {
			if (!marketingInDb.contains(f.getName())) {
				LOG.info("Found new image: " + f.getName());
				saveLocalMarketing(f);
			}
		}
	}

	/**
	 * Will add and/or remove Marketing files to the current RBRfiles database
	 * @return always {@code null}
	 */
	public static IStatus updateMarketing() {
		// This snapshot is taken before updateLocalMarketing runs, so it does not include local
		// images added during this same call.
		List<String> marketingInDb = MarketingDao.getAllMarketingNames();
		LOG.debug("Checking for updated marketing images...");
		updateLocalMarketing();
		try {
			String response = RestClient.get(RBRPreferences.getMarketingEndpoint());
			// RestClient.get returns null when the host cannot be reached. Throwing an IOException
			// here sends that case to the same catch and log as other failures.
			if (response == null) {
				throw new IOException("Marketing Service is unreachable.");
			}
			List<MarketingMetadata> metadata = parseImagesResponse(response);
			addNewMarketingFromService(marketingInDb, metadata);
		}
		catch (RestClientException | IOException e) {
			LOG.error("Failed checking for new marketing updates: " + e.getMessage());
		}
		LOG.debug("Checking for revoked marketing images...");
		try {
			// The revoked list comes from the same endpoint with "?revoked=true" appended.
			String response = RestClient.get(RBRPreferences.getMarketingEndpoint() + "?revoked=true");
			if (response == null) {
				throw new IOException("Marketing Service is unreachable.");
			}
			List<MarketingMetadata> metadata = parseImagesResponse(response);
			removeRevokedMarketingFromService(marketingInDb, metadata);
		}
		catch (RestClientException | IOException e) {
			LOG.error("Failed checking for revoked marketing updates: " + e.getMessage());
		}
		return null;
	}
}
