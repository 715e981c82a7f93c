/*
 * Holds a bill-of-materials configuration in the first JSON layout. File and part are typed, while
 * the configuration, deployment and mechanical sections stay as raw Jackson trees that the queries
 * walk directly. Where the pressure rating comes from depends on the file version: files newer
 * than 1.0.2 carry it in the part section, and older files have it parsed from pressure channel
 * sensor types. Calibration and firmware queries need the configuration section, and version
 * checks need the file section.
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
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.io.IOException;
import java.util.Objects;

/**
 * All fields are optional (nullable).
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class BomConfigurationSchema1 implements BomConfiguration{

	@JsonProperty("file")
	private File file;

	@JsonProperty("part")
	private Part part;

	@JsonProperty("deployment")
	private JsonNode deployment;

	@JsonProperty("configuration")
	private JsonNode configuration;

	@JsonProperty("mechanical")
	private JsonNode mechanical;
	
	public BomConfigurationSchema1() {}

	/**
	 * Parses into a temporary instance with case-insensitive property matching, then copies its
	 * fields. Deployment and mechanical turn a JSON null into a Java null, and Jackson errors from
	 * malformed input propagate.
	 */
	public BomConfigurationSchema1(byte[] template) throws JsonParseException, JsonMappingException, IOException {
		 ObjectMapper mapper = new ObjectMapper();
		mapper.configure( MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true );
		BomConfigurationSchema1 configuration = mapper.readValue(template, BomConfigurationSchema1.class);
		
		this.file = configuration.getFile();
		this.part = configuration.getPart();
		this.deployment = normalizeNullNode(configuration.getDeployment());
		this.configuration = configuration.getConfiguration();
		this.mechanical = normalizeNullNode(configuration.getMechanical());
	}

	/**
	 * Only the file section is checked, so a missing file passes without error.
	 */
	public void checkConsistancy() throws Exception {
		if(file != null) {
			file.checkConsistancy();
		}		
	}

	@Override
	public double getCalibrationCoefficientForChannel(int channelIndex, String coefficientLabel) {
		// The guard confirms that the channel array, the entry at this index and the label all
		// exist, so the lookups below cannot return null. If any of them is missing, the result is
		// 1.0.
		if (!hasCalibrationCoefficientForChannel(channelIndex, coefficientLabel))
			return 1.0d;
		
		JsonNode channel = configuration.get("channel").get(channelIndex);
		JsonNode calibration = channel.get("calibration");
		return getCalibrationCoefficient(calibration, coefficientLabel);
	}

	@Override
	public JsonNode getCalibrationForChannel(int channelIndex) {

		// JsonNode.get(int) gives null for an index out of range, so an absent array entry or
		// calibration comes back as null.
		if (Objects.isNull(configuration) || !configuration.has("channel")) {
			return null;
		}

		JsonNode channel = configuration.get("channel").get(channelIndex);
		return Objects.isNull(channel) ? null : channel.get("calibration");
	}

	@Override
	public JsonNode getConfiguration() {
		return configuration;
	}

	@Override
	public JsonNode getDeployment() {
		return deployment;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public int getFirmwareType() {
		// Reads id.fwtype, and asInt gives 0 when that value is text that is not a number.
		return configuration.get("id").get("fwtype").asInt();
	}

	@Override
	public JsonNode getMechanical() {
		return mechanical;
	}

	@Override
	public Part getPart() {
		return part;
	}
	@Override
	public String getVersion() {
		return file != null ? file.getVersion() : "2.0.0";
	}

	@Override
	public boolean hasCalibrationCoefficientForChannel(int channelIndex, String coefficientLabel) {
		if (!configuration.has("channel")) {
			return false;
		}

		JsonNode channel = configuration.get("channel").get(channelIndex);
		
		if (Objects.isNull(channel)) {
			return false;
		}
		
		JsonNode calibration = channel.get("calibration");
		
		if (Objects.isNull(calibration)) {
			return false;
		}

		// The label is tried only in all-lower and all-upper case, so label "c0" matches key "c0"
		// or "C0" but not a mixed-case key.
		if (!calibration.has(coefficientLabel.toLowerCase()) && !calibration.has(coefficientLabel.toUpperCase())) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean hasFirmwareLock() {
		// True only when id.fwlock reads "on" in any letter case.
		return configuration.get("id").get("fwlock").asText().equalsIgnoreCase("on");
	}

	@Override
	public boolean hasSchemaFieldPressureRating() {
		// Numeric comparison of version components, so "1.0.10" is newer than "1.0.2"; requires a
		// non-null file.
		if (compareVersions("1.0.2", file.getVersion()) < 0) {
			return true;
		}
		return false;
	}

	@JsonIgnore
	@Override
	public boolean isDevelopmentKit() {
		// The version check runs first and short-circuits, so part is never read for older files
		// and they are never development kits.
		return (hasSchemaFieldPressureRating() && part.isDevelopmentKit());
	}

	public boolean isPressureRatingMissing() {
		return (part.isPressureRatingMissing());
	}

	/**
	 * Compares dot-separated parts as integers and pads the shorter string with zeros, so "1.0"
	 * equals "1.0.0". If a part reached before any difference is not a number, it falls back to
	 * string order of the whole strings; for example, "1.0.2" against "1.0.x" compares '2' with
	 * 'x'.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		try {
			for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
				int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
				int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
				if (va != vb) {
					return Integer.compare(va, vb);
				}
			}
			return 0;
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private static JsonNode normalizeNullNode(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		return node;
	}

	public void setConfiguration(JsonNode configuration) {
		this.configuration = configuration;
	}
	public void setDeployment(JsonNode deployment) {
		this.deployment = deployment;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setMechanical(JsonNode mechanical) {
		this.mechanical = mechanical;
	}
	public void setPart(Part part) {
		this.part = part;
	}

	@Override
	public int getPressureRating() {
		
		// The order matters: a development kit gives -1, newer files read the part section, and
		// older files scan the channels.
		if (isDevelopmentKit()) {
			return -1;
		} else if (hasSchemaFieldPressureRating()) {
			return getPressureRatingFromPartSection();

		} else {
			return getPressureRatingFromConfigurationChannels();

		}
	}

	@Override
	public boolean hasSchema() {
		return false;
	}

	private int getPressureRatingFromConfigurationChannels() {
	
		if (!configuration.has("channel")) {
			return -1;
		}
		
		JsonNode channels = configuration.get("channel");
		// Channels are scanned in array order. Only those whose type maps to a pressure channel
		// and that carry a sensortype are tried.
		for (JsonNode channel : channels) {
			String channelKey = channel.get("type").asText();
			
			if (L2ChannelKeyEnum.get(channelKey).isPressureChannel()) {
				if (channel.has("sensortype")) {
					String sensorType = channel.get("sensortype").asText();
					// Keeps digits only, so "P-750" gives "750" and "50dbar"
					// gives 50; the first pressure channel with a parsable rating wins.
					String rating = sensorType.replaceAll("[^\\d]", "");
					try {
						// A sensortype with no digits leaves an empty string, and a digit run too
						// long for an int also fails to parse; either way the scan moves on to the
						// next channel.
						return Integer.parseInt(rating);
					} catch (NumberFormatException e) {
						// No pressure rating found
					}
				}
			}
		}
		return -1;		
	}	

	private int getPressureRatingFromPartSection() {
		// Repeats the version check, so a direct call on an older file gives -1.
		if (hasSchemaFieldPressureRating()) {
			return part.getPressureRating();
		} else {
			return -1;
		}
		
	}
}
