/*
 * Builds the personality-record JSON for an instrument as an object with a "file" block of file
 * metadata and a "configuration" block that holds an "id" block. getJSON always builds a SHIPMENT
 * FileDescription, so on this path the serial number is always included in "id". The byte methods
 * serialise with Jackson's default pretty printer, and every method shares the one static
 * ObjectMapper.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.Model;

public class PersonalityRecordJSON {

	private static ObjectMapper mapper = new ObjectMapper();

	public static JsonNode getJSON(SFInstrument instrument) {

		ObjectNode node = mapper.createObjectNode();

		// The file type chosen here is also passed to populateConfiguration, so the metadata and
		// the id block agree on the type.
		FileDescription fd = new FileDescription(FileDescription.FileType.SHIPMENT);

		node.set("file", populateFileParameters(fd));
		node.set("configuration", populateConfiguration(instrument, fd.getType()));

		return node;
	}

	private static JsonNode populateFileParameters(FileDescription fileDescription) {

		ObjectNode fileParameters = mapper.createObjectNode();

		fileParameters.put("type", fileDescription.getType().getTypeString());
		fileParameters.put("version", fileDescription.getVersion());
		// The description's date is formatted by TimeUtils for JSON output.
		fileParameters.put("date", TimeUtils.formatInstantForJson(fileDescription.getDate()));
		fileParameters.put("bomnumber", fileDescription.getTopLevelPartNumber());
		fileParameters.put("bomrevision", fileDescription.getTopLevelPartNumberRevision());

		return fileParameters;
	}

	private static JsonNode populateIDInformation(SFInstrument instrument, FileDescription.FileType fileType) {

		ObjectNode idObject = mapper.createObjectNode();

		// The serial is added only for SHIPMENT files; other types leave it out.
		if (FileDescription.FileType.SHIPMENT.equals(fileType)) {
			idObject.put("serial", instrument.getSerialNumber());
		}
		// The model name is fixed to Model.RBRCERVATA for every instrument, not read from the
		// instrument.
		idObject.put("model", Model.RBRCERVATA.getUnicodeName());
		idObject.put("productname", instrument.getMarketingName());
		idObject.put("product", instrument.getPartNumber());
		idObject.put("firmware", instrument.getFirmwareVersion());

		return idObject;
	}

	private static JsonNode populateConfiguration(SFInstrument instrument, FileDescription.FileType fileType) {

		ObjectNode configuration = mapper.createObjectNode();

		configuration.set("id", populateIDInformation(instrument, fileType));

		return configuration;
	}

	/**
	 * Pretty printing adds indentation and line breaks to the output bytes.
	 */
	public static byte[] getJSONBytes(JsonNode jsonFile) throws JsonProcessingException {
		return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(jsonFile);
	}

	public static byte[] getJsonBytes(SFInstrument instrument) throws JsonProcessingException {
		return getJSONBytes(getJSON(instrument));
	}

}
