package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.optimization.fitting.PolynomialFitter;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;
import org.apache.log4j.Logger;

public final class GenerateCalibrationCoefficients {

    private static final Logger LOG =
            Logger.getLogger(GenerateCalibrationCoefficients.class);

    /**
     * Fits the Steinhart-Hart cubic from the logger and SPRT averages of the markers; fewer than
     * four markers return an empty array, since a cubic has four unknowns.
     */
    public static double[] calculateCoefficients(List<TcalMarker> tcalMarkers) {
        if (tcalMarkers.size() < 4) {
            // returning the calibration unchanged would be more reasonable
            return new double[0];
        }
        double[] x = new double[tcalMarkers.size()];
        double[] y = new double[tcalMarkers.size()];

        for (int i = 0; i < tcalMarkers.size(); i++) {
            x[i] = tcalMarkers.get(i).getLoggerAverage();
            y[i] = tcalMarkers.get(i).getSprtAverage();
        }

        return calculateTemperatureCoefficients(x, y);
    }

    /**
     * Temperature channels ignore the requested order and always get the cubic Steinhart-Hart fit.
     */
    public static double[] calculateCoefficients(double[] x, double[] y, boolean
            isTemperatureChannel, int order) {
        if (isTemperatureChannel) {
            return calculateTemperatureCoefficients(x, y);
        }
        return calculateCoefficients(x, y, order);
    }

    /**
     * Return the coefficients for the least squares polynomial approximation of a set of data.
     * Useful for calibrating Conductivity and Coda channels.
     */
    public static double[] calculateCoefficients(double[] x, double[] y, int order) {
        // PolynomialFitter is used with an explicit Levenberg-Marquardt optimizer.
        if (x.length == 0 || x.length != y.length) {
            // Empty or mismatched input returns all zeros, with order entries although a fitted
            // polynomial of that degree has order + 1.
            return new double[order]; // Default structure with 0 values
        }
        // creating PolynomialFitter of given degree
        final PolynomialFitter fitter = new PolynomialFitter(order, new LevenbergMarquardtOptimizer());
        for (int i = 0; i < x.length; i++) {
            fitter.addObservedPoint(x[i], y[i]);
        }
        // Coefficients come lowest degree first, so for order 1 index 0 is the offset and index 1
        // the slope.
        return fitter.fit();
    }

    public static boolean isCodaChlorophyll(L2RuskinChannel channel) {
        if (channel.isCodaChlaChannel() && channel.isChlorophyllChannel()) {
            return true;
        }
        return false;
    }

    /**
     * @param raw raw plateau values
     * @param measured measured plateau values
     * @param reference reference values
     * @param channel channel to calibrate
     * @return Return an array containing the calibration coefficients for the given channel.
     * @throws IllegalArgumentException if the channel type is not supported
     */
    public static double[] calculateCoefficients(
            double[] raw,
            double[] measured,
            double[] reference,
            L2RuskinChannel channel) {
        // The order of checks matters: a Coda chlorophyll channel must match the chlorophyll
        // branch before the broader Coda chl-a test below, or it would be fitted from raw data
        // alone.
        if (channel.isTemperatureChannel()) {
            return calculateTemperatureCoefficients(measured, reference);
        }
        if (channel.isConductivityChannel()) {
            return calculateLinearConductivityCoefficients(measured, reference, channel);
        }
        if (channel.isODOConcentrationChannel()) {
            return calculateODOConcentrationCoefficients(measured, reference, channel);
        }
        if (isCodaChlorophyll(channel)) {
            return calculateCodaChlaCoefficients(raw, measured, reference, channel);
        }
        if (channel.isTridenteChannel() || channel.isCodaChlaChannel()) {
            return calculateTridenteCoefficients(raw, reference, channel);
        }
        if (channel.isOpticalInstrumentChannel()) {
            return calculateOpticalCoefficients(raw, measured, reference, channel);
        }
        throw new IllegalArgumentException("Unexpected calibration channel type: "
                + channel.getTypeKey());
    }

