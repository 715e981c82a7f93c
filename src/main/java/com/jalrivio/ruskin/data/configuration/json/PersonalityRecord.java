/*
 * A thin front for personality-record output: the JSON and its bytes come from
 * PersonalityRecordJSON, and the PDF is rendered from that JSON together with the current
 * technician's user name taken from RuntimeOptions.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.pdf.PersonalityRecordPdf;

import java.io.IOException;

public class PersonalityRecord {

	public static JsonNode getJson(SFInstrument instrument) {
		return PersonalityRecordJSON.getJSON(instrument);
	}

	public static byte[] getJsonBytes(SFInstrument instrument) throws JsonProcessingException {
		return PersonalityRecordJSON.getJsonBytes(instrument);
	}

	public static byte[] getPdfBytes(SFInstrument instrument) throws IOException {
		return PersonalityRecordPdf.getBytes(getJson(instrument), RuntimeOptions.getTechnician().getUserName());
	}
}
