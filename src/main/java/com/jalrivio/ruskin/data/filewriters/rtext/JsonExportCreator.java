/*
 * Builds a JSON metadata tree that describes an exported logger dataset and its time window, and
 * serializes it as pretty-printed text. The constructor builds the whole tree at once through
 * createExport and populateMetadata, and getString only writes out that stored tree. The tree
 * takes one of two layouts depending on hasMultiScheduleSchema. Multi-schedule datasets get a
 * channel list, a data header per schedule, a schedule array and deployment settings.
 * Single-schedule datasets get one flat data header, logger times and sampling settings, plus wave
 * and burst headers in WAVE mode. The static mapper creates the child nodes and serializes the
 * result, and every timestamp is formatted with DATE_TIME_PATTERN.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.filewriters.Version;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.util.stream.Collectors;

public class JsonExportCreator {

    /**
     * Shared by all instances: it creates every child node and does the final serialization in
     * getString.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * This one pattern formats every timestamp in the export, and the Time column object
     * advertises it as its "format", so readers can parse the time strings with it.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final RSKDataset dataset;
    /**
     * dataStart and dataEnd go to the same TimeUtils.formatInstant overload as
     * System.currentTimeMillis(), and they become the export group's start and end times.
     */
    private final long dataStart;
    private final long dataEnd;
    /**
     * Assigned once in the constructor; getString serializes this same tree on every call.
     */
    private JsonNode export;

    /**
     * The tree is built right here, so any exception from a dataset getter is thrown by the
     * constructor and not by getString. The dataset comment must not be null, because
     * populateComment calls replace on it.
     */
    public JsonExportCreator(RSKDataset dataset, long dataStart, long dataEnd) {
        this.dataset = dataset;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        createExport();
    }

    
    /**
     * Returns the formatted Json string.
     * 
     * @return Json string
     * @throws JsonProcessingException
     */
    public String getString() throws JsonProcessingException {
        // Each call serializes the stored tree again with indentation. A serialization failure
        // comes out as the declared JsonProcessingException.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(export);
    }

    
    /**
     * The only job here is to store the root node returned by populateMetadata.
     */
    private void createExport() {
        export = populateMetadata();
    }

    /**
     * Builds the second column entry of both the wave and burst headers: an index plus the fixed
     * name "Burst", with no units.
     */
    private JsonNode getBurstColumnObject(int index) {
        ObjectNode burstObject = mapper.createObjectNode();
        burstObject.put(JsonBurstheaderGroupKeyList.INDEX.getKey(), index);
        burstObject.put(JsonBurstheaderGroupKeyList.NAME.getKey(), "Burst");
        return burstObject;
    }

    /**
     * Walks the channels in dataset order and returns the first one that is a pressure channel and
     * not derived. It returns null when there is none, and populateBurstChannels then leaves the
     * pressure column out.
     */
    private L2RuskinChannel getMeasuredPressureChannel() {
        for (L2RuskinChannel channel : dataset.getChannels()) {
            if ((!channel.isDerived()) && channel.isPressureChannel()) {
                return channel;
            }
        }

        return null;
    }

    /**
     * A null or empty label falls back to the label of the channel's type with "_00" appended; for
     * a type label "X" this gives "X_00". The channel list, the per-schedule headers and the
     * channellist strings all call this, so their labels always agree.
     */
    private String getChannelLabel(L2RuskinChannel channel) {
        return StringUtilities.isNullOrEmpty(channel.getLabel())
                ? Channel.get(channel.getTypeKey()).getLabel() + "_00"
                : channel.getLabel();
    }

    /**
     * The Time column object: its index, the name "Time" and the date-time format its values use.
     */
    private JsonNode getTimestampColumnObject(int index) {
        ObjectNode node = mapper.createObjectNode();
        node.put(JsonDataheaderGroupKeyList.INDEX.getKey(), index);
        node.put(JsonDataheaderGroupKeyList.NAME.getKey(), "Time");
        node.put(JsonDataheaderGroupKeyList.FORMAT.getKey(), DATE_TIME_PATTERN);
        return node;
    }

    /**
     * Indices are assigned with post-increment starting at 1: Time is 1, Burst is 2, and the
     * measured pressure channel, if any, is 3.
     */
    private JsonNode populateBurstChannels() {

        ArrayNode parameters = mapper.createArrayNode();
        int i = 1;

        parameters.add(getTimestampColumnObject(i++));
        parameters.add(getBurstColumnObject(i++));

        L2RuskinChannel channel = getMeasuredPressureChannel();
        if (channel != null) {
            ObjectNode node = mapper.createObjectNode();
            node.put(JsonBurstheaderGroupKeyList.INDEX.getKey(), i++);
            node.put(JsonBurstheaderGroupKeyList.NAME.getKey(), channel.getNamePlainText());
            node.put(JsonBurstheaderGroupKeyList.UNITS.getKey(), channel.getUnitsPlainText());
            parameters.add(node);
        }

        return parameters;
    }

    /**
     * Adds nothing when there is no calibration, or when it has neither C nor X coefficients.
     * Otherwise it writes a calibration object with the formatted time and then the coefficients.
     */
    private void populateChannelCalibration(IL2Calibration cal, ObjectNode node) {
        if (cal == null || (!cal.hasC() && !cal.hasX())) {
            return;
        }
        ObjectNode calibration = node.putObject(JsonDataheaderGroupKeyList.CALIBRATION.getKey());
        int i = 0;
        calibration.put(JsonDataheaderGroupKeyList.TIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, cal.getCalibrationTime(), true));
        // Core coefficients are keyed C0, C1 and so on; for the core array [a, b] the keys are
        // C0=a and C1=b.
        for (double c : cal.getCoreCoefficients()) {
            calibration.put("C" + i++, c);
        }
        // The counter is set back to zero so that correction coefficients start again at X0.
        i = 0;
        for (double x : cal.getCorrectionCoefficients()) {
            calibration.put("X" + i++, x);
        }
    }

    /**
     * Builds one channel description. The index is written only for single-schedule data, because
     * multi-schedule data carries column indices in its per-schedule data headers. The label is
     * written only for multi-schedule data.
     */
    private JsonNode populateChannel(L2RuskinChannel channel) {
        ObjectNode node = mapper.createObjectNode();
        if (!dataset.hasMultiScheduleSchema()) {
            node.put(JsonDataheaderGroupKeyList.INDEX.getKey(), channel.getIndex());
        }
        node.put(JsonDataheaderGroupKeyList.NAME.getKey(), channel.getNamePlainText());

        if (dataset.hasMultiScheduleSchema()) {
            node.put("label", getChannelLabel(channel));
        }
        node.put(JsonDataheaderGroupKeyList.UNITS.getKey(), channel.getUnitsPlainText());
        // Ranging is reported only for measured channels whose mode is AUTOMATIC or MANUAL;
        // NON_SWITCHING and any other mode leave the key out.
        if (channel.isMeasured()) {
            switch (channel.getRangingMode()) {
                case AUTOMATIC:
                case MANUAL:
                    node.put(JsonDataheaderGroupKeyList.RANGING.getKey(), channel.getRangingMode().getName());
                    break;
                case NON_SWITCHING:
                default:
                    break;
            }
        }
        // The sensor serial is written only when both the sensor and its serial are non-null, so
        // the key may be absent.
        if (channel.getSensor() != null && channel.getSensor().getSerial() != null) {
            node.put(JsonDataheaderGroupKeyList.SENSOR.getKey(), channel.getSensor().getSerial());
        }
        populateChannelCalibration(channel.getCalibration(), node);

        return node;
    }

    /**
     * Skips wave channels and concealed channels, the same filter populateSingleScheduleDataHeader
     * uses.
     */
    private JsonNode populateChannels() {
        ArrayNode node = mapper.createArrayNode();

        for (L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.isWaveChannel() || channel.isStatusConcealed()) {
                continue;
            }
            node.add(populateChannel(channel));
        }

        return node;
    }

    private String populateComment() {
        String comment = dataset.getComment();
        // Line feeds become "|" so that the comment stays on one line, for example "a\nb" becomes
        // "a|b". Carriage returns are not touched.
        comment = comment.replace("\n", "|");
        return comment;
    }

    /**
     * Only multi-schedule exports contain this group: the gate condition name and the formatted
     * logging start.
     */
    private JsonNode populateDeploymentParameters() {
        ObjectNode parameters = mapper.createObjectNode();
        parameters.put("gate", dataset.getGateCondition().getName());
        parameters.put("start", TimeUtils.formatInstant(DATE_TIME_PATTERN, dataset.getLoggingStart()));
        return parameters;
    }

    private JsonNode populateExportParameters() {
        ObjectNode parameters = mapper.createObjectNode();
        // The export time is the wall clock when the constructor ran, not when getString is
        // called.
        parameters.put(JsonExportGroupKeyList.EXPORTTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, System.currentTimeMillis(), true));
        parameters.put(JsonExportGroupKeyList.STARTTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, dataStart, true));
        parameters.put(JsonExportGroupKeyList.ENDTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, dataEnd, true));

        return parameters;
    }

    /**
     * Fills the instrument group with the logger serial, model, numeric firmware type and firmware
     * version string.
     */
    private JsonNode populateInstrumentParameters() {
        ObjectNode parameters = mapper.createObjectNode();
        parameters.put(JsonInstrumentGroupKeyList.SERIAL.getKey(), dataset.getLoggerSerial());
        parameters.put(JsonInstrumentGroupKeyList.MODEL.getKey(), dataset.getLoggerModel());
        parameters.put(JsonInstrumentGroupKeyList.FWTYPE.getKey(), dataset.getFirmwareType().getTypeInteger());
        parameters.put(JsonInstrumentGroupKeyList.FWVERSION.getKey(), dataset.getLoggerFirmware().toString());
        return parameters;
    }

    /**
     * Jackson ObjectNode keeps keys in insertion order, so the output follows these calls.
     * Multi-schedule order: comment, version, export, instrument, channels, dataheader, schedule,
     * parameters, deployment. Single-schedule order: the same first four, then dataheader,
     * schedule, sampling, the optional wave and burst headers, and parameters.
     */
    private JsonNode populateMetadata() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put(JsonObjectKeyList.COMMENT.getKey(), populateComment());
        node.set(JsonObjectKeyList.VERSION.getKey(), populateVersionParameters());
        node.set(JsonObjectKeyList.EXPORT.getKey(), populateExportParameters());
        node.set(JsonObjectKeyList.INSTRUMENT.getKey(), populateInstrumentParameters());
        if (dataset.hasMultiScheduleSchema()) {
            node.set("channels", populateChannels());
            node.set(JsonObjectKeyList.DATAHEADER.getKey(), populateMultiScheduleDataHeader());
            node.set(JsonObjectKeyList.SCHEDULE.getKey(), populateMultiScheduleFormat());
        } else {
            node.set(JsonObjectKeyList.DATAHEADER.getKey(), populateSingleScheduleDataHeader());
            node.set(JsonObjectKeyList.SCHEDULE.getKey(), populateSingleScheduleFormat());
            node.set(JsonObjectKeyList.SAMPLING.getKey(), populateSamplingParameters());
            // The wave and burst headers appear only in single-schedule exports whose sampling
            // mode is WAVE.
            if (dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
                node.set(JsonObjectKeyList.WAVEHEADER.getKey(), populateWaveChannels());
                node.set(JsonObjectKeyList.BURSTHEADER.getKey(), populateBurstChannels());
            }
        }
        node.set(JsonObjectKeyList.PARAMETERS.getKey(), populateParameters());
        if (dataset.hasMultiScheduleSchema()) {
            node.set("deployment", populateDeploymentParameters());
        }
        return node;
    }

    /**
     * Builds one column array per schedule under the key "data_" plus the schedule label. A
     * schedule "A" with two channels gives "data_A": Time at 1, then the channels at 2 and 3.
     * Since set replaces an existing key, two schedules with the same label leave only the last
     * one's array.
     */
    private JsonNode populateMultiScheduleDataHeader() {
        ObjectNode header = mapper.createObjectNode();

        dataset.getSchedules().forEach(s -> {
            // Declared inside the lambda, so column numbering restarts at 1 for each schedule.
            int index = 1;
            ArrayNode scheduleNode = mapper.createArrayNode();
            scheduleNode.add(getTimestampColumnObject(index++));
            for (L2RuskinChannel rc : dataset.getScheduleChannels(s.getChannelGroupLabels())) {
                ObjectNode channelNode = mapper.createObjectNode();
                channelNode.put(JsonDataheaderGroupKeyList.INDEX.getKey(), index++);
                channelNode.put("label", getChannelLabel(rc));
                scheduleNode.add(channelNode);
            }
            header.set("data_" + s.getLabel(), scheduleNode);
        });
        return header;
    }

    /**
     * Each schedule entry holds its label, mode, storage state, stream key, nested sampling
     * settings and a channel list.
     */
    private JsonNode populateMultiScheduleFormat() {
        ArrayNode node = mapper.createArrayNode();

        for (Schedule s : dataset.getSchedules()) {
            ObjectNode parameters = mapper.createObjectNode();
            parameters.put("label", s.getLabel());
            parameters.put("mode", s.getMode().toString());
            parameters.put("storage", State.getState(s.isStored()));
            parameters.put("stream", s.getStream().getKey());
            parameters.set("sampling", populateSamplingParameters(s));
            // Channel labels are joined with "|" in the order returned by getScheduleChannels, the
            // same order that gives column indices in populateMultiScheduleDataHeader; labels "a"
            // and "b" give "a|b".
            parameters.put("channellist", dataset.getScheduleChannels(s.getChannelGroupLabels()).stream()
                    .map(c -> getChannelLabel(c)).collect(Collectors.joining("|")));
            node.add(parameters);
        }
        return node;
    }

    /**
     * Copies the dataset's L2Parameters values into the parameters group, one key per value.
     */
    private JsonNode populateParameters() {
        ObjectNode parameters = mapper.createObjectNode();
        L2Parameters l2parameters = dataset.getParameters();
        parameters.put(JsonParametersGroupKeyList.ATMPRESSURE.getKey(), l2parameters.getAtmosphere());
        parameters.put(JsonParametersGroupKeyList.DENSITY.getKey(), l2parameters.getDensity());
        parameters.put(JsonParametersGroupKeyList.ALTITUDE.getKey(), l2parameters.getInstrumentHeight());
        parameters.put(JsonParametersGroupKeyList.TEMPERATURE.getKey(), l2parameters.getTemperature());
        parameters.put(JsonParametersGroupKeyList.PRESSURE.getKey(), l2parameters.getPressure());
        parameters.put(JsonParametersGroupKeyList.CONDUCTIVITY.getKey(), l2parameters.getConductivity());
        parameters.put(JsonParametersGroupKeyList.SALINITY.getKey(), l2parameters.getSalinity());
        parameters.put(JsonParametersGroupKeyList.SPEC_COND_COEFF.getKey(), l2parameters.getSpecificConductivityCoefficient());
        parameters.put(JsonParametersGroupKeyList.OFFSETFROMUTC.getKey(), l2parameters.getOffsetFromUTC());
        return parameters;
    }

    /**
     * Builds the single-schedule sampling settings. The mode is always written, and the other keys
     * depend on the mode. The period is a number for AGGREGATE but a string for CONTINUOUS, for
     * the default branch and inside each regime.
     */
    private JsonNode populateSamplingParameters() {
        ObjectNode parameters = mapper.createObjectNode();
        SamplingMode mode = dataset.getSamplingMode();
        parameters.put(JsonSamplingGroupKeyList.MODE.getKey(), dataset.getSamplingMode().toString());

        switch (mode) {
            case AGGREGATE:
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), dataset.getSamplePeriod());
                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTPERIOD.getKey(), dataset.getMeasurementPeriod());
                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTCOUNT.getKey(), dataset.getMeasurementCount());
                break;
            case CONTINUOUS:
                parameters.put(JsonSamplingGroupKeyList.CASTDETECTION.getKey(),
                        State.getState(dataset.getParameters().isProfileDetectionEnabled()));
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), Long.toString(dataset.getSamplePeriod()));
                break;
            // DDSAMPLING reads a separate directional schedule object from the dataset: cast
            // detection, direction, fast and slow periods, and thresholds.
            case DDSAMPLING:
                DirectionalSamplingSchedule ddschedule = dataset.getDirectionalSamplingSchedule();
                parameters.put(JsonSamplingGroupKeyList.CASTDETECTION.getKey(), ddschedule.getCastDetection());
                parameters.put(JsonRegimesGroupKeyList.DIRECTION.getKey(), ddschedule.getDirection().getName());
                parameters.put(JsonSamplingGroupKeyList.FASTPERIOD.getKey(), ddschedule.getFastPeriod());
                parameters.put(JsonSamplingGroupKeyList.SLOWPERIOD.getKey(), ddschedule.getSlowPeriod());
                parameters.put("fastthreshold", ddschedule.getFastThreshold());
                parameters.put("slowthreshold", ddschedule.getSlowThreshold());
                break;
            // REGIMES writes a direction and a reference channel (the regimes channel's logger
            // text), then an array with one object per regime. Each object's period, bin and
            // boundary are strings.
            case REGIMES:
                ArrayNode regimesNode = mapper.createArrayNode();
                RegimesSamplingSchedule schedule = dataset.getRegimesSamplingSchedule();
                parameters.put(JsonRegimesGroupKeyList.DIRECTION.getKey(), schedule.getRegimesDirection().getName());
                parameters.put("reference", schedule.getRegimesChannel().getLoggerText());
                for (RegimeConfiguration regime : schedule.getRegimes()) {
                    ObjectNode node = mapper.createObjectNode();
                    node.put(JsonSamplingGroupKeyList.PERIOD.getKey(), Long.toString(regime.getSamplingPeriod()));
                    node.put(JsonSamplingGroupKeyList.BIN.getKey(), Double.toString(regime.getBinSize()));
                    node.put(JsonSamplingGroupKeyList.BOUNDARY.getKey(), Double.toString(regime.getBoundary()));

                    regimesNode.add(node);
                }
                parameters.set(JsonObjectKeyList.REGIMES.getKey(), regimesNode);
                break;
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
            // AVERAGE, BURST, TIDE, WAVE and any mode not listed all get the period (as a string),
            // burst count and burst interval.
            default:
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), Long.toString(dataset.getSamplePeriod()));
                parameters.put(JsonSamplingGroupKeyList.BURSTCOUNT.getKey(), dataset.getBurstingCount());
                parameters.put(JsonSamplingGroupKeyList.BURSTINTERVAL.getKey(), dataset.getBurstingInterval());
                break;

        }

        return parameters;
    }

    /**
     * Each mode casts the schedule to a matching subclass, so a schedule whose mode disagrees with
     * its concrete type throws ClassCastException. Any mode not listed gives an empty object.
     */
    private JsonNode populateSamplingParameters(Schedule schedule) {
        ObjectNode parameters = mapper.createObjectNode();
        switch (schedule.getMode()) {

            case AGGREGATE:
                AggregateSchedule aggregateSchedule = (AggregateSchedule) schedule;
                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTPERIOD.getKey(),
                        aggregateSchedule.getMeasurementPeriod());
                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTCOUNT.getKey(), aggregateSchedule.getMeasurementCount());
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), aggregateSchedule.getSamplingPeriod());
                break;

            case CONTINUOUS:
                ContinuousSchedule continuousSchedule = (ContinuousSchedule) schedule;
                parameters.put(JsonSamplingGroupKeyList.CASTDETECTION.getKey(), continuousSchedule.getCastDetection());
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), continuousSchedule.getSamplingPeriod());
                break;

            case REGIMES:
                RegimeSchedule regimeSchedule = (RegimeSchedule) schedule;
                parameters.put("direction", regimeSchedule.getDirection());
                // The count equals the number of numbered key triples written below, so a reader
                // knows how far the suffixes go.
                parameters.put("count", regimeSchedule.getRegimes().size());
                parameters.put("reference", regimeSchedule.getReference());
                parameters.put("finalboundary", regimeSchedule.getFinalBoundary());
                // Regime keys are flattened with 1-based suffixes; two regimes give boundary1,
                // bin1, period1, boundary2, bin2 and period2.
                int index = 1;
                for (Regime regime : regimeSchedule.getRegimes()) {
                    parameters.put(JsonSamplingGroupKeyList.BOUNDARY.getKey() + index, regime.getBoundary());
                    parameters.put(JsonSamplingGroupKeyList.BIN.getKey() + index, regime.getBinSize());
                    parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey() + index, regime.getSamplingPeriod());
                    index++;
                }
                break;
            case DDSAMPLING:
                DirectionalSchedule directionalSchedule = (DirectionalSchedule) schedule;
                parameters.put(JsonRegimesGroupKeyList.DIRECTION.getKey(), directionalSchedule.getDirection());
                parameters.put(JsonSamplingGroupKeyList.CASTDETECTION.getKey(), directionalSchedule.getCastDetection());
                parameters.put(JsonSamplingGroupKeyList.FASTPERIOD.getKey(), directionalSchedule.getFastPeriod());
                parameters.put(JsonSamplingGroupKeyList.SLOWPERIOD.getKey(), directionalSchedule.getSlowPeriod());
                parameters.put("fastthreshold", directionalSchedule.getFastThreshold());
                parameters.put("slowthreshold", directionalSchedule.getSlowThreshold());
                break;

            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
                // Every burst-family mode uses BurstSchedule. The schedule's sampling period is
                // stored as the measurement period and its burst count as the measurement count.
                BurstSchedule burstSchedule = (BurstSchedule) schedule;

                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTPERIOD.getKey(), burstSchedule.getSamplingPeriod());
                parameters.put(JsonSamplingGroupKeyList.MEASUREMENTCOUNT.getKey(), burstSchedule.getBurstCount());
                // The period comes from the dataset-wide bursting interval, not from this
                // schedule.
                parameters.put(JsonSamplingGroupKeyList.PERIOD.getKey(), dataset.getBurstingInterval());
                break;

            default:
                break;

        }

        return parameters;
    }

    /**
     * Time is column 1 and full channel objects follow it. Their indices come from
     * channel.getIndex(), not from a counter here, so they stay whatever the channels hold.
     */
    private JsonNode populateSingleScheduleDataHeader() {
        ArrayNode node = mapper.createArrayNode();

        node.add(getTimestampColumnObject(1));

        for (L2RuskinChannel channel : dataset.getChannels()) {
            if (channel.isWaveChannel() || channel.isStatusConcealed()) {
                continue;
            }

            node.add(populateChannel(channel));
        }

        return node;
    }

    /**
     * Writes the logger clock time and the logging start and end, using the two-argument
     * formatInstant overload, unlike the export times.
     */
    private JsonNode populateSingleScheduleFormat() {
        ObjectNode parameters = mapper.createObjectNode();
        parameters.put(JsonScheduleGroupKeyList.LOGGERTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, dataset.getLoggerTime()));
        parameters.put(JsonScheduleGroupKeyList.STARTTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, dataset.getLoggingStart()));
        parameters.put(JsonScheduleGroupKeyList.ENDTIME.getKey(),
                TimeUtils.formatInstant(DATE_TIME_PATTERN, dataset.getLoggingEnd()));

        return parameters;
    }

    private JsonNode populateVersionParameters() {
        ObjectNode node = mapper.createObjectNode();
        // The file version is CURRENTVERSION for multi-schedule datasets and V_1_0_0 for
        // single-schedule ones.
        node.put(JsonVersionGroupKeyList.FILE.getKey(),
                dataset.hasMultiScheduleSchema() ? Version.CURRENTVERSION.toString() : Version.V_1_0_0.toString());
        node.put(JsonVersionGroupKeyList.RUSKIN.getKey(), dataset.getVersion());
        return node;
    }

    /**
     * Time is 1 and Burst is 2. Each L2ChannelKeyEnum constant whose type is a wave channel then
     * follows in declaration order from index 3, whether or not the dataset has that channel.
     */
    private JsonNode populateWaveChannels() {
        ArrayNode parameters = mapper.createArrayNode();
        int i = 1;
        parameters.add(getTimestampColumnObject(i++));

        parameters.add(getBurstColumnObject(i++));

        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
            L2ChannelType chanType = new L2ChannelType(channel);
            if (chanType.isWaveChannel()) {
                ObjectNode node = mapper.createObjectNode();
                node.put(JsonWaveheaderGroupKeyList.INDEX.getKey(), i++);
                node.put(JsonWaveheaderGroupKeyList.NAME.getKey(), channel.getCalibrationNamePlainText());
                node.put(JsonWaveheaderGroupKeyList.UNITS.getKey(), channel.getUnitPlainText());
                parameters.add(node);
            }
        }
        return parameters;
    }
}
