/*
 * Applies a parsed JSON configuration file to an existing L2Description by changing it in place.
 * The public entry point chooses the deployment section, or falls back to the configuration
 * section when deployment is absent or a JSON null. It then runs the sampling, realtime, channel,
 * settings, ID and power updates in that order. Optional features such as thresholding, regimes,
 * directional sampling and the aux serial port are read only when the description already reports
 * support for them. Most keys are read with get(...) and no has(...) check, so a missing required
 * key ends in a NullPointerException.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.Direction;
import com.jalrivio.ruskin.data.logger2.DirectionalSamplingInformation;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2Regime;
import com.jalrivio.ruskin.data.logger2.L2RegimesInformation;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stateless helper holding only static methods; the private constructor at the end blocks
 * instances.
 */
public class DescriptionProcessor
{
    private static final Logger LOG = Logger.getLogger(DescriptionProcessor.class);



    /**
     * Each step writes into description as it goes, so an exception (for example the firmware-lock
     * IllegalArgumentException from updateIDDetails) leaves the earlier updates applied and the
     * power update skipped. Channel visibility and the ID block come from the configuration
     * section, while everything else comes from the chosen deployment node.
     */
    public static void updateDescription (final L2Description description, final ConfigurationFile configFile)
    {
        final JsonNode configuration = configFile.getConfiguration();
        // A deployment that exists but holds JSON null counts as absent, so configuration is used
        // for both arguments in that case.
        final JsonNode deployment = ((configFile.getDeployment() != null) && !configFile.getDeployment().isNull()) ? configFile.getDeployment() : configuration;

        // sampling details
        DescriptionProcessor.updateSamplingDetails(description, deployment, configFile);

        // realtime details
        DescriptionProcessor.updateRealtimeDetails(description, deployment);

        // channel Details
        DescriptionProcessor.updateChannelDetails(description, deployment, configuration);

        DescriptionProcessor.updateSettingsDetails(description, deployment);

        DescriptionProcessor.updateIDDetails(description, configuration);

        DescriptionProcessor.updatePowerDetails(description, deployment);
    }



    /**
     * Returns a fresh object rather than updating the existing one. There are three outcomes: no
     * "ddsampling" key gives disabled, "permission": false gives disabled, and otherwise the
     * result is enabled with all five values read. When "permission" is absent or true, direction,
     * fastperiod, slowperiod, fastthreshold and slowthreshold are all required.
     */
    private static DirectionalSamplingInformation populateDDSampling (final JsonNode json)
    {
        if (!json.has("ddsampling"))
        {
            return new DirectionalSamplingInformation(false);
        }

        final DirectionalSamplingInformation info = new DirectionalSamplingInformation(true);

        final JsonNode ddsampling = json.get("ddsampling");

        // Reads as "permission absent, or permission true". For example, {"permission":false}
        // takes the else branch, while a node with no permission key is read in full.
        if (!(ddsampling.has("permission") && !ddsampling.get("permission").asBoolean()))
        {
            info.setDirection(Direction.getCondition(ddsampling.get("direction").asText()));
            info.setFastPeriod(ddsampling.get("fastperiod").asLong());
            info.setSlowPeriod(ddsampling.get("slowperiod").asLong());
            info.setFastThreshold(ddsampling.get("fastthreshold").asDouble());
            info.setSlowThreshold(ddsampling.get("slowthreshold").asDouble());

        }
        else
        {
            // permission explicitly denied: treat as not enabled
            return new DirectionalSamplingInformation(false);
        }

        return info;
    }



    /**
     * Builds a new regimes object, disabled when either the "regimes" node or the regime array is
     * missing. When the array exists in both places, the nested one under "regimes" wins. The
     * count, direction and either channel or reference are required keys.
     */
    private static L2RegimesInformation populateRegimes (final JsonNode json)
    {
        if (!json.has("regimes"))
        {
            return new L2RegimesInformation(false);
        }
        final JsonNode regimes = json.get("regimes");

        // the regime array may sit under "regimes" or at the top level
        if (!(regimes.has("regime") || json.has("regime")))
        {
            return new L2RegimesInformation(false);
        }

        final JsonNode regimeArray = regimes.has("regime") ? regimes.get("regime") : json.get("regime");

        final L2RegimesInformation regimesInfo = new L2RegimesInformation(true);

        regimesInfo.setIsEnabled(true);

        // The count comes from the "count" field and is not checked against the number of array
        // entries.
        regimesInfo.setCount(regimes.get("count").asInt());


        if (regimes.has("channel"))
        {
            // "channel" is preferred, and "reference" is the fallback key for the same setting.
            regimesInfo.setRegimesChannel(L2RegimesInformation.RegimesChannel.getChannel(regimes.get("channel").asText()));
        }
        else
        {
            regimesInfo.setRegimesChannel(L2RegimesInformation.RegimesChannel.getChannel(regimes.get("reference").asText()));
        }
        regimesInfo.setRegimesDirection(Direction.getCondition(regimes.get("direction").asText()));

        // Regimes are numbered from 1 in array order, so a two-element array yields regimes 1 and
        // 2.
        int index = 1;

        for (final JsonNode regimeNode : regimeArray)
        {
            final L2Regime regime = new L2Regime(index++);
            // Each array element must carry binsize, boundary and samplingperiod.
            regime.setBinSize(regimeNode.get("binsize").asDouble());
            regime.setBoundary(regimeNode.get("boundary").asInt());
            regime.setSamplingPeriod(regimeNode.get("samplingperiod").asLong());
            regimesInfo.addRegime(regime);
        }
        return regimesInfo;
    }



