/*
 * Converts per-channel calibration data between the flat key/value maps the logger's "calibration"
 * command uses and calibration objects, and reads or writes those maps through a command
 * transport. Reading detects the key naming from the map, collects indexed coefficient and
 * dependent-channel entries, and builds a calibration with a date, offset and slope. Writing sends
 * offset and slope, then core and correction coefficients, then dependent channels, and finally
 * reads the stored datetime back and rewrites it if it differs. Channel labels and indices are
 * translated through caller-supplied maps in both directions.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class CalibrationCommand extends Gen4Command {

    private static final Logger LOG = Logger.getLogger(CalibrationCommand.class);

    /**
     * Either of these two labels in a dependent-channel entry is read back as index -1; the second
     * is also written for any index with no label.
     */
    private static final String CORRECTION_CHANNEL_NO_MAPPING_FIRMWARE_DEFAULT = "na";
    private static final String CORRECTION_CHANNEL_NO_MAPPING_RUSKIN = "value";

    /**
     * Builds a calibration from one channel's map; the naming detected from the map decides which
     * key prefixes are read, and that naming is stored on the result so it can be written back the
     * same way.
     */
    public static IGen4Calibration getCalibrationFromCoefficientMap(Map<String, String> map, int channelIndex, Map<String, Integer> channelLabelIndexMap) {
        // Kept as the date unless the check below finds real coefficients and a parsable datetime.
        long calibrationDate = TimeUtils.DEFAULT_CALIBRATION_TIME_UTC;

        var naming = CoefficientNaming.detect(map);

        double[] c = readCoefficientsFromMap(naming.prefix(CoefficientGroup.CORE), map);
        double[] x = readCoefficientsFromMap(naming.prefix(CoefficientGroup.CORRECTION), map);
        int[] n = readCorrectionChannels(naming.prefix(CoefficientGroup.DEPENDENT_CHANNEL), map, channelLabelIndexMap);
        String equation = map.get("equation");

        // Missing offset and slope fall back to 0.0 and 1.0 in these parseDouble calls.
        double offset = parseDouble(map, "offset", 0.0);
        double slope = parseDouble(map, "slope", 1.0);

        // A date is taken only when some coefficient is non-zero or some dependent channel has an
        // index above 0 (the -1 "no mapping" entries do not count) and the map has a datetime key;
        // an all-zero calibration keeps the default date.
        if ((DoubleStream.of(c).anyMatch(v -> v != 0)
                || DoubleStream.of(x).anyMatch(v -> v != 0)
                || IntStream.of(n).anyMatch(v -> v > 0))
                && map.containsKey("datetime")) {
            try {
                calibrationDate = TimeUtils.parseInstantFromLogger2(map.get("datetime"));
            } catch (DateTimeParseException e) {
                // A bad date is only logged, and the default date is kept.
                LOG.error(String.format("Error in parsing calibration date : %s for channel %d : %s", map.get("datetime"), channelIndex, e.getMessage()));
            }
        }

        var calibration = new Gen4Calibration(new L2GenericCalibration(calibrationDate, c, x, n, equation, channelIndex), offset, slope);

        calibration.setCoefficientNaming(naming);
        return calibration;
    }

    /**
     * Writes the coefficients as prefix plus position, e.g. with prefix p and coefficients {1.0,
     * 2.5} the keys are p0 and p1, formatted in English locale so the decimal point does not
     * depend on the default locale.
     */
    public static Map<String, String> coefficientsToMap(CoefficientGroup group, CoefficientNaming naming, IL2Calibration calibration) {
        double[] coefficients = switch (group) {
            case CORE -> calibration.getCoreCoefficients();
            case CORRECTION -> calibration.getCorrectionCoefficients();
            // Dependent channels are labels, not numbers, so they go through
            // correctionChannelsToMap instead.
            default -> throw new IllegalArgumentException("Unexpected coefficient group: " + group);
        };

        String prefix = naming.prefix(group);

        Map<String, String> map = new LinkedHashMap<>();

        for (int i = 0; i < coefficients.length; i++) {
            String coeff = L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(coefficients[i], Locale.ENGLISH);
            map.put(String.format("%s%d", prefix, i), coeff);
        }

        // A datetime entry from the calibration's time is appended after the coefficient keys.
        return mapWithDateTime(map, calibration);
    }

    public static Map<String, String> correctionChannelsToMap(CoefficientNaming naming, IL2Calibration calibration, Map<Integer, String> channelIndexLabelMap) {
        String prefix = naming.prefix(CoefficientGroup.DEPENDENT_CHANNEL);

        Map<String, String> map = new LinkedHashMap<>();

        for (int i = 0; i < calibration.getCorrectionChannelIndices().length; i++) {
            // Indices with no label, including -1, are written as the Ruskin "no mapping" label,
            // which readCorrectionChannels turns back into -1.
            String channelLabel = channelIndexLabelMap.get(calibration.getCorrectionChannelIndices()[i]);
            if (Objects.isNull(channelLabel)) {
                channelLabel = CORRECTION_CHANNEL_NO_MAPPING_RUSKIN;
            }
            map.put(String.format("%s%d", prefix, i), channelLabel);
        }

        return mapWithDateTime(map, calibration);
    }

    /**
     * Get the L2 calibration for a given channel from the logger.
     */
    public static IGen4Calibration get(CommandTransport transport, String channelLabel, int channelIndex, Map<String, Integer> channelLabelIndexMap) throws InstrCommException {

        // The final true argument is passed through to the transport unchanged.
        Map<String, String> map = transport.readMapFromLogger("calibration", List.of(channelLabel), true);

        return getCalibrationFromCoefficientMap(map, channelIndex, channelLabelIndexMap);
    }

    public static boolean set(final CommandTransport transport, final String channelLabel, IL2Calibration calibration, CoefficientNaming naming, Map<Integer, String> channelIndexLabelMap, boolean expectResponse) {
        try {
            // The && chain runs the writes in order and stops at the first one that returns false,
            // so later groups are not sent; the equation is not written here, only by
            // setCalibrationEquation.
            if (setCalibrationInformation(transport, channelLabel, calibration, expectResponse) &&
                    setCoreCoefficients(transport, channelLabel, calibration, naming, expectResponse) &&
                    setCorrectionCoefficients(transport, channelLabel, calibration, naming, expectResponse) &&
                    setCorrectionChannels(transport, channelLabel, calibration, naming, channelIndexLabelMap, expectResponse) &&
                    restoreCalibrationDateTime(transport, channelLabel, calibration, expectResponse)) {


                return true;
            }
        } catch (InstrCommException e) {
            // Only InstrCommException is turned into false; other exceptions, such as a failed
            // cast in setCalibrationInformation, propagate.
            return false;
        }
        return false;
    }

    /**
     * Serialises the default calibration's coefficients and dependent channels using the naming
     * detected from the new map, then overlays the new entries, so any key present in
     * newCoefficients wins and every other key keeps its default value. Offset, slope and equation
     * are not taken from the default, so unless newCoefficients supplies them the result has
     * offset 0.0, slope 1.0 and the equation from newCoefficients, if any.
     */
    public static IL2Calibration updateDefaultCalibrationFromCoefficientMap(IL2Calibration defaultCalibration, Map<String, String> newCoefficients, int channelIndex, Map<String, Integer> channelLabelIndexMap, Map<Integer, String> channelIndexLabelMap) {
        var naming = CoefficientNaming.detect(newCoefficients);

        Map<String, String> coefficients = coefficientsToMap(CoefficientGroup.CORE, naming, defaultCalibration);
        coefficients.putAll(coefficientsToMap(CoefficientGroup.CORRECTION, naming, defaultCalibration));
        coefficients.putAll(correctionChannelsToMap(naming, defaultCalibration, channelIndexLabelMap));
        coefficients.putAll(newCoefficients);

        return CalibrationCommand.getCalibrationFromCoefficientMap(coefficients, channelIndex, channelLabelIndexMap);
    }

    private static Map<String, String> mapWithDateTime(Map<String, String> originalMap, IL2Calibration calibration) {
        // Copies into a new LinkedHashMap so the caller's map is left unchanged and datetime comes
        // last.
        Map<String, String> map = new LinkedHashMap<>(originalMap);
        map.put("datetime", TimeUtils.formatInstantForLogger2(calibration.getCalibrationTime()));
        return map;
    }

    private static double[] readCoefficientsFromMap(String prefix, Map<String, String> map) {
        ArrayList<Double> coefficientList = new ArrayList<>();

        // Reading stops at the first missing index, e.g. with p0, p1 and p3 present only p0 and p1
        // are read; an unparsable value becomes 0.0 rather than ending the list.
        for (int coefIndex = 0; map.containsKey(prefix + coefIndex); coefIndex++) {
            try {
                coefficientList.add(Double.parseDouble(map.get(prefix + coefIndex)));
            } catch (NumberFormatException e) {
                coefficientList.add(0.0);
            }
        }

        return coefficientList.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static int[] readCorrectionChannels(String prefix, Map<String, String> map, Map<String, Integer> channelLabelIndexMap) {
        List<Integer> indexList = new ArrayList<>();

        for (int coefIndex = 0; map.containsKey(prefix + coefIndex); coefIndex++) {
            String channelLabel = map.get(prefix + coefIndex);
            if (channelLabel.equals(CORRECTION_CHANNEL_NO_MAPPING_FIRMWARE_DEFAULT) || channelLabel.equals(CORRECTION_CHANNEL_NO_MAPPING_RUSKIN)) {
                indexList.add(-1);
            } else {
                // A label missing from channelLabelIndexMap yields null, which is dropped below,
                // so later entries shift down, e.g. labels na, unknown and one mapped to 3 give
                // {-1, 3}.
                indexList.add(channelLabelIndexMap.get(channelLabel));
            }
        }

        return indexList.stream().filter(Objects::nonNull).mapToInt(Integer::intValue).toArray();
    }

    private static boolean restoreCalibrationDateTime(CommandTransport transport, String channelLabel, IL2Calibration calibration, boolean expectResponse) throws InstrCommException {
        String dateTime = TimeUtils.formatInstantForLogger2(calibration.getCalibrationTime());
        // Reads back after the other writes so the comparison sees what the instrument holds now.
        String storedDateTime = transport.readMapFromLogger("calibration", List.of(channelLabel), true).get("datetime");
        // A missing stored datetime is treated as success, and nothing is written.
        if (storedDateTime != null && !storedDateTime.equals(dateTime)) {
            LOG.info(String.format("Restoring the calibration datetime of %s: the instrument stored %s in place of %s", channelLabel, storedDateTime, dateTime));
            return transport.writeToLogger("calibration", List.of(channelLabel), Map.of("datetime", dateTime), expectResponse, true);
        }
        return true;
    }

    private static boolean setCalibrationInformation(CommandTransport transport, String channelLabel, IL2Calibration calibration, boolean expectResponse) throws InstrCommException {
        Map<String, String> map = new LinkedHashMap<>();
        // Calibrations that are not IGen4Calibration throw ClassCastException here.
        var gen4Calibration = (IGen4Calibration) calibration;

        // The datetime is sent together with offset and slope in the same write.
        map.put("offset", Double.toString(gen4Calibration.getUserOffset()));
        map.put("slope", Double.toString(gen4Calibration.getUserSlope()));

        return transport.writeToLogger("calibration", List.of(channelLabel), mapWithDateTime(map, calibration), expectResponse, true);
    }

    public static boolean setCalibrationEquation(CommandTransport transport, String channelLabel, IL2Calibration calibration, boolean expectResponse) throws InstrCommException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("equation", calibration.getEquation());

        return transport.writeToLogger("calibration", List.of(channelLabel), map, expectResponse, true);
    }

    private static boolean setCoreCoefficients(CommandTransport transport, String channelLabel, IL2Calibration calibration, CoefficientNaming naming, boolean expectResponse) throws InstrCommException {
        // An absent group counts as success so the chain in set continues; the same rule applies
        // to the correction and dependent-channel writers below.
        if (!calibration.hasC()) {
            return true;
        }
        return transport.writeToLogger("calibration", List.of(channelLabel), coefficientsToMap(CoefficientGroup.CORE, naming, calibration), expectResponse, true);
    }

    private static boolean setCorrectionChannels(CommandTransport transport, String channelLabel, IL2Calibration calibration, CoefficientNaming naming, Map<Integer, String> channelLabelIndexMap, boolean expectResponse) throws InstrCommException {
        if (!calibration.hasN()) {
            return true;
        }
        return transport.writeToLogger("calibration", List.of(channelLabel), correctionChannelsToMap(naming, calibration, channelLabelIndexMap), expectResponse, true);
    }

    private static boolean setCorrectionCoefficients(CommandTransport transport, String channelLabel, IL2Calibration calibration, CoefficientNaming naming, boolean expectResponse) throws InstrCommException {
        if (!calibration.hasX()) {
            return true;
        }
        return transport.writeToLogger("calibration", List.of(channelLabel), coefficientsToMap(CoefficientGroup.CORRECTION, naming, calibration), expectResponse, true);
    }
}
