/*
 * Applies a schema-1 JSON product configuration onto an InstrumentDescription in place.
 * updateDescription picks a deployment node, falling back to the configuration node. It then runs
 * the sampling, realtime, channel, settings, id and power steps in that order, and each step reads
 * its own sub-node and writes into the shared description. Most values are read with
 * JsonUtils.get, using the description's current value as the default, so keys missing from the
 * JSON keep the existing setting. Firmware-lock mismatches and febus keys the firmware cannot
 * apply throw IllegalArgumentException, and earlier steps have already written to the description
 * by then.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.regimes.RegimesChannel;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static-only holder; the private constructor below blocks instantiation.
 */
public class DescriptionProcessorSchema1 {
    private final static Logger LOG = Logger.getLogger(DescriptionProcessorSchema1.class);

    /**
     * Linear search of the configured modules by address, returning the first match. When no
     * module matches, it logs and throws IllegalArgumentException, which aborts the rest of
     * updateDescription.
     */
    private static AbstractFEModule getChannelModule(final InstrumentDescription description, final int moduleAddress) {
        for (final AbstractFEModule instrumentModule : description.getConfiguredModulesAsList()) {
            if (instrumentModule.getAddress() == moduleAddress) {
                return instrumentModule;
            }
        }
        final String errorMessage = String.format("Unable to locate module at address %d", moduleAddress);
        LOG.error(errorMessage);
        throw new IllegalArgumentException(errorMessage);
    }

    /**
     * The UTC offset comes from the description's current parameters, not from the JSON being
     * applied.
     */
    private static long loggerToEpoch(final InstrumentDescription description, final long localTimeSinceLoggerEpoch) {
        return TimeUtils.loggerToEpoch(localTimeSinceLoggerEpoch, description.getParameters().getOffsetFromUTC().doubleValue());
    }

    /**
     * Builds a new directional schedule instead of editing the existing one. It returns a disabled
     * schedule when "ddsampling" is absent or its "permission" is explicitly false.
     */
    private static DirectionalSamplingSchedule populateDDSampling(final JsonNode configurationNode) {
        if (!configurationNode.has("ddsampling")) {
            return new DirectionalSamplingSchedule(false);
        }

        // Created before the permission check and discarded if permission turns out to be false.
        DirectionalSamplingSchedule directionalInformation = new DirectionalSamplingSchedule(true);
        final JsonNode ddSamplingNode = configurationNode.get("ddsampling");

        // Only an explicit false disables; a missing "permission" key counts as allowed.
        if (ddSamplingNode.has("permission") && !ddSamplingNode.get("permission").asBoolean()) {
            return new DirectionalSamplingSchedule(false);
        }
        // Defaults here are fixed constants, not the description's previous values: an empty
        // "ddsampling" object yields cast detection "off", ascending direction, fast period 1000,
        // slow period 5000 and both thresholds 10.0.
        directionalInformation.setCastDetection(JsonUtils.get(ddSamplingNode, "castdetection", "off"));
        directionalInformation.setDirection(Direction.get(JsonUtils.get(ddSamplingNode, "direction", Direction.ASCENDING.name())));
        directionalInformation.setFastPeriod(JsonUtils.get(ddSamplingNode, "fastperiod", 1000L));
        directionalInformation.setSlowPeriod(JsonUtils.get(ddSamplingNode, "slowperiod", 5000L));
        directionalInformation.setFastThreshold(JsonUtils.get(ddSamplingNode, "fastthreshold", 10.0));
        directionalInformation.setSlowThreshold(JsonUtils.get(ddSamplingNode, "slowthreshold", 10.0));

        return directionalInformation;
    }