    /**
     * Visibility is a factory property, read from "visibility" when present and otherwise from the
     * factory "status". Enabled comes from the deployment "status", so the two flags can disagree.
     */
    private static void setChannelStatus (final L2RuskinChannel channel, final JsonNode channelObject, final JsonNode factoryChannelObject)
    {
        final String statusDeployment = channelObject.get("status").asText();
        String statusFactory;
        if (factoryChannelObject.has("visibility"))
        {
            statusFactory = factoryChannelObject.get("visibility").asText();
        }
        else
        {
            statusFactory = factoryChannelObject.get("status").asText();
        }

        channel.setStatusVisible(ChannelStatus.isVisible(statusFactory));
        channel.setStatusEnabled(ChannelStatus.isEnabled(statusDeployment));
    }



    /**
     * Relies on the JSON channel arrays listing channels in the same order as
     * description.getChannels(). Extra entries on either side are ignored.
     */
    private static void updateChannelDetails (final L2Description description, final JsonNode deployment, final JsonNode configuration)
    {
        final JsonNode factoryChannels = configuration.get("channel");
        final JsonNode channels = deployment.get("channel");

        int index = 0;

        final Iterator<JsonNode> channelIterator = channels.iterator();

        final Iterator<JsonNode> factoryChannelIterator = factoryChannels.iterator();

        // Deployment and factory channels are paired by position, and the loop stops at the
        // shorter list or at the end of description.getChannels(), onto which each pair maps by
        // position.
        while (channelIterator.hasNext() && factoryChannelIterator.hasNext() && index < description.getChannels().length)
        {
            final JsonNode factoryChannelObject = factoryChannelIterator.next();
            final JsonNode channelObject = channelIterator.next();

            final L2RuskinChannel channel = description.getChannels()[index++];

            setChannelStatus(channel, channelObject, factoryChannelObject);

            // ranging applies only to non-derived, switching channels
            if (!(channel.isDerived() || channel.isRangingNonSwitching()))
            {
                // For these channels "ranging" and its "mode" are required. The gain is read only
                // when the channel reports manual ranging after the new mode is set. It prefers
                // "manualgain" over "gain" and is narrowed from double to float.
                final JsonNode ranging = channelObject.get("ranging");
                channel.setRangingMode(L2RangingInformation.RangingMode.getModeFromString(ranging.get("mode").asText()));
                if (channel.isRangingManual())
                {
                    if (ranging.has("manualgain"))
                    {
                        channel.setRangingGain((float) ranging.get("manualgain").asDouble());
                    }
                    else
                    {
                        channel.setRangingGain((float) ranging.get("gain").asDouble());
                    }
                }
            }
        }
    }



