/*
 * Builds a Jackson JSON tree that describes an instrument's configuration from three sources: an
 * InstrumentDescription, its SFInstrument database record and a FileDescription. getJson is the
 * entry point. It writes a "file" section from the FileDescription and a "configuration" section
 * built by populateConfiguration, which mostly calls one populate helper per key and sets each
 * returned node in a fixed order. All helpers are static and share one ObjectMapper, used here
 * only to create nodes. The file type decides the content: SHIPMENT files also carry serial
 * numbers, PCBA records, per-channel calibration, BPR calibration data and UV antifouling details.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods, and each one returns a newly created node that the caller attaches to
 * a larger tree.
 */
public class JsonCreatorSchema1 {

    /**
     * Shared by all calls; in the shown code it only serves as a factory for ObjectNode and
     * ArrayNode instances.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();

    /**
     * No instances are needed because every member is static; protected access still allows
     * subclassing.
     */
    protected JsonCreatorSchema1() {
        // hide constructor
    }

    /**
     * Finds the Ruskin channel with the given index, or null if there is none.
     */
    private static L2RuskinChannel findCorrespondingChannel(final InstrumentDescription factoryDescription,
                                                            final int index) {
        // Scans the description's channel list in order, so if several channels share the index,
        // the first one in the list wins.
        return factoryDescription.getChannelsAsList().stream()
                .filter(c -> c.getIndex() == index)
                .findFirst()
                .orElse(null);
    }

    /**
     * "file" is set before "configuration", and since an ObjectNode keeps insertion order, that is
     * also their order when written out. fileDescription must be non-null, because its type is
     * read to choose between shipment and other content.
     */
    public static JsonNode getJson(final InstrumentDescription factoryDescription,
                                   final SFInstrument instrument, FileDescription fileDescription) {
        final ObjectNode node = mapper.createObjectNode();
        node.set("file", populateFileParameters(fileDescription));
        node.set("configuration", populateConfiguration(factoryDescription, instrument, fileDescription.getType()));
        return node;
    }

    /**
     * User timing settings and crystal settling time are always written; the pot setting and the
     * four calibration coefficients a0 to a3 are written only for SHIPMENT files.
     */
    private static JsonNode populateBPRInformation(final L2FactoryParosModuleInformation bprInfo,
                                                   final FileDescription.FileType fileType) {
        final ObjectNode bprObject = mapper.createObjectNode();
        bprObject.put("sensorsettling", bprInfo.getUserSettings().getSensorSettlingTime());
        bprObject.put("crystalsettling", bprInfo.getCrystalSettlingTime());
        bprObject.put("integration", bprInfo.getUserSettings().getIntegrationTime());
        bprObject.put("measurementaverage", bprInfo.getUserSettings().getMeasurementAverage());

        if (FileDescription.FileType.SHIPMENT.equals(fileType)) {
            bprObject.put("pot", bprInfo.getPotSetting());
            final ObjectNode calibrationObject = mapper.createObjectNode();
            calibrationObject.put("date", TimeUtils.formatInstantForJson(bprInfo.getCalibration().getCalibrationTime()));
            // Each coefficient is narrowed to short and read as unsigned, so only its low 16 bits
            // remain; for example, -1 is written as 65535.
            calibrationObject.put("a0", Short.toUnsignedInt((short) bprInfo.getCalibration().getCoef(0)));
            calibrationObject.put("a1", Short.toUnsignedInt((short) bprInfo.getCalibration().getCoef(1)));
            calibrationObject.put("a2", Short.toUnsignedInt((short) bprInfo.getCalibration().getCoef(2)));
            calibrationObject.put("a3", Short.toUnsignedInt((short) bprInfo.getCalibration().getCoef(3)));
            bprObject.set("calibration", calibrationObject);
        }
        return bprObject;
    }

