/*
 * Applies a schema-1 JSON factory configuration to an InstrumentDescription and its SFInstrument
 * record. updateDescription first runs the compatibility checks (firmware type and lock, part
 * number, feature permissions against instrument capabilities, sampling limit), which signal
 * failure by throwing rather than returning false. It then copies the id, sampling, permission,
 * memory, serial, channel, power and record sections onto the description. Channel handling
 * matches each JSON channel to a front-end module by address, builds or reuses that module's
 * factory channel and configuration table, then reorders the modules by channel index. Other
 * public entry points list modules whose firmware differs from locked versions and compare
 * shipment part numbers; the class holds no state beyond its logger.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.Part;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.FactoryStatisticsChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.FEGain;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDeploymentGainSwitchingConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalFactoryGainSwitchingConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "unused", "UnusedReturnValue"})
public class FactoryDescriptionProcessorSchema1 {
    // Receives every message passed to throwIllegalArgumentException and the non-fatal firmware,
    // hardware and parent-channel mismatches, which are only logged.
    private static final Logger LOG = Logger.getLogger(FactoryDescriptionProcessorSchema1.class);

    // Returns false only for null arguments; otherwise every check either passes or throws
    // (IllegalArgumentException, or NullPointerException from the part-number checks), so a normal
    // return is always true.
    public static boolean isCompatible(InstrumentDescription instrumentDescription, BomConfiguration bomConfiguration) {
        if (instrumentDescription == null || bomConfiguration == null)
            return false;

        JsonNode config = bomConfiguration.getConfiguration();
        // The three checks' boolean results are ignored; only their exceptions matter, and the
        // first failing check stops the rest.
        checkFirmwareCompatibility(instrumentDescription, config);
        checkPartCompatibility(instrumentDescription, bomConfiguration.getPart());
        checkFeatureCompatibility(instrumentDescription, config);

        return true;
    }

    // Unlike the lock validation, this does not throw for mismatched versions; it returns them so
    // the caller can offer updates. The list is empty when the template's fwlock is disabled,
    // although an unknown module address still throws.
    public static List<ModuleFirmwareUpdateInfo> getModulesWithInvalidFirmwareVersions(
            InstrumentDescription instrumentDescription,
            BomConfiguration bomConfiguration) {
        return checkChannelCompatibility(instrumentDescription, bomConfiguration.getConfiguration());
    }

    public static void updateDescription(InstrumentDescription instrumentDescription,
                                         SFInstrument sfInstrument,
                                         BomConfiguration bomConfiguration) {
        // Reads "configuration" before isCompatible runs, so bomConfiguration must be non-null
        // here even though isCompatible tolerates null.
        JsonNode configurationNode = bomConfiguration.getConfiguration();

        // Its result is discarded: an incompatible template throws here, before any of the update
        // steps below change the description.
        isCompatible(instrumentDescription, bomConfiguration);
        updateIDDetails(instrumentDescription, sfInstrument, configurationNode);
        // Must run before updatePermissions, which reads the user period limit set here to decide
        // fast-mode permissions on large generation-3 firmware.
        updateSamplingDetails(instrumentDescription, configurationNode);
        updatePermissions(instrumentDescription, configurationNode);
        updateMemoryDetails(instrumentDescription, configurationNode);
        updateSerialDetails(instrumentDescription, configurationNode);
        // Rebuilds the module list and channel order; the later steps do not touch modules, so
        // their position after this call is not significant.
        updateChannelDetails(instrumentDescription, configurationNode);
        updatePowerDetails(instrumentDescription, configurationNode);
        updateSalesforceDetails(sfInstrument, configurationNode);

        if (configurationNode.has("febaud"))
            instrumentDescription.setFEBaud(configurationNode.get("febaud").asInt());
    }

    // The steps run in this order because setFactoryChannelSensorParameters reads the index set
    // just below, and the module configuration is chosen only after the channel is attached to the
    // module.
    private static void addChannelToModule(int channelIndex, AbstractFEModule thisModule, JsonNode channel) {
        String channelKey = channel.get("type").asText();
        // May return the module's existing channel object rather than a new one, so options not
        // present in this JSON channel keep their earlier values.
        L2FactoryChannel factoryChannel = getFactoryChannel(channelKey, thisModule);
        factoryChannel.setIsEnabled(true);
        factoryChannel.setIndex(channelIndex);

        setFactoryChannelLabel(channel, factoryChannel);
        setFactoryChannelParameters(channel, factoryChannel, thisModule);
        setFactoryChannelCalibration(channel, factoryChannel);
        setFactoryChannelVisibility(channel, factoryChannel);
        setFactoryChannelSensorType(channel, factoryChannel);
        setFactoryChannelSensorParameters(channel, factoryChannel);

        thisModule.setChannel(factoryChannel);
        setModuleConfiguration(channel, factoryChannel, thisModule);
    }

    // For each JSON channel, asks getInfoForModuleWithIncorrectLockedFwVersion whether its
    // module's firmware differs from the required version, then filters the answers through
    // shouldAddModuleInfoToList so each non-CPU module appears at most once.
    private static List<ModuleFirmwareUpdateInfo> checkChannelCompatibility(
            InstrumentDescription instrumentDescription,
            JsonNode configuration) {
        JsonNode idNode = configuration.get("id");
        String fwlock = idNode.get("fwlock").asText();
        // Without "id" or "id.fwlock" in the template, Jackson's get returns null and the next
        // call throws NullPointerException.
        boolean fwLockState = State.isEnabled(fwlock);

        JsonNode channels = configuration.get("channel");
        List<ModuleFirmwareUpdateInfo> modulesWithIncorrectFirmwareVersions = new ArrayList<>();

        for (JsonNode channel : channels) {
            ModuleFirmwareUpdateInfo moduleFirmwareUpdateInfo = getInfoForModuleWithIncorrectLockedFwVersion(
                    channel,
                    instrumentDescription.getConfiguredModules(),
                    fwLockState);

            // Nulls, CPU modules and modules already listed are skipped here rather than in the
            // lookup, which only knows about one channel.
            if (!shouldAddModuleInfoToList(modulesWithIncorrectFirmwareVersions, moduleFirmwareUpdateInfo))
                continue;

            modulesWithIncorrectFirmwareVersions.add(moduleFirmwareUpdateInfo);
        }

        return modulesWithIncorrectFirmwareVersions;
    }

    // Deduplicates by getBaseAddress, while the lookup matches modules by getAddress; two channels
    // on modules sharing a base address add only the first one seen.
    protected static boolean shouldAddModuleInfoToList(List<ModuleFirmwareUpdateInfo> listToAddTo,
                                                       ModuleFirmwareUpdateInfo moduleToAdd) {
        if (moduleToAdd == null) {
            return false;
        }

        if (moduleToAdd.getModule().isCPUModule()) {
            return false;
        }

        if (listToAddTo.stream().anyMatch(
                i -> i.getModule().getBaseAddress() == moduleToAdd.getModule().getBaseAddress())) {
            return false;
        }

        return true;
    }

    // A feature is checked only when the template grants it; an absent feature node counts as not
    // permitted and never fails. For example, "burst" granted on an instrument without bursting
    // capability throws, while "burst" absent passes.
    private static boolean checkFeatureCompatibility(InstrumentDescription instrumentDescription, JsonNode configuration) {
        checkFeaturePermission(configuration, "fastcontinuous", instrumentDescription.isCapableFastContinuous());
        checkFeaturePermission(configuration, "aggregate", instrumentDescription.isCapableAggregateSampling());
        checkFeaturePermission(configuration, "average", instrumentDescription.isCapableAveraging());
        checkFeaturePermission(configuration, "fastaverage", instrumentDescription.isCapableFastAverage());
        checkFeaturePermission(configuration, "burst", instrumentDescription.isCapableBursting());
        checkFeaturePermission(configuration, "fastburst", instrumentDescription.isCapableFastBurst());
        checkFeaturePermission(configuration, "tide", instrumentDescription.isCapableTide());
        checkFeaturePermission(configuration, "fasttide", instrumentDescription.isCapableFastTide());
        checkFeaturePermission(configuration, "wave", instrumentDescription.isCapableWave());
        checkFeaturePermission(configuration, "fastwave", instrumentDescription.isCapableFastWave());
        checkFeaturePermission(configuration, "streamusb", instrumentDescription.isCapableUSBStreaming());
        checkFeaturePermission(configuration, "streamserial", instrumentDescription.isCapableSerialStreaming());
        checkFeaturePermission(configuration, "thresholding", instrumentDescription.isCapableThresholding());
        checkFeaturePermission(configuration, "twistactivation", instrumentDescription.isCapableTwistActivation());
        checkFeaturePermission(configuration, "regimes", instrumentDescription.isCapableRegimes());

        JsonNode samplingLimitNode = configuration.get("sampling");
        // The template must contain "sampling.userperiodlimit"; a missing node makes this line
        // throw NullPointerException.
        int samplingRateLimit = samplingLimitNode.get("userperiodlimit").asInt();

        // The instrument's factory period limit is the shortest period it can sample, so a
        // template asking for a shorter period fails: a factory limit of 250 against a
        // userperiodlimit of 125 throws, while 500 passes.
        if (instrumentDescription.getFactoryPeriodLimit().getPeriod() > samplingRateLimit) {
            throwIllegalArgumentException(String.format(
                    "Logger cannot sample at %s. It is limited to %s",
                    SubSecondPeriod.getRate(samplingRateLimit).getName(),
                    instrumentDescription.getFactoryPeriodLimit().getName()));
        }

        return true;
    }

    // Throws only when the feature is both enabled in the template and unsupported by the
    // instrument; every other combination returns quietly.
    private static void checkFeaturePermission(JsonNode configuration,
                                               String featureAbbreviation,
                                               boolean instrumentCapability) {
        if (getPermission(configuration, featureAbbreviation) && !instrumentCapability)
            throwIllegalArgumentException(String.format(
                    "Instrument does not support the %s feature",
                    featureAbbreviation));
    }

    private static boolean checkFirmwareCompatibility(InstrumentDescription instrumentDescription,
                                                      JsonNode configuration) {
        JsonNode idNode = configuration.get("id");
        // Firmware type is compared as the integer code of the instrument's type against
        // "id.fwtype"; any difference stops processing before the lock is considered.
        if (instrumentDescription.getFirmwareType().getTypeInteger() != idNode.get("fwtype").asInt())
            throwIllegalArgumentException("Firmware type is incompatible");

        //noinspection RedundantIfStatement
        if (isFirmwareLocked(configuration))
            return validateLockedFirmwareVersions(instrumentDescription, configuration);

        return true;
    }

    // Shared by the compatibility and lock checks; like the channel scan, it requires "id.fwlock"
    // to be present.
    private static boolean isFirmwareLocked(JsonNode configuration) {
        JsonNode idNode = configuration.get("id");
        String fwlock = idNode.get("fwlock").asText();
        return State.isEnabled(fwlock);
    }

    // Collects every mismatch (CPU first, then each front-end module once) into one message and
    // throws once at the end, so the user sees all required updates together rather than one per
    // attempt.
    private static boolean validateLockedFirmwareVersions(InstrumentDescription instrumentDescription,
                                                          JsonNode configuration) {
        List<Integer> moduleAddressesWhoseFirmwareVersionsHaveBeenChecked = new ArrayList<>();
        StringBuilder errorMessage = new StringBuilder();
        // Callers already check the lock, but this guard keeps the method correct when called
        // directly with an unlocked template.
        if (!isFirmwareLocked(configuration))
            return true;

        String cpuFirmwareMismatchErrorMessage = DescriptionProcessorUtils.getLockedCpuFirmwareMismatch(
                instrumentDescription.getFirmwareVersion(),
                DescriptionProcessorUtils.getFirmwareVersionNodeAsString(configuration.get("id").get("firmware"))
        );

        // An empty string from the helper means the CPU firmware matches; the heading is written
        // once, either here or by the first module mismatch below.
        if (!cpuFirmwareMismatchErrorMessage.isEmpty())
            errorMessage.append("Firmware versions are locked.\n\n").append(cpuFirmwareMismatchErrorMessage);

        JsonNode channels = configuration.get("channel");
        for (JsonNode channel : channels) {
            // Channels without a "firmware" entry are not locked to a version here, although the
            // lookup helper would treat them as requiring 1.0.
            if (!channel.has("firmware"))
                continue;

            String channelFirmware = channel.get("firmware").asText();
            FirmwareVersion requiredFirmwareVersion = FirmwareVersion.of(channelFirmware);
            ModuleFirmwareUpdateInfo moduleFirmwareUpdateInfo = getInfoForModuleWithIncorrectLockedFwVersion(
                    channel,
                    instrumentDescription.getConfiguredModules(),
                    true);

            // Null covers logger-derived addresses, derived channel types and modules already at
            // the required version.
            if (moduleFirmwareUpdateInfo == null)
                continue;

            AbstractFEModule module = moduleFirmwareUpdateInfo.getModule();
            int address = module.getPhysicalBaseAddress();

            // Modules are deduplicated by physical base address, so several channels served by one
            // module produce a single line.
            if (module.getFirmwareVersion().equals(requiredFirmwareVersion) || moduleAddressesWhoseFirmwareVersionsHaveBeenChecked.contains(address))
                continue;

            moduleAddressesWhoseFirmwareVersionsHaveBeenChecked.add(address);

            if (errorMessage.isEmpty())
                errorMessage.append("Firmware versions are locked.\n\n");

            // Each mismatch adds a line such as "<type>: v1.2 (requires v1.3)" using the module's
            // firmware type string and versions.
            errorMessage.append(String.format(
                    "%s: v%s (requires v%s)%n",
                    module.getFirmwareTypeString(),
                    module.getFirmwareVersionString(),
                    requiredFirmwareVersion.toString()));
        }

        String failureMessage = errorMessage.toString();

        if (!failureMessage.isEmpty()) {
            // The closing sentence is added only when at least one mismatch was found, and the
            // full text becomes the exception message.
            errorMessage.append("\n").append("Firmware must be at the required versions before proceeding.");
            throwIllegalArgumentException(errorMessage.toString());
        }

        return true;
    }

    // Development kits, the serial ID "999999" and developer runtime mode bypass all checks.
    // Otherwise the template's BOM number must equal either the record's part number or its
    // getArenaPartNumber value; a missing value on either side throws NullPointerException with
    // the given message.
    public static boolean checkPartCompatibility(InstrumentDescription instrumentDescription, Part part) {
        if (instrumentDescription.isDevelopmentKit())
            return true;

        if (instrumentDescription.getSerialID().equals("999999"))
            return true;

        if (RuntimeOptions.isDeveloper())
            return true;

        Objects.requireNonNull(part.getBomNumber(), "No part number specified in the JSON file");
        Objects.requireNonNull(instrumentDescription.getSFDescription().getPartNumber(),
                "Salesforce does not have a part number for" +
                        " this instrument");

        Objects.requireNonNull(instrumentDescription.getSFDescription().getArenaPartNumber(),
                "Salesforce does not have an Arena part number for this instrument");

        // Matching either number is enough: BOM "A-1" passes against part "A-1" with any Arena
        // value, and against part "B-2" only if the Arena value is "A-1".
        if (!(instrumentDescription.getSFDescription().getPartNumber().equals(part.getBomNumber()))
                && !(instrumentDescription.getSFDescription().getArenaPartNumber().equals(part.getBomNumber()))) {
            throwIllegalArgumentException(
                    "Part number in JSON file is inconsistent with that of the instrument record");
        }

        return true;
    }

    // A softer variant of checkPartCompatibility: there is no serial-ID bypass, and a missing
    // record, part, number or revision skips that comparison instead of throwing. Only values
    // present on both sides can cause a mismatch error.
    public static void checkShipmentPartCompatibility(InstrumentDescription instrumentDescription, BomConfiguration bomConfiguration) {
        if (instrumentDescription.isDevelopmentKit() || RuntimeOptions.isDeveloper())
            return;

        SFInstrument sfInstrument = instrumentDescription.getSFDescription();
        if (sfInstrument == null || bomConfiguration.getPart() == null) {
            return; // nothing to compare against
        }

        String salesforceInstrumentPartNumber = sfInstrument.getPartNumber();
        String bomPartNumber = bomConfiguration.getPart().getBomNumber();
        // The revision comparison below sits inside this block, so revisions are compared only
        // when both part numbers are present.
        if (salesforceInstrumentPartNumber != null && bomPartNumber != null) {
            if (!salesforceInstrumentPartNumber.equals(bomPartNumber)) {
                String newPartNumberField = sfInstrument.getArenaPartNumber();
                // A part-number mismatch is forgiven when the template number equals the record's
                // Arena part number, mirroring checkPartCompatibility.
                if (newPartNumberField == null || !newPartNumberField.equals(bomPartNumber)) {
                    throwIllegalArgumentException(
                            String.format("Part number mismatch: Salesforce part number (%s) does not match the configuration template part number (%s).",
                                    salesforceInstrumentPartNumber, bomPartNumber));
                }
            }

            String salesforceInstrumentPartNumberRevision = sfInstrument.getPartNumberRevision();
            String bomPartNumberRevision = bomConfiguration.getPart().getBomRevision();
            if (salesforceInstrumentPartNumberRevision != null && bomPartNumberRevision != null) {
                // An empty revision on either side is treated like a missing one and skips the
                // comparison.
                if (!salesforceInstrumentPartNumberRevision.isEmpty() && !bomPartNumberRevision.isEmpty()) {
                    if (!salesforceInstrumentPartNumberRevision.equals(bomPartNumberRevision)){
                        throwIllegalArgumentException(
                                String.format("Part revision mismatch: Salesforce revision (%s) does not match the configuration template revision (%s).",
                                        salesforceInstrumentPartNumberRevision, bomPartNumberRevision));
                    }
                }
            }
        }
    }

    // Returns update info only when the lock is on and the addressed module's version differs from
    // the channel's required version, which defaults to 1.0 when the channel has no "firmware".
    // For example, a channel on module 3 without "firmware", where the module reports 1.2, yields
    // info requiring 1.0.
    private static ModuleFirmwareUpdateInfo getInfoForModuleWithIncorrectLockedFwVersion(
            JsonNode channel,
            AbstractFEModule[] modules,
            boolean isFirmwareLocked) {

        int address = channel.get("module").asInt();
        FirmwareVersion firmwareVersion = channel.has("firmware") ?
                FirmwareVersion.of(DescriptionProcessorUtils.getFirmwareVersionNodeAsString(channel.get("firmware"))) :
                FirmwareVersion.of("1.0");

        // Addresses of 240 or above and derived channel types have no physical module to compare,
        // so they never produce update info.
        if (address >= 240 || Channel.get(channel.get("type").asText()).isDerived()) {
            return null;
        }

        // Only the first module with the matching address is considered; any later one at the same
        // address is ignored.
        for (AbstractFEModule module : modules) {
            if (module.getAddress() != address)
                continue;

            if (isFirmwareLocked && module.getFirmwareVersion().compareTo(firmwareVersion) != 0)
                return new ModuleFirmwareUpdateInfo(module, firmwareVersion);

            return null;
        }

        // A channel whose address matches no configured module is a template error; the return
        // after it is never reached because the helper always throws, but Java still requires one.
        throwIllegalArgumentException(String.format("Could not find a module at address %s", address));
        return null;
    }

    // Reuses the module's current channel when its key equals the requested type, keeping any
    // settings already on it; a null channel or a different type gets a fresh object from
    // L2FactoryChannel.get.
    protected static L2FactoryChannel getFactoryChannel(String channelKey, AbstractFEModule thisModule) {
        L2FactoryChannel factoryChannel = thisModule.getChannel();
        boolean requiresNewChannelObject = factoryChannel == null || !factoryChannel.getChannel().getKey().equals(channelKey);

        if (requiresNewChannelObject)
            factoryChannel = L2FactoryChannel.get(channelKey);

        return factoryChannel;
    }

    // Expects the node to contain "permission"; the node's enabled state is decided by
    // Permission.isEnabled on that text.
    private static boolean getPermission(JsonNode jsonNode) {
        return Permission.isEnabled(jsonNode.get("permission").asText());
    }

    private static boolean getPermission(JsonNode jsonNode, String nodeName) {
        return getPermission(jsonNode, nodeName, Boolean.FALSE);
    }

    // Only an absent feature node uses the default; a present node is judged by its "permission"
    // text even when that text disables it.
    private static boolean getPermission(JsonNode jsonNode, String nodeName, boolean defaultValue) {
        return jsonNode.has(nodeName) ? getPermission(jsonNode.get(nodeName)) : defaultValue;
    }

    // Repeats passes over the module array until no enabled module sits away from position (index
    // - 1), so each enabled channel's 1-based index fixes its slot; disabled modules are skipped
    // and end up wherever swaps leave them. Indices must lie between 1 and the array length, and
    // two enabled channels sharing an index would keep swapping forever.
    protected static void orderChannels(InstrumentDescription instrumentDescription) {
        boolean switchedChannel = true;
        int systemLatency = 0;
        int systemReadTime = 0;

        AbstractFEModule[] modules = instrumentDescription.getConfiguredModules();

        while (switchedChannel) {
            switchedChannel = false;

            for (int i = 0; i < modules.length; i++) {
                if (!modules[i].getChannel().isEnabled())
                    continue;

                // Taking the maximum is unaffected by repeated passes, so the system values are
                // the largest latency and read time over enabled channels.
                systemLatency = Math.max(systemLatency, modules[i].getChannel().getLatency());
                systemReadTime = Math.max(systemReadTime, modules[i].getChannel().getReadTime());

                // Example: [A(index 2), B(index 1)] swaps at i = 0 to [B, A]; the next pass finds
                // both in place and ends. The module swapped into slot i is not rechecked until
                // the next pass.
                if ((i + 1) != modules[i].getChannel().getIndex()) {
                    AbstractFEModule placeHolder = modules[i];
                    modules[i] = modules[modules[i].getChannel().getIndex() - 1];
                    modules[placeHolder.getChannel().getIndex() - 1] = placeHolder;
                    switchedChannel = true;
                }
            }
        }

        // The reordered array is written back along with the derived latency and conversion delay,
        // which later readers of the description use instead of per-channel values.
        instrumentDescription.setConfiguredModules(modules);
        instrumentDescription.setSystemLatency(systemLatency);
        instrumentDescription.setSystemConversionDelay(systemReadTime);
    }

    // Every field of the node becomes a string entry through asText, so numbers such as 1.5 are
    // stored as "1.5" and later order of keys is not preserved by the HashMap.
    private static Map<String, String> parseJsonNodeParameters(JsonNode jsonNode) {
        Map<String, String> parameters = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();

        // Add the parameters to the map if they are present in the JsonNode object
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            parameters.put(entry.getKey(), entry.getValue().asText());
        }

        return parameters;
    }

    // Reads n0, n1, n2 and so on in order and stops at the first missing key, so
    // {"n0":5,"n1":7,"n3":9} yields [5, 7]. intValue does not parse text, so a quoted number
    // yields 0.
    private static int[] parseCorrectionChannelAddresses(JsonNode jsonNode) {
        List<Integer> addressList = new ArrayList<>();
        int counter = 0;

        while (jsonNode.has("n" + counter)){
            addressList.add(jsonNode.get("n" + counter++).intValue());
        }

        return addressList.stream().mapToInt(i -> i).toArray();

    }

    // The sensor keeps the channel index it belongs to alongside its flattened string settings.
    private static GenericSensor parseSensorParameters(JsonNode jsonNode, int index) {
        Map<String, String> settings = parseJsonNodeParameters(jsonNode);
        return new GenericSensor(settings, index);
    }

    // All four settling, integration and averaging fields are required; a missing one makes get
    // return null and throws NullPointerException.
    private static L2ParosUserSettings parseParosUserSettings(JsonNode jsonNode) {
        L2ParosUserSettings parosUserSettings = new L2ParosUserSettings();
        parosUserSettings.setCrystalSettlingTime(jsonNode.get("crystalsettling").asInt());
        parosUserSettings.setSensorSettlingTime(jsonNode.get("sensorsettling").asInt());
        parosUserSettings.setIntegrationTime(jsonNode.get("integration").asInt());
        parosUserSettings.setMeasurementAverage(jsonNode.get("measurementaverage").asInt());
        return parosUserSettings;
    }

    // Updates the module's existing voltage configuration in place; the cast throws
    // ClassCastException if the module holds another configuration type.
    private static VoltageModuleConfiguration parseRangingInformation(AbstractFEModule thisModule,
                                                                      L2FactoryChannel factoryChannel,
                                                                      JsonNode jsonNode) {
        VoltageModuleConfiguration rangingInformation = (VoltageModuleConfiguration) thisModule.getConfiguration();

        // A module without configuration, or one in non-switching mode, is returned unchanged, so
        // the "ranging" node is only read for switching modules.
        if (rangingInformation == null || rangingInformation.getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING)) {
            return rangingInformation;
        }

        rangingInformation.setDelay(jsonNode.get("delay").asInt());
        rangingInformation.setMinimumValue((float) jsonNode.get("min").asDouble());
        rangingInformation.setMaximumValue((float) jsonNode.get("max").asDouble());

        List<L2FEGainTable> gainList = new ArrayList<>();

        for (JsonNode gainNode : jsonNode.get("gain")) {
            L2FEGainTable gainTable = new L2FEGainTable((float) gainNode.get("value").asDouble());
            gainTable.setMaximumValue(rangingInformation.getMaximumValue());
            gainTable.setMinimumValue(rangingInformation.getMinimumValue());
            // The control field is a binary string, so "0101" becomes control byte 5.
            gainTable.setControlByte(Integer.parseInt(gainNode.get("control").asText(), 2));
            // The JSON lower threshold feeds the increase-gain threshold and the upper threshold
            // feeds the decrease-gain threshold.
            gainTable.setIncreaseGainThresholdValue(gainNode.get("lowergainthreshold").asInt());
            gainTable.setDecreaseGainThresholdValue(gainNode.get("uppergainthreshold").asInt());
            gainList.add(gainTable);
        }

        // The gain list replaces any gains previously held, and each gain shares the module-wide
        // minimum and maximum read above.
        rangingInformation.setAvailableGains(gainList.toArray(new L2FEGainTable[gainList.size()]));

        return rangingInformation;

    }

    // Chooses the parser from the type of configuration the module already holds, with the first
    // matching type winning. Paros settings are updated in place, other types are rebuilt from the
    // JSON, and an unrecognised type returns null, which the caller then stores as the module's
    // table.
    private static Configuration processFEConfigurationTable(AbstractFEModule thisModule, JsonNode jsonNode) {
        Configuration configuration = thisModule.getConfiguration();

        if (configuration instanceof L2FactoryParosModuleInformation) {
            L2FactoryParosModuleInformation parosConfig = (L2FactoryParosModuleInformation) configuration;
            parosConfig.setUserSettings(parseParosUserSettings(jsonNode));
            return parosConfig;
        }

        if (configuration instanceof SerialSLConfigurationTable) {
            return processSerialSLConfigurationTable(jsonNode);
        }

        if (thisModule.getConfiguration() instanceof QuadranteDataAcquisitionConfigurationTable) {
            return processQuadranteConfigurationTable(jsonNode, thisModule);
        }

        if (thisModule.getConfiguration() instanceof SerialTriConfigurationTable) {
            return processSerialTriConfigurationTable(jsonNode, thisModule);
        }

        if (configuration instanceof OpticalDataAcquisitionConfigurationTable) {
            return processOpticalConfigurationTable(jsonNode, thisModule);
        }

        return null;
    }

    // Every field here is required, including "scalingfactor" and "flags"; the serial-3 parser
    // also reuses this method on its own node.
    protected static Configuration processSerialSLConfigurationTable(JsonNode jsonNode) {
        SerialSLConfigurationTable serialSL = new SerialSLConfigurationTable();
        serialSL.setVersion(jsonNode.get("version").asInt());
        serialSL.setBaud(jsonNode.get("baudrate").asInt());
        serialSL.setNumberOfChannels(jsonNode.get("channels").asInt());
        serialSL.setSensorPowerUpTime(jsonNode.get("poweruptime").asInt());
        serialSL.setSensorSampleTime(jsonNode.get("sampletime").asInt());
        serialSL.setSensorSamplingPeriod(jsonNode.get("period").asInt());

        List<Float> scalingFactorsArray = new ArrayList<>();
        for (JsonNode scalingFactorNode : jsonNode.get("scalingfactor")) {
            // Entries may be bare numbers or objects with "value", so [1.5, {"value": 2.0}] yields
            // [1.5, 2.0].
            float scalingFactor = (float) (scalingFactorNode.has("value") ?
                    scalingFactorNode.get("value").asDouble() : scalingFactorNode.asDouble());
            scalingFactorsArray.add(scalingFactor);
        }
        serialSL.setChannelScalingFactor(scalingFactorsArray.toArray(new Float[scalingFactorsArray.size()]));

        // Flags are narrowed to 16 bits, so 70000 is stored as 4464.
        serialSL.setFlags((short) jsonNode.get("flags").asInt());

        return serialSL;
    }

    // Builds the three-slot table and then parses the same node again as a serial SL table, so the
    // node must carry both sets of fields.
    protected static Configuration processSerialTriConfigurationTable(JsonNode jsonNode, AbstractFEModule module) {
        SerialTriConfigurationTable serialTri = new SerialTriConfigurationTable(module.getAddress());
        serialTri.setVersion(jsonNode.get("version").asInt());

        int[] slotAddresses = new int[3];
        int[] slotControl = new int[3];
        String[] slotType = new String[3];


        // Exactly three "multiserial" entries are read: fewer make get(i) return null and throw
        // NullPointerException, and extra entries are ignored.
        for (int i = 0; i < 3; i++) {
            JsonNode multiSerialNode = jsonNode.get("multiserial").get(i);
            slotAddresses[i] = multiSerialNode.get("address").asInt();
            slotControl[i] = multiSerialNode.get("control").asInt();
            slotType[i] = multiSerialNode.get("type").asText();
        }

        serialTri.setSlotAddresses(slotAddresses);
        serialTri.setSlotControlFlags(slotControl);
        serialTri.setSlotTypes(slotType);
        serialTri.setSerialSLConfigurationTable((SerialSLConfigurationTable) processSerialSLConfigurationTable(jsonNode));

        return serialTri;
    }

    // Reads acquisition settings and both gain-switching sub-tables from the same flat node, so
    // the gain fields sit beside the top-level ones rather than in nested objects.
    protected static Configuration processQuadranteConfigurationTable(JsonNode jsonNode, AbstractFEModule module) {

        QuadranteDataAcquisitionConfigurationTable quadranteTable = new QuadranteDataAcquisitionConfigurationTable(module);
        quadranteTable.setVersion(jsonNode.get("version").asInt());
        quadranteTable.setLedDAC(jsonNode.get("ledDAC").asInt());
        quadranteTable.setAnalogReadTime(jsonNode.get("analogreadtime").asInt());
        quadranteTable.setAnalogSettlingTime(jsonNode.get("analogsettlingtime").asInt());
        quadranteTable.setIntegrationInterval(jsonNode.get("integrationinterval").asInt());
        quadranteTable.setIntegrationPulses(jsonNode.get("integrationpulses").asInt());

        OpticalFactoryGainSwitchingConfigurationTable factoryGainSwitchingTable = processFactoryGainSwitchingConfigurationTable(jsonNode);
        quadranteTable.setFeVoltGainSwitchingConfigurationTable(factoryGainSwitchingTable);

        OpticalDeploymentGainSwitchingConfigurationTable deploymentGainSwitchingTable = processDeploymentGainSwtichingConfigurationTable(jsonNode);
        quadranteTable.setTridenteFactoryGainSwitchingConfigurationTable(deploymentGainSwitchingTable);

        return quadranteTable;
    }

    // Only mode and initial gain are read; both are required.
    private static OpticalDeploymentGainSwitchingConfigurationTable processDeploymentGainSwtichingConfigurationTable(JsonNode jsonNode) {
        OpticalDeploymentGainSwitchingConfigurationTable depGainSwitch = new OpticalDeploymentGainSwitchingConfigurationTable();
        depGainSwitch.setMode(jsonNode.get("mode").asInt());
        depGainSwitch.setInitialGainValue(jsonNode.get("initialgainvalue").asInt());
        return depGainSwitch;
    }

    // The A/D zero and full-scale values must be set before the loop because each FEGain copies
    // them, along with its position, when constructed.
    private static OpticalFactoryGainSwitchingConfigurationTable processFactoryGainSwitchingConfigurationTable(JsonNode jsonNode) {
        OpticalFactoryGainSwitchingConfigurationTable factoryGainSwitch = new OpticalFactoryGainSwitchingConfigurationTable();
        factoryGainSwitch.setGainSwitchingDelay(jsonNode.get("gainswitchingdelay").asInt());
        factoryGainSwitch.setGainsInUse(jsonNode.get("gainsinuse").asInt());
        factoryGainSwitch.setGainValueFormat(jsonNode.get("gainvalueformat").floatValue());
        factoryGainSwitch.setA2dZeroValue(jsonNode.get("a2dzerovalue").asInt());
        factoryGainSwitch.setA2DFullScaleValue(jsonNode.get("a2dfullscalevalue").asInt());
        int gainSwitchIdx = 0;
        // The table holds at most four gains: a fifth entry throws ArrayIndexOutOfBoundsException,
        // and fewer leave the remaining slots null.
        FEGain[] feGainTable = new FEGain[4];
        for (JsonNode feGainTableNode : jsonNode.get("gain")) {
            FEGain feGain = new FEGain(gainSwitchIdx, factoryGainSwitch.getA2dZeroValue(), factoryGainSwitch.getA2DFullScaleValue());
            // Control values are narrowed to a byte, so 300 would be stored as 44.
            feGain.setControlBits((byte) feGainTableNode.get("control").asInt());
            feGain.setNominalGainValue(feGainTableNode.get("gain").floatValue());
            feGain.setThresholdDown(feGainTableNode.get("thresholddown").asInt());
            feGain.setThresholdUp(feGainTableNode.get("thresholdup").asInt());
            feGainTable[gainSwitchIdx] = feGain;
            gainSwitchIdx++;
        }
        factoryGainSwitch.setFeGains(feGainTable);
        return factoryGainSwitch;
    }

    protected static Configuration processOpticalConfigurationTable(JsonNode jsonNode, AbstractFEModule module) {
        OpticalDataAcquisitionConfigurationTable opticalTable = new OpticalDataAcquisitionConfigurationTable();

        opticalTable.setVersion(jsonNode.get("version").asInt());
        opticalTable.setLedDAC(jsonNode.get("ledDAC").asInt());
        opticalTable.setSlowSettlingTime(jsonNode.get("slowSettlingTime").asInt());
        opticalTable.setSlowReadTime(jsonNode.get("slowReadTime").asInt());
        opticalTable.setSlowAdcOdrSetting(jsonNode.get("slowAdcOdrSetting").asInt());
        opticalTable.setFastSettlingTime(jsonNode.get("fastSettlingTime").asInt());
        opticalTable.setFastReadTime(jsonNode.get("fastReadTime").asInt());
        opticalTable.setFastAdcOdrSetting(jsonNode.get("fastAdcOdrSetting").asInt());
        opticalTable.setGainSearchFlags(jsonNode.get("gainSearchFlags").asInt());
        opticalTable.setGainSearchNumberOfSamples(jsonNode.get("gainSearchNumberOfSamples").asInt());

        JsonNode gainConfigurationNode = jsonNode.get("gainConfigurations");
        // Each array entry is passed with its position, so the arrays' lengths come from the
        // template rather than from the table.
        for (int i = 0; i < gainConfigurationNode.size(); i++) {
            opticalTable.setGainConfiguration(gainConfigurationNode.get(i).asInt(), i);
        }

        JsonNode dataAcquisitionPulseNode = jsonNode.get("dataAcquisitionNumOfPulses");
        for (int i = 0; i < dataAcquisitionPulseNode.size(); i++) {
            opticalTable.setDataAcquisitionNumPulses(dataAcquisitionPulseNode.get(i).asInt(), i);
        }

        OpticalFactoryGainSwitchingConfigurationTable factoryGainSwitchingTable = processFactoryGainSwitchingConfigurationTable(jsonNode);
        opticalTable.setOpticalFactoryGainSwitchingConfigurationTable(factoryGainSwitchingTable);

        OpticalDeploymentGainSwitchingConfigurationTable deploymentGainSwitchingTable = processDeploymentGainSwtichingConfigurationTable(jsonNode);
        opticalTable.setOpticalDeploymentGainSwitchingConfigurationTable(deploymentGainSwitchingTable);

        return opticalTable;
    }

    private static void setFactoryChannelCalibration(JsonNode channel, L2FactoryChannel factoryChannel) {
        // If calibration is embedded in the channel, take the correction channel addresses and coefficients from it;
        // otherwise flag the channel as still requiring a correction channel address assignment.
        if (channel.has("calibration")) {
            factoryChannel.setCorrectionChannelAddress(parseCorrectionChannelAddresses(channel.get("calibration")));
            // All calibration fields become coefficients, including the nX entries that were just
            // read as correction-channel addresses.
            factoryChannel.setCoefficients(parseJsonNodeParameters(channel.get("calibration")));
            factoryChannel.requiresCorrectionChannelAddressAssignment(false);
        } else {
            factoryChannel.requiresCorrectionChannelAddressAssignment(true);
        }
    }

    // A labelled channel gets a fixed label the user cannot edit; without "label" the existing
    // label and editability are left as they were, which matters when the channel object is
    // reused.
    protected static void setFactoryChannelLabel(JsonNode jsonNode, L2FactoryChannel factoryChannel) {
        if (jsonNode.has("label")) {
            factoryChannel.setChannelLabel(jsonNode.get("label").asText());
            factoryChannel.setIsLabelEditable(false);
        }
    }

    private static void setFactoryChannelParameters(JsonNode jsonNode, L2FactoryChannel factoryChannel, AbstractFEModule thisModule) {
        // Derived channels keep their default attributes
        if (factoryChannel.getChannel().isDerived()) {
            return;
        }
        // Latency and read time are optional; the values set here later feed the system maxima
        // computed in orderChannels.
        if (jsonNode.has("latency")) factoryChannel.setLatency(jsonNode.get("latency").asInt());
        if (jsonNode.has("readtime")) factoryChannel.setReadTime(jsonNode.get("readtime").asInt());
        if (jsonNode.has("firmware")) {
            String firmwareString = DescriptionProcessorUtils.getFirmwareVersionNodeAsString(jsonNode.get("firmware"));
            // Firmware and hardware mismatches are only logged here; the blocking firmware
            // comparison happens in the lock validation and only when the lock is on.
            if (!thisModule.getFirmwareVersion().toString().equals(firmwareString)) {
                LOG.error("Module " + thisModule.getAddress() + " firmware doesn't match whats in the template");
            }
        }
        if (jsonNode.has("hardware")) {
            int hardwareVersion = jsonNode.get("hardware").asInt();
            if (thisModule.getHardwareVersion() != hardwareVersion) {
                LOG.error("Module " + thisModule.getAddress() + " hardware version doesn't match whats in the template");
            }
        }
    }

    private static void setFactoryChannelSensorType(JsonNode jsonNode, L2FactoryChannel factoryChannel) {
        if (jsonNode.has("sensortype")) {
            factoryChannel.getSensorProperty().setOption(jsonNode.get("sensortype").asText());
        }
    }

    // "visibility" takes precedence over "status"; a channel with neither throws
    // NullPointerException on the fallback read.
    private static void setFactoryChannelVisibility(JsonNode jsonNode, L2FactoryChannel factoryChannel) {
        String visibility;

        if (jsonNode.has("visibility")) {
            visibility = jsonNode.get("visibility").asText();
        } else {
            visibility = jsonNode.get("status").asText();
        }

        factoryChannel.setStatusVisible(ChannelStatus.isVisible(visibility));
    }

    // Relies on addChannelToModule having set the channel index first, since the sensor records
    // it.
    private static void setFactoryChannelSensorParameters(JsonNode jsonNode, L2FactoryChannel factoryChannel) {
        if (jsonNode.has("sensor")){
            factoryChannel.setSensor(parseSensorParameters(jsonNode.get("sensor"), factoryChannel.getIndex()));
        }
    }

    // Priority is "bpr", then "table", then defaults for optical and serial-3 modules, and finally
    // ranging information. The "bpr" branch casts the existing configuration to Paros information
    // and throws ClassCastException for other module types.
    private static void setModuleConfiguration(JsonNode jsonNode, L2FactoryChannel factoryChannel, AbstractFEModule thisModule) {
        if (jsonNode.has("bpr")) {
            L2FactoryParosModuleInformation paros = (L2FactoryParosModuleInformation) thisModule.getConfiguration();
            paros.setUserSettings(parseParosUserSettings(jsonNode.get("bpr")));
            thisModule.setFEConfigurationTable(paros);
        } else if (jsonNode.has("table")) {
            thisModule.setFEConfigurationTable(processFEConfigurationTable(thisModule, jsonNode.get("table")));
        } else if (thisModule.isOpticalModule()) {
            thisModule.setFEConfigurationTable(new QuadranteDataAcquisitionConfigurationTable(thisModule));
        } else if (thisModule.isFeSerial3()) {
            thisModule.setFEConfigurationTable(new SerialTriConfigurationTable(thisModule.getAddress()));
        } else {
            // "ranging" may be absent; parseRangingInformation only reads it when the module's
            // configuration uses switching ranges.
            thisModule.setFEConfigurationTable(parseRangingInformation(thisModule,
                                                                       factoryChannel,
                                                                       jsonNode.get("ranging")));
        }
    }

    // Validates addresses before initializeModules so a duplicate aborts without resetting the
    // modules. Channel indices then count JSON channels from 1 in array order, including channels
    // whose address matches no module.
    private static void updateChannelDetails(InstrumentDescription instrumentDescription, JsonNode configuration) {
        JsonNode channels = configuration.get("channel");
        validateUniqueChannelAddresses(extractChannelAddresses(channels));
        instrumentDescription.initializeModules();

        int channelIndex = 1;

        for (JsonNode channel : channels) {
            int address = channel.get("module").asInt();
            //TODO: Pick a cleaner way to identify compact logger modules and channels
            if (address >= 240) {
                // Logger-derived modules are created here rather than taken from the configured modules
                Module compactLoggerAbstractModule = new Module(address, ModuleType.LOGGER_DERIVED);
                AbstractFEModule thisModule = compactLoggerAbstractModule;
                // The parent link made next captures whichever channel object the parent module
                // holds at this moment, so a parent listed later in the array may have its channel
                // replaced after the link is made.
                addChannelToModule(channelIndex, thisModule, channel);
                updateStatisticChannel(compactLoggerAbstractModule, instrumentDescription.getConfiguredModules());
                // Add the compact logger module to the instrument description
                ArrayList<AbstractFEModule> updatedModuleList = new ArrayList<>(Arrays.asList(instrumentDescription.getConfiguredModules()));
                updatedModuleList.add(compactLoggerAbstractModule);
                // The array is rebuilt for each such channel so that later channels and
                // orderChannels see the appended module.
                instrumentDescription.setConfiguredModules(updatedModuleList.toArray(new AbstractFEModule[updatedModuleList.size()]));
                channelIndex++;
                continue;
            }
            // Only the first module at the address receives the channel; a channel with no
            // matching module is skipped silently, but its index number is still used.
            for (AbstractFEModule thisModule : instrumentDescription.getConfiguredModules()) {
                if (thisModule.getAddress() == address) {
                    addChannelToModule(channelIndex, thisModule, channel);
                    break;
                }
            }
            channelIndex++;
        }

        orderChannels(instrumentDescription);
    }

    // Collects the "module" address of each channel in JSON order; every channel must carry that
    // field.
    private static int[] extractChannelAddresses(JsonNode channels) {
        int[] addresses = new int[channels.size()];
        int index = 0;

        for (JsonNode channel : channels) {
            addresses[index++] = channel.get("module").asInt();
        }

        return addresses;
    }

    // Throws on the first repeated address, so [1, 2, 1] fails on the second 1; each module
    // address may carry at most one channel.
    public static void validateUniqueChannelAddresses(int[] addresses) {
        Set<Integer> addressSet = new HashSet<>();

        for (int address : addresses) {
            if (!addressSet.add(address)) {
                throwIllegalArgumentException(String.format(
                        "Multiple channels are assigned to address %d. Each channel must have a unique address.",
                        address));
            }
        }
    }

    // Always returns true. The model comes from "id.model", and the record's maestro flag follows
    // from the model that was just set; a missing "fwlock" leaves the description's lock state
    // unchanged.
    private static boolean updateIDDetails(InstrumentDescription instrumentDescription,
                                           SFInstrument sfInstrument,
                                           JsonNode configurationNode) {
        JsonNode idNode = configurationNode.get("id");

        String model = idNode.get("model").asText();
        instrumentDescription.setModel(Model.getModel(model));
        sfInstrument.setIsMaestro(instrumentDescription.getModel().isMaestro());

        if (idNode.has("fwlock")) {
            boolean fwlock = State.isEnabled(idNode.get("fwlock").asText());
            instrumentDescription.setFirmwareLock(fwlock);
        }

        return true;
    }

    // Without a "meminfo" section the memory size on the description is left as it was.
    private static void updateMemoryDetails(InstrumentDescription instrumentDescription, JsonNode configurationNode) {
        if (configurationNode.has("meminfo")) {
            JsonNode memInfo = configurationNode.get("meminfo");
            instrumentDescription.setMemoryPhysicalSize(memInfo.get("memoryusersize").asInt());
        }
    }

    // Each feature absent from the template is disallowed, since the two-argument getPermission
    // defaults to false.
    private static void updatePermissions(InstrumentDescription instrumentDescription, JsonNode configurationNode) {
        instrumentDescription.allowAggregateSampling(getPermission(configurationNode, "aggregate"));
        instrumentDescription.allowAveraging(getPermission(configurationNode, "average"));
        instrumentDescription.allowBursting(getPermission(configurationNode, "burst"));
        instrumentDescription.allowTide(getPermission(configurationNode, "tide"));
        instrumentDescription.allowWave(getPermission(configurationNode, "wave"));
        instrumentDescription.allowRegimes(getPermission(configurationNode, "regimes"));
        instrumentDescription.allowDirectionalSampling(getPermission(configurationNode, "ddsampling"));
        instrumentDescription.allowUSBStreaming(getPermission(configurationNode, "streamusb"));
        instrumentDescription.allowSerialStreaming(getPermission(configurationNode, "streamserial"));
        instrumentDescription.allowThresholding(getPermission(configurationNode, "thresholding"));
        instrumentDescription.allowTwistActivation(getPermission(configurationNode, "twistactivation"));
        instrumentDescription.allowPause(getPermission(configurationNode, "pauseresume"));

        // Large generation-3 firmware ignores the fast-mode nodes and derives fast permissions
        // from the user period limit set earlier. For example, a limit of 500 allows fast
        // continuous, and fast averaging only if averaging was allowed above; a limit of 1000
        // allows none.
        if (instrumentDescription.getFirmwareType().isGeneration3Large()) {
            instrumentDescription.allowWifi(getPermission(configurationNode, "wifi"));
            // Overrides the value set above, so for this firmware twist activation defaults to
            // allowed when the template omits it.
            instrumentDescription.allowTwistActivation(getPermission(configurationNode, "twistactivation", true));

            boolean allowFastMode = (instrumentDescription.getUserPeriodLimit() < 1_000);
            instrumentDescription.allowFastContinuous(allowFastMode);
            instrumentDescription.allowFastAverage(instrumentDescription.isAveragingAllowed() && allowFastMode);
            instrumentDescription.allowFastBurst(instrumentDescription.isBurstingAllowed() && allowFastMode);
            instrumentDescription.allowFastTide(instrumentDescription.isTideAllowed() && allowFastMode);
            instrumentDescription.allowFastWave(instrumentDescription.isWaveAllowed() && allowFastMode);
        } else {
            // Other generation-3 firmware leaves the fast permissions untouched; older firmware
            // reads them from their own template nodes.
            if (!instrumentDescription.getFirmwareType().isGeneration3()) {
                instrumentDescription.allowFastContinuous(getPermission(configurationNode, "fastcontinuous"));
                instrumentDescription.allowFastAverage(getPermission(configurationNode, "fastaverage"));
                instrumentDescription.allowFastBurst(getPermission(configurationNode, "fastburst"));
                instrumentDescription.allowFastTide(getPermission(configurationNode, "fasttide"));
                instrumentDescription.allowFastWave(getPermission(configurationNode, "fastwave"));
            }
        }
    }

    private static void updatePowerDetails(InstrumentDescription instrumentDescription, JsonNode configurationNode) {
        if (!configurationNode.has("power"))
            return;

        JsonNode power = configurationNode.get("power");
        try {
            JsonNode internal = power.get("internal");
            // In the object form, cell count defaults to 8. An exception, for example when
            // "internal" is absent or not an object, falls back to the flat form below.
            if (!internal.isObject())
                throw new IllegalArgumentException("Power internal section is not an object");
            int cellcount = internal.has("cellcount") ? internal.get("cellcount").asInt() : 8;
            instrumentDescription.setInternalPowerCellCount(cellcount);
        } catch (Exception e) {
            if (power.has("internal") && power.has("external")) {
                // In the flat form the two voltage strings are joined with markers, so internal
                // "12V" and external "24V" become the supply string "12i24e". The object form sets
                // only the cell count and leaves the supply string untouched.
                String internal = power.get("internal").asText().replace("V", "i");
                String external = power.get("external").asText().replace("V", "e");

                String powerSupply = internal + external;
                instrumentDescription.setPowerSupply(powerSupply);
            }
            if (power.has("cellcount")) {
                int cellcount = power.get("cellcount").asInt();
                instrumentDescription.setInternalPowerCellCount(cellcount);

            } else {
                // The flat form falls back to 8 cells when no count is given, matching the
                // object-form default.
                instrumentDescription.setInternalPowerCellCount(8);
            }
        }
    }

    // Body type and battery end cap are copied only when present, so values already on the record
    // survive otherwise.
    private static void updateSalesforceDetails(SFInstrument sfInstrument, JsonNode configurationNode) {
        if (configurationNode.has("body"))
            sfInstrument.setBodyType(configurationNode.get("body").asText());

        if (configurationNode.has("bec"))
            sfInstrument.setBatteryEndCap(configurationNode.get("bec").asText());
    }

    private static void updateSamplingDetails(InstrumentDescription instrumentDescription,
                                              JsonNode configurationNode) {
        JsonNode samplingRateLimitNode = configurationNode.get("sampling");
        // The "sampling" section and its "userperiodlimit" are required.
        instrumentDescription.setUserPeriodLimit(samplingRateLimitNode.get("userperiodlimit").asInt());

        // Only generation-3 firmware with an explicit list gets supported fast rates; otherwise
        // the description's existing rates are left unchanged.
        if (!instrumentDescription.getFirmwareType().isGeneration3() || !samplingRateLimitNode.has("availablefastperiods"))
            return;

        List<SubSecondPeriod> supportedSamplingRates = new ArrayList<>();
        for (JsonNode samplingRate : samplingRateLimitNode.get("availablefastperiods")) {
            int period = samplingRate.asInt();
            supportedSamplingRates.add(SubSecondPeriod.getRate(period));
        }

        // Rates keep the template's order, each looked up from its period value through
        // SubSecondPeriod.getRate.
        instrumentDescription.setSupportedSamplingRates(supportedSamplingRates.toArray(new SubSecondPeriod[supportedSamplingRates.size()]));
    }

    // The "serial" section with "baudrate" and "mode" is required; the mode text is mapped through
    // L2SerialMode.getMode.
    private static void updateSerialDetails(InstrumentDescription instrumentDescription, JsonNode configurationNode) {
        JsonNode serialNode = configurationNode.get("serial");

        instrumentDescription.setSerialConnectionSpeed(serialNode.get("baudrate").asInt());
        instrumentDescription.setSerialMode(L2SerialMode.getMode(serialNode.get("mode").asText()));
    }

    // Links a statistics channel to the channel it summarises, found through the first
    // correction-channel address taken from its calibration; other channel types are left alone.
    protected static void updateStatisticChannel(Module sourceModule, AbstractFEModule[] modules) {
        if (!sourceModule.getChannel().isStatisticsChannel()) {
            return;
        }

        FactoryStatisticsChannel factoryStatisticsChannel = (FactoryStatisticsChannel) sourceModule.getChannel();
        List<AbstractFEModule> abstractModuleList = Arrays.asList(modules);
        int parentChannelAddress = factoryStatisticsChannel.getCorrectionChannelAddress()[0];

        // The first module at the parent address wins, and the link holds that module's channel
        // object as it is at this moment.
        Optional<L2FactoryChannel> possibleChannel = abstractModuleList.stream()
                .filter(i -> i.getAddress() == parentChannelAddress)
                .map(i -> i.getChannel())
                .findFirst();

        // A missing parent is logged but not fatal, so the statistics channel remains without a
        // parent.
        if (possibleChannel.isEmpty()) {
            LOG.error(String.format("Unable to find parent channel for statistics channel: %s", factoryStatisticsChannel));
            return;
        }

        factoryStatisticsChannel.setParentChannel(possibleChannel.get())
        ;
    }

    // Every member is static, so instances are not needed; the protected constructor still allows
    // subclasses.
    protected FactoryDescriptionProcessorSchema1() {
    }

    // Logs before throwing so the message is recorded even when a caller catches the exception;
    // callers rely on this method never returning normally.
    protected static void throwIllegalArgumentException(String message) {
        LOG.error(message);
        throw new IllegalArgumentException(message);
    }
}
