/*
 * Copies a parsed configuration template into an instrument description, mutating it in place. The
 * entry point first checks the template's CPU board and firmware lock against the instrument, then
 * applies channel visibility, then an optional shipment deployment. A deployment section is
 * applied in a fixed sequence: clock sync and start/end time, enable and gate state, parameters,
 * prompt settings, power, serial and wifi, output format, channel groups, sampling schedules and
 * named configurations. Descriptions newer than Gen3 get lists of groups, schedules and
 * configurations resolved by label, while older ones get a single sampling mode written straight
 * onto the description. The deployment-type flag changes start-time handling and makes Gen4 groups
 * and schedules merge with existing ones instead of replacing them.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Communication;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.ExternalPower;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.InternalPower;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.logger2.revg.ActiveState;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Every member is static and no state is kept apart from the logger, so the caller owns the
 * description and sees each change as soon as the update that makes it returns.
 */
public class DescriptionProcessorSchema2 {
    /**
     * Receives warnings for template channels the instrument lacks, info when a channel's
     * visibility changes, and errors that are caught instead of rethrown (battery insertion,
     * external power, unmatched carriage).
     */
    private static final Logger LOG = Logger.getLogger(DescriptionProcessorSchema2.class);

    /**
     * Updates the information within the description using the config template
     * file.
     *
     * @param description the instrument description to be updated
     * @param configFile  the configuration template file
     */
    public static void updateDescription(InstrumentDescription description, BomConfigurationSchema2 configFile) {
        // Validation runs first, so a missing CPU PCBA or a firmware mismatch throws before
        // visibility or deployment settings are touched, though the firmware lock flags are
        // already set by then.
        validateIdDetails(description, configFile.getInstrument());
        updateChannelVisibility(description, configFile.getInstrument());
        // The shipment deployment is optional and is applied as a non-deployment type, so its
        // start time takes the non-deployment path and its Gen4 groups and schedules replace the
        // existing ones rather than merging.
        if (configFile.getShipmentDeployment() != null) {
            updateDescription(description, configFile.getShipmentDeployment(), false);
        }
    }

    /**
     * The order matters: groups are set before schedules because updateSchedules looks up each
     * schedule's groups by label on the description, and schedules before configurations because
     * updateConfigurations looks up schedules by label. The settings and parameters sections are
     * read without null checks, so a deployment must carry both.
     */
    public static void updateDescription(final InstrumentDescription description, final Deployment deployment, final boolean isDeploymentType) {
        updateDeploymentPeriod(description, deployment, isDeploymentType);
        updateInstrumentCondition(description, deployment);
        updateParameters(description, deployment);
        updateDeploymentSettings(description, deployment);
        updatePowerDetails(description, deployment);
        updateCommunicationDetails(description, deployment);
        updateOutputFormat(description, deployment);
        updateChannelGroups(description, deployment, isDeploymentType);
        updateSchedules(description, deployment, isDeploymentType);
        updateConfigurations(description, deployment);
    }

