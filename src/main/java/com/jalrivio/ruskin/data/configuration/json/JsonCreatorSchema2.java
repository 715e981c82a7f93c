package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Communication;
import com.jalrivio.ruskin.data.configuration.json.model.Config;
import com.jalrivio.ruskin.data.configuration.json.model.Data;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.ExternalPower;
import com.jalrivio.ruskin.data.configuration.json.model.FileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Firmware;
import com.jalrivio.ruskin.data.configuration.json.model.Group;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.InternalPower;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.OutputFormat;
import com.jalrivio.ruskin.data.configuration.json.model.PartTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.Power;
import com.jalrivio.ruskin.data.configuration.json.model.Sampling;
import com.jalrivio.ruskin.data.configuration.json.model.Schedule;
import com.jalrivio.ruskin.data.configuration.json.model.Sensor;
import com.jalrivio.ruskin.data.configuration.json.model.Serial;
import com.jalrivio.ruskin.data.configuration.json.model.Settings;
import com.jalrivio.ruskin.data.configuration.json.model.WetSwitch;
import com.jalrivio.ruskin.data.configuration.json.model.Wifi;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ConfigurationTypeMapper;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ValveDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Utility class for populating instances of the {@link JsonFileTemplate} class.
 *
 */
public class JsonCreatorSchema2 extends JsonCreator {

	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(JsonCreatorSchema2.class);

	/**
	 * Represents the unknown firmware value.
	 *
	 */
	private static final FirmwareVersion NO_FIRMWARE = FirmwareVersion.of("0.000");

	public static JsonFileTemplate getJsonFileTemplate(
			InstrumentDescription description, 
			SFInstrument instrument, 
			String pressureRating, 
			FileDescription fileDescription, 
			String schema) {
		JsonFileTemplate jsonFile = new JsonFileTemplate();
		jsonFile.setSchema(schema);
		jsonFile.setFile(populateFileParameters(fileDescription));
		jsonFile.setInstrument(populateInstrumentParameters(description, instrument, pressureRating, fileDescription.isShipmentFile()));
		jsonFile.setDeployments(new Deployment[] {populateDeploymentParameters(description, fileDescription)});
		return jsonFile;
	}

	/**
	 * Converts the <code>IL2Calibration</code> into a calibration object.
	 * 
	 * @param calibration
	 *            The calibration to parse.
	 * @param channels
	 *            The channels of the instrument.
	 * @return The calibration object.
	 */
	protected static JsonNode populateCalibrationParameters(IL2Calibration calibration, List<L2RuskinChannel> channels) {
		ObjectNode node = mapper.createObjectNode();
		// Keys are written in this order: the user offset and slope come before the core
		// coefficients. Correction terms are added only when a correction is required.
		node.put("dateTime", TimeUtils.formatInstantToIsoDateTime(calibration.getCalibrationTime()));
		node.put("equation", calibration.getEquation());
		populateCalibrationOffsetSlopeParameters(calibration, node);
		populateCalibrationCParameters(calibration, node);
		if (calibration.isCorrectionRequired()) {
			populateCalibrationXParameters(calibration, node);
			populateCalibrationNParameters(calibration, channels, node);
		}
		return node;
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link Deployment} parameters
	 * object.
	 * 
	 * @param description
	 * 				The instrument description.
	 * @param fileDescription
	 *            The file description.
	 * 
	 * @return The filled in deployment parameters.
	 */
	protected static Deployment populateDeploymentParameters(InstrumentDescription description, FileDescription fileDescription) {
		Deployment template = new Deployment();
		template.setType(fileDescription.getType().getTypeString());
		template.setClockSync(description.isClockSync().toString().toLowerCase(Locale.ROOT));
		// The deployment time is written for deployment files and for Gen3 and older. For newer
		// instruments it is also written when the deployment is time gated. The cast is reached
		// only when the instrument is newer than Gen3.
		if (fileDescription.isDeploymentFile() || !description.isNewerThanGen3() || ((Gen4Description) description).getDeployment().isTimeGated()) {
			template.setDeploymentDateTime(TimeUtils.formatInstantToIsoDateTime(description.getLoggingStartTime()));			
		}
		template.setInstrumentDateTime(TimeUtils.formatInstantWithOffset(description.getInstrumentTime(), description.getParameters().getOffsetFromUTC()));
		template.setEnabled(description.getEnableUponConfiguration());
		template.setGate(populateDeploymentGate(description));
		// The wet switch block is written only for Gen3 and older with thresholding enabled.
		if (!description.isNewerThanGen3() && description.getThresholdingInformation().isEnabled()) {
			template.setWetSwitch(populateWetSwitch(description));
		}
		template.setGroup(populateChannelGroupParameters(description));
		template.setSchedules(populateDeploymentScheduleParameters(description));
		if (description.isNewerThanGen3()) {
			template.setConfig(populateDeploymentConfigParameters((Gen4Description) description));
		}
		template.setParameters(populateParameters(description.getParameters().getInstrumentSettings()));
		template.setSettings(populateDeploymentSettings(description));
		// FE bus recovery is written only into shipment files, after the settings object exists.
		if (fileDescription.isShipmentFile()) {
			populateFeBusRecovery(template.getSettings(), description);
		}
		template.setPower(populateDeploymentPower(description));
		template.setCommunications(populateCommunicationParameters(description));
		template.setData(populateDataParameters(description));
		return template;
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link FileTemplate} parameters
	 * object.
	 * 
	 * @param fileDescription
	 *            The file description containing the supplied instrument description and user input fields.
	 * 
	 * @return The filled in file parameters.
	 */
	protected static FileTemplate populateFileParameters(FileDescription fileDescription) {
		FileTemplate template = new FileTemplate();
		template.setType(fileDescription.getType().getTypeString());
		template.setVersion(fileDescription.getVersion());
		template.setDateTime(TimeUtils.formatInstantToIsoDateTime(fileDescription.getDate()));
		return template;
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link Instrument} parameters
	 * object.
	 * 
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>. Used for the
	 *            marketing name.
	 * @param pressureRating
	 *            The pressure rating of the instrument.
	 * @param isShippingFile 
	 *            Whether or not the file is a shipping configuration.
	 * @param description
	 * 			  The instrument description.
	 * 
	 * @return The filled in instrument parameters.
	 */
	protected static Instrument populateInstrumentParameters(InstrumentDescription description, SFInstrument instrument, String pressureRating, boolean isShippingFile) {
		Instrument template = new Instrument();
		template.setModel(StringUtilities.toUnicode(description.getModel().getName()));
		// The marketing name wins when it is present.
		template.setName(StringUtilities.isNullOrEmpty(instrument.getMarketingName()) ? description.getInstrumentName()
				: instrument.getMarketingName());
		template.setSerialNumber(description.getSerialID());
		// The description part number wins when it is present; otherwise the SF part number and
		// revision are used.
		template.setPart(StringUtilities.isNullOrEmpty(description.getPartNumber())
				? populatePartParameters(instrument.getPartNumber(), instrument.getPartNumberRevision())
				: populatePartParameters(description.getPartNumber(), description.getPnRevision()));
		template.setPromptEnabled(description.hasPrompt());
		template.setConfirmationEnabled(description.hasConfirmation());
		if (description.isGen4()) {
			template.setSensorDiscovery(((Gen4Description) description).isSensorDiscoveryAllowed());
		}
		template.setBusBaudRate(description.getFEBaud());
		template.setSchedule(populateInstrumentScheduleParameters(description));
		template.setCommunications(populateCommunicationTypes(description));
		template.setPcbas(populatePcbaParameters(description, instrument, isShippingFile));
		template.setSensors(populateSensorParameters(description, instrument));
		template.setChannels(populateChannelParameters(description, pressureRating));
		return template;
	}

