/*
 * Holds a bill-of-materials configuration in the second JSON layout, with file, part, instrument
 * and a deployment array mapped into typed objects and only mechanical left as a raw tree. To
 * answer the same BomConfiguration queries as the first layout, getFile and getPart build the
 * first layout's File and Part from the nested objects. getConfiguration and getDeployment turn
 * the typed instrument and deployment back into Jackson trees. It always reports having a schema
 * and a pressure rating field.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * All fields are optional (nullable).
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class BomConfigurationSchema2 implements BomConfiguration {
	@JsonProperty("schema")
	private String schema;

	@JsonProperty("file")
	private FileTemplate file;

	@JsonProperty("part")

	private PartSchema2 part;

	@JsonProperty("instrument")
	private Instrument instrument;

	@JsonProperty("deployment")
	private Deployment[] deployment;

	@JsonProperty("mechanical")
	private JsonNode mechanical;

	public BomConfigurationSchema2() {
	}

	/**
	 * Parses case-insensitively and copies each field as it is, so absent sections stay null.
	 * Jackson errors from malformed input propagate.
	 */
	public BomConfigurationSchema2(byte[] template) throws JsonParseException, JsonMappingException, IOException {
		 ObjectMapper mapper = new ObjectMapper();
		mapper.configure( MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true );
		BomConfigurationSchema2 configuration = mapper.readValue(template, BomConfigurationSchema2.class);

		this.schema = configuration.getSchema();

		this.file = configuration.getFileObject();

		this.part = configuration.getPartObject();

		this.instrument = configuration.getInstrument();

		this.deployment = configuration.getDeploymentObject();
		
		this.mechanical = configuration.getMechanical();
	}

	@Override
	public double getCalibrationCoefficientForChannel(int channelIndex, String coefficientLabel) {

		// Returns 1.0 unless the channel at this index has a calibration holding the label in
		// lower or upper case.
		if (!hasCalibrationCoefficientForChannel(channelIndex, coefficientLabel))
			return 1.0d;

		ChannelTemplate channel = instrument.getChannels()[channelIndex];
		JsonNode calibration = channel.getCalibration();
		return getCalibrationCoefficient(calibration, coefficientLabel);
	}

	@Override
	public JsonNode getCalibrationForChannel(int channelIndex) {

		// Bounds are checked at both ends, so an index outside the channel array, or a missing
		// instrument or channel list, gives null.
		if (Objects.isNull(instrument) || Objects.isNull(instrument.getChannels())
				|| !(instrument.getChannels().length > channelIndex) || channelIndex<0) {
			return null;
		}

		return instrument.getChannels()[channelIndex].getCalibration();
		
	}

	@Override
	public JsonNode getConfiguration() {
		ObjectMapper mapper = new ObjectMapper();
		// A fresh mapper builds a new tree on each call, so edits to the returned tree do not
		// reach the instrument.
		return mapper.valueToTree(getInstrument());
	}

	@Override
	public JsonNode getDeployment() {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.valueToTree(getDeploymentObject());
	}

	/**
	 * Marked ignored so that Jackson does not serialize this lookup as a property named
	 * deploymentDeployment.
	 */
	@JsonIgnore
	public Deployment getDeploymentDeployment() {

		// Returns the first entry of the deployment type, or null, also when the deployment array
		// is absent.
		if (deployment == null) {
			return null;
		}
		// Each entry's type text goes through FileDescription.FileType.getTypeFromString and is
		// compared with the wanted type, and the first match wins.
		return Arrays.stream(deployment)
				.filter(d -> FileDescription.FileType.DEPLOYMENT.equals(FileDescription.FileType.getTypeFromString(d.getType())))
				.findFirst().orElse(null);
	}

	public Deployment[] getDeploymentObject() {
		return deployment;
	}

	@Override
	public File getFile() {
		// Takes type, version, date and release flag from the template, and BOM number and
		// revision from its nested part. The file section and its part must both be present.
		File file = new File();
		file.setType(this.file.getType());
		file.setVersion(this.file.getVersion());
		file.setBomNumber(this.file.getPart().getNumber());
		file.setBomRevision(this.file.getPart().getRevision());
		file.setDate(this.file.getDateTime());
		file.setReleased(this.file.isReleased());
		return file;
	}

	public FileTemplate getFileObject() {
		return file;
	}

	@JsonIgnore
	public Deployment getFactoryDeployment() {
		return Arrays.stream(deployment)
				.filter(d -> FileDescription.FileType.FACTORY.equals(FileDescription.FileType.getTypeFromString(d.getType())))
				.findFirst().orElse(null);
	}

	@Override
	public int getFirmwareType() {
		// Without a CPU PCBA the type is 0. Otherwise the firmware type text is parsed, and text
		// that is not an integer throws NumberFormatException.
		return Optional.ofNullable(instrument.getCpuPcba())
				.map(p -> Integer.parseInt(p.getFirmware().getType())).orElse(0);
	}

	public Instrument getInstrument() {
		return instrument;
	}

	@Override
	public JsonNode getMechanical() {
		return mechanical;
	}

	@Override
	public Part getPart() {

		Part part = new Part();
		part.setDescription(this.part.getDescription());
		part.setBomNumber(this.part.getPart().getNumber());
		part.setBomRevision(this.part.getPart().getRevision());
		part.setDevelopmentKit(this.part.isDevelopmentKit());
		part.setPressureRating(this.part.getPressureRating());
		part.setCustomer(this.part.getCustomer().getName());
		// Customer part number and revision are joined with no separator, so "1234" and "B" give
		// "1234B".
		part.setCustomerPart(this.part.getCustomer().getPart().getNumber() + this.part.getCustomer().getPart().getRevision());
		return part;
	}

	public PartSchema2 getPartObject() {
		return part;
	}

	@Override
	public int getPressureRating() {
		// The rating is stored as a string here. A development kit, or a value that
		// StringUtilities.isIntegerValue rejects, gives -1.
		if (!isDevelopmentKit() && StringUtilities.isIntegerValue(part.getPressureRating())) {
			return Integer.parseInt(part.getPressureRating());
		} else {
			return -1;
		}
	}

	public String getSchema() {
		return schema;
	}

	@JsonIgnore
	public Deployment getShipmentDeployment() {
		// Besides entries that map to the shipment file type, it also accepts the literal type
		// "shipping".
		return Arrays.stream(deployment).filter(d -> FileDescription.FileType.SHIPMENT.equals(FileDescription.FileType.getTypeFromString(d.getType()))
				|| "shipping".equals(d.getType())).findFirst().orElse(null);
	}

	@Override
	public String getVersion() {
		return file != null ? file.getVersion() : "2.0.0";
	}

	@Override
	public boolean hasCalibrationCoefficientForChannel(int channelIndex, String coefficientLabel) {

		if (instrument.getChannels().length <= channelIndex) {
			return false;
		}

		ChannelTemplate channel = instrument.getChannels()[channelIndex];

		if (Objects.isNull(channel.getCalibration())) {
			return false;
		}
		
		JsonNode calibration = channel.getCalibration();

		// Uses the same lower- or upper-case rule as the first layout, so mixed-case keys are not
		// matched.
		if (!calibration.has(coefficientLabel.toLowerCase()) && !calibration.has(coefficientLabel.toUpperCase())) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean hasFirmwareLock() {
		return instrument.isFwLocked();
	}

	@Override
	public boolean hasSchema() {
		return true;
	}

	@Override
	public boolean hasSchemaFieldPressureRating() {
		return true;
	}

	@JsonIgnore
	@Override
	public boolean isDevelopmentKit() {
		return part.isDevelopmentKit();
	}

}