    /**
     * Tests if the description is of an externally powered model whose template
     * specifies no internal battery.
     *
     * @param description  logger class object
     * @param internalPower json template object
     */
    static boolean describesNoPack(InstrumentDescription description, InternalPower internalPower) {
        // True only when all three hold: the description has a model, that model is externally
        // powered, and the template battery type matches the chemistry name of Battery.NONE in any
        // letter case. An internally powered model always gives false even with that battery type,
        // so its template cell count is kept.
        if (description.getModel() != null &&
            description.getModel().isExternallyPowered() &&
            Battery.NONE.getChemistryName().equalsIgnoreCase(internalPower.getBatteryType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves labels in array order through getChannelGroup and drops those with no match, so
     * unknown labels vanish without a warning, an empty array gives an empty list, and a repeated
     * label yields its group twice.
     */
    private static List<ChannelGroup> getChannelGroupsByLabel(final Gen4Description description, final String[] groupLabels) {
        return Arrays.asList(groupLabels).stream()
            .map(l -> description.getChannelGroup(l))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Same label lookup for channels: the result follows the label order and silently omits labels
     * the description does not know.
     */
    private static List<L2RuskinChannel> getChannelsByLabel(final InstrumentDescription description, final String[] channelLabels) {
        return Arrays.asList(channelLabels).stream()
            .map(l -> description.getChannel(l))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * JsonNode.get returns null only for an absent field, so this rejects a missing key but lets
     * an explicit JSON null through, which then converts with Jackson's defaults. The exception
     * message names the mode's command and the missing key.
     */
    private static JsonNode getRequiredParameter(final JsonNode parameters, final String key, final SamplingMode mode) {
        final JsonNode parameter = parameters.get(key);
        if (parameter == null) {
            throw new IllegalArgumentException(String.format("The %s sampling schedule is missing its %s parameter", mode.getCommand(), key));
        }
        return parameter;
    }

    /**
     * Schedule lookup by label for configurations; a label that did not survive updateSchedules,
     * for example because its groups did not resolve, is simply left out of the configuration.
     */
    private static List<SamplingSchedule> getSchedulesByLabel(final Gen4Description description, final String[] scheduleLabels) {
        return Arrays.asList(scheduleLabels).stream()
            .map(l -> description.getSchedule(l))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Reads period into the aggregation period plus the two measurement fields, each as a long;
     * keys are read in order, so the first missing one throws before later keys are looked at.
     */
    private static AggregateSamplingSchedule populateAggregateSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.AGGREGATE;
        final AggregateSamplingSchedule aggregateSchedule = new AggregateSamplingSchedule(schedule);
        aggregateSchedule.setAggregationPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        aggregateSchedule.setMeasurementCount(getRequiredParameter(parameters, "measurementCount", mode).asLong());
        aggregateSchedule.setMeasurementPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asLong());
        return aggregateSchedule;
    }

    /**
     * With no schedule (the pre-Gen4 path) the three values land on the description as ints:
     * measurementPeriod becomes the logging sampling period, measurementCount the bursting count
     * and period the bursting interval, and null is returned. With a schedule they go into a new
     * AverageSamplingSchedule as longs. Jackson's asInt narrows values outside the int range.
     */
    private static AverageSamplingSchedule populateAverageSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.AVERAGE;
        if (schedule == null) {
            description.setLoggingSamplingPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asInt());
            description.setBurstingCount(getRequiredParameter(parameters, "measurementCount", mode).asInt());
            description.setBurstingInterval(getRequiredParameter(parameters, "period", mode).asInt());
            return null;
        }
        // The new schedule is built from the given one, which already holds the mode, label,
        // groups, storage flag and stream set in updateSchedules.
        final AverageSamplingSchedule averageSchedule = new AverageSamplingSchedule(schedule);
        averageSchedule.setMeasurementPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asLong());
        averageSchedule.setMeasurementCount(getRequiredParameter(parameters, "measurementCount", mode).asLong());
        averageSchedule.setPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        return averageSchedule;
    }

    /**
     * Same split as the average mode, with the same key-to-field mapping: ints on the description
     * and a null return without a schedule, longs on a new BurstSamplingSchedule with one.
     */
    private static BurstSamplingSchedule populateBurstSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.BURST;
        if (schedule == null) {
            description.setLoggingSamplingPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asInt());
            description.setBurstingCount(getRequiredParameter(parameters, "measurementCount", mode).asInt());
            description.setBurstingInterval(getRequiredParameter(parameters, "period", mode).asInt());
            return null;
        }
        final BurstSamplingSchedule burstSchedule = new BurstSamplingSchedule(schedule);
        burstSchedule.setMeasurementPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asLong());
        burstSchedule.setMeasurementCount(getRequiredParameter(parameters, "measurementCount", mode).asLong());
        burstSchedule.setPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        return burstSchedule;
    }

    /**
     * On the pre-Gen4 path only period is required and it becomes the logging sampling period; the
     * Gen4 path also requires castDetection, read as a boolean.
     */
    private static ContinuousSamplingSchedule populateContinuousSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.CONTINUOUS;
        if (schedule == null) {
            description.setLoggingSamplingPeriod(getRequiredParameter(parameters, "period", mode).asInt());
            return null;
        }
        final ContinuousSamplingSchedule continuousSchedule = new ContinuousSamplingSchedule(schedule);
        continuousSchedule.setSamplingPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        continuousSchedule.setCastDetection(getRequiredParameter(parameters, "castDetection", mode).asBoolean());
        return continuousSchedule;
    }

    /**
     * Unlike the averaging modes, a schedule object is built on both paths: the true-flag
     * constructor when none is given, otherwise one built from the given schedule. Direction text
     * maps through Direction.get, and the optional castDetection is kept as text, not as a boolean
     * as in continuous mode.
     */
    private static DirectionalSamplingSchedule populateDirectionalSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.DDSAMPLING;
        final DirectionalSamplingSchedule directionalSchedule = (schedule == null ? new DirectionalSamplingSchedule(true) : new DirectionalSamplingSchedule(schedule));
        directionalSchedule.setDirection(Direction.get(getRequiredParameter(parameters, "direction", mode).asText()));
        directionalSchedule.setFastPeriod(getRequiredParameter(parameters, "fastPeriod", mode).asLong());
        directionalSchedule.setSlowPeriod(getRequiredParameter(parameters, "slowPeriod", mode).asLong());
        directionalSchedule.setFastThreshold(getRequiredParameter(parameters, "fastThreshold", mode).asDouble());
        directionalSchedule.setSlowThreshold(getRequiredParameter(parameters, "slowThreshold", mode).asDouble());
        if (parameters.has("castDetection")) {
            directionalSchedule.setCastDetection(parameters.get("castDetection").asText());
        }
        // On the pre-Gen4 path the schedule is also stored on the description, and it is returned
        // in both cases.
        if (schedule == null) {
            description.setDirectionalSamplingSchedule(directionalSchedule);
        }
        return directionalSchedule;
    }

    /**
     * Requires the reference channel label, the direction and a regime count, then one numbered
     * key triple per regime; finalBoundary is the only optional key.
     */
    private static RegimesSamplingSchedule populateRegimeSampling(final InstrumentDescription description, final JsonNode parameters,
        final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.REGIMES;
        final RegimesSamplingSchedule regimeSchedule = (schedule == null ? new RegimesSamplingSchedule(true) : new RegimesSamplingSchedule(schedule));
        regimeSchedule.setRegimesChannel(getRequiredParameter(parameters, "reference", mode).asText());
        regimeSchedule.setRegimesDirection(Direction.get(getRequiredParameter(parameters, "direction", mode).asText()));
        final int count = getRequiredParameter(parameters, "count", mode).asInt();
        // Keys are numbered from 1, so a count of 2 needs bin1, boundary1, period1, bin2,
        // boundary2 and period2 and adds regimes 1 then 2. A count of 0 or less adds none. A
        // missing numbered key throws with the earlier regimes already added to this schedule.
        for (int index = 1; index <= count; index++) {
            final RegimeConfiguration regime = new RegimeConfiguration(index);
            regime.setBinSize(getRequiredParameter(parameters, "bin" + index, mode).asDouble());
            regime.setBoundary(getRequiredParameter(parameters, "boundary" + index, mode).asInt());
            regime.setSamplingPeriod(getRequiredParameter(parameters, "period" + index, mode).asLong());
            regimeSchedule.addRegime(regime);
        }
        if (parameters.has("finalBoundary")) {
            // optional parameter
            regimeSchedule.setFinalBoundary(parameters.get("finalBoundary").asInt());
        }
        // Only the pre-Gen4 path explicitly enables the schedule and stores it on the description;
        // Gen4 regime schedules are not enabled here.
        if (schedule == null) {
            regimeSchedule.setIsEnabled(true);
            description.setRegimesSamplingSchedule(regimeSchedule);
        }
        return regimeSchedule;
    }

    /**
     * Null parameters throw before dispatch, naming the mode's command. Seven modes have their own
     * case; any other mode, CONTINUOUS included, goes to the continuous handler. The result is
     * null on the pre-Gen4 path for the average, burst, tide, wave and continuous modes.
     */
    private static SamplingSchedule populateScheduleSpecificParameters(final InstrumentDescription description, final JsonNode parameters,
        final SamplingMode mode, final SamplingSchedule schedule) {
        if (parameters == null) {
            throw new IllegalArgumentException(String.format("The %s sampling schedule has no parameters", mode.getCommand()));
        }
        final SamplingSchedule populated;
        switch (mode) {
            case AGGREGATE:
                populated = populateAggregateSampling(description, parameters, schedule);
                break;
            case AVERAGE:
                populated = populateAverageSampling(description, parameters, schedule);
                break;
            case BURST:
                populated = populateBurstSampling(description, parameters, schedule);
                break;
            case TIDE:
                populated = populateTideSampling(description, parameters, schedule);
                break;
            case WAVE:
                populated = populateWaveSampling(description, parameters, schedule);
                break;
            case REGIMES:
                populated = populateRegimeSampling(description, parameters, schedule);
                break;
            case DDSAMPLING:
                populated = populateDirectionalSampling(description, parameters, schedule);
                break;
            default:
                populated = populateContinuousSampling(description, parameters, schedule);
                break;
        }
        return populated;
    }

    /**
     * Tide mode mirrors the average and burst modes key for key, including the null return when no
     * schedule is given.
     */
    private static TideSamplingSchedule populateTideSampling(final InstrumentDescription description, final JsonNode parameters, final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.TIDE;
        if (schedule == null) {
            description.setLoggingSamplingPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asInt());
            description.setBurstingCount(getRequiredParameter(parameters, "measurementCount", mode).asInt());
            description.setBurstingInterval(getRequiredParameter(parameters, "period", mode).asInt());
            return null;
        }
        final TideSamplingSchedule tideSchedule = new TideSamplingSchedule(schedule);
        tideSchedule.setMeasurementPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asLong());
        tideSchedule.setMeasurementCount(getRequiredParameter(parameters, "measurementCount", mode).asLong());
        tideSchedule.setPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        return tideSchedule;
    }

    /**
     * Wave mode uses the same three keys and the same split between description fields and a new
     * schedule.
     */
    private static WaveSamplingSchedule populateWaveSampling(final InstrumentDescription description, final JsonNode parameters, final SamplingSchedule schedule) {
        final SamplingMode mode = SamplingMode.WAVE;
        if (schedule == null) {
            description.setLoggingSamplingPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asInt());
            description.setBurstingCount(getRequiredParameter(parameters, "measurementCount", mode).asInt());
            description.setBurstingInterval(getRequiredParameter(parameters, "period", mode).asInt());
            return null;
        }
        final WaveSamplingSchedule waveSchedule = new WaveSamplingSchedule(schedule);
        waveSchedule.setMeasurementPeriod(getRequiredParameter(parameters, "measurementPeriod", mode).asLong());
        waveSchedule.setMeasurementCount(getRequiredParameter(parameters, "measurementCount", mode).asLong());
        waveSchedule.setPeriod(getRequiredParameter(parameters, "period", mode).asLong());
        return waveSchedule;
    }

    /**
     * Sets the cell carriage of this instrument's power setting.
     *
     * @param internalPower the internal power section of the template file
     * @param cellCount     cell count of this device
     */
    private static void setCarriage(final InstrumentPower power, final InternalPower internalPower, final int cellCount) {
        // A zero count always means no carriage, without reading the cell format. Otherwise the
        // carriage is looked up from count and form factor; when that gives UNKNOWN the error is
        // logged and the power setting keeps whatever carriage it already held.
        if (cellCount == 0) {
            power.setCarriage(Carriage.NONE);
            return;
        }
        final BatteryFormFactor formFactor = BatteryFormFactor.get(internalPower.getCellFormat());
        final Carriage carriage = Carriage.getGen4Carriage(cellCount, formFactor);
        if (Carriage.UNKNOWN.equals(carriage)) {
            LOG.error(String.format("No Gen4 carriage holds %d %s cells; leaving the carriage as it is", cellCount, formFactor));
            return;
        }
        power.setCarriage(carriage);
    }

    /**
     * Sets the cell count of this instrument's power setting.
     *
     * @param cellCount - number of cells connected
     */
    private static void setCellCount(InstrumentPower power, final int cellCount) {
        power.setCellCount(cellCount);
    }

    /**
     * Sets the battery's form factor of this instrument's power setting.
     *
     * @param internalPower the internal power section of the template file
     */
    private static void setCellFormat(InstrumentPower power, final InternalPower internalPower) {
        // The form factor comes from the template's cell format text through BatteryFormFactor.get
        // and is stored even when the count is zero.
        power.setCellFormat(BatteryFormFactor.get(internalPower.getCellFormat()));
    }

    /**
     * Update all channels to their respective visibility.
     *
     * @param description the rbr logger description
     * @param instrument  the json template's instrument section
     */
    private static void updateChannelVisibility(final InstrumentDescription description, final Instrument instrument) {
        // A missing instrument section or channel list leaves every channel's visibility as it
        // was.
        if (instrument == null || instrument.getChannels() == null) {
            return;
        }
        for (final ChannelTemplate channelTemplate : instrument.getChannels()) {
            final L2RuskinChannel channel = description.getChannel(channelTemplate.getLabel());
            // A template channel the instrument does not have is warned about and skipped, so one
            // unknown label does not stop the rest.
            if (channel == null) {
                LOG.warn(String.format("Configuration template channel %s is not present on the instrument", channelTemplate.getLabel()));
                continue;
            }
            // Concealed equal to the wanted visible flag means the current state is the opposite
            // of the template's, for example concealed true with visible true. Only that case is
            // logged, but the setter runs for every matched channel.
            if (channel.isStatusConcealed() == channelTemplate.isVisible()) {
                LOG.info(String.format("Channel %s visibility corrected to %s for shipment", channel.getLabel(), channelTemplate.isVisible() ? "visible" : "hidden"));
            }
            channel.setStatusVisible(channelTemplate.isVisible());
        }
    }

    /**
     * Gen4
     */

    private static void updateChannelGroups(final InstrumentDescription description, final Deployment deployment, final boolean isDeploymentType) {
        // Groups change only when the deployment lists them and the description is newer than
        // Gen3; otherwise the existing groups stay.
        if (deployment.getGroups() == null) {
            return;
        }
        if (!description.isNewerThanGen3()) {
            return;
        }
        List<ChannelGroup> channelGroups = Arrays.asList(deployment.getGroups())
            .stream()
            .map(g -> {
                final List<L2RuskinChannel> channels = getChannelsByLabel(description, g.getChannelList());
                // A template group none of whose channel labels resolve becomes null and is
                // filtered out, so no empty group is created.
                return channels.isEmpty() ? null : new ChannelGroup(g.getLabel(), channels);
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        // For a Gen4 deployment type, existing groups whose labels are absent from the template
        // are appended after the template's groups, and template groups replace existing ones with
        // the same label: template [A, C] over existing [A, B] gives [A from the template, C, B].
        // Otherwise the template list replaces all groups.
        if (isDeploymentType && description.isGen4()) {
            final Gen4Description gen4Description = (Gen4Description) description;
            gen4Description.getChannelGroups().stream()
                .filter(existingGroup -> channelGroups.stream()
                    .noneMatch(cg -> (existingGroup.getLabel().equals(cg.getLabel()))))
                .forEach(channelGroups::add);
        }
        ((Gen4Description) description).setChannelGroups(channelGroups);
    }

    /**
     * Updates the instrument's serial and wifi detail settings.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateCommunicationDetails(final InstrumentDescription description, final Deployment deployment) {
        // Serial and wifi each skip themselves when their own subsection is missing.
        if (deployment.getCommunications() == null) {
            return;
        }

        updateSerialDetails(description, deployment.getCommunications());
        updateWifiDetails(description, deployment.getCommunications());
    }

    /**
     * Gen4
     */

    private static void updateConfigurations(final InstrumentDescription description, final Deployment deployment) {
        // Configurations are applied only when listed and only for descriptions newer than Gen3.
        if (deployment.getConfigs() == null) {
            return;
        }
        if (!description.isNewerThanGen3()) {
            return;
        }

        final Gen4Description gen4Description = (Gen4Description) description;
        List<Configuration> configurations = Arrays.asList(deployment.getConfigs())
            .stream()
            .map(
                c -> {
                    // A configuration keeps only the schedules whose labels resolve, so one whose
                    // labels all miss still exists with an empty list.
                    final List<SamplingSchedule> schedules = getSchedulesByLabel(gen4Description, c.getScheduleList());
                    return new Configuration(c.getLabel(), schedules);
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        gen4Description.setConfigurations(configurations);
        // The first configuration in template order becomes the selected one; an empty configs
        // array clears the selection.
        gen4Description.setSelectedConfiguration(configurations.isEmpty() ? null : configurations.get(0));
    }

    /**
     * Updates the instrument's clock sync and deployment period.
     *
     * @param description        the rbr logger description
     * @param deployment         the schemas deployment section
     * @param isOfDeploymentType whether the deployment section is of deployment type
     */
    private static void updateDeploymentPeriod(final InstrumentDescription description, final Deployment deployment, final boolean isOfDeploymentType) {
        // Clock sync is set from the template text on every call, before either start-time branch.
        description.setIsClockSync(ClockSync.stringToSync(deployment.getClockSync()));
        if (isOfDeploymentType) {
            updateDeploymentTypeStartTime(description, deployment);
        } else {
            updateNonDeploymentTypeStartTime(description, deployment);
        }
    }

    /**
     * Gen4
     */
    private static void updateDeploymentTypeStartTime(final InstrumentDescription description, final Deployment deployment) {
        // A gated deployment type leaves the start time untouched. Otherwise deploymentDateTime
        // must be an ISO-8601 instant ending in Z, because Instant.parse throws
        // DateTimeParseException on other text and nothing here catches it.
        if (GateCondition.stringToMode(deployment.getGate()).isGated()) {
            return;
        }

        final long deploymentStartTime = Instant.parse(deployment.getDeploymentDateTime()).toEpochMilli();
        description.setDeploymentStartTime(deploymentStartTime);
    }

    /**
     * Updates the instrument's prompt and confirmation settings.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateDeploymentSettings(final InstrumentDescription description, final Deployment deployment) {
        // Both flags are copied as given; the settings section must be present.
        description.setPromptEnabled(deployment.getSettings().isPromptEnabled());
        description.setConfirmationEnabled(deployment.getSettings().isConfirmationEnabled());
    }

    /**
     * Updates the instrument's external battery setting.
     *
     * @param description   the rbr logger description
     * @param externalPower the external power section of the template file
     */
    private static void updateExternalPowerDetails(final InstrumentDescription description, final ExternalPower externalPower) {
        // Any exception raised inside the try while resolving or connecting the external battery
        // is logged and swallowed, so the remaining deployment steps still run.
        try {
            description.connectExternalPowerSource(Battery.getExternalBatteryFromChemistry(externalPower.getBatteryType()));
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Updates the Gen4's internal power section
     */
    private static void updateGen4InternalPowerDetails(final Gen4Description description, final InternalPower internalPower, final int cellCount) {
        // Count, then form factor, then carriage; the carriage is derived from the same count and
        // format, and a zero count forces no carriage.
        final InstrumentPower power = description.getPowerInternal();
        setCellCount(power, cellCount);
        setCellFormat(power, internalPower);
        setCarriage(power, internalPower, cellCount);
    }

    /**
     * Updates the instrument's enable state, gate condition and wet switch.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateInstrumentCondition(final InstrumentDescription description, final Deployment deployment) {
        // The enable flag and gate mode are always set; the wet switch changes only when its
        // section is present.
        description.setEnableUponConfiguration(deployment.isEnabled());
        description.setGateCondition(GateCondition.stringToMode(deployment.getGate()));
        updateWetSwitchInformation(description, deployment);
    }

    /**
     * Updates the instrument's internal battery information.
     *
     * @param description   the rbr logger description
     * @param internalPower the internal power section of the template file
     */
    private static void updateInternalPowerDetails(final InstrumentDescription description, final InternalPower internalPower) {
        // With no battery pack the cell count is zero
        final int cellCount = (describesNoPack(description, internalPower) ? 0 : internalPower.getCellCount());

        // The count is 0 for an externally powered model whose template names no battery,
        // otherwise the template count. Gen4 descriptions also get count, form factor and carriage
        // on their internal power record.
        if (description instanceof Gen4Description) {
            updateGen4InternalPowerDetails((Gen4Description) description, internalPower, cellCount);
        }

        // the cell count is set before the battery is inserted
        description.setInternalPowerCellCount(cellCount);

        // Insertion failures are logged and do not stop the deployment update, and the cell count
        // already set stays in place.
        try {
            description.insertInternalBattery(internalPower.getBatteryType());
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private static void updateNonDeploymentTypeStartTime(final InstrumentDescription description, final Deployment deployment) {
        // A time-gated deployment takes its start from deploymentDateTime. Otherwise the start is
        // a fixed logger-format timestamp converted with the description's current UTC offset.
        final long start = (GateCondition.stringToMode(deployment.getGate()).isTime() ?
           Instant.parse(deployment.getDeploymentDateTime()).toEpochMilli() :
           TimeUtils.loggerToEpoch(TimeUtils.convertRBRLogger2StringToDate("20000101000000"), description.getParameters().getOffsetFromUTC().doubleValue()));
        // The end is always a fixed logger-format timestamp, converted with the same offset as the
        // start.
        final long end = TimeUtils.convertRBRLogger2StringToDate("20991231235959");
        description.setDeploymentEndTime(TimeUtils.loggerToEpoch(end, description.getParameters().getOffsetFromUTC().doubleValue()));
        description.setDeploymentStartTime(start);
    }

    /**
     * Updates the data format used by the instrument.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateOutputFormat(final InstrumentDescription description, final Deployment deployment) {
        // Without a data section both output format and storage type stay as they were.
        if (deployment.getData() == null) {
            return;
        }
        if (description.isNewerThanGen3()) {
            // The four flags are unboxed with booleanValue, so each must be present in the
            // template. Encoding and data type map from their text, and an unrecognised date-time
            // format falls back to STANDARD.
            final InstrumentOutputFormat outputFormat = new InstrumentOutputFormat(deployment.getData().getOutputFormat().isSerialNumberEnabled().booleanValue(),
                deployment.getData().getOutputFormat().isScheduleEnabled().booleanValue(),
                deployment.getData().getOutputFormat().isTimeEnabled().booleanValue(),
                deployment.getData().getOutputFormat().isCrcEnabled().booleanValue(),
                Encoding.of(deployment.getData().getOutputFormat().getEncoding()),
                DataStorageType.get(deployment.getData().getOutputFormat().getDataType()),
                DateTimeFormat.getOrDefault(deployment.getData().getOutputFormat().getDateTimeFormat(), DateTimeFormat.STANDARD)
            );
            ((Gen4Description) description).setGen4OutputFormat(outputFormat);

            final Storage storage = ((Gen4Description) description).getStorage();
            // The storage data type comes from the separate storage field, not from the output
            // format's data type.
            storage.setDataType(DataStorageType.get(deployment.getData().getStorage()));
        } else {
            // Older descriptions take the output format from the data type text and the data
            // format from storage. The new data format is set to the same value so the two agree.
            description.setOutputFormat(L2OutputFormat.stringToL2OuputFormat(deployment.getData().getOutputFormat().getDataType()));
            description.setDataFormat(L2DataFormat.stringToL2DataFormat(deployment.getData().getStorage()));
            description.setNewDataFormat(description.getDataFormat());
        }
    }

    /**
     * Updates the instrument with its parameters.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateParameters(final InstrumentDescription description, final Deployment deployment) {
        // Jackson converts the parameters node into a string map, turning scalar values such as
        // numbers into their text. A fresh L2Parameters then replaces whatever the description
        // held.
        final ObjectMapper mapper = new ObjectMapper();
        final Map<String, String> parameters = mapper.convertValue(deployment.getParameters(), new TypeReference<Map<String, String>>() {});

        description.setParameters(new L2Parameters(parameters));
    }

    /**
     * Updates the power details of the description.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updatePowerDetails(final InstrumentDescription description, final Deployment deployment) {
        // Without a power section neither source changes. The internal section is dereferenced
        // directly, while failures while handling the external one are caught and logged.
        if (deployment.getPower() == null) {
            return;
        }

        updateInternalPowerDetails(description, deployment.getPower().getInternal());
        updateExternalPowerDetails(description, deployment.getPower().getExternal());
    }

    /**
     * A missing schedules node leaves the schedules untouched for both deployment and
     * non-deployment types.
     */
    private static void updateSchedules(final InstrumentDescription description, final Deployment deployment, final boolean isDeploymentType) {
        if (deployment.getSchedules() == null) {
            // no schedules node specified
            return;
        }
        // An empty array for a deployment type also leaves them untouched. For a non-deployment
        // type it carries on and, when the description is newer than Gen3, replaces the schedules
        // with an empty list.
        if (isDeploymentType && deployment.getSchedules().length == 0) {
            // empty schedules node & is a deployment type configuration
            return;
        }
        final List<SamplingSchedule> samplingSchedules = new ArrayList<>();
        Arrays.asList(deployment.getSchedules())
            .forEach(
                s -> {
                    // Mode and stream are resolved from each entry's text before the generation
                    // split, since both paths use them.
                    final SamplingMode mode = SamplingMode.getSampleMode(s.getMode());
                    final StreamMode streamMode = StreamMode.get(s.getStream());

                    if (description.isNewerThanGen3()) {
                        final SamplingSchedule schedule = new SamplingSchedule(mode, s.getLabel());
                        final List<ChannelGroup> groups = getChannelGroupsByLabel((Gen4Description) description, s.getGroupList());
                        // A Gen4 entry whose group labels all fail to resolve is dropped silently,
                        // before its parameters are checked, so an entry with bad parameters but
                        // no groups does not throw.
                        if (!groups.isEmpty()) {
                            schedule.setChannelGroups(groups);
                            schedule.setStoreInMemory(State.isEnabled(s.getStore()));
                            schedule.setStream(streamMode);
                            samplingSchedules.add(populateScheduleSpecificParameters(description, s.getParameters(), mode, schedule));
                        }
                    } else {
                        // Older descriptions hold a single mode and a single pair of streaming
                        // flags, so each entry overwrites the previous one and the last entry in
                        // the array wins.
                        description.setSamplingMode(mode);
                        description.setIsUSBStreamingEnabled(streamMode.isUsb());
                        description.setIsRS232StreamingEnabled(streamMode.isSerial());
                        populateScheduleSpecificParameters(description, s.getParameters(), mode, null);
                    }
                });

        // Existing schedules keep their positions and are replaced by deployment schedules with
        // the same label; new labels follow in template order. Existing [A, B, C] with deployment
        // [B, D] gives [A, B from the deployment, C, D].
        if (isDeploymentType && description.isGen4()) {
            final Gen4Description gen4Description = (Gen4Description) description;
            final Map<String, SamplingSchedule> deploymentSchedules = new LinkedHashMap<>();
            samplingSchedules.forEach(s -> deploymentSchedules.put(s.getLabel(), s));

            final List<SamplingSchedule> orderedSchdules = new ArrayList<>();
            for (SamplingSchedule existingSchdule : gen4Description.getSamplingSchedules()) {
                final SamplingSchedule deploymentSchdule = deploymentSchedules.remove(existingSchdule.getLabel());
                orderedSchdules.add(deploymentSchdule != null ? deploymentSchdule : existingSchdule);
            }
            orderedSchdules.addAll(deploymentSchedules.values());
            gen4Description.setSamplingSchedules(orderedSchdules);
            return;
        }

        // Non-deployment types and non-Gen4 newer descriptions get the template list as is,
        // replacing every existing schedule.
        if (description.isNewerThanGen3()) {
            ((Gen4Description) description).setSamplingSchedules(samplingSchedules);
        }
    }

    /**
     * Updates the instrument's serial connection settings.
     *
     * @param description   the rbr logger description
     * @param communication the json template's communications section
     */
    private static void updateSerialDetails(final InstrumentDescription description, final Communication communication) {
        // Without a serial subsection the speed, mode and aux settings stay as they were.
        if (communication.getSerial() == null) {
            return;
        }

        description.setSerialConnectionSpeed(communication.getSerial().getBaudRate());
        description.setSerialMode(L2SerialMode.getMode(communication.getSerial().getMode()));

        // Aux1 settings are built only when the state text is non-empty; hold and setup are copied
        // as given, while state, active and sleep are mapped from text.
        if (!StringUtilities.isNullOrEmpty(communication.getSerial().getAux1_state())) {
            final StreamSerialAuxilarySettings auxSettings = new com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings(true);
            auxSettings.setHold(communication.getSerial().getAux1_hold());
            auxSettings.setSetup(communication.getSerial().getAux1_setup());
            auxSettings.setState(State.isEnabled(communication.getSerial().getAux1_state()));
            auxSettings.setActive(ActiveState.getState(communication.getSerial().getAux1_active()));
            auxSettings.setSleep(SleepState.getState(communication.getSerial().getAux1_sleep()));
            description.setSerialAux1(auxSettings);
        }
    }

    /**
     * Updates the wetswitch information.
     *
     * @param description the rbr logger description
     * @param deployment  the json template's deployment section
     */
    private static void updateWetSwitchInformation(final InstrumentDescription description, final Deployment deployment) {
        // A present section always enables thresholding; an absent one leaves thresholding as it
        // was rather than disabling it.
        if (deployment.getWetSwitch() == null) {
            return;
        }
        final L2ThresholdingInformation thresholding = description.getThresholdingInformation();
        thresholding.setIsEnabled(true);
        thresholding.setChannelIndex(deployment.getWetSwitch().getChannel());
        thresholding.setInterval(deployment.getWetSwitch().getPeriod());
        thresholding.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition.getCondition(deployment.getWetSwitch().getCondition()));
        thresholding.setValue(deployment.getWetSwitch().getValue());
    }

    /**
     * Updates the instrument's wifi connection settings.
     *
     * @param description   the rbr logger description
     * @param communication the json template's communications section
     */
    private static void updateWifiDetails(final InstrumentDescription description, final Communication communication) {
        // Skipped when the template has no wifi subsection or the instrument cannot do wifi, so
        // wifi settings in a template for a non-wifi instrument are ignored.
        if (communication.getWifi() == null || !description.isCapableWifi()) {
            return;
        }

        description.setWifiConnectionSpeed(communication.getWifi().getBaudRate());
        description.setWifiCommandTimeout(communication.getWifi().getCommandTimeout());
        description.setWifiTimeout(communication.getWifi().getTimeout());
        description.enableWifi(State.isEnabled(communication.getWifi().getState()));
    }

    /**
     * Validates the instrument details with Json file.
     *
     * @param description the rbr logger description
     * @param instrument  the json template's instrument section
     */
    private static void validateIdDetails(final InstrumentDescription description, final Instrument instrument) {
        // A template without a CPU PCBA is rejected outright.
        final Pcba cpuPcba = instrument.getCpuPcba();
        if (cpuPcba == null) {
            throw new IllegalArgumentException("CPU PCBA not found");
        }

        // The lock flag is copied either way. When unlocked, the firmware-update permission is
        // left untouched.
        description.setFirmwareLock(cpuPcba.getFirmware().isLocked());
        // A locked template forbids firmware updates and requires the instrument's version to
        // equal the template's exactly.
        if (cpuPcba.getFirmware().isLocked()) {
            description.setIsFirmwareUpdateAllowed(false);
            final FirmwareVersion instrumentFirmwareVersion = description.getFirmwareVersion();
            final FirmwareVersion jsonNodeFirmwareVersion = FirmwareVersion.of(cpuPcba.getFirmware().getVersion());

            // On a mismatch the message quotes the instrument's version, the locked version, and
            // the version to flash before retrying.
            if (!instrumentFirmwareVersion.equals(jsonNodeFirmwareVersion)) {
                throw new IllegalArgumentException(String.format(
                    "CPU contains firmware v%s but is locked to v%s.%n%n Flash instrument with v%s before proceeding.",
                    instrumentFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString(), jsonNodeFirmwareVersion.toString()));
            }
        }
    }
}
