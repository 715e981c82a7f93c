/*
 * Builds a PDF personality record for one instrument from a JSON file template. from() creates the
 * document and runs populateDocument, which adds content in this order: footer, logo, title,
 * logger identity, channel table, a configuration/PCBA row, the shipping deployment section,
 * optional front-end tables on a new page, and a signature block. Each static helper builds one
 * PdfTable from Instrument or Deployment model objects, and most return it so it can be nested in
 * a cell of a larger table. Several helpers write a sub-section header spanning all columns,
 * followed by label/value rows, so they need a two-column table. An instrument that has a
 * configuration object is treated as ASN, which changes the configuration section and suppresses
 * the BPR table. getBytes renders the populated content and returns it as bytes.
 */
package com.jalrivio.ruskin.data.pdf;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Firmware;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.OutputFormat;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.Sampling;
import com.jalrivio.ruskin.data.configuration.json.model.Serial;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;

public class ShippingRecord extends PdfDocument {

	// Static titles and defaults.

	private static final String ADDRESS_TITLE = "Addr";
	/**
	 * Column headings for the channel and ranging tables, plus the two permission strings that the
	 * capability and sampling-mode helpers place in their value column.
	 */
	private static final String CONTROL_BIT_TITLE = "Ctrl";
	private static final String DECREASE_GAIN_THRESHOLD_TITLE = "Dec Gain";
	private static final String DELAY_TITLE = "Delay";
	private static final String FACTORY_ALLOW = "Allowed";
	private static final String FACTORY_DENY = "Denied";
	private static final String FULL_SCALE_TITLE = "Full scale";
	private static final String GAIN_TITLE = "Gain";
	private static final String GUARD_TIME = "Guard";
	private static final String INCREASE_GAIN_THRESHOLD_TITLE = "Inc Gain";
	private static final String INDEX_TITLE = "#";
	/**
	 * Width percentage for top-level tables, passed to setWidthPercentage or to the PdfTable
	 * constructor. Tables nested inside cells use 100 so they fill their parent cell instead.
	 */
	private static final int MAX_PAGE_WIDTH = 90;
	private static final String NAME_TITLE = "Name";
	private static final String PCBA_TITLE = "PCBA";
	private static final String RANGE_TITLE = "Range";
	private static final String READ_TITLE = "Read";
	private static final String SETTLING_TITLE = "Settle";
	private static final String STATUS_TITLE = "Status";
	private static final String TITLE = "Personality Record";
	private static final String TYPE_TITLE = "Type";
	private static final String VISIBILITY_TITLE = "Visibility";
	private static final String ZERO_OFFSET_TITLE = "Zero offset";

	/**
	 * The only way shown here to get a filled record: construct, populate, return. Call getBytes
	 * on the result to render it.
	 */
	public static ShippingRecord from(final JsonFileTemplate fileTemplate) throws IOException {
		final ShippingRecord record = new ShippingRecord();
		record.populateDocument(fileTemplate);

		return record;
	}

	/**
	 * Writes ASN rows into the two-column configuration table. With no configuration the table
	 * comes back unchanged. The mode row is always written once a configuration exists, and the
	 * two valve rows appear only when a valve object is present. The config type is shown
	 * lower-cased.
	 */
	private static PdfTable createAsnConfigurationSection(final PdfTable table, final Instrument instrument) {
		if (instrument.getConfiguration() == null) {
			return table;
		}

		table.addCell(addRecord("config mode"));
		table.addCell(addRecord(instrument.getConfiguration().getConfigType().toLowerCase()));

		if (instrument.getConfiguration().getValve() == null) {
			return table;
		}

		table.addCell(addRecord("valve offset"));
		table.addCell(addRecord(instrument.getConfiguration().getValve().getOffset()));
		table.addCell(addRecord("valve status"));
		table.addCell(addRecord(instrument.getConfiguration().getValve().getStatus()));

		return table;
	}

	/**
	 * Creates Tables in table cells, Configuration and Calibration
	 *
	 * @param pcbaConfig the json object of the PCBA
	 * @param deploymentConfig the json object of the Deployment
	 * @return a {@link PdfTable} containing a nested Table for Configuration and calibration
	 */
	private static PdfTable createBPRDetailsTable(final JsonNode pcbaConfig, final JsonNode deploymentConfig) {
		// Four columns hold two label/value pairs: Configuration labels, their values, Calibration
		// labels, their values. Each column is a single cell of newline-joined lines, so line k of
		// a label cell sits beside line k of its value cell.
		final float[] colsWidth = new float[] { 3, 2, 1, 3 };
		final String[] colNames = new String[] { "Configuration", "", "Calibration", "" };
		final PdfTable table = PdfDataGenerator.createTable("", colsWidth, colNames, 2);

		// Configuration Table add rows

		final StringBuilder settingsLabels = new StringBuilder();
		// The five labels must stay in the same order as the five values appended below. The last
		// label has no trailing newline, so both cells end up with exactly five lines.
		settingsLabels.append("Sensor settling time\n");
		settingsLabels.append("Crystal settling time\n");
		settingsLabels.append("Integration time\n");
		settingsLabels.append("Oversampling\n");

		settingsLabels.append("Pot setting");
		table.addCell(settingsLabels.toString());

		final StringBuilder settings = new StringBuilder();
		// Values come from two JSON nodes. Sensor settling, integration time and oversampling are
		// read from the deployment parameters; crystal settling time and pot are read from the
		// PCBA parameters. Every named field must be present, because JsonNode.get returns null
		// for an absent field.
		settings.append(String.format("%d ms%n", deploymentConfig.get("sensorSettlingTime").asInt()));
		settings.append(String.format("%d ms%n", pcbaConfig.get("crystalSettlingTime").asInt()));
		settings.append(String.format("%d ms%n", deploymentConfig.get("integrationTime").asInt()));
		settings.append(String.format("%d%n", deploymentConfig.get("measurementAverage").asInt()));

		// The pot value is shown as two or more uppercase hex digits in parentheses, for example
		// 42 gives "(0x2A)".
		settings.append(String.format("(0x%02X)", pcbaConfig.get("pot").asInt()));
		table.addCell(settings.toString());

		// Calibration Table add rows

		final StringBuilder calibrationLabels = new StringBuilder();
		calibrationLabels.append("Date\n");
		calibrationLabels.append("A0\n");
		calibrationLabels.append("A1\n");
		calibrationLabels.append("A2\n");
		calibrationLabels.append("A3");

		table.addCell(calibrationLabels.toString());

		final StringBuilder calibration = new StringBuilder();
		// The PCBA parameters must contain a calibration object holding date, a0, a1, a2 and a3.
		final JsonNode calibrationNode = pcbaConfig.get("calibration");
		calibration.append(String.format("%s%n", calibrationNode.get("date").asText()));

		// Coefficients are padded to at least four hex digits, for example 255 gives "(0x00FF)". A
		// negative int prints as eight hex digits, because %X formats the two's-complement value.
		calibration.append(String.format("(0x%04X)%n", calibrationNode.get("a0").asInt()));
		calibration.append(String.format("(0x%04X)%n", calibrationNode.get("a1").asInt()));
		calibration.append(String.format("(0x%04X)%n", calibrationNode.get("a2").asInt()));
		calibration.append(String.format("(0x%04X)", calibrationNode.get("a3").asInt()));

		table.addCell(calibration.toString());

		return table;
	}