    /**
     * Without "batterytype" nothing changes. A failure to map or connect the battery is logged and
     * swallowed, so configuration continues.
     */
    private static void updateExternalPowerDetails (final L2Description description, final JsonNode externalPower)
    {
        if (externalPower.has("batterytype"))
        {
            final String chemistry = externalPower.get("batterytype").asText();
            try
            {
                description.connectExternalPowerSource(Battery.getExternalBatteryFromChemistry(chemistry));
            }
            catch (final Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
    }



    /**
     * "id" and "fwlock" are required and are read from the configuration section. When the lock is
     * enabled, firmware updates are disallowed before the version check runs. A mismatch between
     * the logger's firmware and the configured "firmware" then aborts with
     * IllegalArgumentException.
     */
    private static void updateIDDetails (final L2Description description, final JsonNode json)
    {
        final JsonNode id = json.get("id");

        final String fwLock = id.get("fwlock").asText();
        description.setFirmwareLock(State.isEnabled(fwLock));
        if (State.isEnabled(fwLock))
        {
            description.setIsFirmwareUpdateAllowed(false);
            if (!description.getFirmwareVersion().equals(FirmwareVersion.of(id.get("firmware").asText())))
            // if locked and version is not on the logger that is the version in the configuration file, throw error.
            {
                throw new IllegalArgumentException("CPU Firmware is locked to: " + id.get("firmware").asDouble() + ". Flash logger with this fw before proceeding");
            }
        }
    }



    /**
     * Same pattern as the external case: no "batterytype" means no change, and errors are logged
     * rather than propagated.
     */
    private static void updateInternalPowerDetails (final L2Description description, final JsonNode internalPower)
    {
        if (internalPower.has("batterytype"))
        {
            final String chemistry = internalPower.get("batterytype").asText();
            try
            {
                description.insertInternalBattery(chemistry);
            }
            catch (final Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
    }



    /**
     * The whole "power" block and both of its parts are optional, and internal is handled before
     * external.
     */
    private static void updatePowerDetails (final L2Description description, final JsonNode json)
    {
        if (json.has("power"))
        {
            final JsonNode power = json.get("power");
            if (power.has("internal"))
            {
                updateInternalPowerDetails(description, power.get("internal"));
            }

            if (power.has("external"))
            {
                updateExternalPowerDetails(description, power.get("external"));
            }
        }
    }



    /**
     * The streamusb, streamserial, outputformat, serial, prompt and confirmation nodes are all
     * required. Only "wifi" is optional, and a wifi node without "state" disables wifi.
     */
    private static void updateRealtimeDetails (final L2Description description, final JsonNode json)
    {
        description.setIsUSBStreamingEnabled(State.isEnabled(json.get("streamusb").get("state").asText()));
        description.setIsRS232StreamingEnabled(State.isEnabled(json.get("streamserial").get("state").asText()));
        description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(json.get("outputformat").get("type").asText()));
        final JsonNode serial = json.get("serial");
        description.setSerialConnectionSpeed(serial.get("baudrate").asInt());
        description.setSerialMode(L2SerialMode.getMode(serial.get("mode").asText()));

        // Aux settings are touched only when the logger has an aux command and the file carries
        // "aux1_state". After that, aux1_setup, aux1_hold, aux1_active and aux1_sleep are all
        // required.
        if (description.getStreamSerialAux1Settings().hasAuxilaryCommand())
        {
            final JsonNode streamSerial = json.get("streamserial");
            final StreamSerialAuxilarySettings auxSettings = description.getStreamSerialAux1Settings();
            if ((auxSettings != null) && streamSerial.has("aux1_state"))
            {
                auxSettings.setState(State.isEnabled(streamSerial.get("aux1_state").asText()));
                auxSettings.setSetup(streamSerial.get("aux1_setup").asInt());
                auxSettings.setHold(streamSerial.get("aux1_hold").asInt());
                auxSettings.setActive(StreamSerialAuxilarySettings.ActiveState.getState(streamSerial.get("aux1_active").asText()));
                auxSettings.setSleep(StreamSerialAuxilarySettings.SleepState.getState(streamSerial.get("aux1_sleep").asText()));
                description.setSerialAux1(auxSettings);
            }
        }

        final JsonNode prompt = json.get("prompt");
        description.setPromptEnabled(State.isEnabled(prompt.get("state").asText()));
        final JsonNode confirmation = json.get("confirmation");
        description.setConfirmationEnabled(State.isEnabled(confirmation.get("state").asText()));

        if (json.has("wifi"))
        {
            final JsonNode wifi = json.get("wifi");
            description.enableWifi(wifi.has("state") ? State.isEnabled(wifi.get("state").asText()) : Boolean.FALSE);
        }

    }



    /**
     * Applies the UTC offset held in the description's parameters when converting a logger time
     * value.
     */
    private static long loggerToEpoch (final L2Description description, final long time)
    {
        return TimeUtils.loggerToEpoch(time, description.getParameters().getOffsetFromUTC());
    }



    /**
     * Reads "memformat" and "sampling" as required nodes, with "sampling" needing mode, period,
     * burstlength and burstinterval. Thresholding, regimes and directional sampling are refreshed
     * only when the current description reports them, while twist activation is always passed to
     * its helper.
     */
    private static void updateSamplingDetails (final L2Description description, final JsonNode json, final ConfigurationFile configurationFile)
    {
        description.setDataFormat(L2DataFormat.stringToL2DataFormat(json.get("memformat").get("type").asText()));
        // Sets the new data format equal to the one just read, so the two start out matching.
        description.setNewDataFormat(description.getDataFormat());
        // These defaults bound the logging window whenever the file gives no start or end time.
        String start = "20000101000000";
        String end = "20991231235959";
        // This is a lexicographic String comparison. "1.1.0" compares greater than "1.0.0", so
        // start and end times are read from the file, while "1.0.0" itself keeps the defaults.
        if (configurationFile.getVersion().compareTo("1.0.0") > 0)
        {
            start = json.has("starttime") ? json.get("starttime").asText() : start;
            end = json.has("endtime") ? json.get("endtime").asText() : end;
        }
        description.setLoggingStartTime(loggerToEpoch(description,TimeUtils.convertRBRLogger2StringToDate(start)));
        description.setLoggingEndTime(loggerToEpoch(description,TimeUtils.convertRBRLogger2StringToDate(end)));

        if (description.getThresholdingInformation().hasThresholding())
        {
            description.setThresholdingInformation(DescriptionProcessor.updateThresholdingDetails(description, json));
        }

        description.setTwistActivationInformation(DescriptionProcessor.updateTwistActivationDetails(description, json));

        final JsonNode sampling = json.get("sampling");

        // A missing "enable" means sampling is not enabled on configuration.
        if (sampling.has("enable"))
        {
            description.setEnableUponConfiguration(sampling.get("enable").asBoolean());
        }
        else
        {
            description.setEnableUponConfiguration(false);
        }
        description.setSamplingMode(L2SamplingMode.getSampleMode(sampling.get("mode").asText()));

        if (description.getRegimesInformation().hasRegimes())
        {
            description.setRegimesInformation(DescriptionProcessor.populateRegimes(json));
        }

        if (description.getDirectionalSamplingInformation().hasDirectionalSampling())
        {
            description.setDirectionalSamplingInformation(DescriptionProcessor.populateDDSampling(json));
        }

        // Period, burst length and burst interval are read as ints.
        description.setLoggingSamplingPeriod(sampling.get("period").asInt());
        description.setBurstingCount(sampling.get("burstlength").asInt());
        description.setBurstingInterval(sampling.get("burstinterval").asInt());
    }



    /**
     * Copies every top-level field of the required "settings" object into the parameters as a text
     * value, in iteration order.
     */
    private static void updateSettingsDetails (final L2Description description, final JsonNode json)
    {
        final L2Parameters parameters = description.getParameters();
        final JsonNode settings = json.get("settings");
        final Iterator<java.util.Map.Entry<String, JsonNode>> it = settings.fields();
        while (it.hasNext())
        {
            final Map.Entry<String, JsonNode> entry = it.next();
            parameters.addRuskinSetting(entry.getKey(), entry.getValue().asText());
        }
    }



    /**
     * Updates and returns the description's own thresholding object rather than a copy. Each
     * sub-key is optional, so an absent one keeps its current value. A missing "thresholding" node
     * disables thresholding, as does a logger without thresholding support.
     */
    private static L2ThresholdingInformation updateThresholdingDetails (final L2Description description, final JsonNode json)
    {
        final L2ThresholdingInformation thresholding = description.getThresholdingInformation();

        if (json.has("thresholding") && thresholding.hasThresholding())
        {
            final JsonNode thresholdingNode = json.get("thresholding");

            if (thresholdingNode.has("state"))
            {
                thresholding.setIsEnabled(State.isEnabled(thresholdingNode.get("state").asText()));
            }

            if (thresholdingNode.has("channel"))
            {
                thresholding.setChannelIndex(thresholdingNode.get("channel").asInt());
            }

            if (thresholdingNode.has("interval"))
            {
                thresholding.setInterval(thresholdingNode.get("interval").asInt());
            }

            if (thresholdingNode.has("condition"))
            {
                thresholding.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(thresholdingNode.get("condition").asText()));
            }

            if (thresholdingNode.has("value"))
            {
                thresholding.setValue(thresholdingNode.get("value").asDouble());
            }
        }
        else
        {
            thresholding.setIsEnabled(false);
        }

        return thresholding;
    }



    /**
     * Updates the description's existing object in place. When the node is present and supported,
     * "state" is required. Otherwise twist activation is disabled.
     */
    private static L2TwistActivationInformation updateTwistActivationDetails (final L2Description description, final JsonNode json)
    {
        final L2TwistActivationInformation twist = description.getTwistActivationInformation();

        if (json.has("twistactivation") && twist.hasTwistActivation())
        {
            final JsonNode twistNode = json.get("twistactivation");

            twist.setIsEnabled(State.isEnabled(twistNode.get("state").asText()));

        }
        else
        {
            twist.setIsEnabled(false);
        }

        return twist;
    }



    private DescriptionProcessor()
    {

    }

}