    /**
     * Builds a new regimes schedule. The regime list may sit inside "regimes" or as a sibling
     * "regime" key on the same node, and the nested one wins when both exist.
     */
    private static RegimesSamplingSchedule populateRegimes(final JsonNode configurationNode) {
        if (!configurationNode.has("regimes")) {
            return new RegimesSamplingSchedule(false);
        }

        final JsonNode regimesNode = configurationNode.get("regimes");

        // With "regimes" present but no regime list in either place, the schedule comes back
        // disabled.
        if (!regimesNode.has("regime") && !configurationNode.has("regime")){
            return new RegimesSamplingSchedule(false);
        }

        final JsonNode regimesInformation = regimesNode.has("regime") ? regimesNode.get("regime") : configurationNode.get("regime");
        RegimesSamplingSchedule regimesSamplingSchedule = new RegimesSamplingSchedule(true);
        regimesSamplingSchedule.setIsEnabled(true);
        // Reference channel and direction are read from the "regimes" node even when the list
        // itself came from the sibling key.
        regimesSamplingSchedule.setRegimesChannel(JsonUtils.get(regimesNode, "reference", RegimesChannel.ABSOLUTE.name()));
        regimesSamplingSchedule.setRegimesDirection(Direction.get(JsonUtils.get(regimesNode, "direction", Direction.ASCENDING.name())));
        // Regimes are numbered from 1 in array order, so the third element becomes
        // RegimeConfiguration(3).
        int idx = 1;
        // Iterating a Jackson node visits array elements or object values; a scalar node yields
        // nothing, leaving an enabled schedule with no regimes.
        for (final JsonNode regimeConfigurationNode : regimesInformation) {
            final RegimeConfiguration regimeConfiguration = new RegimeConfiguration(idx++);
            // A missing key keeps whatever default RegimeConfiguration assigns for that index.
            regimeConfiguration.setBinSize(JsonUtils.get(regimeConfigurationNode, "binsize", regimeConfiguration.getBinSize().doubleValue()));
            regimeConfiguration.setBoundary(JsonUtils.get(regimeConfigurationNode, "boundary", regimeConfiguration.getBoundary().intValue()));
            regimeConfiguration.setSamplingPeriod(JsonUtils.get(regimeConfigurationNode, "samplingperiod", regimeConfiguration.getSamplingPeriod().longValue()));
            regimesSamplingSchedule.addRegime(regimeConfiguration);
        }

        return regimesSamplingSchedule;
    }

    /**
     * Enabled state comes from the deployment entry's "status" (default "on"). Visibility comes
     * from the configuration entry's "visibility", then its "status", then "visible". The
     * configuration-side "status" therefore only affects visibility.
     */
    private static void setChannelStatus(final L2RuskinChannel channel, final JsonNode deploymentChannelNode, final JsonNode configurationChannelNode) {
        final String status = JsonUtils.get(deploymentChannelNode, "status", "on");
        final String visibility = JsonUtils.get(configurationChannelNode, "visibility", JsonUtils.get(configurationChannelNode, "status", "visible"));
        channel.setStatusVisible(ChannelStatus.isVisible(visibility));
        channel.setStatusEnabled(ChannelStatus.isEnabled(status));
    }

    private static void updateChannelDetails(final InstrumentDescription description,
                                             final JsonNode deploymentNode,
                                             final JsonNode configurationNode) {
        // Both nodes are expected to carry a "channel" array; the iterators below are taken
        // straight from these results.
        final JsonNode configurationChannelsNode = configurationNode.get("channel");
        final JsonNode deploymentChannelsNode = deploymentNode.get("channel");

        // Channels are matched to description.getChannels() by position, not by address; the loop
        // stops at the shortest of the two JSON arrays and the description channels, so extra
        // entries on any side are ignored.
        int idx = 0;
        final Iterator<JsonNode> deploymentChannelsIterator = deploymentChannelsNode.iterator();
        final Iterator<JsonNode> configurationChannelsIterator = configurationChannelsNode.iterator();

        while (deploymentChannelsIterator.hasNext() && configurationChannelsIterator.hasNext()
                && idx < description.getChannels().length) {
            // Both iterators advance together, so the nth configuration entry and the nth
            // deployment entry both apply to description channel n.
            final JsonNode configurationChannelNode = configurationChannelsIterator.next();
            final JsonNode deploymentChannelNode = deploymentChannelsIterator.next();

            final L2RuskinChannel channel = description.getChannels()[idx++];

            setChannelStatus(channel, deploymentChannelNode, configurationChannelNode);

            // The non-switching test uses the channel's mode before this update, so a channel
            // already non-switching keeps that mode whatever the JSON says.
            if (!channel.isDerived() && !channel.isRangingNonSwitching()) {
                final JsonNode ranging = deploymentChannelNode.get("ranging");
                // Inside "ranging", a missing "mode" becomes NON_SWITCHING.
                channel.setRangingMode(L2RangingInformation.RangingMode.getModeFromString(JsonUtils.get(ranging, "mode", L2RangingInformation.RangingMode.NON_SWITCHING.name())));
                // Gain is read only when the new mode is manual. The lookup goes "manualgain",
                // then "gain", then the channel's current gain, and the result is narrowed to
                // float.
                if (channel.isRangingManual()) {
                    channel.setRangingGain((float) JsonUtils.get(ranging, "manualgain", JsonUtils.get(ranging, "gain", channel.getRangingGain())));
                }
            }
            // Called for every paired channel, including derived ones, which the callee returns
            // from immediately.
            validateChannelModuleFirmwareVersion(description, deploymentChannelNode, channel);
        }
    }