	/**
	 * Creates the Table of All BPR Channels
	 *
	 * @param instrument the instrument to search PCBAs for BPRs
	 * @return an {@link PdfTable} showing BPR Configuration and Calibration, or null if no BPR is found
	 */
	private static PdfTable createBPRTable(final Instrument instrument) {
		// ASN instruments get no BPR section. Returning null tells addFrontEndConfigurationTables
		// to skip it.
		if (isASNInstrument(instrument)) {
			return null;
		}

		final float[] colsWidth = new float[] { 1 };
		// A single-column outer table at page width, whose one cell holds bprTable built below.
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);

		/*
		 * Base addresses already written and a flag telling whether any BPR details table was added.
		 * */
		final ArrayList<Integer> bprBaseAddressList = new ArrayList<>();
		// Reassigned for each group that has both configurations. It is never read outside the
		// loop.
		PdfTableCell cell = null;

		final PdfTable bprTable = new PdfTable(colsWidth, 100, 0);

		boolean createTable = false;

		// PCBAs are visited in array order. The first PCBA seen for each address group is the one
		// whose configurations are shown.
		for (final Pcba pcba : instrument.getPcbas()) {
			final int moduleAddress = pcba.getAddress();

			final ChannelTemplate channel = instrument.getChannelByAddress(moduleAddress);

			// Only PCBAs whose address maps to a channel with a quartz-period type are considered.
			// PCBAs with no channel at their address are skipped.
			if (channel == null || !L2ChannelKeyEnum.get(channel.getType()).isQuartzPeriodChannel()) {
				continue;
			}

			// BPR channel types are grouped in blocks of four addresses, other quartz-period types
			// in blocks of two.
			final int modifier = L2ChannelKeyEnum.get(channel.getType()).isBPRChannel() ? 4 : 2;
			// Rounds the address down to the start of its block, counted from the FE_BPR base
			// address B. For example, with modifier 4, address B+6 gives (6 % 4) = 2, so base is
			// B+4. Java's % keeps the sign of the left operand, so an address below B rounds up
			// instead: B-1 gives remainder -1, so base is B.
			final int base = moduleAddress - (moduleAddress - ModuleType.FE_BPR.getBaseAddress()) % modifier;
			// Each block is printed once, so the remaining PCBAs of an already-listed block are
			// skipped.
			if (bprBaseAddressList.contains(base)) {
				continue;
			}
			bprBaseAddressList.add(base);

			final StringBuilder addressString = new StringBuilder();
			// Lists every address in the block, comma-separated with no trailing comma. For
			// example, base 12 with modifier 4 gives "12,13,14,15", and the heading becomes "BPR
			// (12,13,14,15)".
			for (int z = 0; z < modifier; z++) {
				addressString.append(base + z).append(((z + 1) == modifier) ? "" : ",");
			}

			final String bprModuleString = String.format("BPR (%s)", addressString);

			// The bold heading row is added before the configurations are checked, so a block
			// without them still shows its heading.
			bprTable.addCell(addBoldRecord(bprModuleString));

			// Get Configurations Object
			final PcbaConfiguration pcbaConfig = pcba.getConfigurationByType("FE-freq pcba config");
			final PcbaConfiguration deploymentConfig = pcba.getConfigurationByType("FE-freq deployment config");

			// Both configuration types are required for the details cell. The base address is
			// already recorded, so a later PCBA of the same block is not tried as a fallback.
			if (pcbaConfig == null || deploymentConfig == null) {
				continue;
			}

			// Set only when at least one block produced a details table.
			createTable = true;

			// Add the Configuration Table
			cell = new PdfTableCell();
			cell.addElement(createBPRDetailsTable(pcbaConfig.getParameters(), deploymentConfig.getParameters()));
			bprTable.addCell(cell);
		}

		table.addCell(bprTable);

