/*
 * Reads an RBRFW4 zip archive in one pass, taking the metadata JSON, the change notes and every
 * file under images/. It then builds a FirmwareMeta and saves or updates it through
 * FirmwareService, along with the whole archive as text and the image bytes keyed by name.
 * Failures are logged and reported as a null result.
 */
package com.jalrivio.ruskin.firmware;

import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * Utility for opening a firmware RBRFW4 file.
 */
public class Rbrfw4Extractor {
	private static final Logger LOG = Logger.getLogger(Rbrfw4Extractor.class);
	private static final String METADATA = "meta.json";
	private static final String NOTES = "CHANGES.md";
	private static final String IMAGES = "images/";

	/**
	 * Only I/O and firmware errors are caught and give null; other exceptions propagate. An
	 * archive without a meta.json entry passes null metadata to FirmwareMeta.from.
	 */
	public static FirmwareMeta extract(String filePath) {
		File zippedFile = new File(filePath);
		String name = zippedFile.getName();
		String notes = null;
		FirmwareDescription metadata = null;
		Map<String, byte[]> firmwareMap = new HashMap<>();
		try (FileInputStream fileIn = new FileInputStream(zippedFile);
			 ZipInputStream zipIn = new ZipInputStream(fileIn)) {
			// Process each extracted entry
			for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
				byte[] bytesRead = FileUtilities.extractBytes(zipIn);
				// ISO_8859_1 maps each byte to exactly one char, so no byte is rejected or
				// altered.
				String data = new String(bytesRead, StandardCharsets.ISO_8859_1);
				String entryName = entry.getName();
				// Names are matched by substring in this order, so nested paths match, and a name
				// containing both meta.json and images/ counts as metadata.
				if (entryName.contains(METADATA)) {
					metadata = FirmwareDescriptionParser.parse(data);
				} else if (entryName.contains(NOTES)) {
					notes = data;
				} else if (entryName.contains(IMAGES)) {
					String imageName = getImageName(entryName);
					// The images/ directory entry yields an empty name and is skipped; a repeated
					// image name overwrites the earlier bytes.
					if (!imageName.trim().isBlank()) {
						firmwareMap.put(imageName, bytesRead);
					}
				}
			}
			FirmwareMeta meta = FirmwareMeta.from(name, metadata, notes);
			// The archive is read a second time, in full, for the stored raw copy.
			String raw = new String(Files.readAllBytes(zippedFile.toPath()), StandardCharsets.ISO_8859_1);
			// Existence is keyed by the archive's file name, not its full path.
			if (FirmwareService.firmwareExists(name)) {
				FirmwareService.updateFirmware(meta, raw, firmwareMap);
			} else {
				FirmwareService.saveFirmware(meta, raw, firmwareMap);
			}
			return meta;
		} catch (IOException e) {
			LOG.error(String.format("I/O error while extracting firmware file [%s]: %s", filePath, e.getMessage()));
		} catch (FirmwareException e) {
			LOG.error(String.format("Firmware processing error for file [%s]: %s", filePath, e.getMessage()));
		}
		return null;
	}

	/**
	 * Returns the text after the first images/, so a/images/b.bin gives b.bin; a path without
	 * images/ gives an empty string.
	 */
	private static String getImageName(String folderPath){
		int i = folderPath.indexOf(IMAGES);
		if(i < 0) return "";
		return folderPath.substring(i + IMAGES.length());
	}
}