	/**
	 * Fills in the details in the part parameters object.
	 * 
	 * @param partNumber
	 *            The part number.
	 * @param partRevision
	 *            The part revision.
	 * 
	 * @return The filled in part parameters.
	 */
	protected static PartTemplate populatePartParameters(String partNumber, String partRevision) {
		PartTemplate template = new PartTemplate();
		// Null parts become empty strings, so the JSON never holds null here.
		template.setNumber(Optional.ofNullable(partNumber).orElse(""));
		template.setRevision(Optional.ofNullable(partRevision).orElse(""));
		return template;
	}

	/**
	 * Either calls {@link #populateGen3PcbaParameters} or {@link #populateGen4PcbaParameters} to fill in the PCBAs.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>.
	 * @param isShippingFile 
	 *            Whether or not the file is a shipping configuration.
	 * 
	 * @return The filled in PCBAs.
	 */
	protected static Pcba[] populatePcbaParameters(InstrumentDescription description, SFInstrument instrument, boolean isShippingFile) {
		// ASN instruments use the Gen4 PCBA path even when they are not newer than Gen3.
		if (description.isNewerThanGen3() || description.isAsn()) {
			return populateGen4PcbaParameters(description, instrument, isShippingFile);
		} else {
			return populateGen3PcbaParameters(description, instrument, isShippingFile);
		}
	}

	/**
	 * Adds a configuration object.
	 * 
	 * @param address	
	 * 			  The address of the FE module.
	 * @param configuration
	 *            The configuration to parse.
	 * @return The configuration object.
	 */
	static PcbaConfiguration populateConfigurationParameters(int address, Configuration configuration) {
		return new PcbaConfiguration(ConfigurationTypeMapper.configurations.get(configuration.getId()), address, configuration.toJsonNodeV2());
	}

	/**
	 * Populates an array of strings listing assigned channel labels for a particular base address.
	 * 
	 * @param address
	 *            The base address of the physical module.
	 * @param description
	 * 			  The instrument description.
	 * 
	 * @return The list of assigned channel labels.
	 */
	static String[] populatePcbaChannels(int address, InstrumentDescription description) {
		List<String> template = new ArrayList<>();
		for (AbstractFEModule module : description.getModulesByBaseAddress(address)) {
			L2RuskinChannel channel = description.getChannelByAddress(module.getAddress());
			// Channels with address 0 are not listed.
			if (channel != null && channel.getAddress() != 0) {
				template.add(channel.getLabel());
			}
		}
		return template.toArray(new String[0]);
	}

	/**
	 * Adds those PCBAs in the SF that have not been found when looking at the logger's PCBA table.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>.
	 * @param pcbaSerials
	 *            The list of PCBA serial numbers that have already been searched for.
	 * @param template
	 *            The list of JSON PCBA parameters that is filled in.
	 * @param useLabels
	 *            Whether to use a label from the instrument setup; only applicable for Gen4 files.
	 */
	private static void addRemainingPcbaFromSf(
			InstrumentDescription description, 
			SFInstrument instrument, 
			List<String> pcbaSerials, 
			List<Pcba> template, 
			boolean useLabels) {

		// Subassemblies already emitted from the bus are skipped by serial, and junked ones are
		// dropped. The sort key is false for known addresses and true for negative ones, so boards
		// with an address come first; they claim their declared match before the address-less
		// boards search.
		List<SFPCBA> sfpcbas = instrument.getSubassemlies().stream()
				.filter(sfpcba -> !pcbaSerials.contains(sfpcba.getSerialNumber()))
				.filter(sfpcba -> !sfpcba.isJunked())
				.sorted(Comparator.comparing((SFPCBA pcba) -> pcba.getAddress() < 0))
				.collect(Collectors.toList());
		
		List<Pcba> declared = getDeclaredPcbas(instrument);
		for (SFPCBA pcba : sfpcbas) {
			// The matched declared PCBA is removed so that no later subassembly can claim it. A
			// subassembly with an unknown address may then inherit the address and label of the
			// declared entry.
			Optional<Pcba> match = findDeclaredPcba(pcba, declared, template);
			match.ifPresent(declared::remove);
			// A negative address from the SF falls back to the declared match, and stays -1 when
			// there is no match. For example, an SF address of -1 with a unique declared match at
			// 5 gives 5.
			int address = pcba.getAddress() >= 0
					? pcba.getAddress()
					: match.map(Pcba::getAddress).orElse(-1);
			String label = useLabels ? match.map(i -> Objects.toString(i.getLabel(), "")).orElse("") : "";
			// A warning is logged only when the BOM lists this part number and no address could be
			// found. Parts that are not in the BOM quietly keep -1.
			if (address < 0 && isDeclaredPartNumber(instrument, pcba.getPartNumber())) {
				LOG.warn(String.format("PCBA %s (%s) is in the product configuration, but its address could not be told",
						pcba.getSerialNumber(), pcba.getPartNumber()));
			}
			Pcba node = populatePcbaParameters(
					label, 
					pcba.getSerialNumber(), 
					address, 
					pcba.getPartNumber(), 
					pcba.getRevision(), 
					pcba.getFirmwareVersion(), 
					pcba.getFirmwareType(), description);
			template.add(node);
		}
	}

	/**
	 * Adapts a string that has been received from the instrument so that it can be used in the JSON encoding.
	 * 
	 * @param response
	 *            The received string.
	 * @return The converted string.
	 */
	private static String deriveResponseString(String response) {
		// Every "na" substring is removed, not only a whole-word "na".
		return response.replace("na", "");
	}

	/**
	 * Attempts to match the PCBA with a PCBA declared in the instrument configuration.
	 * 
	 * @param pcba
	 *            The logger PCBA.
	 * @param declared
	 *            The declared PCBAs.
	 * @param template
	 *            The PCBAs that have already been filled in.
	 * 
	 * @return An optional containing the matched declared PCBA, if there is exactly one match.
	 */
	private static Optional<Pcba> findDeclaredPcba(SFPCBA pcba, List<Pcba> declared, List<Pcba> template) {
		// A declared PCBA is a candidate only if its part number matches and its address and
		// non-empty label are not already used in the output. When the logger PCBA has a known
		// address, the declared address must also be equal.
		List<Pcba> candidates = declared.stream()
				.filter(p -> isSamePartNumber(p, pcba.getPartNumber()))
				.filter(p -> template.stream().noneMatch(t -> t.hasAddress() && t.getAddress() == p.getAddress()))
				.filter(p -> template.stream().noneMatch(t ->
					!StringUtilities.isNullOrEmpty(t.getLabel()) && t.getLabel().equals(p.getLabel())))
				.filter(p -> pcba.getAddress() < 0 || p.getAddress() == pcba.getAddress())
				.collect(Collectors.toList());
		// Zero matches and several matches both give empty, so an ambiguous part number never
		// picks one entry at random.
		return candidates.size() == 1 ? Optional.of(candidates.get(0)) : Optional.empty();
	}

