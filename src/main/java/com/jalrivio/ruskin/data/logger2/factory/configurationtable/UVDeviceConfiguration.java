/*
 * Holds a UV device's configuration as four sections keyed by the type codes 17 to 20, and moves
 * them between binary arrays, nested maps and JSON trees. The constructor fills every section from
 * the default UV device's configuration map through set, which merges each inner map into the
 * matching section. setBytes replaces a section only when its data passes a CRC16-CCITT check, and
 * getBytes returns each section's bytes; clone copies through this pair. The other accessors
 * forward to one section: LED commands and baud to 17, translator commands to 18, power delays to
 * 19, and flags and thresholds to 20.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.factory.product.component.Device;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class UVDeviceConfiguration implements Configuration {
	private static final Logger LOG = Logger.getLogger(UVDeviceConfiguration.class); 
	

	/**
	 * The byte is read as unsigned before the lookup, so a byte of 0xFF looks up device 255 rather
	 * than -1.
	 */
	public static String getDeviceName(byte value) {
			return Device.get(Byte.toUnsignedInt(value)).getName();
			
	}
	
	/**
	 * Controller section, type 17. Like the other three section fields, it is replaced by a new
	 * object on a valid setBytes and is otherwise changed in place.
	 */
	private UVDeviceControllerConfiguration configuration = new UVDeviceControllerConfiguration();

	private UVDeviceTranslatorConfiguration translator = new UVDeviceTranslatorConfiguration();
	private UVDeviceUserConfiguration powerDelay = new UVDeviceUserConfiguration();
	private UVDeviceSpecificConfiguration parametersTable = new UVDeviceSpecificConfiguration();

	/**
	 * Field initializers run before this body, so set merges the device defaults into four freshly
	 * built sections rather than into null fields.
	 */
	public UVDeviceConfiguration() {
		set(Device.getUvDevice().getConfiguration());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each of the four sections is copied through its bytes, so the copy holds its own section
		// objects and changes made through one are not seen by the other.
		UVDeviceConfiguration table = (UVDeviceConfiguration) super.clone();
		// Each section is replaced only if its bytes pass the CRC check in setBytes. A section
		// whose bytes fail that check keeps the reference that super.clone shared with the
		// original.
		for (int type = 17; type <= 20; type++) {
			table.setBytes(getBytes(type), type);
		}
		return table;
	}

	@Override
	public UVDeviceConfiguration copy() {
		try {
			return (UVDeviceConfiguration) clone();
		} catch (CloneNotSupportedException e) {
			// Wraps the checked exception so that copy can be called without a throws clause.
			throw new RuntimeException(e.getMessage(),e);
		}
	}

	@Override
	public boolean equals(Object o) {
		// getClass is compared rather than instanceof, so a subclass instance never equals this
		// class. hashCode hashes the same four fields, which keeps the equals and hashCode
		// contract.
		if ((o == null) || (this.getClass() != o.getClass())) {
			return false;
		}
		UVDeviceConfiguration other = (UVDeviceConfiguration) o;
		return Objects.equals(configuration, other.configuration) && 
			Objects.equals(translator, other.translator) &&
			Objects.equals(powerDelay, other.powerDelay) &&
			Objects.equals(parametersTable, other.parametersTable);
	}
	
	public int getBaud() {
		return configuration.getBaud();
	}

	@Override
	public char[] getBytes(int type) {
		// An unknown type code yields an empty array, never null, so callers such as clone can
		// pass the result straight to setBytes.
		switch (type) {
			case 17:
				return this.configuration.toBytes();
			case 18:
				return this.translator.toBytes();
			case 19:
				return this.powerDelay.toBytes();
			case 20:
				return this.parametersTable.toBytes();

			default:
				return new char[0];

		}
	}

	public int getDeviceCode() {
		return configuration.getDeviceCode();
	}

	public int getFlags() {
		return parametersTable.getFlags();
	}

	@Override
	public int hashCode() {
		return Objects.hash(configuration, translator, powerDelay, parametersTable);
	}
	
	
	@Override
	public void set(Map<String, Object> map) {
		// Every value must itself be a map, or the unchecked cast fails with ClassCastException.
		// Every key must parse as an integer, or parseInt throws NumberFormatException. Codes
		// other than 17 to 20 are skipped. Sections are updated in place, so keys absent from the
		// map keep their old values.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> values = (Map<String, Object>) e.getValue();
			switch (Integer.parseInt(e.getKey())) {
				case 17:
					this.configuration.update(values);
					break;
				case 18:
					this.translator.update(values);
					break;
				case 19:
					this.powerDelay.update(values);
					break;
				case 20:
					parametersTable.update(values);
					break;
				
				default:
					break;
			}
		}

	}

	private void setDeviceConfigurationBytes(char[] data) {
		// On a failed check the method returns silently, so the previous section stays in use and
		// the caller is not told.
		if (!CRC16CCITT.hasValidCRC(data)) {
			return;
		}
		// The last two characters hold the CRC and are dropped before parsing. For example, a
		// 34-character block passes 32 characters to the section constructor.
		this.configuration = new UVDeviceControllerConfiguration(Arrays.copyOf(data, data.length - 2));
		LOG.debug("\r\n" + configuration.toString()); 
	}

	private void setDeviceTranslatorBytes(char[] data) {
		if (!CRC16CCITT.hasValidCRC(data)) {
			return;
		}
		this.translator = new UVDeviceTranslatorConfiguration(Arrays.copyOf(data, data.length - 2));
		LOG.debug("\r\n" + translator.toString()); 
	}

	private void setDevicePowerDelayBytes(char[] data) {
		if (!CRC16CCITT.hasValidCRC(data)) {
			return;
		}
		this.powerDelay = new UVDeviceUserConfiguration(Arrays.copyOf(data, data.length - 2));
		LOG.debug("\r\n" + powerDelay.toString());
	}
	
	private void setSystemParameterBytes(char[] data) {
		if (!CRC16CCITT.hasValidCRC(data)) {
			return;
		}
		this.parametersTable = new UVDeviceSpecificConfiguration(Arrays.copyOf(data, data.length - 2));
		LOG.debug("\r\n" + parametersTable.toString());
	}

	@Override
	public void setBytes(char[] data, int type) {
		// Unknown type codes are ignored, matching set and getBytes, which also handle only 17 to
		// 20.
		switch (type) {

			case 17:
				this.setDeviceConfigurationBytes(data);
				break;
			case 18:
				this.setDeviceTranslatorBytes(data);
				break;
			case 19:
				this.setDevicePowerDelayBytes(data);
				break;
			case 20:
				this.setSystemParameterBytes(data);
				break;

			default:
				break;
		}

	}

	/**
	 * Returns whatever the translator section reports for the add.
	 */
	public boolean addTranslatorCommand(byte code, byte index, String command) {
		return translator.addCommand(code, index, command);
	}
	/**
	 * Changes the translator section in place.
	 */
	public boolean addTranslatorCommand(UVDeviceTranslatorCommand command) {
		return translator.addCommand(command);
	}

	public void clearTranslatorCommands() {
		translator.clearCommands();
	}

	/**
	 * Removes the command from the translator section in place and returns that section's result.
	 */
	public boolean removeTranslatorCommand(UVDeviceTranslatorCommand command) {
		return translator.removeCommand(command);
	}

	/**
	 * Returns the same list as getCommands.
	 */
	public List<UVDeviceTranslatorCommand> getTranslatorCommands() {
		return translator.getCommands();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each section's text is followed by a newline, in the order 17, 18, 19, 20.
		if (this.configuration != null) {
			sb.append(configuration.toString()).append("\n");
		}

		if (this.translator != null) {
			sb.append(translator.toString()).append("\n");
		}
		if (this.powerDelay != null) {
			sb.append(powerDelay.toString()).append("\n");
		}
		if (this.parametersTable != null) {
			sb.append(parametersTable.toString()).append("\n");
		}
		return sb.toString();
	}

	public boolean hasPowerDelaySettings() {
		// Every assignment to powerDelay in this class stores a newly built object, so an instance
		// built here returns true.
		if (this.powerDelay != null) {
			return true;
		}
		return false;
	}

	public boolean hasSystemSettings() {
		if (this.parametersTable != null) {
			return true;
		}
		return false;
	}

	public void setBaud(int baud) {
		// Changes the controller section in place. A later valid setBytes for type 17 replaces the
		// whole section, including this value.
		this.configuration.setBaud(baud);
	}

	public void setDeviceId(byte deviceId) {
		this.configuration.setDeviceId(deviceId);
	}

	public void setFlags(int flags) {
		this.parametersTable.setFlags(flags);
	}

	public void setPowerOnDelay(int delay) {
		// Checks for support.
		if (hasPowerDelaySettings()) {
			powerDelay.setPowerOnDelay(delay);
		}
	}

	public void setPowerOffDelay(int delay) {
		// Checks for support.
		if (hasPowerDelaySettings()) {
			powerDelay.setPowerOffDelay(delay);
		}
	}

	public boolean hasConfigurationSettings() {
		if (this.configuration != null) {
			return true;
		}
		return false;
	}

	public boolean hasTranslatorSettings() {
		if (this.translator != null) {
			return true;
		}
		return false;
	}

	public int getPowerOnDelay() {
		// Reports 0 when the section is absent, rather than throwing.
		if (!hasPowerDelaySettings()) {
			return 0;
		}
		return this.powerDelay.getPowerOnDelay();
	}

	public int getPowerOffDelay() {
		if (!hasPowerDelaySettings()) {
			return 0;
		}
		return this.powerDelay.getPowerOffDelay();
	}
	
	public byte getLedsOffStatusReportCommand() {
		return configuration.getLedsOffStatusReportCommand();
	}
	
	public byte getLedsOnStatusReportCommand() {
		return configuration.getLedsOnStatusReportCommand();
	}

	public byte getLedDisableCommand() {
		return configuration.getLedDisableCommand();
	}

	public byte getLedEnableCommand() {
		return configuration.getLedEnableCommand();
	}

	public byte getLedStatusReportCommand() {
		return configuration.getLedStatusReportCommand();
	}

	public byte getLedDutyCycleReportCommand() {
		return configuration.getLedDutyCycleReportCommand();
	}

	
	public byte getIncreaseLedBrightnessCommand() {
		return configuration.getIncreaseLedBrightnessCommand();
	}

	public byte getDecreaseLedBrightnessCommand() {
		return configuration.getDecreaseLedBrightnessCommand();
	}

	public byte getDecreaseLedBrightnessStepSize() {
		return configuration.getDecreaseLedBrightnessStepSize();
	}

	public byte getIncreaseLedBrightnessStepSize() {
		return configuration.getIncreaseLedBrightnessStepSize();
	}

	public byte getLedPulseWidthModulation() {
		// Forwards to the section getter spelled with a lower-case "m".
		return configuration.getLedPulseWidthmodulation();
	}

	public void setLedsOffStatusReportCommand(byte value) {
		configuration.setLedsOffStatusReportCommand(value);
	}
	public void setLedsOnStatusReportCommand(byte value) {
		configuration.setLedsOnStatusReportCommand(value);
	}
	public void setLedDisableCommand(byte value) {
		configuration.setLedDisableCommand(value);
	}
	
	public void setLedEnableCommand(byte value) {
		configuration.setLedEnableCommand(value);
	}
	
	public void setLedStatusReportCommand(byte value) {
		configuration.setLedStatusReportCommand(value);
	}
	
	public void setLedDutyCycleReportCommand(byte value) {
		configuration.setLedDutyCycleReportCommand(value);
	}
	
	public void setIncreaseLedBrightnessCommand(byte value) {
		configuration.setIncreaseLedBrightnessCommand(value);
	}
	
	public void setDecreaseLedBrightnessCommand(byte value) {
		configuration.setDecreaseLedBrightnessCommand(value);
	}
	
	public void setDecreaseLedBrightnessStepSize(byte value) {
		configuration.setDecreaseLedBrightnessStepSize(value);
	}
	
	public void setIncreaseLedBrightnessStepSize(byte value) {
		configuration.setIncreaseLedBrightnessStepSize(value);
	}
	
	public void setLedPulseWidthModulation(byte value) {
		// Forwards to the section setter spelled with a lower-case "m".
		configuration.setLedPulseWidthmodulation(value);
	}

	/**
	 * Returns the same list as getTranslatorCommands. Both read from the current translator
	 * section, which setBytes may later replace.
	 */
	public List<UVDeviceTranslatorCommand> getCommands() {
		return this.translator.getCommands();
		
	}
	public int getMinimumVoltageThreshold() {
		return parametersTable.getMinimumVoltageThreshold();
	}
	public int getMinimumEpisodeStepSizeInMillis() {
		return parametersTable.getMinimumEpisodeStepSizeInMillis();
	}
	public int getMinimumSamplingPeriod() {
		return parametersTable.getMinimumSamplingPeriod();
	}
	
	/**
	 * Changes the type 20 section in place, like the other threshold and period setters below.
	 */
	public void  setMinimumVoltageThreshold(int minimumVoltage) {
		parametersTable.setMinimumVoltageThreshold(minimumVoltage);
	}

	public void  setMinimumEpisodeStepSizeInMillis(int minimumStepSize) {
		parametersTable.setMinimumEpisodeStepSizeInMillis(minimumStepSize);
	}
	public void  setMinimumSamplingPeriod(int minSamplingPeriod) {
		parametersTable.setMinimumSamplingPeriod(minSamplingPeriod);
	}

	@Override
	public JsonNode toJsonNode() {
		// Keys are the type codes as strings, the same keys that set expects. Each value is the
		// section's own node, not a copy of the section's fields.
		ObjectNode node = MAPPER.createObjectNode();
		node.set(String.valueOf(17), this.configuration.toJsonNode());
		node.set(String.valueOf(18), this.translator.toJsonNode());
		node.set(String.valueOf(19), this.powerDelay.toJsonNode());
		node.set(String.valueOf(20), this.parametersTable.toJsonNode());
		return node;
	}
	@Override
	public JsonNode toJsonNodeV2() {
		// Uses the same keys as toJsonNode, but each section produces its V2 form.
		ObjectNode node = MAPPER.createObjectNode();
		node.set(String.valueOf(17), this.configuration.toJsonNodeV2());
		node.set(String.valueOf(18), this.translator.toJsonNodeV2());
		node.set(String.valueOf(19), this.powerDelay.toJsonNodeV2());
		node.set(String.valueOf(20), this.parametersTable.toJsonNodeV2());
		return node;
	}
	/**
	 * Each of these four methods returns one section's V2 node without the type-code wrapper used
	 * by toJsonNodeV2.
	 */
	public JsonNode toJsonNodeControllerConfiguration() {
		return this.configuration.toJsonNodeV2();
	}
	public JsonNode toJsonNodeSpecificConfiguration() {
		return this.parametersTable.toJsonNodeV2();
	}
	public JsonNode toJsonNodeTranslatorConfiguration() {
		return this.translator.toJsonNodeV2();
	}
	public JsonNode toJsonNodeUserConfiguration() {
		return this.powerDelay.toJsonNodeV2();
	}
	
}