    /**
     * The order of steps matters to readers of shared state. Channel validation reads
     * getFirmwareLock before updateIdDetails sets it from "id.fwlock", so module checks use the
     * lock state held before this call.
     */
    public static void updateDescription(final InstrumentDescription description, final BomConfiguration configurationFile) {
        final JsonNode configurationNode = configurationFile.getConfiguration();
        // A deployment section that is absent or JSON null makes every deployment-side read use
        // the configuration node instead.
        final JsonNode deploymentNode = (configurationFile.getDeployment() == null || configurationFile.getDeployment().isNull()) ? configurationNode : configurationFile.getDeployment();

        updateSamplingDetails(description, deploymentNode, configurationFile);
        updateRealtimeDetails(description, deploymentNode);
        updateChannelDetails(description, deploymentNode, configurationNode);
        updateSettingsDetails(description, deploymentNode);
        updateIdDetails(description, configurationNode);
        updatePowerDetails(description, deploymentNode);
    }

    /**
     * Maps "batterytype" to an external battery by chemistry. Any exception is logged and
     * swallowed, so the update continues without an external source.
     */
    private static void updateExternalPowerDetails(final InstrumentDescription description, final JsonNode deployment) {
        if (deployment.has("batterytype")){
            final String value = JsonUtils.get(deployment, "batterytype", Battery.UNKNOWN.name());
            try {
                description.connectExternalPowerSource(Battery.getExternalBatteryFromChemistry(value));
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Applies a single febus-recovery key from the product configuration file onto the description's
     * {@link FeBusRecovery} setting. Throws if the instrument's firmware does not support febus recovery.
     */
    private static void updateFeBusRecovery(final InstrumentDescription description, final String key, final String value) {
        if (description instanceof L2Description
                && FeBusRecovery.isSupported(description.getFirmwareType(), description.getFirmwareVersion())) {
            final L2Description l2Description = (L2Description) description;
            final FeBusRecovery current = l2Description.getFeBusRecovery();
            // Each key is folded into the existing value with "with", starting from NONE when
            // unset. Several febus keys in "settings" therefore accumulate rather than replace one
            // another.
            l2Description.setFeBusRecovery((current == null ? FeBusRecovery.NONE : current).with(key, value));
        } else {
            // The configuration sets a febus recovery key the firmware cannot apply; refuse to continue.
            final String errorMessage = String.format(
                    "The product configuration sets %s, which this instrument's CPU firmware v%s does not have.%n%n" +
                    "It needs a Logger 3 with CPU firmware v1.155 or later.",
                    key, description.getFirmwareVersion());
            LOG.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * "fwlock" defaults to the current lock state encoded through State.getState. When the lock
     * ends up enabled, flashing is disallowed and "id.firmware" must equal the instrument's
     * firmware version exactly. With the lock off, the firmware-update flag is left as it was.
     */
    private static void updateIdDetails(final InstrumentDescription description, final JsonNode configurationNode) {
        final JsonNode idNode = configurationNode.get("id");

        final String fwLock = JsonUtils.get(idNode, "fwlock", State.getState(description.getFirmwareLock()));
        description.setFirmwareLock(State.isEnabled(fwLock));

        if (State.isEnabled(fwLock)) {
            // don't allow flashing while the firmware is locked
            description.setIsFirmwareUpdateAllowed(false);
            final FirmwareVersion instrumentFirmwareVersion = description.getFirmwareVersion();
            // When locked, "id" must contain "firmware"; its text is parsed with
            // FirmwareVersion.of before comparison.
            final FirmwareVersion jsonNodeFirmwareVersion = FirmwareVersion.of(idNode.get("firmware").asText());
            if (!instrumentFirmwareVersion.equals(jsonNodeFirmwareVersion)) {
                throw new IllegalArgumentException(String.format(
                        "CPU contains firmware v%s but is locked to v%s.%n%n" +
                        " Flash instrument with v%s before proceeding.",
                        instrumentFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString()));
            }
        }
    }

    /**
     * Passes the raw "batterytype" text to insertInternalBattery. Any failure is logged and
     * swallowed, leaving the internal battery as it was.
     */
    private static void updateInternalPowerDetails(final InstrumentDescription description, final JsonNode deployment) {
        if (deployment.has("batterytype")){
            final String chemistrySpecifier = deployment.get("batterytype").asText();
            try {
                description.insertInternalBattery(chemistrySpecifier);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The internal and external sections are handled independently; either, both or neither may be
     * present.
     */
    private static void updatePowerDetails(final InstrumentDescription description, final JsonNode deployment) {
        if (deployment.has("power")) {
            final JsonNode power = deployment.get("power");
            if (power.has("internal")) {
                updateInternalPowerDetails(description, power.get("internal"));
            }
            if (power.has("external")) {
                updateExternalPowerDetails(description, power.get("external"));
            }
        }
    }

    private static void updateRealtimeDetails(final InstrumentDescription description,
                                              final JsonNode deploymentNode) {
        // If the node or its "state" is missing, the fallback is the firmware-lock flag encoded as
        // a state string.
        final String streamUsb = JsonUtils.get(deploymentNode.get("streamusb"), "state", State.getState(description.getFirmwareLock()));
        description.setIsUSBStreamingEnabled(State.isEnabled(streamUsb));

        final String streamSerial = JsonUtils.get(deploymentNode.get("streamserial"), "state", State.getState(description.getFirmwareLock()));
        description.setIsRS232StreamingEnabled(State.isEnabled(streamSerial));

        // A missing "outputformat" node or "type" keeps the current format's name, which is then
        // converted back through L2OutputFormat.
        final String outputFormat = JsonUtils.get(deploymentNode.get("outputformat"), "type", description.getOutputFormat().name());
        description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(outputFormat));

        final JsonNode serialNode = deploymentNode.get("serial");

        // Baud rate and serial mode each fall back to the description's current values.
        description.setSerialConnectionSpeed(JsonUtils.get(serialNode, "baudrate", description.getSerialConnectionSpeed()));

        final String baudMode = JsonUtils.get(serialNode, "mode", description.getSerialMode().name());
        description.setSerialMode(L2SerialMode.getMode(baudMode));

        // Auxiliary settings change only when the instrument reports an auxiliary command and
        // "streamserial" has "aux1_state". Active and sleep default to HIGH and TRISTATE rather
        // than to their current values.
        if (description.getStreamSerialAux1Settings().hasAuxilaryCommand()) {
            final JsonNode streamSerialNode = deploymentNode.get("streamserial");
            StreamSerialAuxilarySettings auxiliarySettings = description.getStreamSerialAux1Settings();
            if ((auxiliarySettings != null) && (streamSerialNode.has("aux1_state"))) {
                auxiliarySettings.setState(State.isEnabled(JsonUtils.get(streamSerialNode, "aux1_state", State.getState(auxiliarySettings.isStateOn()))));
                auxiliarySettings.setSetup(JsonUtils.get(streamSerialNode, "aux1_setup", auxiliarySettings.getSetup()));
                auxiliarySettings.setHold(JsonUtils.get(streamSerialNode, "aux1_hold", auxiliarySettings.getHold()));
                auxiliarySettings.setActive(ActiveState.getState(JsonUtils.get(streamSerialNode, "aux1_active", ActiveState.HIGH.name())));
                auxiliarySettings.setSleep(SleepState.getState(JsonUtils.get(streamSerialNode, "aux1_sleep", SleepState.TRISTATE.name())));
                description.setSerialAux1(auxiliarySettings);
            }
        }

        final JsonNode promptNode = deploymentNode.get("prompt");
        // Prompt and confirmation keep their current enabled state when their node or "state" key
        // is missing.
        description.setPromptEnabled(State.isEnabled(JsonUtils.get(promptNode, "state", State.getState(description.isPromptEnabled()))));

        final JsonNode confirmationNode = deploymentNode.get("confirmation");
        description.setConfirmationEnabled(State.isEnabled(JsonUtils.get(confirmationNode, "state", State.getState(description.isConfirmationEnabled()))));

        // An absent "wifi" node leaves wifi untouched, but a "wifi" node without "state" turns
        // wifi off.
        if (deploymentNode.has("wifi")) {
            final JsonNode wifiNode = deploymentNode.get("wifi");
            description.enableWifi(wifiNode.has("state") ? State.isEnabled(JsonUtils.get(wifiNode, "state", "off")) : false);
        }
    }

    private static void updateSamplingDetails(final InstrumentDescription description,
                                              final JsonNode deploymentNode,
                                              final BomConfiguration configurationFile) {
        // "memformat.type" has no fallback and must be present. The new data format is then set to
        // the same value.
        description.setDataFormat(L2DataFormat.stringToL2DataFormat(deploymentNode.get("memformat").get("type").asText()));
        description.setNewDataFormat(description.getDataFormat());

        // This fixed window is written whenever the file version does not compare greater than
        // "2.0.0", or when the keys are missing.
        String deploymentStartTime = "20000101000000";
        String deploymentEndTime = "20991231235959";

        if (configurationFile.getVersion().compareTo("2.0.0") > 0) {
            deploymentStartTime = JsonUtils.get(deploymentNode, "starttime", deploymentStartTime);
            deploymentEndTime = JsonUtils.get(deploymentNode, "endtime", deploymentEndTime);
        }

        // Each string is parsed to logger-local time and then shifted to epoch using the
        // description's UTC offset.
        description.setDeploymentStartTime(loggerToEpoch(description, TimeUtils.convertRBRLogger2StringToDate(deploymentStartTime)));
        description.setDeploymentEndTime(loggerToEpoch(description, TimeUtils.convertRBRLogger2StringToDate(deploymentEndTime)));

        // Thresholding is processed only on instruments not newer than Gen3 that report
        // thresholding; otherwise the existing settings stand.
        if (!description.isNewerThanGen3()) {
            if (description.getThresholdingInformation().hasThresholding()) {
                description.setThresholdingInformation(updateThresholdingDetails(description, deploymentNode));
            }
        }

        // Always processed; the callee disables twist activation when the JSON or the hardware
        // lacks it.
        description.setTwistActivationInformation(updateTwistActivationDetails(description, deploymentNode));

        final JsonNode samplingNode = deploymentNode.get("sampling");
        // Missing "enable" sets enable-upon-configuration to false instead of keeping the previous
        // value.
        if (samplingNode.has("enable")) {
            description.setEnableUponConfiguration(samplingNode.get("enable").asBoolean());
        } else {
            description.setEnableUponConfiguration(false);
        }
        // "sampling" must exist; a missing "mode" keeps the current sampling mode.
        description.setSamplingMode(SamplingMode.getSampleMode(JsonUtils.get(samplingNode, "mode", description.getSamplingMode().name())));

        // The regimes schedule is replaced wholesale, under the same generation gate as
        // thresholding.
        if (!description.isNewerThanGen3()) {
            if (description.getRegimesSamplingSchedule().supportsRegimes()) {
                description.setRegimesSamplingSchedule(populateRegimes(deploymentNode));
            }
        }

        // Replaced only when the instrument already reports directional sampling support.
        if (description.getDirectionalSamplingSchedule().hasDirectionalSampling()) {
            description.setDirectionalSamplingSchedule(populateDDSampling(deploymentNode));
        }

        description.setLoggingSamplingPeriod(JsonUtils.get(samplingNode, "period", description.getLoggingSamplingPeriod()));

        // Burst and measurement values are written only when their keys exist, so absent keys
        // leave the previous values untouched.
        if (samplingNode.has("burstlength")) {
            description.setBurstingCount(JsonUtils.get(samplingNode, "burstlength", description.getBurstingCount()));
        }
        if (samplingNode.has("burstinterval")) {
            description.setBurstingInterval(JsonUtils.get(samplingNode, "burstinterval", description.getBurstingInterval()));
        }
        if (samplingNode.has("measurementcount")) {
            description.setMeasurementCount(JsonUtils.get(samplingNode, "measurementcount", description.getMeasurementCount()));
        }
        if (samplingNode.has("measurementperiod")) {
            description.setMeasurementPeriod(JsonUtils.get(samplingNode, "measurementperiod", description.getMeasurementPeriod()));
        }
    }

    private DescriptionProcessorSchema1() { }

	/**
	 * Visits every field of "settings", which must exist. Values are converted with asText, so a
	 * numeric 5 is stored as the string "5". Febus keys may throw and stop the remaining fields
	 * from being applied.
	 */
	static void updateSettingsDetails(final InstrumentDescription description,
                                              final JsonNode deploymentNode) {
        final L2Parameters parameters = description.getParameters();
        final JsonNode generalNode = deploymentNode.get("settings");
        final Iterator<Map.Entry<String, JsonNode>> iterator = generalNode.fields();
        while(iterator.hasNext()) {
            final Map.Entry<String, JsonNode> node = iterator.next();
            // febus recovery keys drive description.getFeBusRecovery(); everything else stays a
            // generic instrument setting.
            if (FeBusRecovery.isKey(node.getKey())) {
                updateFeBusRecovery(description, node.getKey(), node.getValue().asText());
            } else {
                parameters.addRuskinSetting(node.getKey(), node.getValue().asText());
            }
        }
    }

    /**
     * Mutates and returns the description's own twist object. It disables twist activation when
     * the JSON has no "twistactivation" or the instrument lacks the capability, and otherwise
     * takes "state", defaulting to the current enabled flag.
     */
    private static L2TwistActivationInformation updateTwistActivationDetails(final InstrumentDescription description,
                                                                             final JsonNode deploymentNode) {

        final L2TwistActivationInformation twistActivationInformation = description.getTwistActivationInformation();

        if (!deploymentNode.has("twistactivation")) {
            twistActivationInformation.setIsEnabled(false);
            return twistActivationInformation;
        }

        if (!twistActivationInformation.hasTwistActivation()) {
            twistActivationInformation.setIsEnabled(false);
            return twistActivationInformation;
        }

        final JsonNode twistActivationNode = deploymentNode.get("twistactivation");

        twistActivationInformation.setIsEnabled(State.isEnabled(JsonUtils.get(twistActivationNode, "state", State.getState(twistActivationInformation.isEnabled()))));

        return twistActivationInformation;
    }

    /**
     * Mutates and returns the description's own thresholding object. It disables thresholding when
     * the "thresholding" node is absent. State, channel, interval, condition and value are each
     * written only when their key is present.
     */
    private static L2ThresholdingInformation updateThresholdingDetails(final InstrumentDescription description,
                                                                       final JsonNode deploymentNode) {
        final L2ThresholdingInformation thresholdingInformation = description.getThresholdingInformation();

        if (!deploymentNode.has("thresholding")) {
            thresholdingInformation.setIsEnabled(false);
            return thresholdingInformation;
        }

        if (!thresholdingInformation.hasThresholding()) {
            thresholdingInformation.setIsEnabled(false);
            return thresholdingInformation;
        }

        final JsonNode thresholdingNode = deploymentNode.get("thresholding");

        if (thresholdingNode.has("state")) {
            thresholdingInformation.setIsEnabled(State.isEnabled(JsonUtils.get(thresholdingNode, "state", State.getState(thresholdingInformation.isEnabled()))));
        }

        if (thresholdingNode.has("channel")) {
            thresholdingInformation.setChannelIndex(JsonUtils.get(thresholdingNode, "channel", thresholdingInformation.getChannelIndex()));
        }

        if (thresholdingNode.has("interval")) {
            thresholdingInformation.setInterval(JsonUtils.get(thresholdingNode, "interval", thresholdingInformation.getInterval()));
        }

        if (thresholdingNode.has("condition")) {
            // The condition falls back to its current name, which getCondition maps back to the
            // enum.
            thresholdingInformation.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(JsonUtils.get(thresholdingNode, "condition", thresholdingInformation.getThresholdingCondition().name())));
        }

        if (thresholdingNode.has("value")) {
            thresholdingInformation.setValue(JsonUtils.get(thresholdingNode, "value", thresholdingInformation.getValue()));
        }

        return thresholdingInformation;
    }

    /**
     * Compares a locked channel's module firmware against the "firmware" value in its deployment
     * entry. A mismatch throws with the module type, address and both versions.
     */
    private static void validateChannelModuleFirmwareVersion(final InstrumentDescription description, final JsonNode deploymentChannelNode, final L2RuskinChannel channel) {
        if (channel.isDerived() || !description.getFirmwareLock()) {
            return; // derived channels have no module to validate, and without a lock there is nothing to check
        }

        // May throw if the channel's address has no configured module.
        final AbstractFEModule instrumentModule = getChannelModule(description, channel.getAddress());

        final FirmwareVersion moduleFirmwareVersion = instrumentModule.getFirmwareVersion();
        // When the lock is on, each non-derived channel's deployment entry must contain
        // "firmware".
        final FirmwareVersion jsonNodeFirmwareVersion = FirmwareVersion.of(deploymentChannelNode.get("firmware").asText());
        if (!moduleFirmwareVersion.equals(jsonNodeFirmwareVersion)) {
            throw new IllegalArgumentException(String.format(
                    "%s (%s) contains firmware v%s but is locked to v%s.%n%n" +
                    " Flash with v%s before proceeding.",
                    instrumentModule.getFirmwareTypeString(), instrumentModule.getAddress(), moduleFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString()));
        }
    }
}