	/**
	 * Returns a list of the PCBA configurations in the instrument configuration; only valid for BOM configurations.
	 * 
	 * @param instrument
	 *            The instrument configuration.
	 * @return The list of PCBAs.
	 */
	private static List<Pcba> getDeclaredPcbas(SFInstrument instrument) {
		// Declared PCBAs exist only for schema 2 BOM configurations. Every other configuration, or
		// a missing instrument or PCBA array, gives an empty mutable list.
		BomConfiguration configuration = null;
		if ((configuration = instrument.getConfiguration()) instanceof BomConfigurationSchema2) {
			BomConfigurationSchema2 bomConfiguration = (BomConfigurationSchema2) configuration;
			if (bomConfiguration.getInstrument() != null && bomConfiguration.getInstrument().getPcbas() != null) {
				// A new list is returned because the caller removes matched entries from it.
				return new ArrayList<>(Arrays.asList(bomConfiguration.getInstrument().getPcbas()));				
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Populates the various configuration objects supported by schema 2.x.
	 * 
	 * @param address
	 *            The base address for which the configuration exists.
	 * @param description
	 *            The instrument description.
	 * 
	 */
	private static List<PcbaConfiguration> getPcbaConfigurations(int address, InstrumentDescription description) {
		// The configuration parser is chosen by the runtime type of the module configuration.
		// Every other type falls back to the generic id mapping, which gives a single entry.
		AbstractFEModule module = description.getPhysicalModule(address);
		if (module != null && module.getConfiguration() != null) {
			if (module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
				return ParosConfigurationParser.toJsonModel(module);
			} else if (module.getConfiguration() instanceof SerialTriConfigurationTable) {
				return SerialTriConfigurationParser.toJsonModel(description, module);
			} else if (module.getConfiguration() instanceof VoltageModuleConfiguration) {
				return VoltageConfigurationParser.toJsonModel(description, module);
			} else if (module.getConfiguration() instanceof UVDeviceConfiguration) {
				return UVDeviceConfigurationParser.toJsonModel(module);
			} else if (module.getConfiguration() instanceof ValveDeviceConfiguration) {
				return ValveDeviceConfigurationParser.toJsonModel(module);
			} else if (module.getConfiguration() instanceof OpticalDataAcquisitionConfigurationTable
					|| module.getConfiguration() instanceof QuadranteDataAcquisitionConfigurationTable) {
				return DataAcquisitionConfigurationParser.toJsonModel(description, module);
			} else {
				return List.of(populateConfigurationParameters(address, module.getConfiguration()));
			}
		}
		// A missing module or configuration gives an empty array, never null.
		return Collections.emptyList();
	}

	/**
	 * Determines whether the module is a CPU module.
	 * 
	 * @param baseAddress
	 *            The base address of the physical module.
	 * @param firmwareType
	 *            The firmware type of the module.
	 * 
	 * @return Whether the module is a CPU module.
	 */
	private static boolean isCpuModule(int baseAddress, FirmwareType firmwareType) {
		// Address 1 is always treated as a CPU. Address 6 counts only for Gen3 small firmware and
		// 128 only for Gen3 sensor firmware. CPU modules report their firmware type as the integer
		// code, while other modules report the type string.
		return baseAddress == 1
				|| (firmwareType.isGeneration3Small() && baseAddress == 6)
				|| (firmwareType.isGeneration3Sensor() && baseAddress == 128);
	}

	/**
	 * Determines whether a particular part number is in the instrument's BOM.
	 * 
	 * @param instrument 
	 *            The instrument.
	 * @param partNumber 
	 *            The part number to check for.
	 * 
	 * @return Whether the part number is in the BOM of the instrument.
	 */
	static boolean isDeclaredPartNumber(SFInstrument instrument, String partNumber) {
		return getDeclaredPcbas(instrument).stream().anyMatch(p -> isSamePartNumber(p, partNumber));
	}

	/**
	 * Determines whether a PCBA is an "off the bus" PCBA, i.e., is not recognised by the instrument; both the firmware
	 * and address have to match these characteristics.
	 * 
	 * @param pcba
	 *            The PCBA definition.
	 * @return Whether the PCBA is off the bus.
	 */
	private static boolean isOffTheBus(PCBA pcba) {
		// A PCBA counts as off the bus only when its address is 0 and its firmware is missing or
		// equal to 0.000. An address of 0 with real firmware stays on the bus.
		if (pcba.getAddress() == 0
				&& (pcba.getFirmwareVersion() == null || NO_FIRMWARE.equals(pcba.getFirmwareVersion()))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if a declared PCBA has a particular part number.
	 * 
	 * @param pcba
	 *            The PCBA.
	 * @param partNumber
	 *            The part number to check for.
	 * 
	 * @return Whether the PCBA has the supplied part number.
	 */
	private static boolean isSamePartNumber(Pcba pcba, String partNumber) {
		// The comparison trims spaces and ignores case. An empty or null part number never
		// matches, so a blank number can never claim a declared PCBA.
		String number = Objects.toString(partNumber, "").trim();
		if (!number.isEmpty() && pcba.getPart() != null && number.equalsIgnoreCase(Objects.toString(pcba.getPart().getNumber(), "").trim())) {
			return true;
		}
		return false;
	}

	/**
	 * A BLE connection is not supported yet.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in BLE communication parameters.
	 */
	private static JsonNode populateBleCommunication(InstrumentDescription description) {
		// Every field is written as an empty string, and the description is not read.
		ObjectNode node = mapper.createObjectNode();
		node.put("state", "");
		node.put("timeout", "");
		node.put("commandTimeout", "");
		node.put("baudRate", "");
		return node;
	}

	private static JsonNode populateBurstSamplingParameters(BurstSamplingSchedule schedule, InstrumentDescription description) {
		ObjectNode node = mapper.createObjectNode();
		// When there is no schedule (the Gen3 path), the values come from the description. A
		// schedule with null numbers would fail when unboxed.
		node.put("measurementPeriod", schedule != null ? schedule.getMeasurementPeriod().longValue() : description.getLoggingSamplingPeriod());
		node.put("measurementCount", schedule != null ? schedule.getMeasurementCount().longValue() : description.getBurstingCount());
		node.put("period", schedule != null ? schedule.getPeriod().longValue() : description.getBurstingInterval());
		return node;
	}

	private static JsonNode populateAggregateSamplingParameters(AggregateSamplingSchedule schedule, InstrumentDescription description) {
		ObjectNode node = mapper.createObjectNode();
		node.put("measurementPeriod", schedule != null ? schedule.getMeasurementPeriod().longValue() : description.getMeasurementPeriod());
		node.put("measurementCount", schedule != null ? schedule.getMeasurementCount().longValue() : description.getMeasurementCount());
		// The aggregation period falls back to the logging sampling period, not to a separate
		// aggregate field.
		node.put("period", schedule != null ? schedule.getAggregationPeriod().longValue() : description.getLoggingSamplingPeriod());
		return node;
	}

	private static void populateCalibrationCParameters(IL2Calibration calibration, ObjectNode node) {
		for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
			// The keys are the lower-case index, for example c0, c1, c2. Values use the English
			// locale, so the decimal separator is always a dot whatever the system locale is.
			node.put("C".toLowerCase() + i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getCoreCoefficients()[i], Locale.ENGLISH));
		}
	}

	private static void populateCalibrationNParameters(IL2Calibration calibration, List<L2RuskinChannel> channels, ObjectNode node) {
		if (calibration.getCorrectionChannelIndices() != null) {
			for (int i = 0; i < calibration.getCorrectionChannelIndices().length; i++) {
				// An index of -1 means the correction input is the measured value itself. Any
				// other index must match a channel index, or the get() throws
				// NoSuchElementException.
				int index = calibration.getCorrectionChannelIndices()[i];
				if (index == -1) {
					node.put("N".toLowerCase() + i, "value");
				} else {
					String label = channels.stream()
							.filter(c -> c.getIndex() == index)
							.findFirst()
							.map(L2RuskinChannel::getLabel)
							.get();
					node.put("N".toLowerCase() + i, label);
				}
			}
		}
	}

	private static void populateCalibrationOffsetSlopeParameters(IL2Calibration calibration, ObjectNode node) {
		// Offset and slope are written only for Gen4 calibrations.
		if (calibration instanceof IGen4Calibration) {
			IGen4Calibration gen4Calibration = (IGen4Calibration) calibration;
			node.put("offset", L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(gen4Calibration.getUserOffset(), Locale.ENGLISH));
			node.put("slope", L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(gen4Calibration.getUserSlope(), Locale.ENGLISH));
		}
	}

	private static void populateCalibrationXParameters(IL2Calibration calibration, ObjectNode node) {
		for (int i = 0; i < calibration.getCorrectionCoefficients().length; i++) {
			node.put("X".toLowerCase() + i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getCorrectionCoefficients()[i], Locale.ENGLISH));
		}
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link ChannelTemplate} parameters
	 * object.
	 * 
	 * @param channel
	 *            The channel object containing the metadata.
	 * @param description
	 * 			  The instrument description.
	 * @param pressureRating 
	 * 			  The pressure rating of the instrument or instrument configuration.
	 * 
	 * @return The filled in channel parameters.
	 */
	private static ChannelTemplate populateChannel(L2RuskinChannel channel, InstrumentDescription description, String pressureRating) {
		ChannelTemplate template = new ChannelTemplate();
		template.setLabel(channel.getLabel());
		template.setType(channel.getTypeKey());
		template.setAddress(channel.getAddress());
		template.setSettlingTime(channel.getLatency());
		template.setReadTime(channel.getReadTime());
		// The guard time is narrowed to int, so any fraction is dropped.
		template.setGuardTime((int)channel.getGuardTime());
		template.setVisible(channel.isStatusVisible());
		// Three sources can set the maximum range, and the last one wins. The unity-gain value
		// comes first, the sensor range replaces it when present, and a positive range from the
		// channel definition replaces both.
		template.setMaximumRange(channel.getMaximumRangeAtUnityGain());
		if (!StringUtilities.isNullOrEmpty(channel.getSensorWavelength())) {
			template.setWavelength(channel.getSensorWavelength());
		}
		if (channel.getSensorRange() != null) {
			template.setMaximumRange(channel.getSensorRange());
		}
		// Both ranges are looked up from the channel definition by key. A value of 0 or less means
		// none is defined, and the template field is left unset.
		float calRange = Channel.get(channel.getKey().toString()).getCalibrationRange();
		float maxRange = Channel.get(channel.getKey().toString()).getMaximumRange();
		if (calRange > 0f) {
			template.setCalibrationRange((int)calRange);
		}
		if (maxRange > 0f) {
			template.setMaximumRange(maxRange);
		}
		if (channel.isCapableRanging()) {
			template.setRanging(channel.getRangingInfo());
		}
		if (!StringUtilities.isNullOrEmpty(channel.getProperties())) {
			template.setProperties(new String[] {channel.getProperties()});
		}
		// A non-empty rating string is parsed as an int and must be a whole number, or parseInt
		// throws. A parsed value of 0 or less leaves the rating unset instead of falling back to
		// the channel value.
		if (channel.isGen4PressureChannel()) {
			if (!StringUtilities.isNullOrEmpty(pressureRating)) {
				int pressureRate = Integer.parseInt(pressureRating);
				if (pressureRate > 0) {
					template.setPressureRating(pressureRate);					
				}
			} else {
				template.setPressureRating(channel.getPressureRating());
			}
		}
		// A tau of zero or less is left out.
		if (channel.getTau() > 0) {
			template.setTau(channel.getTau());			
		}
		template.setCalibration(populateCalibrationParameters(channel.getCalibration(), description.getChannelsAsList()));
		return template;
	}

	/**
	 * Fills in the details in the channel group object.
	 * 
	 * @param group
	 *            The channel group object containing the metadata.
	 * 
	 * @return The filled in channel group parameters.
	 */
	private static Group populateChannelGroupParameters(ChannelGroup group) {
		Group template = new Group();
		template.setLabel(group.getLabel());
		template.setChannelList(group.getChannelLabelsList().toArray(new String[0]));
		return template;
	}

	/**
	 * Fills in all the channel group objects.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in channel groups.
	 */
	private static Group[] populateChannelGroupParameters(InstrumentDescription description) {
		List<Group> template = new ArrayList<>();
		if (description.isNewerThanGen3()) {
			((Gen4Description) description).getChannelGroups().forEach(g -> template.add(populateChannelGroupParameters(g)));
		} else {
			// only one channel group supported for Gen3 instruments; default label
			template.add(populateGen3ChannelGroupParameters(description));			
		}
		return template.toArray(new Group[0]);
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details for all channels in the instrument.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param pressureRating 
	 * 			  The pressure rating of the instrument or instrument configuration.
	 * 
	 * @return The filled in channel parameters.
	 */
	private static ChannelTemplate[] populateChannelParameters(InstrumentDescription description, String pressureRating) {
		List<ChannelTemplate> template = new ArrayList<>();
		description.getChannelsAsList().forEach(c -> template.add(populateChannel(c, description, pressureRating)));
		return template.toArray(new ChannelTemplate[0]);
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link Communication} parameters
	 * object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in communication parameters.
	 */
	private static Communication populateCommunicationParameters(InstrumentDescription description) {
		Communication template = new Communication();
		// Serial is written when the instrument has serial, or when it is newer than Gen3 with a
		// serial communication object and serial streaming allowed.
		if (description.hasSerial() || (description.isNewerThanGen3()
				&& ((Gen4Description) description).getSerialCommunication() != null
				&& ((Gen4Description) description).isSerialStreamingAllowed())) {
			template.setSerial(populateSerialCommunication(description));
		}
		if (description.hasWifi()) {
			template.setWifi(populateWifiCommunication(description));
		}
		return template;
	}

	/**
	 * Determines the allowed communication types.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in list of comms types.
	 */
	private static String[] populateCommunicationTypes(InstrumentDescription description) {
		List<String> template = new ArrayList<>();
		if (description.isUSBStreamingAllowed()) {
			template.add(Link.USB.getNameToLowerCase());
		}
		if (description.isSerialStreamingAllowed()) {
			template.add(Link.SERIAL.getNameToLowerCase());
		}
		// Wifi is listed as a communication type only for Gen3 and older. Newer instruments report
		// wifi only through the communication object.
		if (!description.isNewerThanGen3() && description.isWifiAllowed()) {
			template.add(Link.WIFI.getNameToLowerCase());
		}
		return template.toArray(new String[0]);
	}

	private static JsonNode populateContinuousSamplingParameters(ContinuousSamplingSchedule schedule, InstrumentDescription description) {
		ObjectNode node = mapper.createObjectNode();
		if (schedule != null) {
			node.put("castDetection", State.getState(schedule.hasCastDetection().booleanValue()));
		} else {
			node.put("castDetection", State.getState(description.getParameters().isProfileDetectionEnabled()));			
		}
		node.put("period", schedule != null ? schedule.getSamplingPeriod().longValue() : description.getLoggingSamplingPeriod());
		return node;
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link Data} parameters object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in data parameters.
	 */
	private static Data populateDataParameters(InstrumentDescription description) {
		Data template = new Data();
		template.setOutputFormat(populateOutputFormatParameters(description));
		template.setStorage(
				description.isNewerThanGen3() ? 
						((Gen4Description) description).getStorage().getDataType().getDataStorageType()
								: description.getDataFormat().toString().toLowerCase());
		return template;
	}

	/**
	 * Fills in the details in the deployment config object.
	 * 
	 * @param configuration
	 *            The deployment config object containing the metadata.
	 * 
	 * @return The filled in deployment config parameters.
	 */
	private static Config populateDeploymentConfig(com.jalrivio.ruskin.data.gen4.Configuration configuration) {
		Config template = new Config();
		template.setLabel(configuration.getLabel());
		template.setScheduleList(configuration.getScheduleLabels().toArray(new String[0]));
		return template;
	}

	/**
	 * Fills in all the deployment config objects.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in deployment configs.
	 */
	private static Config[] populateDeploymentConfigParameters(Gen4Description description) {
		List<Config> template = new ArrayList<>();
		description.getConfigurations().forEach(c -> template.add(populateDeploymentConfig(c)));
		return template.toArray(new Config[0]);
	}

	/**
	 * Determines the selected deployment gate.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The selected deployment gate.
	 */
	private static String populateDeploymentGate(InstrumentDescription description) {
		if (description.isNewerThanGen3()) {
			// Spaces are removed from the gate name, for example "Twist Activation" becomes
			// "TwistActivation". The thresholding and none names are written as they are.
			return ((Gen4Description) description).getDeployment().getGate().getName().replace(" ", "");			
		} else {
			if (description.getTwistActivationInformation().isEnabled()) {
				return GateCondition.TWIST_ACTIVATION.getName().replace(" ", "");				
			} else if (description.getThresholdingInformation().isEnabled()) {
				return GateCondition.THRESHOLDING.getName();				
			} else {
				return GateCondition.NONE.getName();
			}
		}
	}

	/**
	 * Fills in the details in the {@link Power} parameters object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in power parameters.
	 */
	private static Power populateDeploymentPower(InstrumentDescription description) {
		// ASN instruments have no power section, and the field is left null.
		if (description.isAsn()) {
			return null;
		} else {
			Power template = new Power();
			template.setInternal(populatePowerInternalParameters(
					description.getInternalBattery().getChemistry(), 
					description.getCellCount(),
					description.getInternalBatteryFormFactor(),
					description.getUsedInternalCapacity()));
			template.setExternal(populatePowerExternalParameters(
					description.getExternalBattery().getChemistry(),
					description.getUsedExternalCapacity()));
			return template;
		}
	}

	/**
	 * Fills in the details in the sampling schedule object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in schedule parameters.
	 */
	private static Schedule[] populateDeploymentScheduleParameters(InstrumentDescription description) {
		List<Schedule> template = new ArrayList<>();
		if (description.isNewerThanGen3()) {
			((Gen4Description) description).getSamplingSchedules().forEach(s -> template.add(populateGen4DeploymentSchedule(s)));
		} else {
			// only one sampling schedule supported for Gen3 instruments; default label
			template.add(populateGen3DeploymentSchedule(description));
		}
		return template.toArray(new Schedule[0]);
	}

	/**
	 * Fills in the details in the settings object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in settings object.
	 */
	private static Settings populateDeploymentSettings(InstrumentDescription description) {
		Settings template = new Settings();
		template.setPromptEnabled(description.isPromptEnabled());
		template.setConfirmationEnabled(description.isConfirmationEnabled());
		if (!description.isNewerThanGen3() && !description.isAsn()) {
			// Absent values for the power-off delay and the input timeout are written as 0.
			template.setPollPowerOffDelay(description.getParameters().hasFetchPowerOffDelay() ? description.getParameters().getFetchPowerOffDelay().intValue() : 0);
			template.setSensorPowerAlwaysOn(State.getState(description.getParameters().isSensorPowerAlwaysOn()));
			template.setInputTimeout(description.getParameters().hasInputTimeout() 
					? description.getParameters().getInputTimeout().intValue() : 0);
		}
		return template;
	}

	private static JsonNode populateDirectionalSamplingParameters(DirectionalSamplingSchedule schedule) {
		ObjectNode node = mapper.createObjectNode();
		node.put("castDetection", schedule.getCastDetection());
		node.put("direction", schedule.getDirection().getName());
		node.put("fastPeriod", schedule.getFastPeriod());
		node.put("slowPeriod", schedule.getSlowPeriod());
		node.put("fastThreshold", schedule.getFastThreshold());
		node.put("slowThreshold", schedule.getSlowThreshold());
		return node;
	}

	/**
	 * Gets the FE bus recovery settings if supported by the instrument.
	 * 
	 * @param settings
	 *            The settings object to populate.
	 * @param description
	 *            The instrument description.
	 */
	private static void populateFeBusRecovery(Settings settings, InstrumentDescription description) {
		// Only L2 descriptions with recovery settings are written; otherwise the settings stay
		// untouched.
		if (!(description instanceof L2Description) || ((L2Description) description).getFeBusRecovery() == null) {
			return;
		}
		FeBusRecovery recovery = ((L2Description) description).getFeBusRecovery();
		settings.setFeMaxErrors(recovery.maxErrors());
		settings.setFeRetries(recovery.retries());
		settings.setFeOffTime(recovery.offTime());
	}

	/**
	 * Fills in the details in the firmware parameters object.
	 * 
	 * @param firmwareVersion
	 *            The firmware version.
	 * @param firmwareType
	 *            The firmware type.
	 * @param fwLocked 
	 *            Whether the firmware is locked or not.
	 * 
	 * @return The filled in firmware parameters.
	 */
	private static Firmware populateFirmwareParameters(String firmwareVersion, String firmwareType, boolean fwLocked) {
		Firmware template = new Firmware();
		template.setVersion(firmwareVersion);
		template.setType(firmwareType);
		template.setLocked(fwLocked);
		return template;
	}

	/**
	 * Fills in the details in the channel group object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in channel groups.
	 */
	private static Group populateGen3ChannelGroupParameters(InstrumentDescription description) {
		Group template = new Group();
		List<String> labels = description.getChannelsAsList().stream()
				.filter(c -> c.isStatusEnabled())
				.map(c -> c.getLabel())
				.collect(Collectors.toList());
		template.setChannelList(labels.toArray(new String[0]));
		return template;
	}

	/**
	 * Fills in the details in the sampling schedule object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in schedule parameters.
	 */
	private static Schedule populateGen3DeploymentSchedule(InstrumentDescription description) {
		Schedule template = new Schedule();
		// When streaming is enabled, USB takes priority over serial. Gen3 always stores to memory.
		String streamingMode = description.isStreamingEnabled() ? 
				(description.isUSBStreamingEnabled() ? StreamMode.USB.getKey() : StreamMode.SERIAL.getKey()) : StreamMode.OFF.getKey();
		template.setStream(streamingMode);
		template.setStore("on");
		template.setMode(description.getSamplingMode().toString());
		// A null schedule makes the mode parameters come from the description.
		template.setParameters(populateScheduleSpecificParameters(null, description));
		return template;
	}

	/**
	 * Fills in the details in the PCBA parameters object for Gen3 files. PCBAs are searched first by looping through the
	 * modules on the bus, and then, if available, searching for the remaining PCBAs from the SF.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>.
	 * @param isShippingFile 
	 *            Whether or not the file is a shipping configuration.
	 * 
	 * @return The filled in PCBAs.
	 */
	private static Pcba[] populateGen3PcbaParameters(
			InstrumentDescription description, 
			SFInstrument instrument, 
			boolean isShippingFile) {
		List<Pcba> template = new ArrayList<>();
		List<String> pcbaSerials = new ArrayList<>();
		for (AbstractFEModule module : description.getPhysicalModules()) {
			int baseAddress = module.getBaseAddress();
			SFPCBA sfPcba = instrument.getPcbaByAddress(baseAddress);
			// Modules that are not Gen3 sensor or Gen3 small are always written. Gen3 sensor and
			// small modules need a serial number or a PCBA in the SF at that address, so empty
			// slots are skipped.
			if ((!module.getFirmwareType().isGeneration3Sensor()
					&& !module.getFirmwareType().isGeneration3Small())
					|| !StringUtilities.isNullOrEmpty(module.getSerialNumber()) || sfPcba != null) {
				Pcba node = populatePcbaParameters(
						"", 
						sfPcba == null ? module.getSerialNumber() : sfPcba.getSerialNumber(), 
						baseAddress, 
						sfPcba == null ? "" : sfPcba.getPartNumber(),
						sfPcba == null ? "" : sfPcba.getRevision(),
						module.getFirmwareVersionString(), 
						isCpuModule(baseAddress, module.getFirmwareType()) ? 
								String.valueOf(module.getFirmwareTypeInteger()) : module.getFirmwareTypeString(),
						description);
				template.add(node);
				// The module serial is recorded even when the SF serial was emitted, and the later
				// SF pass filters on this list.
				pcbaSerials.add(module.getSerialNumber());
			}
		}
		// Shipment files add the remaining SF subassemblies, and labels are not used for Gen3.
		if (isShippingFile) {
			addRemainingPcbaFromSf(description, instrument, pcbaSerials, template, false);			
		}
		return template.toArray(new Pcba[0]);
	}

	/**
	 * Fills in the details in the sampling schedule object.
	 * 
	 * @param schedule
	 *            The schedule containing the metadata.
	 * @return The filled in schedule parameters
	 */
	private static Schedule populateGen4DeploymentSchedule(SamplingSchedule schedule) {
		Schedule template = new Schedule();
		template.setLabel(schedule.getLabel());
		template.setGroupList(schedule.getChannelGroupLabels().toArray(new String[0]));
		template.setStream(schedule.getStream().getKey());
		// Only Boolean TRUE counts as stored, so null gives off.
		template.setStore(State.getState(Boolean.TRUE.equals(schedule.isStoredInMemory())));
		template.setMode(schedule.getMode().toString());
		template.setParameters(populateScheduleSpecificParameters(schedule, null));
		return template;
	}

	/**
	 * Fills in the details in the PCBA parameters object for Gen4+ files.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>.
	 * @param isShippingFile 
	 *            Whether or not the file is a shipping configuration.
	 * 
	 * @return The filled in PCBAs.
	 */
	private static Pcba[] populateGen4PcbaParameters(
			InstrumentDescription description, 
			SFInstrument instrument, 
			boolean isShippingFile) {
		List<Pcba> template = new ArrayList<>();
		List<String> pcbaSerials = new ArrayList<>();
		// The PCBA list is read from the ASN or Gen4 description, whichever type applies.
		List<PCBA> pcbas = description.isAsn() 
				?	 ((AsnDescription) description).getPcbaList()
						: ((Gen4Description) description).getPcbaList();
		for (PCBA pcba : pcbas) {
			SFPCBA sfpcba = instrument.getPcbaBySerial(pcba.getSerialNumber());
			Pcba node = populatePcbaParameters(
					pcba.getLabel(), 
					pcba.getSerialNumber(), 
					isOffTheBus(pcba) ? -1 : pcba.getAddress(),
					sfpcba == null
							? pcba.getProductNumber().split("rev")[0].replace("na", "") 
									: sfpcba.getPartNumber(), 
					sfpcba == null 
							? (pcba.getProductNumber().split("rev").length == 2 ? pcba.getProductNumber().split("rev")[1] : "")
									: sfpcba.getRevision(),
					sfpcba == null 
							? (pcba.getFirmwareVersion() == null ? "" : pcba.getFirmwareVersion().toString())
									: sfpcba.getFirmwareVersion(), 
					pcba.getAddress() == 1 
					|| (description.getFirmwareType().isGeneration4Small() && pcba.getAddress() == 6) 
					? String.valueOf(description.getFirmwareType().getTypeInteger()) 
					: sfpcba == null
					? ""
							: sfpcba.getFirmwareType(),
					description);
			template.add(node);
			pcbaSerials.add(pcba.getSerialNumber());
		}
		if (isShippingFile) {
			addRemainingPcbaFromSf(description, instrument, pcbaSerials, template, true);			
		}
		return template.toArray(new Pcba[0]);
	}

	/**
	 * Fills in the details in the sensor parameters object for Gen4+ files.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param instrument
	 *            The {@link SFInstrument} instance used for the given <code>description</code>.
	 * 
	 * @return The filled in sensors.
	 */
	private static Sensor[] populateGen4SensorParameters(Gen4Description description, SFInstrument instrument) {
		List<Sensor> template = new ArrayList<>();
		description.getSensors().forEach(s -> {
			Optional<SFSensor> sensor = instrument.getSFSensorBySerial(s.getSerialNumber());
			// The text "na" is removed before splitting on "rev". For example, "XYZrev3" gives the
			// number "XYZ" and the revision "3".
			String[] pnParts = deriveResponseString(s.getProductNumber()).split("rev");
			String pnRevision = pnParts.length < 2 ? "" : pnParts[1];
			// An empty product number still splits into one element, so pn is "" in that case.
			String pn = pnParts.length < 1 ? "" : pnParts[0];
			Sensor node = populateSensorParameters(s.getLabel(), 
					sensor.isPresent() ? sensor.get().getModel() : "", 
							deriveResponseString(s.getSerialNumber()),
							pn,
							pnRevision,
							s.getFirmwareVersion() == null ? "" : s.getFirmwareVersion().toString(), "", 
									description.getFirmwareLock(),
									s.getChannelLabels());
			template.add(node);
		});
		return template.toArray(new Sensor[0]);
	}

	/**
	 * Calls the various <code>populate</code> methods to fill in the details in the {@link Sampling} parameters object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in schedule parameters.
	 */
	private static Sampling populateInstrumentScheduleParameters(InstrumentDescription description) {
		Sampling template = new Sampling();
		// The pipe-delimited rates must all be integers, or parseInt throws.
		template.setPeriods(populateSchedulePeriods(description.getSupportedSamplingRatesAsLoggerString()));
		template.setModes(populateScheduleModes(description.getAvailableSamplingModes()));
		template.setGates(populateScheduleGates(description));
		template.setPauseResumeEnabled(description.isPauseAllowed());
		// Gen3 and older always allow storage.
		template.setStorageEnabled(description.isNewerThanGen3() ? ((Gen4Description) description).isStorageAllowed() : true);
		return template;
	}

	/**
	 * Fills in the details in the output format parameters object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in output format parameters.
	 */
	private static OutputFormat populateOutputFormatParameters(InstrumentDescription description) {
		OutputFormat template = new OutputFormat();
		if (description.isNewerThanGen3()) {
			InstrumentOutputFormat outputFormat = ((Gen4Description) description).getGen4OutputFormat();
			template.setSerialNumberEnabled(outputFormat.hasSerial());
			template.setScheduleEnabled(outputFormat.hasScheduleLabel());
			template.setTimeEnabled(outputFormat.hasDateTime());
			template.setCrcEnabled(outputFormat.hasCRC());
			template.setDataType(outputFormat.getDataType().getDataStorageType());
			// The encoding Optional must be present, or get() throws.
			template.setEncoding(outputFormat.getEncoding().get());
		} else if (description.isAsn()) {
			template.setDataType(((AsnDescription) description).getDataType().toString().toLowerCase());
		} else {
			template.setDataType(description.getOutputFormat().toString().toLowerCase());
		}
		return template;
	}

	/**
	 * Adds the current values of the instrument parameters.
	 * 
	 * @param parameters
	 *            The instrument parameter settings.
	 * @return The instrument parameters.
	 */
	private static JsonNode populateParameters(Map<Setting, String> parameters) {
		ObjectNode node = mapper.createObjectNode();
		for (Map.Entry<Setting, String> entry : parameters.entrySet()) {
			// Trailing zeros are removed only from values that contain a dot, and then a dangling
			// dot is removed. For example, "2.500" becomes "2.5", "3.000" becomes "3", and "100"
			// stays unchanged.
			node.put(entry.getKey().getLoggerKey(), entry.getValue().contains(".")
					? entry.getValue().replaceAll("0*$", "").replaceAll("\\.$", "") : entry.getValue());
		}
		return node;
	}
	
	/**
	 * Fills in the details in the PCBA parameters object.
	 * 
	 * @param label
	 *            The PCBA label.
	 * @param serialNo
	 *            The serial number of the PCBA.
	 * @param address
	 *            The address of the PCBA.
	 * @param partNumber
	 *            The part number.
	 * @param partRevision
	 *            The part revision.
	 * @param firmwareVersion
	 *            The firmware version.
	 * @param firmwareType
	 *            The firmware type.
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in PCBA parameters.
	 */
	private static Pcba populatePcbaParameters(String label, String serialNo, int address, String partNumber,
			String partRevision, String firmwareVersion, String firmwareType, InstrumentDescription description) {
		Pcba template = new Pcba();
		template.setLabel(label);
		template.setSerialNumber(serialNo);
		template.setAddress(address);
		template.setPart(populatePartParameters(partNumber, partRevision));
		template.setFirmware(populateFirmwareParameters(firmwareVersion, firmwareType, description.getFirmwareLock()));
		// Channels and configurations are looked up by the address written here, so -1 finds
		// nothing unless the description has modules at -1.
		template.setChannelList(populatePcbaChannels(address, description));
		template.setConfiguration(getPcbaConfigurations(address, description).toArray(new PcbaConfiguration[0]));
		return template;
	}

	/**
	 * Fills in the details in the external battery object.
	 * 
	 * @param batteryType
	 *            The battery type name.
	 * @param usedAmount
	 *            The used amount.
	 * 
	 * @return The filled external battery object.
	 */
	private static ExternalPower populatePowerExternalParameters(String batteryType, double usedAmount) {
		ExternalPower template = new ExternalPower();
		template.setBatteryType(batteryType);
		template.setUsed(usedAmount);
		return template;
	}

	/**
	 * Fills in the details in the internal battery object.
	 * 
	 * @param batteryType
	 *            The battery type name.
	 * @param cellCount
	 *            The number of cells.
	 * @param cellFormat
	 *            The cell format.
	 * @param usedAmount
	 *            The used amount.
	 * 
	 * @return The filled internal battery object.
	 */
	private static InternalPower populatePowerInternalParameters(String batteryType, int cellCount, String cellFormat,
			double usedAmount) {
		InternalPower template = new InternalPower();
		template.setBatteryType(batteryType);
		template.setCellCount(cellCount);
		template.setCellFormat(cellFormat);
		template.setUsed(usedAmount);
		return template;
	}

	private static JsonNode populateRegimesSamplingParameters(RegimesSamplingSchedule schedule) {
		ObjectNode node = mapper.createObjectNode();
		node.put("direction", schedule.getRegimesDirection().getName());
		node.put("count", schedule.getCount());
		node.put("reference", schedule.getReferenceChannelLabel());
		node.put("finalBoundary", schedule.getFinalBoundary());
		// The regimes list must hold at least count entries. The keys run from 1, for example
		// boundary1, bin1 and period1.
		for (int i = 1; i <= schedule.getCount(); i++) {
			node.put("boundary" + i, schedule.getRegimes().get(i - 1).getBoundary());
		}
		for (int i = 1; i <= schedule.getCount(); i++) {
			node.put("bin" + i, schedule.getRegimes().get(i - 1).getBinSize());
		}
		for (int i = 1; i <= schedule.getCount(); i++) {
			node.put("period" + i, schedule.getRegimes().get(i - 1).getSamplingPeriod());
		}
		return node;
	}

	/**
	 * Returns a list of available deployment gates in the user interface.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled list of available gate conditions.
	 */
	private static String[] populateScheduleGates(InstrumentDescription description) {
		List<String> gates = new ArrayList<>();
		gates.add(GateCondition.NONE.getName());
		if (description.isThresholdingAllowed()) {
			gates.add(GateCondition.THRESHOLDING.getName());
		}
		if (description.isNewerThanGen3()) {
			gates.add(GateCondition.TIME.getName());					
		}
		if (description.isTwistActivationAllowed()) {
			gates.add(GateCondition.TWIST_ACTIVATION.getName().replace(" ", ""));	
		}
		if (description.isNewerThanGen3() && description.isWetSwitchAllowed()) {
			gates.add(GateCondition.WET_SWITCH.getName().replace(" ", ""));
		}
		return gates.toArray(new String[0]);
	}

	/**
	 * Returns a list of available sampling modes in the user interface.
	 * 
	 * @param modes
	 *            The list of available sampling modes.
	 * 
	 * @return The filled list of sampling modes.
	 */
	private static String[] populateScheduleModes(List<SamplingMode> modes) {
		return modes.stream().map(m -> m.toString()).collect(Collectors.toList()).toArray(new String[0]);
	}

	/**
	 * Returns a list of the available sampling periods.
	 * 
	 * @param samplingRates
	 *            The string containing a pipe delimited list of available sampling periods.
	 * 
	 * @return The parsed list of sampling periods.
	 */
	private static Integer[] populateSchedulePeriods(String samplingRates) {
		// Each entry must be an integer.
		return Arrays.asList(samplingRates.split("\\|")).stream().map(Integer::parseInt).toArray(Integer[]::new);
	}

	/**
	 * Adds the sampling mode parameters.
	 * 
	 * @param schedule
	 *            The sampling schedule.
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The mode specific parameters.
	 */
	private static JsonNode populateScheduleSpecificParameters(SamplingSchedule schedule,
			InstrumentDescription description) {
		SamplingMode mode = schedule == null ? description.getSamplingMode() : schedule.getMode();
		// The cast has to match the mode: a schedule whose class does not fit its mode throws
		// ClassCastException. Modes not listed give null parameters.
		return switch (mode) {
		case CONTINUOUS -> populateContinuousSamplingParameters(
				schedule != null ? ((ContinuousSamplingSchedule) schedule) : null, description);
		case AGGREGATE -> populateAggregateSamplingParameters(
				schedule != null ? ((AggregateSamplingSchedule) schedule) : null, description);
		case BURST, WAVE, TIDE, AVERAGE -> populateBurstSamplingParameters(
				schedule != null ? ((BurstSamplingSchedule) schedule) : null, description);
		case REGIMES -> populateRegimesSamplingParameters(
				(RegimesSamplingSchedule) (schedule != null ? schedule : description.getRegimesSamplingSchedule()));
		case DDSAMPLING -> populateDirectionalSamplingParameters((DirectionalSamplingSchedule) (schedule != null ? schedule
				: description.getDirectionalSamplingSchedule()));
		// Any other mode gives null parameters.
		default -> null;
		};
	}

	/**
	 * Fills in the details in the sensor parameters object.
	 * 
	 * @param description
	 *            The instrument description.
	 * @param sensors
	 *            The list of JPA sensor objects.
	 * 
	 * @return The filled in sensor parameters.
	 */
	private static Sensor[] populateSensorParameters(InstrumentDescription description, List<SFSensor> sensors) {
		List<Sensor> template = new ArrayList<>();
		sensors.forEach(s -> {
			Sensor node = populateSensorParameters(s.getName(), s.getModel(), s.getSerialNumber(), "", "", "", "", 
					description.getFirmwareLock(), description.getChannelLabelsBySensorSerial(s.getSerialNumber()));
			template.add(node);
		});
		return template.toArray(new Sensor[0]);
	}
	
	private static Sensor[] populateSensorParameters(InstrumentDescription description, SFInstrument instrument) {
		if (description.isNewerThanGen3()) {
			return populateGen4SensorParameters((Gen4Description) description, instrument);
		} else {
			return populateSensorParameters(description, instrument.getSensors());			
		}
	}

	/**
	 * Fills in an individual sensor object.
	 *
	 * @param label
	 * 			  The label of the sensor.
	 * @param model
	 * 			  The model name.
	 * @param serial
	 * 			  The sensor serial number.
	 * @param channels
	 *            The list of channel labels.
	 * @param partNumber 
	 *            The part number.
	 * @param partRevision 
	 *            The part number revision.
	 * @param firmwareType 
	 *            The firmware type.
	 * @param firmwareVersion 
	 *            The firmware version.
	 * @param fwLocked 
	 *            Whether the firmware is locked or not.
	 * @return The sensor JSON parameters.
	 */
	private static Sensor populateSensorParameters(String label, String model, String serial, String partNumber,
			String partRevision, String firmwareVersion, String firmwareType, boolean fwLocked, List<String> channels) {
		Sensor template = new Sensor();
		template.setLabel(label);
		template.setModel(model);
		template.setSerialNumber(serial);
		template.setPart(populatePartParameters(partNumber, partRevision));
		template.setFirmware(populateFirmwareParameters(firmwareVersion, firmwareType, fwLocked));
		template.setChannelList(channels.toArray(new String[0]));
		return template;
	}

	/**
	 * Fills in the schema 2 serial communication object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in serial communication object.
	 */
	private static Serial populateSerialCommunication(InstrumentDescription description) {
		Serial template = new Serial();
		template.setMode(description.getSerialMode().getModeText());
		template.setBaudRate(description.getSerialConnectionSpeed());
		// The aux1 settings are written only for Gen3 instruments that are not ASN.
		if (!description.isNewerThanGen3() && !description.isAsn()) {
			template.setAux1_hold(description.getStreamSerialAux1Settings().getHold());
			template.setAux1_setup(description.getStreamSerialAux1Settings().getSetup());
			template.setAux1_state(State.getState(description.getStreamSerialAux1Settings().isEnabled()));
			template.setAux1_active(description.getStreamSerialAux1Settings().getActive().toString().toLowerCase());
			template.setAux1_sleep(description.getStreamSerialAux1Settings().getSleep().toString().toLowerCase());			
		}
		return template;
	}

	/**
	 * Fills in the schema 2 wet switch object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in wet switch object.
	 */
	private static WetSwitch populateWetSwitch(InstrumentDescription description) {
		L2ThresholdingInformation thresholdingInfo = description.getThresholdingInformation();
		WetSwitch wetSwitch = new WetSwitch();
		wetSwitch.setChannel(thresholdingInfo.getChannelIndex());
		wetSwitch.setPeriod(thresholdingInfo.getInterval());
		wetSwitch.setCondition(thresholdingInfo.getThresholdingCondition().getName());
		wetSwitch.setValue(thresholdingInfo.getValue());
		return wetSwitch;
	}

	/**
	 * Fills in the schema 2 wifi communication object.
	 * 
	 * @param description
	 *            The instrument description.
	 * 
	 * @return The filled in wifi communication object.
	 */
	private static Wifi populateWifiCommunication(InstrumentDescription description) {
		Wifi template = new Wifi();
		// For Gen3 this checks hasWifi again. A newer description without a wifi object returns an
		// empty Wifi.
		if (!description.isNewerThanGen3() && description.hasWifi()) {
			template.setState(State.getState(description.getWifiModule().isActive()));
			template.setTimeout(description.getWifiActivityTimeout());
			template.setCommandTimeout(description.getWifiCommandTimeout());
			template.setBaudRate(description.getWifiConnectionSpeed());
		} else if (description.isNewerThanGen3() && ((Gen4Description) description).getWifiCommunication() != null) {
			template.setState(State.getState(((Gen4Description) description).getWifiCommunication().isActivated()));
			template.setTimeout(((Gen4Description) description).getWifiCommunication().getTimeout());
			template.setCommandTimeout(((Gen4Description) description).getWifiCommunication().getCommandTimeout());
			template.setBaudRate(((Gen4Description) description).getWifiCommunication().getBaudRate());
		}
		return template;
	}
	
	protected JsonCreatorSchema2() {
		
	}
}
