/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.description;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareException;

/**
 * Reads a firmware description from its JSON text (see {@link FirmwareDescription}).
 */
public final class FirmwareDescriptionParser {

	private FirmwareDescriptionParser() {
	}

	/**
	 * @param json the description's JSON text
	 * @return the description, a {@link Gen4FirmwareDescription} when it lists "images"; null for
	 *         null or blank text (a release without a description)
	 * @throws FirmwareException when the text is not a firmware description
	 */
	public static FirmwareDescription parse(String json) throws FirmwareException {
		if (json == null || json.isBlank()) {
			return null;
		}
		JsonNode root;
		try {
			root = FirmwareDescription.MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new FirmwareException("Firmware description is not valid JSON: " + e.getOriginalMessage(), e);
		}
		if (root == null || !root.isObject()) {
			throw new FirmwareException("Firmware description is not a JSON object");
		}
		if (root.has("images")) {
			return new Gen4FirmwareDescription(root);
		}
		return new FirmwareDescription(root);
	}
}
