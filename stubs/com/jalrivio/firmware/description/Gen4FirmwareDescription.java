/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.description;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.gen4.Gen4ImageMetadata;

/**
 * The description of a Gen4 (.rbrfw4) release: besides the common description it lists the images
 * in the archive and the PCBAs each is for:
 *
 * <pre>
 * "images": [{"file": "cpu.bin", "fwtype": "130", "version": "1.0.2",
 *             "pcbas": [{"partnumber": "0006123", "revision": "C"}]}]
 * </pre>
 */
public class Gen4FirmwareDescription extends FirmwareDescription {

	private final List<Gen4ImageMetadata> images;

	Gen4FirmwareDescription(JsonNode root) throws FirmwareException {
		super(root);
		List<Gen4ImageMetadata> list = new ArrayList<>();
		for (JsonNode image : root.path("images")) {
			list.add(Gen4ImageMetadata.from(image));
		}
		this.images = Collections.unmodifiableList(list);
	}

	public List<Gen4ImageMetadata> getImages() {
		return images;
	}

	@Override
	public boolean hasPcbaTargets() {
		return images.stream().anyMatch(image -> !image.getPcbas().isEmpty());
	}
}
