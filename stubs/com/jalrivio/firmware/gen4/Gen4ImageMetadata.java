/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.gen4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.version.FirmwareVersion;

/**
 * One image of a Gen4 release: the archive file holding it, its firmware type and version, and
 * the PCBAs it is for.
 */
public class Gen4ImageMetadata {

	private final String file;
	private final String fwType;
	private final FirmwareVersion version;
	private final List<PcbaEntry> pcbas;

	public Gen4ImageMetadata(String file, String fwType, FirmwareVersion version, List<PcbaEntry> pcbas) {
		this.file = file;
		this.fwType = fwType;
		this.version = version;
		this.pcbas = Collections.unmodifiableList(new ArrayList<>(pcbas));
	}

	/**
	 * Reads one entry of a description's "images" list.
	 */
	public static Gen4ImageMetadata from(JsonNode node) throws FirmwareException {
		String file = node.path("file").asText(null);
		if (file == null || file.isBlank()) {
			throw new FirmwareException("Gen4 image entry without a file name");
		}
		FirmwareVersion version;
		try {
			version = FirmwareVersion.of(node.path("version").asText(null));
		} catch (IllegalArgumentException e) {
			throw new FirmwareException("Gen4 image " + file + " has no valid version", e);
		}
		List<PcbaEntry> pcbas = new ArrayList<>();
		for (JsonNode pcba : node.path("pcbas")) {
			pcbas.add(new PcbaEntry(pcba.path("partnumber").asText(null), pcba.path("revision").asText(null)));
		}
		JsonNode type = node.path("fwtype");
		return new Gen4ImageMetadata(file, type.isMissingNode() || type.isNull() ? null : type.asText(), version, pcbas);
	}

	public String getFile() {
		return file;
	}

	public String getFwType() {
		return fwType;
	}

	public FirmwareVersion getVersion() {
		return version;
	}

	public List<PcbaEntry> getPcbas() {
		return pcbas;
	}
}