    /**
     * Writes the calibration time under dateTime, then the core coefficients as c0, c1, ... in
     * array order. Correction coefficients (x0, x1, ...) and correction channel indices (n0, n1,
     * ...) are added only when the calibration requires correction, and the index keys are also
     * skipped when that array is null.
     */
    protected static JsonNode populateCalibration(final IL2Calibration calibration) {
        final ObjectNode calibrationObject = mapper.createObjectNode();
        calibrationObject.put("dateTime",
                TimeUtils.formatInstantForJson(calibration.getCalibrationTime()));
        for (int i = 0; i < calibration.getCoreCoefficients().length; ++i) {
            // Lowercasing the one-letter prefix gives keys such as c0, c1 and c2; each coefficient
            // is formatted with Locale.ENGLISH instead of the machine's default locale.
            calibrationObject.put("C".toLowerCase() + i,
                    L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getCoreCoefficients()[i],
                            Locale.ENGLISH));
        }
        if (calibration.isCorrectionRequired()) {
            for (int i = 0; i < calibration.getCorrectionCoefficients().length; ++i) {
                final String value = L2CalibrationUtil
                        .getCalibrationCoefficentEngineeringFormat(calibration.getCorrectionCoefficients()[i], Locale.ENGLISH);
                calibrationObject.put("X".toLowerCase() + i, value);
            }
            if (calibration.getCorrectionChannelIndices() != null) {
                for (int i = 0; i < calibration.getCorrectionChannelIndices().length; ++i) {
                    calibrationObject.put("N".toLowerCase() + i, calibration.getCorrectionChannelIndices()[i]);
                }
            }
        }
        return calibrationObject;
    }

    /**
     * Builds one JSON object per enabled channel by pairing each configured front-end module with
     * the Ruskin channel of the same index. Common fields come from the module and the Ruskin
     * channel. Firmware, timing and hardware are added only for non-derived channels, PCBA and
     * calibration only for SHIPMENT files, and BPR settings only for Paros modules.
     */
    protected static JsonNode populateChannel(final InstrumentDescription description, final SFInstrument instrument,
                                              FileDescription.FileType fileType) {
        final ArrayNode channelArray = mapper.createArrayNode();
        // Channel indices are taken as 1-based, up to the highest index among configured modules.
        // The array therefore comes out sorted by index, with each index written at most once.
        int maxIndex = description.getConfiguredModules().length;
        // This loop raises the starting value, the module count, to the largest channel index.
        // With three modules at indices 1, 2 and 4, maxIndex becomes max(3, 4) = 4, so index 4 is
        // still reached.
        for (final AbstractFEModule module : description.getConfiguredModules()) {
            maxIndex = Math.max(maxIndex, module.getChannel().getIndex());
        }
        // Checking every module for every index costs modules × maxIndex comparisons, but it
        // produces index order whatever the order of getConfiguredModules.
        for (int i = 1; i <= maxIndex; ++i) {
            for (final AbstractFEModule module : description.getConfiguredModules()) {
                // Disabled channels are skipped here, and so is their index.
                if (module.getChannel().isEnabled() && module.getChannel().getIndex() == i) {
                    final L2FactoryChannel channel = module.getChannel();
                    // The lookup is expected to succeed, because its result is used below for
                    // visibility, status, label, names and calibration without a null check.
                    final L2RuskinChannel l2Channel = findCorrespondingChannel(description, channel.getIndex());

                    final ObjectNode channelObject = mapper.createObjectNode();
                    channelObject.put("type", channel.getChannel().getKey());
                    channelObject.put("module", module.getAddress());
                    channelObject.put("visibility", l2Channel.getFactoryLoggerStatusString());
                    channelObject.put("status", State.getState(l2Channel.isStatusEnabled()));
                    channelObject.set("ranging", populateRangingTable(module));
                    channelObject.put("label", l2Channel.getChannelLabel());
                    // Joins the name and the sensor model, so a name X with model Y gives "X (Y)".
                    channelObject.put("longname", String.format("%s (%s)", l2Channel.getName(), l2Channel.getSensorModel()));

                    if (!module.getChannel().getChannel().isDerived()) {
                        // The firmware written here is the instrument's version from the
                        // description, not the module's, so it matches the id section.
                        putFirmwareVersion(description, channelObject);
                        channelObject.put("readtime", channel.getReadTime());
                        channelObject.put("latency", channel.getLatency());
                        channelObject.put("hardware", module.getHardwareVersion());
                    }

                    if (FileDescription.FileType.SHIPMENT.equals(fileType)) {
                        // Pairs the module with the first database channel whose card address
                        // equals the module address. A derived channel still ends the search at
                        // its match but gets no pcba key, and if no card matches, the channel has
                        // no pcba entry.
                        for (SFChannel sfChannel : instrument.getChannels()) {
                            if (sfChannel.getCardAddress() != module.getAddress()) {
                                continue; // not our channel
                            }
                            if (!module.getChannel().getChannel().isDerived()) {
                                channelObject.set("pcba", populatePCBAInformation(sfChannel.getPCBA()));
                            }
                            break; // found the card
                        }
                        // Calibration is written for every channel of a SHIPMENT file, derived or
                        // not, even when no matching card was found.
                        channelObject.set("calibration", populateCalibration(l2Channel.getCalibration()));
                    }
                    // BPR settings are written for any file type; populateBPRInformation itself
                    // decides whether to add the shipment-only fields.
                    if (module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
                        channelObject.set("bpr",
                                populateBPRInformation((L2FactoryParosModuleInformation) module.getConfiguration(),
                                        fileType));
                    }
                    channelArray.add(channelObject);
                    break; // found the module
                }
            }
            // A missing index is skipped, so with channels 1, 2 and 4 all three are written.
        }
        return channelArray;
    }

    /**
     * Puts the instrument's firmware version into the given JSON object.
     *
     * @param description the instrument description.
     * @param channelObject the JSON object to write to.
     */
    protected static void putFirmwareVersion(final InstrumentDescription description, final ObjectNode channelObject) {
        // Used for both the id section and each non-derived channel, so both carry the same
        // firmware string.
        channelObject.put("firmware", description.getFirmwareVersion().toString());
    }

    /**
     * Returns an empty object when the module reports itself unavailable or there is no supporting
     * module. Otherwise only the first supporting module is described, and its configuration is
     * turned into JSON by its own toJsonNode.
     */
    private static JsonNode populateUvAntifouling(final InstrumentDescription description) {
        final ObjectNode node = mapper.createObjectNode();

        final ModuleUVAntifouling parameters = description.getUVAntifoulingModule();
        final List<AbstractFEModule> moduleList = description.getSupportingModuleList();
        if (!parameters.isAvailable() || moduleList.isEmpty()) {
            return node;
        }

        final AbstractFEModule module = moduleList.get(0);

        final ObjectNode settingsNode = mapper.createObjectNode();
        settingsNode.put("interval", parameters.getInterval());
        settingsNode.put("duration", parameters.getDuration());
        settingsNode.put("dutycycle", parameters.getDutyCycleInPercent());
        settingsNode.put("scheduled", parameters.isScheduled());

        final ObjectNode moduleNode = mapper.createObjectNode();
        moduleNode.put("address", module.getAddress());
        moduleNode.put("firmware", module.getFirmwareVersionString());
        moduleNode.put("type", module.getTypeString());

        node.set("settings", settingsNode);
        node.set("configuration", module.getConfiguration().toJsonNode());
        node.set("module", moduleNode);

        return node;
    }

    /**
     * Keys are set in a fixed order that becomes the output order, because ObjectNode keeps
     * insertion order, so reordering the calls changes the written file. thresholding is left out
     * for Gen 3.5 descriptions, and pcba appears only in SHIPMENT files. uvantifouling appears
     * only in SHIPMENT files for instruments with a UV antifouling module and at least one
     * supporting module.
     */
    private static JsonNode populateConfiguration(final InstrumentDescription description,
                                                  final SFInstrument instrument,
                                                  final FileDescription.FileType fileType) {
        final ObjectNode configuration = mapper.createObjectNode();
        configuration.set("id", populateIDInformation(description, instrument, fileType));
        configuration.set("prompt", populateState(description.isPromptEnabled()));
        configuration.set("confirmation", populateState(description.isConfirmationEnabled()));
        configuration.set("settings", populateSettings(description));
        configuration.put("febaud", description.getFEBaud());
        configuration.put("starttime", TimeUtils.formatInstantForJson(description.getLoggingStartTime()));
        configuration.put("endtime", TimeUtils.formatInstantForJson(description.getLoggingEndTime()));
        configuration.set("streamusb", populateStreamUSBSettings(description));
        configuration.set("streamserial", populateStreamSerialSettings(description));
        configuration.set("outputformat", populateOutputFormat(description));
        configuration.set("serial", populateSerialInformation(description));
        configuration.set("wifi", populateWifiSettings(description));
        configuration.set("twistactivation", populateTwistActivationSettings(description));
        if (!description.isGen35()) {
            configuration.set("thresholding", populateThresholding(description));
        }
        configuration.set("pauseresume", populatePauseResumeSettings(description));
        configuration.set("sampling", populateSamplingDetails(description));
        configuration.set("regimes", populateRegimes(description));
        configuration.set("ddsampling", populateDirectionalSampling(description));
        configuration.set("aggregate", populatePermission(description.isAggregateSamplingAllowed()));
        configuration.set("average", populatePermission(description.isAveragingAllowed()));
        configuration.set("burst", populatePermission(description.isBurstingAllowed()));
        configuration.set("tide", populatePermission(description.isTideAllowed()));
        configuration.set("wave", populatePermission(description.isWaveAllowed()));
        configuration.set("fastcontinuous", populatePermission(description.isFastContinuousAllowed()));
        configuration.set("fastaverage", populatePermission(description.isFastAverageAllowed()));
        configuration.set("fastburst", populatePermission(description.isFastBurstAllowed()));
        configuration.set("fasttide", populatePermission(description.isFastTideAllowed()));
        configuration.set("fastwave", populatePermission(description.isFastWaveAllowed()));
        configuration.set("meminfo", populateMemoryInformation(description));
        configuration.set("memformat", populateMemoryFormat(description));
        configuration.set("power", populatePowerInformation(description));
        configuration.set("channel", populateChannel(description, instrument, fileType));
        if (FileDescription.FileType.SHIPMENT.equals(fileType)) {
            configuration.set("pcba", populatePCBAs(instrument));
        }
        // The non-empty check repeats the guard inside populateUvAntifouling, so when this key is
        // written it is empty only if the module reports itself unavailable.
        if (description.hasUVAntifoulingModule() && FileDescription.FileType.SHIPMENT.equals(fileType)
                && !description.getSupportingModuleList().isEmpty()) {
            configuration.set("uvantifouling", populateUvAntifouling(description));
        }
        return configuration;
    }

    /**
     * Always writes the full schedule, whether or not directional sampling is permitted; the
     * permission is a separate key.
     */
    private static JsonNode populateDirectionalSampling(final InstrumentDescription description) {
        final DirectionalSamplingSchedule info = description.getDirectionalSamplingSchedule();
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isDirectionalSamplingAllowed()));
        json.put("castdetection", info.getCastDetection());
        json.put("direction", info.getDirection().getName());
        json.put("fastperiod", info.getFastPeriod());
        json.put("fastthreshold", info.getFastThreshold());
        json.put("slowperiod", info.getSlowPeriod());
        json.put("slowthreshold", info.getSlowThreshold());
        return json;
    }

    /**
     * The battery chemistry is always written. The supply voltage, followed by "V", is written
     * only for the L2, L2_REVG and L2_REV_C_EASY firmware types.
     */
    private static JsonNode populateExternalPower(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("batterytype", description.getExternalBattery().getChemistry());
        // The switch has no default branch, so other firmware types fall through without writing a
        // powersupply key.
        switch (description.getFirmwareType()) {
            case L2:
            case L2_REVG:
            case L2_REV_C_EASY:
                json.put("powersupply", L2PowerSupply.getExternalVoltage(description.getPowerSupply()) + "V");
                break;
            // unsupported
        }
        return json;
    }

    /**
     * Describes the file itself: its type string, version and date, plus the top-level part number
     * and its revision under bomnumber and bomrevision.
     */
    protected static JsonNode populateFileParameters(final FileDescription fileDescription) {
        final ObjectNode fileParameters = mapper.createObjectNode();
        fileParameters.put("type", fileDescription.getType().getTypeString());
        fileParameters.put("version", fileDescription.getVersion());
        fileParameters.put("date", TimeUtils.formatInstantForJson(fileDescription.getDate()));
        fileParameters.put("bomnumber", fileDescription.getTopLevelPartNumber());
        fileParameters.put("bomrevision", fileDescription.getTopLevelPartNumberRevision());
        return fileParameters;
    }

    /**
     * The serial number is written only for SHIPMENT files, while model, product and firmware
     * details appear for every file type. The product name and part number come from the database
     * record, not from the description.
     */
    protected static JsonNode populateIDInformation(final InstrumentDescription description,
                                                    final SFInstrument sfInstrument,
                                                    final FileDescription.FileType fileType) {
        final ObjectNode idObject = mapper.createObjectNode();
        if (FileDescription.FileType.SHIPMENT.equals(fileType)) {
            idObject.put("serial", description.getSerialID());
        }
        idObject.put("model", description.getModel().getName());
        idObject.put("productname", sfInstrument.getMarketingName());
        idObject.put("product", sfInstrument.getPartNumber());
        putFirmwareVersion(description, idObject);
        idObject.put("fwtype", description.getFirmwareType().getTypeInteger());
        idObject.put("fwlock", State.getState(description.getFirmwareLock()));

        return idObject;
    }

    /**
     * Works like the external section, but also records the battery form factor (by enum name) and
     * the cell count; powersupply again depends on the firmware type.
     */
    private static JsonNode populateInternalPower(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("batteryformfactor", description.getInternalBattery().getFormFactor().name());
        json.put("batterytype", description.getInternalBattery().getChemistry());
        json.put("cellcount", description.getCellCount());

        switch (description.getFirmwareType()) {
            case L2:
            case L2_REVG:
            case L2_REV_C_EASY:
                json.put("powersupply", L2PowerSupply.getInternalVoltage(description.getPowerSupply()) + "V");
                break;
            // unsupported
        }
        return json;
    }

    private static JsonNode populateMemoryFormat(final InstrumentDescription description) {
        final ObjectNode formatObject = mapper.createObjectNode();
        formatObject.put("type", description.getDataFormat().toString().toLowerCase(Locale.ROOT));
        return formatObject;
    }

    private static JsonNode populateMemoryInformation(final InstrumentDescription description) {
        final ObjectNode memoryObject = mapper.createObjectNode();
        // The physical memory size is written under the key memoryusersize.
        memoryObject.put("memoryusersize", description.getMemoryPhysicalSize());
        return memoryObject;
    }

    private static JsonNode populateOutputFormat(final InstrumentDescription description) {
        final ObjectNode formatObject = mapper.createObjectNode();
        // Uses the same locale-independent lowercasing as the memory format.
        formatObject.put("type", description.getOutputFormat().toString().toLowerCase(Locale.ROOT));
        return formatObject;
    }

    /**
     * A null firmware version is written as an empty string, so the firmware field is always
     * present as a string.
     */
    protected static JsonNode populatePCBAInformation(final SFPCBA pcba) {
        final ObjectNode pcbaObject = mapper.createObjectNode();
        pcbaObject.put("serial", pcba.getSerialNumber());
        pcbaObject.put("part", pcba.getPartNumber());
        pcbaObject.put("revision", pcba.getRevision());
        pcbaObject.put("firmware", pcba.getFirmwareVersion() == null ? "" : pcba.getFirmwareVersion());
        return pcbaObject;
    }

    /**
     * Lists every subassembly not marked as junked, in the record's order. Each entry has the same
     * four fields as populatePCBAInformation, but the keys come in the order revision, part,
     * serial, firmware.
     */
    protected static JsonNode populatePCBAs(final SFInstrument instrument) {
        final ArrayNode array = mapper.createArrayNode();
        for (SFPCBA pcba : instrument.getSubassemlies()) {
            if (pcba.isJunked()) {
                continue;
            } else {
                final ObjectNode pcbaObject = mapper.createObjectNode();
                pcbaObject.put("revision", pcba.getRevision());
                pcbaObject.put("part", pcba.getPartNumber());
                pcbaObject.put("serial", pcba.getSerialNumber());
                pcbaObject.put("firmware", pcba.getFirmwareVersion() == null ? "" : pcba.getFirmwareVersion());
                array.add(pcbaObject);
            }
        }
        return array;
    }

    /**
     * Wraps Permission.getPermission in an object with a single permission key;
     * populateConfiguration uses it for each sampling-mode flag.
     */
    protected static JsonNode populatePermission(final boolean enable) {
        final ObjectNode permissionObject = mapper.createObjectNode();
        permissionObject.put("permission", Permission.getPermission(enable));
        return permissionObject;
    }

    /**
     * Groups the internal and external supply details under the keys internal and external.
     */
    private static JsonNode populatePowerInformation(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.set("internal", populateInternalPower(description));
        json.set("external", populateExternalPower(description));
        return json;
    }

    /**
     * Modules that cannot range get only a mode of NON_SWITCHING. A ranging-capable module is
     * expected to hold a VoltageModuleConfiguration, since the cast below relies on it. For such a
     * module, the mode, the delay, the A2D and engineering limits and the gain table are written.
     */
    private static JsonNode populateRangingTable(final AbstractFEModule module) {
        final ObjectNode rangingObject = mapper.createObjectNode();

        if (!module.isCapableRanging()) {
            rangingObject.put("mode", L2RangingInformation.RangingMode.NON_SWITCHING.getName());
            return rangingObject;
        }

        final VoltageModuleConfiguration rangingInfo = (VoltageModuleConfiguration) module.getConfiguration();
        rangingObject.put("mode", rangingInfo.getRangingMode().getName());
        rangingObject.put("delay", rangingInfo.getDelay());
        rangingObject.put("minA2D", rangingInfo.getMinimumA2DValue());
        rangingObject.put("min", rangingInfo.getMinimumValue());
        rangingObject.put("maxA2D", rangingInfo.getMaximumA2DValue());
        rangingObject.put("max", rangingInfo.getMaximumValue());
        final ArrayNode gainArray = mapper.createArrayNode();
        for (final L2FEGainTable table : rangingInfo.getAvailableGains()) {
            final ObjectNode gainObject = mapper.createObjectNode();
            gainObject.put("value", table.getNominalGain());
            // The control byte is written as its binary digits: 2 becomes "10", which parses as
            // decimal 10 and prints as 10, while 1 becomes "1" and is padded to "01" by %02d.
            gainObject.put("control", String.format("%02d", Integer.parseInt(Integer.toBinaryString(table.getControlByte()))));
            // The threshold for raising the gain is written as the lower threshold, and the
            // threshold for lowering the gain as the upper one.
            gainObject.put("lowergainthreshold", table.getIncreaseGainThresholdValue());
            gainObject.put("uppergainthreshold", table.getDecreaseGainThresholdValue());
            gainArray.add(gainObject);
        }
        rangingObject.set("gain", gainArray);

        return rangingObject;
    }

    /**
     * Writes one object per regime in list order; an empty list gives an empty array.
     */
    private static JsonNode populateRegime(final List<RegimeConfiguration> regimes) {
        final ArrayNode regimeArray = mapper.createArrayNode();
        for (final RegimeConfiguration regime : regimes) {
            final ObjectNode regimeObject = mapper.createObjectNode();
            regimeObject.put("boundary", regime.getBoundary());
            regimeObject.put("binsize", regime.getBinSize());
            regimeObject.put("samplingperiod", regime.getSamplingPeriod());
            regimeArray.add(regimeObject);
        }
        return regimeArray;
    }

    /**
     * Permission is always written; direction, count, reference channel and the regime array are
     * added only when the description is not a Gen4Description.
     */
    private static JsonNode populateRegimes(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isRegimesAllowed()));
        if (!(description instanceof Gen4Description)) {
            final RegimesSamplingSchedule regimes = description.getRegimesSamplingSchedule();
            json.put("direction", regimes.getRegimesDirection().getName());
            json.put("count", regimes.getCount());
            json.put("reference", regimes.getRegimesChannel().getLoggerText());
            json.set("regime", populateRegime(description.getRegimesSamplingSchedule().getRegimes()));
        }
        return json;
    }

    private static JsonNode populateSamplingDetails(final InstrumentDescription description) {
        final ObjectNode samplingObject = mapper.createObjectNode();
        samplingObject.put("enable", description.getEnableUponConfiguration());
        samplingObject.put("mode", description.getSamplingMode().name().toLowerCase(Locale.ROOT));
        samplingObject.put("period", description.getLoggingSamplingPeriod());
        samplingObject.put("burstlength", description.getBurstingCount());
        samplingObject.put("burstinterval", description.getBurstingInterval());
        // The gate is not stored in the description; getGatingCondition derives it from the
        // thresholding and twist activation settings.
        final GateCondition qualifier = getGatingCondition(description);
        samplingObject.put("gate", qualifier.getName());
        samplingObject.put("userperiodlimit", description.getUserPeriodLimit());
        samplingObject.put("availablefastperiods", description.getSupportedSamplingRatesAsLoggerString());
        return samplingObject;
    }

    private static boolean isTwistEnabled(InstrumentDescription description) {
        return description.getTwistActivationInformation().isEnabled();
    }

    /**
     * Thresholding takes precedence over twist activation: if both are enabled on a non-Gen 3.5
     * instrument, the gate is THRESHOLDING. On Gen 3.5 thresholding is never checked, so the
     * result is TWIST_ACTIVATION or NONE, which matches populateConfiguration leaving out the
     * thresholding section there.
     */
    private static GateCondition getGatingCondition(final InstrumentDescription description) {
        if (!description.isGen35() && description.getThresholdingInformation().isEnabled()) {
            return GateCondition.THRESHOLDING;
        } else {
            return isTwistEnabled(description) ?
                    GateCondition.TWIST_ACTIVATION : GateCondition.NONE;
        }
    }

    /**
     * Writes the baud rate and the serial mode's string form; unlike the format sections, the mode
     * is not lowercased.
     */
    protected static JsonNode populateSerialInformation(final InstrumentDescription description) {
        final ObjectNode serialObject = mapper.createObjectNode();
        serialObject.put("baudrate", description.getSerialConnectionSpeed());
        serialObject.put("mode", description.getSerialMode().toString());
        return serialObject;
    }

    /**
     * Copies every instrument setting, using each setting's logger key as the JSON key. Entries
     * appear in the map's iteration order, and if two settings share a logger key, only the one
     * written last remains.
     */
    protected static JsonNode populateSettings(final InstrumentDescription description) {
        final ObjectNode settingsObject = mapper.createObjectNode();
        final L2Parameters parameters = description.getParameters();
        final Map<Setting, String> settings = parameters.getInstrumentSettings();
        for (Map.Entry<Setting, String> entry : settings.entrySet()) {
            settingsObject.put(entry.getKey().getLoggerKey(), entry.getValue());
        }
        return settingsObject;
    }

    /**
     * Wraps the state string under a single state key; used for prompt and confirmation.
     */
    protected static JsonNode populateState(final boolean enable) {
        final ObjectNode stateObject = mapper.createObjectNode();
        stateObject.put("state", State.getState(enable));
        return stateObject;
    }

    /**
     * Permission and RS-232 streaming state are always written. The aux1 fields are added only
     * when the settings define an auxiliary command; otherwise the early return leaves them out.
     */
    private static JsonNode populateStreamSerialSettings(final InstrumentDescription description) {
        final StreamSerialAuxilarySettings settings = description.getStreamSerialAux1Settings();
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isSerialStreamingAllowed()));
        json.put("state", State.getState(description.isRS232StreamingEnabled()));

        if (!settings.hasAuxilaryCommand()) {
            return json;
        }
        json.put("aux1_state", State.getState(settings.isEnabled()));
        json.put("aux1_setup", settings.getSetup());
        json.put("aux1_hold", settings.getHold());
        // The active and sleep values are enum names lowercased with Locale.ROOT, so the output
        // does not change with the default locale.
        json.put("aux1_active", settings.getActive().name()
                .toLowerCase(Locale.ROOT));
        json.put("aux1_sleep", settings.getSleep().name()
                .toLowerCase(Locale.ROOT));

        return json;
    }

    /**
     * Records whether USB streaming is permitted and whether it is currently enabled.
     */
    private static JsonNode populateStreamUSBSettings(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isUSBStreamingAllowed()));
        json.put("state", State.getState(description.isUSBStreamingEnabled()));
        return json;
    }

    /**
     * Called only for non-Gen 3.5 descriptions. Writes the permission and state, plus the channel
     * index, condition name, threshold value and interval, whether or not thresholding is enabled.
     */
    private static JsonNode populateThresholding(final InstrumentDescription description) {
        final L2ThresholdingInformation thresholdingInfo = description.getThresholdingInformation();
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isThresholdingAllowed()));
        json.put("state", State.getState(thresholdingInfo.isEnabled()));
        json.put("channel", thresholdingInfo.getChannelIndex());
        json.put("condition", thresholdingInfo.getThresholdingCondition().getName());
        json.put("value", thresholdingInfo.getValue());
        json.put("interval", thresholdingInfo.getInterval());
        return json;
    }

    /**
     * Reads the same enabled flag that isTwistEnabled passes to getGatingCondition, so this state
     * and the sampling gate stay consistent.
     */
    private static JsonNode populateTwistActivationSettings(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isTwistActivationAllowed()));
        json.put("state", State.getState(description.getTwistActivationInformation().isEnabled()));
        return json;
    }

    /**
     * Writes only a permission; pause/resume has no state key.
     */
    private static JsonNode populatePauseResumeSettings(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isPauseAllowed()));
        return json;
    }

    /**
     * Records whether Wi-Fi is permitted and whether it is currently enabled.
     */
    private static JsonNode populateWifiSettings(final InstrumentDescription description) {
        final ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(description.isWifiAllowed()));
        json.put("state", State.getState(description.isWifiEnabled()));
        return json;
    }
}
