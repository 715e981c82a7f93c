package com.jalrivio.ruskin.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Firmware Service's image list, read as FirmwareClient reads it: the description arrives as a
 * JSON string, and one that does not parse leaves only that entry without a description.
 */
class FirmwareMetadataTest {

	@Test
	void descriptionIsParsedFromItsStringForm() throws Exception {
		ObjectMapper mapper = new ObjectMapper()
				.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		String response = "[{\"Filename\":\"L2_11.70.fw\",\"notes\":\"Fixes\",\"size\":10,"
				+ "\"description\":\"{\\\"content\\\":{\\\"version\\\":\\\"11.70\\\",\\\"fwtype\\\":100}}\"},"
				+ "{\"filename\":\"broken.fw\",\"notes\":\"x\",\"description\":\"not json\"}]";
		List<FirmwareMetadata> list = mapper.readValue(response,
				mapper.getTypeFactory().constructCollectionType(ArrayList.class, FirmwareMetadata.class));

		assertEquals(2, list.size());
		assertEquals("L2_11.70.fw", list.get(0).getFilename());
		assertEquals("Fixes", list.get(0).getNotes());
		assertEquals("11.70", list.get(0).getDescription().getFirmwareVersion().toString());
		// FirmwareClient skips an entry whose description is missing rather than failing the list
		assertEquals("broken.fw", list.get(1).getFilename());
		assertNull(list.get(1).getDescription());
	}
}