    /**
     * Keeps the output coefficient at 1 and refits offset x and gain m against the reference, so
     * that reference = x + m * ratio.
     */
    static double[] calculateCodaChlaCoefficients(
            double[] raw,
            double[] measured,
            double[] reference,
            L2RuskinChannel channel) {
        // Chlorophyll calibration coefficients are always of the form [x, m, 1], where typically
        // x is equal to zero because we don't have any info about dark response data to compensate
        // for.

        final int THIRD_ORDER = 3; // order of [x, m, 1]
        double[] originalCoefficients = channel.getCalibration().getCoreCoefficients();
        // Coefficients 1 and 2 are divisors when measured values are inverted back to ratios.
        if (originalCoefficients.length < THIRD_ORDER || originalCoefficients[1] == 0 || originalCoefficients[2] == 0 ) {
            throw new IllegalArgumentException(String.format("Cannot invert the current chl-a coefficients %s",
                    Arrays.toString(originalCoefficients)));
        }

        // Use [x, m] to recompute the raw sensor values when no usable raw values are given
        final double[] ratio =  isUsableRaw(raw, reference.length) ?
                raw : invertCodaChla(measured, originalCoefficients);

        if (ratio.length != reference.length) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fit %s: %d measured plateau value(s) against %d reference value(s)",
                    channel.getTypeKey(), ratio.length, reference.length));
        }
        if (ratio.length == 0) {
            throw new IllegalArgumentException("Cannot fit " + channel.getTypeKey()
                    + ": no plateau data");
        }

        double[] newCoefficients = Arrays.copyOf(originalCoefficients, originalCoefficients.length);
        newCoefficients[2] = 1; // Output coefficient is always 1.
        if (ratio.length == 1) {
            if (reference[0] == 0) {
                // A zero reference is treated as a dark count: move the offset so that the
                // current ratio maps to zero.
                newCoefficients[0] = (-originalCoefficients[1]) * ratio[0];
            }
            else {
                // [x, m, 1] -> [x, (r - x) / s, 1]
                newCoefficients[1] = (reference[0] - originalCoefficients[0]) / ratio[0];
            }
        } else {
            // least-squares fit [x, m, 1]
            double[] linReg = calculateCoefficients(ratio, reference, 1);
            newCoefficients[0] = linReg[0];
            newCoefficients[1] = linReg[1];
        }
        return newCoefficients;
    }

    /**
     * Two point Rinko calibration: rescales the first two core coefficients so that the
     * higher reference value is matched.
     */
    public static double[] calculateL2RinkoCoefficients(double[] x, double[] y,
                                                        IL2Calibration calib) {
        final double[] previousCoeff;
        final double[] coefficients = new double[2];

        // Current coefficients
        previousCoeff = calib.getCoreCoefficients();

        if (y[0] < y[1]) {
            coefficients[0] =
                    y[1] * (previousCoeff[0] - x[0]) / (x[1] - x[0]);
            coefficients[1] =
                    y[1] * previousCoeff[1] / (x[1] - x[0]);
        } else {
            coefficients[0] =
                    y[0] * (previousCoeff[0] - x[1]) / (x[0] - x[1]);
            coefficients[1] =
                    y[0] * previousCoeff[1] / (x[0] - x[1]);
        }
        return coefficients;
    }

    private static double[] calculateLinearConductivityCoefficients(double[] measured,
                                                                    double[] reference,
                                                                    L2RuskinChannel channel) {
        double[] originalCoefficients = channel.getCalibration().getCoreCoefficients();
        final double[] coefficients = Arrays.copyOf(originalCoefficients, originalCoefficients.length);
        // Only the first two coefficients are replaced; any higher ones are kept from the current
        // calibration.
        double[] linReg = calculateCoefficients(measured, reference, 1);
        coefficients[0] = linReg[0];
        coefficients[1] = linReg[1];
        return coefficients;
    }

    private static double[] calculateODOConcentrationCoefficients(double[] measured,
                                                                  double[] reference,
                                                                  L2RuskinChannel channel) {
        // Two or more plateaus use the two-point form, which reads only the first two entries; a
        // single plateau adjusts one coefficient.
        return measured.length > 1 ?
                twoPointODOCalibration(measured, reference, channel) :
                singlePointODOCalibration(
                        measured,
                        reference,
                        channel
                );
    }

    private static double[] calculateOpticalCoefficients(
            double[] raw,
            double[] measured,
            double[] reference,
            L2RuskinChannel channel) {
        if (channel.isCodaTuChannel() && measured.length == 1 && reference.length == 1) {
            return singlePointTuCalibration(measured, reference, channel);
        }
        else if (channel.isFluorometerChannel() || channel.isTurbidityChannel()) {
            return calculateCoefficients(raw, reference, 1);
        }
        // Other optical channel types are not calibrated here.
        return new double[0];
    }

    private static double[] calculateTridenteCoefficients(
            double[] raw,
            double[] reference,
            L2RuskinChannel channel) {
        if (channel.isFluorometerChannel() || channel.isTurbidityChannel()) {
            final double[] fitted = calculateCoefficients(raw, reference, 1);
            if (fitted.length < 2) {
                throw new IllegalArgumentException(
                        String.format("Cannot fit %s: %d raw plateau value(s) against %d reference value(s)",
                                channel.getTypeKey(), raw.length, reference.length));
            }
            // Coefficients past the first two start at zero here and are not copied from the
            // current calibration.
            double[] coefficients = new double[channel.getCalibration().getCoreCoefficients().length];
            coefficients[0] = fitted[0];
            coefficients[1] = fitted[1];
            if (channel.requiresLinearCalibrationOutput()) { // Then third coefficient == 1
                coefficients[2] = 1.;
            }
            return coefficients;
        }
        return new double[0];
    }

    public static double codaChlaFitValue(double value, double[] coefficients) {
        return coefficients[0] +
                coefficients[1] * value;
    }

    /**
     * Inverts fitted = coefficients[2] * (x + m * ratio); for example fitted 5 with {1, 2, 1}
     * gives ratio 2. NaN is returned when the coefficients cannot be inverted.
     */
    public static double codaChlaRatio(double fitted, double[] coefficients) {
        if (coefficients.length < 3 || coefficients[1] == 0 || coefficients[2] == 0 ) {
            return Double.NaN;
        }
        return (fitted / coefficients[2] - coefficients[0]) / coefficients[1];
    }

    /**
     * This essentially computes the mistake from the factory calibration by working out what the
     * raw value was.
     */
    private static double[] invertCodaChla(double[] measured, double[] coefficients) {
        return Arrays.stream(measured)
                .map(value -> codaChlaRatio(value, coefficients))
                .toArray();
    }

    private static boolean isUsableRaw(double[] raw, int plateaus) {
        if (raw.length != plateaus || !Arrays.stream(raw).allMatch(Double::isFinite)) {
            return false;
        }
        return true;
    }

    /** Return the calibration coefficients for one point ODO calibration */
    private static double[] singlePointODOCalibration(
            double[] measured,
            double[] reference,
            L2RuskinChannel channel
    ) {
        final double[] previous = channel.getCalibration().getCoreCoefficients();
        final double[] newCoefficients = Arrays.copyOf(previous, previous.length);
        // With previous m = 2, reference 20 and measured 10 the multiplier becomes 4; at or below
        // 10 the measured value is taken off the offset instead.
        if (reference[0] > 10) {
            newCoefficients[1] = previous[1] * (reference[0] / measured[0]);
        }
        // Low references adjust the offset instead of the multiplier
        else {
            newCoefficients[0] = previous[0] - measured[0];
        }
        return newCoefficients;
    }

    /** Return the calibration coefficients for turbidity in NTU from one point */
    static double[] singlePointTuCalibration(
            final double[] measured,
            final double[] reference,
            final L2RuskinChannel channel
    ) {
        if (measured.length != 1 || reference.length != 1 || !channel.isCodaTuChannel()) {
            throw new IllegalArgumentException("Invalid argument for singlePointTuCalibration: "
            + "{" + System.lineSeparator()
            + "Measured: " + Arrays.toString(measured) + System.lineSeparator()
            + "Reference: " + Arrays.toString(reference) + System.lineSeparator()
            + "Channel: " + channel.getTypeKey() + System.lineSeparator()
            + "}");
        }

        final double[] previous = channel.getCalibration().getCoreCoefficients();
        final double[] newCoefficients = Arrays.copyOf(previous, previous.length);

        // If reference NTU is zero, update the dark count coefficient: |x| = x - NTU
        if (reference[0] == 0) {
            newCoefficients[0] = previous[0] - measured[0];
        }
        else {
            // For one point calibration, interpreting this as an update to the multiplier leaves
            // y-intercept untouched, i.e. [0, m, 1] -> [0, (m r/s), 1] for a single point correction.
            newCoefficients[1] = previous[1] * (reference[0] / measured[0]);
        }
        return newCoefficients;
    }

    /**
     * Return the calibration coefficients for our two point ODO calibration.
     */
    private static double[] twoPointODOCalibration(double[] measured,
                                                   double[] reference,
                                                   L2RuskinChannel channel) {
        // Current coefficients
        final double[] currentCoefficients = channel.getCalibration().getCoreCoefficients();
        final double[] coefficients = Arrays.copyOf(currentCoefficients,
                currentCoefficients.length);
        // Equal references choose index 1 as the high point.
        final int hiIndex = reference[0] > reference[1] ? 0 : 1;
        final int loIndex = 1 - hiIndex;

        coefficients[0] =
                reference[hiIndex] * (currentCoefficients[0] - measured[loIndex]) /
                        (measured[hiIndex] - measured[loIndex]);
        coefficients[1] =
                reference[hiIndex] * (currentCoefficients[1]) /
                        (measured[hiIndex] - measured[loIndex]);
        return coefficients;
    }

    /**
     * Same two-point rescaling as the L2 form, but reading coefficients 6 and 7 of the
     * calibration.
     */
    public static double[] calculateRinkoCoefficients(double[] x, double[] y, ICalibration calib) {
        // Two point calibration rescaling coefficients 6 and 7 of the Rinko calibration
        final double[] coefficients = new double[2]; // 2 is our default for the Rinko

        if (y[0] < y[1]) {
            coefficients[0] = y[1] * (calib.getCoef(6) - x[0]) / (x[1] - x[0]);
            coefficients[1] = y[1] * (calib.getCoef(7)) / (x[1] - x[0]);
        } else {
            coefficients[0] = y[0] * (calib.getCoef(6) - x[1]) / (x[0] - x[1]);
            coefficients[1] = y[0] * (calib.getCoef(7)) / (x[0] - x[1]);
        }
        return coefficients;
    }

    /**
     * Fits a cubic in ln(1/x - 1) against the inverse absolute reference temperature,
     * after Steinhart-Hart.
     */
    private static double[] calculateTemperatureCoefficients(double[] x, double[] y) {
        double[] newX = new double[x.length];
        double[] newY = new double[y.length];

        for (int i = 0; i < x.length; i++) {
            // A point with both values zero maps to 0 rather than log(infinity); the fit still
            // uses it, with newY of 1 / 273.15.
            if (x[i] == 0 && y[i] == 0) {
                newX[i] = 0;
            } else {
                // x is a ratio in (0, 1); x = 0.5 gives log(1) = 0. Values at or beyond the ends
                // give infinity or NaN.
                newX[i] = Math.log(1 / x[i] - 1);
            }
            newY[i] = 1 / (y[i] + 273.15);
        }

        return calculateCoefficients(newX, newY, 3);
    }

    private GenerateCalibrationCoefficients() {
        // Should not be instantiated
    }

}