		// Returns null when no block had both configurations, even if heading rows were added to
		// bprTable.
		return createTable ? table : null;
	}

	/**
	 * Appends a Capabilities header, then instrument, gating and communication rows in that fixed
	 * order, all into the caller's table. The schedule must be non-null because its gates are
	 * read.
	 */
	private static PdfTable createCapabilitesTable(final PdfTable table, final Instrument instrument,
			final Deployment deployment) {
		PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Capabilities", 2, 5);
		// The colspan is taken from the table's own column count, so the header spans the full row
		// whatever width the caller chose.
		section.setColspan(table.getAbsoluteWidths().length);
		table.addCell(section);

		createInstrumentCapabilities(table, instrument);
		createGatingCapabilities(table, instrument.getSchedule().getGates());
		createCommunicationCapabilities(table, instrument.getCommunications());

		return table;
	}

	/**
	 * Ten columns, with one row per channel in array order. The # column is the 1-based position
	 * in the channels array, not the channel address.
	 */
	private static PdfTable createChannelTable(final Instrument instrument, final Deployment deployment) {
		final float[] colsWidth = new float[] { .3f, .5f, .8f, 3.4f, .6f, .6f, .6f, 1.0f, .8f, 1.0f };
		final String[] colNames = new String[] { INDEX_TITLE, ADDRESS_TITLE, TYPE_TITLE, NAME_TITLE, SETTLING_TITLE,
				READ_TITLE, GUARD_TIME, VISIBILITY_TITLE, STATUS_TITLE, PCBA_TITLE };
		final PdfTable table = PdfDataGenerator.createTable("Channels", colsWidth, colNames, 0);
		for (int i = 0; i < instrument.getChannels().length; i++) {
			final ChannelTemplate channel = instrument.getChannels()[i];
			table.addCell(addRecord(Integer.toString(i + 1)));
			table.addCell(addRecord(Integer.toString(channel.getAddress())));
			table.addCell(addRecord(channel.getType()));
			table.addCell(addRecord(getChannelName(channel, instrument)));
			table.addCell(addRecord(Integer.toString(channel.getSettlingTime())));
			table.addCell(addRecord(Integer.toString(channel.getReadTime())));
			table.addCell(addRecord(Integer.toString(channel.getGuardTime())));
			table.addCell(addRecord(channel.isVisible() ? "visible" : "hidden"));
			// The on/off state is looked up in the deployment by channel label, then converted to
			// display text by State.getState.
			table.addCell(addRecord(State.getState(PdfDataGenerator.isChannelOn(deployment, channel.getLabel()))));
			// The PCBA serial is found by matching the channel label against the instrument's
			// PCBAs.
			table.addCell(addRecord(PdfDataGenerator.getPcbaSerialForChannel(channel.getLabel(),
					instrument.getPcbas())));
		}

		return table;
	}

	/**
	 * Adds a header and one row per link. BLE, serial, USB and WiFi start as Denied, and each
	 * string in communication flips its link to Allowed.
	 */
	private static void createCommunicationCapabilities(final PdfTable table, final String[] communication) {
		PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Communication capabilities", 2, 5);
		section.setColspan(table.getAbsoluteWidths().length);
		table.addCell(section);

		final LinkedHashMap<Link, String> communicationModes = new LinkedHashMap<Link, String>();
		communicationModes.put(Link.BLE, FACTORY_DENY);
		communicationModes.put(Link.SERIAL, FACTORY_DENY);
		communicationModes.put(Link.USB, FACTORY_DENY);
		communicationModes.put(Link.WIFI, FACTORY_DENY);

		// LinkedHashMap keeps the first-insertion order, so overwriting a value does not move its
		// row. A repeated string just writes Allowed again. A link outside the four defaults would
		// be appended as an extra row at the end.
		Arrays.stream(communication).forEach(c -> communicationModes.put(Link.getLink(c), FACTORY_ALLOW));

		// output the table contents.
		communicationModes.forEach((k, v) -> {
			// Serial and USB rows get a " streaming" suffix; the other links show their plain
			// display string.
			table.addCell(addRecord(!k.isSerial() && !k.isUSB() ? k.getDisplayString() : k.getDisplayString() + " streaming"));
			table.addCell(addRecord(v));
		});
	}

	/**
	 * Two columns, two-to-one, inside a page-width table. ASN instruments get only the config-mode
	 * and valve rows; others get sampling-mode permissions followed by capabilities.
	 */
	private static PdfTable createConfigurationTable(final Instrument instrument, final Deployment deployment) {
		final float[] colsWidth = new float[] { 2, 1 };
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 0);

		PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Configuration", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		if (isASNInstrument(instrument)) {
			createAsnConfigurationSection(table, instrument);
		} else {
			createSamplingModePermissionsTable(table, instrument.getSchedule());
			createCapabilitesTable(table, instrument, deployment);
		}

		return table;
	}

	/**
	 * Header row, then the group rows supplied by addChannelGroupData.
	 */
	private static PdfTable createDeploymentChannelGroupsTable(final Deployment deployment) {

		final float[] colsWidth = new float[] { 1, 5 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Groups", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addChannelGroupData(table, deployment.getGroups());
	}

	/**
	 * Returns an empty table, without even its header, when the deployment has no configs.
	 */
	private static PdfTable createDeploymentConfigurationTable(final Deployment deployment) {
		final float[] colsWidth = new float[] { 1, 5 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		if (deployment.getConfigs() == null) {
			return table;
		}

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Configs", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addConfigurationData(table, deployment.getConfigs());
	}

	private static PdfTable createDeploymentParameters(final Deployment deployment) {
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Parameters", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addParameterData(table, deployment.getParameters());
	}

	private static PdfTable createDeploymentScheduleTable(final Deployment deployment) {
		final float[] colsWidth = new float[] { 1, 5 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Schedules", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addScheduleData(table, deployment);
	}

	/**
	 * A deployment without configs uses the shorter legacy layout. Otherwise four sub-tables are
	 * stacked in a single-column table: standard options, configs, groups, schedules.
	 */
	private static PdfTable createDeploymentSection(final Deployment deployment) {
		if (deployment.getConfigs() == null) {
			return createLegacyDeploymentSection(deployment);
		}

		final float[] colsWidth = new float[] { 1 };
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Shipping deployment configuration", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		table.addCell(new PdfTableCell(createDeploymentStandardOptionsTable(deployment)));
		table.addCell(new PdfTableCell(createDeploymentConfigurationTable(deployment)));
		table.addCell(new PdfTableCell(createDeploymentChannelGroupsTable(deployment)));
		table.addCell(new PdfTableCell(createDeploymentScheduleTable(deployment)));

		return table;
	}

	private static PdfTable createDeploymentSettingParameters(final Deployment deployment) {
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Settings", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addSettingsData(table, deployment.getSettings());
	}

	/**
	 * Creates a nested pseudo-table containing (as 2x3) Realtime, Deployment Setting Parameters, OutputFormat,
	 * Parameters, Power Settings, and Samplings Defaults
	 *
	 * @param deployment the deployment object
	 * @return the three-row table of settings
	 */
	private static PdfTable createDeploymentStandardOptionsTable(final Deployment deployment) {
		// The two-column grid is filled left to right, so the six cells form three rows: realtime
		// beside settings, output format beside parameters, power beside sampling. Reordering the
		// addCell calls moves the sub-tables.
		final float[] subTableColsWidth = new float[] { 1, 1 };
		final PdfTable subTable = new PdfTable(subTableColsWidth);

		// Cell 0

		subTable.addCell(new PdfTableCell(createRealtimeTable(deployment)));

		// Cell 1

		subTable.addCell(new PdfTableCell(createDeploymentSettingParameters(deployment)));

		// Cell 2

		subTable.addCell(new PdfTableCell(createRealtimeOutputFormatTable(deployment)));

		// Cell 3

		subTable.addCell(new PdfTableCell(createDeploymentParameters(deployment)));

		// Cell 4

		subTable.addCell(new PdfTableCell(createPowerTable(deployment)));

		// Cell 5

		subTable.addCell(new PdfTableCell(createSamplingDefaultsTable(deployment)));

		return subTable;
	}

	/**
	 * The header is always written. A null gates array leaves it without rows, while an empty
	 * array still prints all four defaults. TIME starts as Allowed, unlike the other three.
	 */
	private static void createGatingCapabilities(final PdfTable table, final String[] gates) {
		PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Gating capabilities", 2, 5);
		section.setColspan(table.getAbsoluteWidths().length);
		table.addCell(section);

		if (gates == null) {
			return;
		}

		final LinkedHashMap<GateCondition, String> gatingModes = new LinkedHashMap<GateCondition, String>();
		gatingModes.put(GateCondition.THRESHOLDING, FACTORY_DENY);
		gatingModes.put(GateCondition.TIME, FACTORY_ALLOW);
		gatingModes.put(GateCondition.TWIST_ACTIVATION, FACTORY_DENY);
		gatingModes.put(GateCondition.WET_SWITCH, FACTORY_DENY);

		// Each listed gate string is mapped through GateCondition.stringToMode and marked Allowed.
		// An existing key keeps its row position.
		Arrays.stream(gates).forEach(g -> gatingModes.put(GateCondition.stringToMode(g), FACTORY_ALLOW));

		// output the table contents.
		gatingModes.forEach((k, v) -> {
			table.addCell(addRecord(k.toString()));
			table.addCell(addRecord(v));
		});
	}
	/**
	 * Four fixed label/value rows. The schedule must be non-null because its pause/resume and
	 * storage flags are read.
	 */
	private static void createInstrumentCapabilities(final PdfTable table, final Instrument instrument) {
		table.addCell(addRecord(StringUtilities.capitalize("confirmation")));
		table.addCell(addRecord(instrument.isConfirmationEnabled() ? FACTORY_ALLOW : FACTORY_DENY));
		table.addCell(addRecord(StringUtilities.capitalize("prompt")));
		table.addCell(addRecord(instrument.isPromptEnabled() ? FACTORY_ALLOW : FACTORY_DENY));
		table.addCell(addRecord("Pause/Resume"));
		table.addCell(addRecord(instrument.getSchedule().isPauseResumeEnabled() ? FACTORY_ALLOW : FACTORY_DENY));
		table.addCell(addRecord("Storage"));
		table.addCell(addRecord(instrument.getSchedule().isStorageEnabled() ? FACTORY_ALLOW : FACTORY_DENY));
	}

	/**
	 * Used when the deployment has no configs: only the standard options grid and the schedules
	 * are shown.
	 */
	private static PdfTable createLegacyDeploymentSection(final Deployment deployment) {
		final float[] colsWidth = new float[] { 1 };
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Shipping deployment configuration", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		table.addCell(new PdfTableCell(createDeploymentStandardOptionsTable(deployment)));
		table.addCell(new PdfTableCell(createDeploymentScheduleTable(deployment)));

		return table;
	}

	/**
	 * Creates the power sub-table from the deployment's power settings
	 *
	 * @param deployment the deployment object containing the power settings
	 * @return the small power table
	 */
	private static PdfTable createPowerTable(final Deployment deployment) {
		// Header row, then the power rows added by addPowerData from deployment.getPower().
		final float[] colsWidth = new float[] { 2, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Power", 2, 5);
		section.setColspan(table.getAbsoluteWidths().length);
		table.addCell(section);

		return PdfDataGenerator.addPowerData(table, deployment.getPower());
	}

	/**
	 * Builds one row per element of the "gain" array, in array order, with eight columns. The
	 * first rows also carry channel-wide values taken from the same parameters node.
	 */
	private static PdfTable createRangingChannelTable(final ChannelTemplate channel, final PcbaConfiguration config) {
		final float[] colsWidth = new float[] { 0.7f, 1.1f, 0.4f, 1.7f, 1.7f, 0.7f, 1.1f, 1.1f };
		final String[] colNames = new String[] { GAIN_TITLE, RANGE_TITLE, CONTROL_BIT_TITLE,
				INCREASE_GAIN_THRESHOLD_TITLE, DECREASE_GAIN_THRESHOLD_TITLE, DELAY_TITLE, ZERO_OFFSET_TITLE,
				FULL_SCALE_TITLE };

		final PdfTable table = PdfDataGenerator.createTable("", colsWidth, colNames, 2);

		JsonNode node = config.getParameters();

		// Unit text appended to each range value, taken from the channel type.
		final String units = L2ChannelKeyEnum.get(channel.getType()).getUnitPlainText();
		// One array is reused for every row. All eight slots are overwritten before the row's
		// cells are added, so no value from the previous row leaks through.
		PdfParagraph[] cellParagraphs = new PdfParagraph[colsWidth.length];

		// Note the order: min minus max. If minA2D is 0 and maxA2D is 65535, this gives -65535,
		// and the negated numerators below make the percentages come out positive.
		final int A2DRange = node.get("minA2D").intValue() - node.get("maxA2D").intValue();

		boolean firstRow = true;
		boolean secondRow = true;
		for (JsonNode gain : node.get("gain")) {

			// The range for a gain is the channel's maximum range divided by the gain value. For
			// example, 2000 with gain 4 gives 500.0.
			final float range = channel.getMaximumRange() / (float) gain.get("value").asDouble();

			// The threshold's distance from minA2D as a percentage of the A2D span, rounded to two
			// decimals by multiplying by 100, rounding, then dividing by 100. For example,
			// increaseA2D 32768 with min 0 and max 65535 gives 50.0008, which prints as 50.0.
			final float lowerGainPercent = (float) (Math
					.round(100d * (-(gain.get("increaseA2D").asInt() - node.get("minA2D").intValue())) / A2DRange * 100d)
					/ 100d);

			final float upperGainPercent = (float) (Math
					.round(100d * (-(gain.get("decreaseA2D").asInt() - node.get("minA2D").intValue())) / A2DRange * 100d)
					/ 100d);

			cellParagraphs[0] = addRecord(gain.get("value").asText());
			cellParagraphs[1] = addRecord(Float.toString(range) + " " + units);
			cellParagraphs[2] = addRecord(gain.get("control").asText());
			cellParagraphs[3] = addRecord(gain.get("increaseA2D").asText() + "(" + lowerGainPercent + "%)");
			cellParagraphs[4] = addRecord(gain.get("decreaseA2D").asText() + "(" + upperGainPercent + "%)");
			// Only the first row shows the delay. Later rows leave the cell blank.
			cellParagraphs[5] = addRecord(firstRow ? node.get("delay").asText() : "");
			// The zero-offset and full-scale columns show minA2D and maxA2D on the first row, min
			// and max on the second row, and blanks afterwards.
			cellParagraphs[6] = addRecord(firstRow ? node.get("minA2D").asText() : (secondRow ? node.get("min").asText() : ""));
			cellParagraphs[7] = addRecord(firstRow ? node.get("maxA2D").asText() : (secondRow ? node.get("max").asText() : ""));

			// Leaves secondRow true after the first pass, when firstRow is still true, and clears
			// it after the second pass. Rows one, two and three+ therefore take the three branches
			// above.
			secondRow = firstRow == true ? secondRow : false;

			firstRow = false;

			for (PdfParagraph cellParagraph : cellParagraphs) {
				// Each paragraph is wrapped in its own cell, with the same two constructor
				// arguments for every column.
				final PdfTableCell tableCell = new PdfTableCell(cellParagraph, 0, 1);
				table.addCell(tableCell);
			}
		}

		return table;
	}

	/**
	 * Returns a page-width section holding one heading and one gain table per ranged channel. It
	 * returns null when nothing was produced, which makes the caller skip it.
	 */
	private static PdfTable createRangingTable(final Instrument instrument) {
		final float[] colsWidth = new float[] { 1 };
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Ranging tables", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		// Holds the per-channel tables; the flag records whether at least one ranging channel was written.
		final PdfTable channelRangingTable = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);
		// Puts space after the whole list of channel tables.
		channelRangingTable.setSpacingAfter(10);

		boolean hasRangingChannel = false;

		/*
		 * Create a Cell and embed a table in a cell ( Channel name ) Table ( Gain Configuration )
		 *
		 * */
		for (int i = 0; i < instrument.getChannels().length; i++) {
			final ChannelTemplate channel = instrument.getChannels()[i];

			// Null Pointer Exception validation.
			if (channel.getRanging() == null) {
				continue;
			}

			// Only AUTOMATIC and MANUAL modes get a heading cell; any other mode skips the channel
			// entirely.
			final L2RangingInformation.RangingMode mode = L2RangingInformation.RangingMode
					.getModeFromString(channel.getRanging().getMode());

			// Confirm the channel Should be used.
			if (mode.equals(L2RangingInformation.RangingMode.AUTOMATIC) ||
					mode.equals(L2RangingInformation.RangingMode.MANUAL)) {
				// The heading is the channel type followed by its address in parentheses.
				final String channelString = channel.getType() + " (" + Integer.toString(channel.getAddress()) + ")";
				PdfTableCell channelCell = new PdfTableCell(new PdfParagraph(channelString, HELVETICA_10_BOLD, 0, 100),
						0, 0);
				channelCell.setPadding(10);
				channelRangingTable.addCell(channelCell);
			} else {
				continue; // Skip Current Iteration of the Loop.
			}

			// Finds a PCBA whose channel list contains this channel's label; findAny may return
			// any of several matches.
			final Optional<Pcba> pcba = Arrays.stream(instrument.getPcbas())
					.filter(p -> Arrays.asList(p.getChannelList()).contains(channel.getLabel())).findAny();

			// Without a matching PCBA the heading stays in the table but no gain table follows,
			// and hasRangingChannel is not set.
			if (!pcba.isPresent()) {
				continue;
			}

			// Prefers the PCBA configuration at the channel's address and otherwise falls back to
			// the first configuration. The orElse argument is evaluated before the search runs, so
			// the configuration array must not be empty.
			PcbaConfiguration config = (PcbaConfiguration) Arrays.stream(pcba.get().getConfiguration())
					.filter(p -> p.getAddress() == channel.getAddress()).findFirst()
					.orElse(pcba.get().getConfiguration()[0]);

			PdfTableCell cell = new PdfTableCell(createRangingChannelTable(channel, config));
			cell.setBorder(Border.TOP);
			channelRangingTable.addCell(cell);

			hasRangingChannel = true;
		}

		// Returns null when no channel added even a heading.
		if (channelRangingTable.getRows().isEmpty()) {
			return null;
		}

		// Add Table to Main Table
		table.addCell(new PdfTableCell(channelRangingTable));

		// Also returns null when headings exist but no gain table was written.
		return hasRangingChannel ? table : null;
	}

	/**
	 * Deployment communications must be non-null. Serial rows are added only when a serial object
	 * exists, and the four Aux1 rows only when its Aux1 state is non-empty; the state value itself
	 * is not printed.
	 */
	private static PdfTable createRealtimeTable(final Deployment deployment) {
		final float[] colsWidth = new float[] { 2, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Realtime", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		final Serial serial = deployment.getCommunications().getSerial();
		if (serial != null) {
			table.addCell(addRecord("serial baudrate"));
			table.addCell(addRecord(String.valueOf(serial.getBaudRate())));
			table.addCell(addRecord("serial mode"));
			table.addCell(addRecord(String.valueOf(serial.getMode())));

			if (!StringUtilities.isNullOrEmpty(serial.getAux1_state())) {
				table.addCell(addRecord("Aux1 setup"));
				table.addCell(addRecord(String.valueOf(serial.getAux1_setup())));
				table.addCell(addRecord("Aux1 hold"));
				table.addCell(addRecord(String.valueOf(serial.getAux1_hold())));
				table.addCell(addRecord("Aux1 active"));
				table.addCell(addRecord(serial.getAux1_active()));
				table.addCell(addRecord("Aux1 sleep"));
				table.addCell(addRecord(serial.getAux1_sleep()));
			}
		}

		return table;
	}

	private static PdfTable createRealtimeOutputFormatTable(final Deployment deployment) {
		final float[] colsWidth = new float[] { 2, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Output format", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		// Each field is a wrapper object, so null means the setting is absent and its row is left
		// out rather than printed as false.
		final OutputFormat outputFormat = deployment.getData().getOutputFormat();
		if (outputFormat.isSerialNumberEnabled() != null) {
			table.addCell(addRecord("sn"));
			table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isSerialNumberEnabled()
					.booleanValue())));
		}

		if (outputFormat.isScheduleEnabled() != null) {
			table.addCell(addRecord("schedule"));
			table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isScheduleEnabled()
					.booleanValue())));
		}

		if (outputFormat.isTimeEnabled() != null) {
			table.addCell(addRecord("time"));
			table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isTimeEnabled()
					.booleanValue())));
		}

		if (outputFormat.isCrcEnabled() != null) {
			table.addCell(addRecord("crc"));
			table.addCell(addRecord(Boolean.toString(deployment.getData().getOutputFormat().isCrcEnabled()
					.booleanValue())));
		}

		if (outputFormat.getDataType() != null) {
			table.addCell(addRecord("datatype"));
			table.addCell(addRecord(deployment.getData().getOutputFormat().getDataType()));
		}

		if (outputFormat.getEncoding() != null) {
			table.addCell(addRecord("encoding"));
			table.addCell(addRecord(deployment.getData().getOutputFormat().getEncoding()));
		}

		return table;
	}

	/**
	 * Create the subtable located within {@code createDeploymentStandardOptionsTable()} which is specific to sampling
	 *
	 * @param deployment the deployment object containing sampling settings
	 * @return the sampling defaults table
	 */
	private static PdfTable createSamplingDefaultsTable(final Deployment deployment) {
		// Header row, then whatever rows addSamplingData derives from the whole deployment.
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Sampling", 2, 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		return PdfDataGenerator.addSamplingData(table, deployment);
	}

	/**
	 * Adds 8 rows to the provided {@code table} which present Sampling Modes and their permitted speed
	 *
	 * @param table the table to write the sampling mode information to, will insert beneath a pre-existing header
	 * @param sampling the {@link Sampling} instance used to determine which modes are enabled and the speed setting
	 * @return the table containing permissions
	 */
	private static PdfTable createSamplingModePermissionsTable(final PdfTable table, final Sampling sampling) {
		// Eight modes start as Denied. Each enabled mode shows the name of the maximum sampling
		// period instead of Allowed.
		final PdfTableCell section = PdfTableCell.getLeftMiddleSubSectionCell("Sampling modes", 2, 5);
		section.setColspan(table.getAbsoluteWidths().length);
		table.addCell(section);

		final LinkedHashMap<SamplingMode, String> samplingModes = new LinkedHashMap<SamplingMode, String>();
		samplingModes.put(SamplingMode.AGGREGATE, FACTORY_DENY);
		samplingModes.put(SamplingMode.AVERAGE, FACTORY_DENY);
		samplingModes.put(SamplingMode.BURST, FACTORY_DENY);
		samplingModes.put(SamplingMode.CONTINUOUS, FACTORY_DENY);
		samplingModes.put(SamplingMode.DDSAMPLING, FACTORY_DENY);
		samplingModes.put(SamplingMode.REGIMES, FACTORY_DENY);
		samplingModes.put(SamplingMode.TIDE, FACTORY_DENY);
		samplingModes.put(SamplingMode.WAVE, FACTORY_DENY);

		// Read before the loop, so every enabled mode shows the same value. A null max sampling
		// period would fail here, even when no modes are listed.
		final String speed = sampling.getMaxSamplingPeriod().getName();

		// Mode strings are mapped through SamplingMode.getSampleMode. Existing keys keep their
		// rows in the fixed order set above.
		Arrays.stream(sampling.getModes()).forEach(m -> samplingModes.put(SamplingMode.getSampleMode(m), speed));

		// output the table contents.
		samplingModes.forEach((k, v) -> {
			table.addCell(addRecord(k.toString()));
			table.addCell(addRecord(v));
		});

		return table;
	}

	/**
	 * Expects a JSON array; each element needs code, index and command fields and produces one
	 * row.
	 */
	private static PdfTable createUVCommandsTable(final JsonNode configuration) {
		final float[] colsWidth = new float[] { 1, 1, 2 };
		final String[] colNames = new String[] { "Code", "Index", "Command" };
		final PdfTable table = PdfDataGenerator.createTable("Commands", colsWidth, colNames, 0);

		for (final JsonNode command : configuration) {
			table.addCells(command.get("code").asText(), command.get("index").asText(),
					command.get("command").asText());
		}

		return table;
	}

	/**
	 * The ID row is fixed at "17". The other four values are read from the controller
	 * configuration's parameters, which must contain version, size, baud and deviceId.
	 */
	private static PdfTable createUVControllerConfigurationTable(final PcbaConfiguration controllerConfiguration) {
		final float[] colsWidth = new float[] { 3, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.getDefaultCell().setHorizontalAlignment(0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Table 17", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		JsonNode parameters = controllerConfiguration.getParameters();
		table.addCells("ID", "17");
		table.addCells("Version", parameters.get("version").asText());
		table.addCells("Size", parameters.get("size").asText());
		table.addCells("Baud", parameters.get("baud").asText());
		table.addCells("Device ID", parameters.get("deviceId").asText());

		return table;
	}

	/**
	 * Three label/value rows under a Module header; no value is checked for null.
	 */
	private static PdfTable createUVModuleRbrPdfTable(final int address, final String firmwareVersion,
			final String channelType) {
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Module", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		table.addCells("Address", String.valueOf(address));
		table.addCells("Firmware", firmwareVersion);
		table.addCells("Type", channelType);

		return table;
	}

	private static PdfTable createUVSettingsRbrPdfTable(final JsonNode configuration) {
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Settings", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		// Walks the object's field names in the order the node provides and prints each key beside
		// its value as text.
		final Iterator<String> iterator = configuration.fieldNames();
		while (iterator.hasNext()) {
			String key = iterator.next();
			table.addCell(addRecord(key));
			table.addCell(addRecord(configuration.get(key).asText()));
		}

		return table;
	}

	private static PdfTable createUVSpecificConfigurationTable(final PcbaConfiguration specificConfiguration) {
		final float[] colsWidth = new float[] { 3, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.getDefaultCell().setHorizontalAlignment(0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Table 20", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		JsonNode parameters = specificConfiguration.getParameters();
		table.addCells("ID", "20");
		table.addCells("Version", parameters.get("version").asText());
		table.addCells("Flags", parameters.get("flags").asText());
		table.addCells("Min. power threshold", parameters.get("minPowerThreshold").asText());
		table.addCells("Min. duration resolution", parameters.get("minDurationResolution").asText());
		table.addCells("Min. sampling period", parameters.get("minSamplingPeriod").asText());

		return table;
	}

	/**
	 * Only PCBAs that have all four device configuration types contribute, each adding a module
	 * row and a row of four configuration tables. Returns null when none qualify.
	 */
	private static PdfTable createUVTable(final Instrument instrument) {
		final float[] colsWidth = new float[] { 1 };
		final PdfTable table = new PdfTable(colsWidth, MAX_PAGE_WIDTH, 1);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("UV antifouling", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		boolean createTable = false;

		for (final Pcba pcba : instrument.getPcbas()) {
			if (Objects.isNull(pcba.getConfigurationByType("Device controller config"))) {
				continue;
			}
			if (Objects.isNull(pcba.getConfigurationByType("Device translator config"))) {
				continue;
			}
			if (Objects.isNull(pcba.getConfigurationByType("Device user config"))) {
				continue;
			}
			if (Objects.isNull(pcba.getConfigurationByType("Device specific config"))) {
				continue;
			}

			createTable = true;

			table.addCell(createUVTableRowOneRbrPdfTable(instrument, pcba));
			table.addCell(createUVTableRowTwoRbrPdfTable(pcba));
		}

		return createTable ? table : null;
	}

	/**
	 * A half-width two-column table whose first cell holds the module table. completeRow finishes
	 * the row, since only one of its two cells is filled.
	 */
	private static PdfTable createUVTableRowOneRbrPdfTable(final Instrument instrument, final Pcba pcba) {
		final float[] colsWidth = new float[] { 1, 1 };
		final PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(50);
		table.setSpacingBefore(5f);
		table.setHorizontalAlignment(0);

		// The PCBA must have firmware, since its version and type are read without a null check.
		int address = pcba.getAddress();
		Firmware firmware = pcba.getFirmware();
		String firmwareVersion = firmware.getVersion();
		String type = firmware.getType();

		table.addCell(createUVModuleRbrPdfTable(address, firmwareVersion, type));
		table.completeRow();

		return table;
	}

	/**
	 * Four equal columns place the controller, translator, user and specific tables side by side,
	 * in that order. All four configurations were confirmed by createUVTable before this is
	 * called.
	 */
	private static PdfTable createUVTableRowTwoRbrPdfTable(final Pcba pcba) {
		final float[] colsWidth = new float[] { 1, 1, 1, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.setSpacingBefore(10f);

		PcbaConfiguration controllerConfiguration = pcba
				.getConfigurationByType("Device controller config");
		table.addCell(createUVControllerConfigurationTable(controllerConfiguration));

		PcbaConfiguration translatorConfiguration = pcba
				.getConfigurationByType("Device translator config");
		table.addCell(createUVTranslatorConfigurationTable(translatorConfiguration));

		PcbaConfiguration userConfiguration = pcba
				.getConfigurationByType("Device user config");
		table.addCell(createUVUserConfigurationTable(userConfiguration));

		PcbaConfiguration specificConfiguration = pcba
				.getConfigurationByType("Device specific config");
		table.addCell(createUVSpecificConfigurationTable(specificConfiguration));

		return table;
	}

	/**
	 * Same layout as the other device tables, but the commands table sits in one extra cell
	 * spanning both columns, below the version and size rows.
	 */
	private static PdfTable createUVTranslatorConfigurationTable(final PcbaConfiguration translatorConfiguration) {
		float[] colsWidth = new float[] { 3, 1 };
		PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.getDefaultCell().setHorizontalAlignment(0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Table 18", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		JsonNode parameters = translatorConfiguration.getParameters();
		table.addCells("ID", "18");
		table.addCells("Version", parameters.get("version").asText());
		table.addCells("Size", parameters.get("size").asText());

		// add commands as single cell
		PdfTableCell cell = new PdfTableCell();
		cell.setHorizontalAlignment(0);
		cell.setVerticalAlignment(0);
		cell.setColspan(colsWidth.length);
		cell.setPaddingTop(10f);
		// The translator parameters must contain a commands array; see createUVCommandsTable.
		cell.addElement(createUVCommandsTable(parameters.get("commands")));
		table.addCell(cell);

		return table;
	}

	/**
	 * The ID row is fixed at "19"; the version and the two delays are read from the parameters.
	 */
	private static PdfTable createUVUserConfigurationTable(final PcbaConfiguration userConfiguration) {
		final float[] colsWidth = new float[] { 3, 1 };
		final PdfTable table = new PdfTable(colsWidth, 100, 0);
		table.getDefaultCell().setHorizontalAlignment(0);
		table.setSpacingAfter(10);

		final PdfTableCell section = PdfTableCell.getLeftMiddleSectionCell("Table 19", 5);
		section.setColspan(colsWidth.length);
		table.addCell(section);

		JsonNode parameters = userConfiguration.getParameters();
		table.addCells("ID", "19");
		table.addCells("Version", parameters.get("version").asText());
		table.addCells("Power on delay", parameters.get("powerOnDelay").asText());
		table.addCells("Power off delay", parameters.get("powerOffDelay").asText());

		return table;
	}

	/**
	 * Takes the channel type's factory option name, replaces each standalone word "null" with the
	 * instrument model, and cuts the result to at most 38 characters. For example, "null
	 * Temperature" with model "M" becomes "M Temperature".
	 */
	private static String getChannelName(final ChannelTemplate channel, final Instrument instrument) {
		String channelName = L2ChannelKeyEnum.get(channel.getType()).getFactoryChannelOptionName();

		// Replace the word "null" with the instrument model
		channelName = channelName.replaceAll("\\bnull\\b", instrument.getModel());

		return channelName.substring(0, Math.min(38, channelName.length()));
	}

	/**
	 * Three lines: instrument name; the part number expression; then the serial number. The
	 * firmware version and type are appended in parentheses only when a CPU PCBA exists.
	 */
	private static String getLoggerId(final Instrument instrument) {
		final StringBuilder sb = new StringBuilder();
		sb.append(instrument.getName()).append("\n");
		sb.append(instrument.getPart().getNumber() + instrument.getPart().getRevision()).append("\n");
		sb.append("s/n: ").append(instrument.getSerialNumber());
		sb.append(" ");
		if (instrument.getCpuPcba() != null) {
			sb.append("fw: ").append(instrument.getCpuPcba().getFirmware().getVersion());
			sb.append("(").append(instrument.getCpuPcba().getFirmware().getType()).append(")");
		}
		return sb.toString();
	}

	/**
	 * Having a configuration object is the only test for ASN.
	 */
	private static boolean isASNInstrument(final Instrument instrument) {
		if (instrument.getConfiguration() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Page size comes from RuntimeOptions. The four fixed numbers are passed unchanged to
	 * PdfDocument.
	 */
	public ShippingRecord() {
		super(RuntimeOptions.getFacilityDocumentSize(), 30, 30, 20, 20);
	}

	/**
	 * Adds Several Additional Sections when there are possible configurations from the Instruments PCBAS
	 *
	 * @param instrument the instrument whose channels and PCBAs are examined
	 */
	private void addFrontEndConfigurationTables(final Instrument instrument) {
		// All three tables are built first so that one new page is started only if at least one
		// exists. They are then added in the order ranging, BPR, UV.
		final PdfTable rangingTable = createRangingTable(instrument);
		final PdfTable bprTable = createBPRTable(instrument);
		final PdfTable uvTable = createUVTable(instrument);

		// Determine if any of the above tables are present.
		if (rangingTable != null || bprTable != null || uvTable != null) {
			addNewPage();
		}

		// Condition for Ranging Configuration
		if (rangingTable != null) {
			rangingTable.setSpacingAfter(50);
			add(rangingTable);
		}

		// Condition for BPR Configuration
		if (bprTable != null) {
			bprTable.setSpacingAfter(10);
			add(bprTable);
		}

		// Condition for UV Configuration
		if (uvTable != null) {
			uvTable.setSpacingAfter(10);
			add(uvTable);
		}
	}

	/**
	 * Renders the content added by populateDocument, then serializes it. Call this after from().
	 */
	public byte[] getBytes() throws IOException {
		renderContent();

		return toBytes();
	}

	/**
	 * Populates the current document (this) with the Personality Record provided in the File Template
	 *
	 * @param fileTemplate the json file template
	 * @throws IOException
	 */
	private void populateDocument(final JsonFileTemplate fileTemplate) throws IOException {

		// Both the instrument and the shipment deployment must be non-null; nearly every helper
		// below dereferences them.
		final Instrument instrument = fileTemplate.getInstrument();
		final Deployment deployment = fileTemplate.getShipmentDeployment();

		// The footer is set before any content is added.
		setFooter(PdfUtils.getStandardFooter());

		add(getFacilityLogo());
		final PdfParagraph title = new PdfParagraph(TITLE, HELVETICA_20_BOLD, 1, 5);
		add(title);

		final PdfParagraph loggerInfoParagraph = new PdfParagraph(getLoggerId(instrument), HELVETICA_10_BOLD,
				1, 10);
		add(loggerInfoParagraph);

		// A single-column wrapper centred at page width, holding the channel table.
		PdfTable table = new PdfTable(1);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(1);
		table.setSpacingAfter(30);
		final PdfTableCell channels = new PdfTableCell(createChannelTable(instrument, deployment));
		table.addCell(channels);
		add(table);

		// Two equal columns: the configuration table on the left, the PCBA table on the right.
		final float[] colsWidth = new float[] { 1, 1 };
		table = new PdfTable(colsWidth);
		table.setWidthPercentage(MAX_PAGE_WIDTH);
		table.setHorizontalAlignment(1);
		table.setSpacingAfter(10);
		PdfTableCell leftColumn = new PdfTableCell(createConfigurationTable(instrument, deployment));
		table.addCell(leftColumn);
		PdfTableCell rightColumn = new PdfTableCell(PdfDataGenerator.createPcbaTable(instrument.getPcbas()));
		table.addCell(rightColumn);
		add(table);

		// Either the full or the legacy layout, depending on whether the deployment has configs.
		table = createDeploymentSection(deployment);
		table.setSpacingAfter(10);
		add(table);

		// Runs after the deployment section, so any front-end tables start on the new page it may
		// add.
		addFrontEndConfigurationTables(instrument);

		// Format "authorization" section.
		final String operator = String.format("Operator: _________________________________________ %s%n%s",
				TimeUtils.formatInstantForSignature(System.currentTimeMillis()), RuntimeOptions.getOperator());

		// The signature line carries the formatted current time, with the operator name from
		// RuntimeOptions on the line below.
		final PdfColumnText signatureBlock = new PdfColumnText();
		// The block is placed at fixed coordinates through setSimpleColumn and
		// setAbsolutePosition, not after the preceding tables.
		signatureBlock.setSimpleColumn(0, 40, 600, 70);
		signatureBlock.addElement(new PdfParagraph(operator, HELVETICA_12_BOLD, 1, 10));
		signatureBlock.setAbsolutePosition(0, 50);
		add(signatureBlock);
	}
}
