/*
 * Turns stored logger readings into calibrated and derived values, and calibrated values back into
 * raw readings, through SampleEquation lambdas chosen by string key. Each lambda gets the charting
 * model, a channel whose C, X and N arrays hold coefficients or reading ids and whose dependency
 * map points at other readings of the same sample, and the sample itself; an absent dependency
 * falls back to a model parameter, 0 or NaN. Most derived lambdas keep a finite stored reading and
 * compute only when it is non-finite in a non-blank sample. The "raw_" keys invert calibration
 * polynomials through computeComplexRoot, and the key map is built once in the static initializer.
 */
package com.jalrivio.ruskin.data.model.sample;

import com.jalrivio.ruskin.data.logger2.dataset.DOWeissUnits;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.math.DynamicCorrection;
import com.jalrivio.ruskin.math.DynamicCorrectionParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public final class SampleEquations {

    /**
     * Convergence threshold read only by newtonsMethod.
     */
    private static final double EPSILON = 1e-10;
    /**
     * Prefix that getRawEquation puts in front of a key; the static initializer spells the same
     * text as a literal, so the two must stay equal or raw lookups fall through to
     * ZEROING_EQUATION.
     */
    private static final String RAW_PREFIX = "raw_";
    /**
     * These three constants are read only by rawTemperatureKellerEquation, which returns
     * (SENSOR_CURRENT * rb + SENSOR_BASE_VOLTAGE) / REFERENCE_VOLTAGE; for rb = 1000 that is (0.5
     * + 0.5) / 2.5 = 0.4.
     */
    private static final double REFERENCE_VOLTAGE = 2.5;
    private static final double SENSOR_BASE_VOLTAGE = 0.5;
    private static final double SENSOR_CURRENT = 0.0005;

    /**
     * Maps a plain key to its forward equation and "raw_" followed by the same key to its inverse;
     * it is filled in the static initializer and afterwards only read, through getEquation.
     */
    private static final Map<String, SampleEquation> EQUATIONS;

    /**
     * Inverts y = C0 + C1 * x; with C = {1, 2} a reading of 7 gives (7 - 1) / 2 = 3, and a C1 of 0
     * gives infinity or NaN.
     */
    private static final SampleEquation RAW_LINEAR_EQUATION = (model, channel, sample) ->
            (sample.getReading(channel.getId()) - channel.getC(0)) / channel.getC(1);
    /**
     * Divides the reading by C2 * C1, adds C0, then divides by X0; with C = {1, 2, 5}, X0 = 2 and
     * a reading of 10 this is (10 / 10 + 1) / 2 = 1.
     */
    private static final SampleEquation RAW_OPTICS2_EQUATION = (model, channel, sample) ->
            ((sample.getReading(channel.getId()) / (channel.getC(2) * channel.getC(1))) + channel.getC(0)) / channel.getX(0);
    /**
     * Temperature comes from the TEMPERATURE dependency or the model parameter, and tcomp is its
     * distance from the reference X2. The reading is taken relative to X3, scaled by 1 + X1 *
     * tcomp, shifted by X0 * tcomp and moved back by X3, and that value is solved against the C
     * polynomial. At tcomp = 0 the value equals the reading, so only the C inversion acts.
     */
    private static final SampleEquation rawPressureCorrectedEquation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(2);
        double value = ((sample.getReading(channel.getId()) - channel.getX(3)) * (1 + channel.getX(1) * tcomp))
                + channel.getX(0) * tcomp + channel.getX(3);
        return computeComplexRoot(value, channel.getC());
    };
    /**
     * Non-finite readings stop here as NaN, so the root solver and the exponential below never see
     * them.
     */
    private static final SampleEquation RAW_TEMPERATURE_EQUATION = (model, channel, sample) -> {
        double reading = sample.getReading(channel.getId());
        if (!Double.isFinite(reading)) {
            return Double.NaN;
        }
        // Adds 273.15 and takes the reciprocal before solving; a reading of 0 gives 1 / 273.15,
        // about 0.003661.
        double value = 1 / (reading + 273.15);
        value = computeComplexRoot(value, channel.getC());
        // The solved root v is mapped through 1 / (e^v + 1), so v = 0 gives 0.5 and a large
        // positive v approaches 0.
        return 1 / (Math.exp(value) + 1);
    };
    /**
     * X0..X3 hold a cubic correction in s and X4..X5 a line from the signal to s; copyOfRange pads
     * with zeros when X has fewer than 6 entries but throws when it has fewer than 4. Without a
     * KELLER_PRESSURE_SIGNAL dependency getKellerSignal returns NaN, so s, rb and the result are
     * NaN.
     */
    private static final SampleEquation rawTemperatureKellerEquation = (model, channel, sample) -> {
        double reading = sample.getReading(channel.getId());
        if (!Double.isFinite(reading)) {
            return Double.NaN;
        }
        double[] c = channel.getC();
        double[] x = Arrays.copyOfRange(channel.getX(), 0, 4);
        double[] x_vr = Arrays.copyOfRange(channel.getX(), 4, 6);
        double vraw = getKellerSignal(model, channel, sample);
        double s = SampleEquations.hornerPolynomialSolverAscendingPower(vraw, x_vr);
        // The stored reading is solved against C to give rbPrime, and the cubic of s in ascending
        // powers is added to give rb before the fixed scaling by the class constants.
        double rbPrime = computeComplexRoot(reading, c);
        double rb = rbPrime + SampleEquations.hornerPolynomialSolverAscendingPower(s, x);
        return (SENSOR_CURRENT * rb + SENSOR_BASE_VOLTAGE) / REFERENCE_VOLTAGE;
    };
    /**
     * Passes the stored reading through; the static map assigns it to many forward keys, where the
     * stored reading is taken as the final value.
     */
    public static final SampleEquation VALUE_EQUATION = (model, channel, sample) -> sample.getReading(channel.getId());
    /**
     * Returned by getEquation for any key absent from the map, so an unknown equation plots as 0
     * rather than NaN.
     */
    private static final SampleEquation ZEROING_EQUATION = (model, channel, sample) -> 0;

    /**
     * A finite stored value or a blank sample returns the stored reading as is; only otherwise is
     * the value computed. Echo time needs an ALTIMETER_ECHO dependency, while the sound speed
     * falls back to the model parameter; the product is divided by 2000, so an echo of 10 at a
     * speed of 1500 gives 7.5, and either input non-finite gives NaN.
     */
    private static final SampleEquation altimeterAltitudeEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        double echoTime = getDependence(model, channel, sample, SampleDependency.ALTIMETER_ECHO);
        double averageSoundSpeed = getAverageSpeedOfSound(model, channel, sample);
        if (Double.isFinite(averageSoundSpeed) && Double.isFinite(echoTime)) {
            return (echoTime * averageSoundSpeed) / 2e3;
        } else {
            return Double.NaN;
        }
    };
    /**
     * X is laid out as X0..X5 for the final compensation, X6..X7 a line from the signal, X8..X11 a
     * cubic correction and X12..X15 a temperature cubic; copyOfRange pads missing tail entries
     * with zeros but throws when X has fewer than 12 entries. The value from getTemperature is
     * used here as rbCorrected, not as a temperature.
     */
    private static final SampleEquation pressure4Equation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        double[] c = channel.getC();
        double[] x = channel.getX();
        double[] rbPrimeCoeffs = Arrays.copyOfRange(x, 6, 8);
        double[] rbPrimeCoeffsCorrected = Arrays.copyOfRange(x, 8, 12);
        double[] tempCoeffs = Arrays.copyOfRange(x, 12, 16);
        double vr = getKellerSignal(model, channel, sample);
        double rbCorrected = getTemperature(model, channel, sample);
        // t is derived in three steps: rbPrime as a line in the signal, the corrected value minus
        // the cubic of rbPrime, and the temperature cubic of that difference.
        double rbPrime = SampleEquations.hornerPolynomialSolverAscendingPower(vr, rbPrimeCoeffs);
        double rbPrimeCorrected = rbCorrected - SampleEquations.hornerPolynomialSolverAscendingPower(rbPrime, rbPrimeCoeffsCorrected);
        double t = SampleEquations.hornerPolynomialSolverAscendingPower(rbPrimeCorrected, tempCoeffs);
        // Uncompensated pressure is the C polynomial of the signal in ascending powers.
        double p = SampleEquations.hornerPolynomialSolverAscendingPower(vr, c);
        double tcomp = t - x[5];
        // Subtracts the temperature polynomial X0 + X1 tcomp + X2 tcomp^2 + X3 tcomp^3, divides by
        // 1 + X4 tcomp and adds X0 back; at tcomp = 0 the result is x0 + (p - x0) = p.
        // rawPressureCorrected2CpuCEquation applies the inverse of this step.
        double numerator = p - x[0] - x[1] * tcomp - x[2] * Math.pow(tcomp, 2) - x[3] * Math.pow(tcomp, 3);
        double denominator = 1 + x[4] * tcomp;
        return x[0] + numerator / denominator;
    };
    /**
     * The offset falls back to 0 without an OFFSET dependency, so the result is then plain
     * pressure; pressure 100 with offset -0.2 gives 99.8, and either value non-finite gives NaN.
     */
    private static final SampleEquation bprzeroCorrectedPressureEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        double p = SampleEquations.getPressure(model, channel, sample);
        double offset = SampleEquations.getOffset(model, channel, sample);
        if (Double.isFinite(p) && Double.isFinite(offset)) {
            return p + offset;
        } else {
            return Double.NaN;
        }
    };
    /**
     * Both frequency dependency readings are divided by 1e6 before use, and a missing dependency
     * makes the result NaN. u0 is the temperature value minus X0; c0 is the quadratic X1..X3, d0
     * the line X4..X5 and t0 the quartic X6..X10 in u0, all in ascending powers.
     */
    private static final SampleEquation bprPressureDerivedEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        final double pressurePeriod = SampleEquations.getDependence(model, channel, sample, SampleDependency.PRESSURE_FREQUENCY) / 1E6;
        final double temperaturePeriod = SampleEquations.getDependence(model, channel, sample, SampleDependency.TEMPERATURE_FREQUENCY) / 1E6;
        if (Double.isFinite(pressurePeriod) && Double.isFinite(temperaturePeriod)) {
            double u0 = temperaturePeriod - channel.getX(0);
            double c0 = SampleEquations.hornerPolynomialSolverAscendingPower(u0, Arrays.copyOfRange(channel.getX(), 1, 4));
            double d0 = SampleEquations.hornerPolynomialSolverAscendingPower(u0, Arrays.copyOfRange(channel.getX(), 4, 6));
            double t0 = SampleEquations.hornerPolynomialSolverAscendingPower(u0, Arrays.copyOfRange(channel.getX(), 6, 11));
            // With q = 1 - (t0 / pressurePeriod)^2 the result is c0 q (1 - d0 q) times the
            // conversion factor; when t0 equals the pressure value, q is 0 and so is the result.
            double inside = 1 - Math.pow(t0 / pressurePeriod, 2);
            // Convert from psi to dbar.
            return c0 * inside * (1 - d0 * inside) * 0.689476;
        } else {
            return Double.NaN;
        }
    };

    /**
     * Sums X1 u0 + X2 u0^2 + X3 u0^3 with no constant term, X0 acting only as the offset inside
     * u0; u0 = 1 gives X1 + X2 + X3. A missing TEMPERATURE_FREQUENCY dependency yields NaN through
     * u0, as there is no finite check here.
     */
    private static final SampleEquation bprTemperatureDerivedEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        double temperaturePeriod = SampleEquations.getDependence(model, channel, sample, SampleDependency.TEMPERATURE_FREQUENCY) / 1E6;
        double u0 = temperaturePeriod - channel.getX(0);
        double temperature = 0.;
        for (int i = 1; i <= 3; ++i) {
            temperature += channel.getX(i) * Math.pow(u0, i);
        }
        return temperature;
    };

    /**
     * Pressure comes from HYDROSTATIC_PRESSURE or the pressure parameter, temperature and salinity
     * from their dependencies or parameters; all three must pass the range checks, else the result
     * is NaN.
     */
    private static final SampleEquation densityAnomalyEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        final double pressure = getHydrostaticPressure(model, channel, sample);
        final double temperature = getTemperature(model, channel, sample);
        final double salinity = getSalinity(model, channel, sample);
        if (isPressureValid(pressure) && isSalinityValid(salinity) && isTemperatureValid(temperature)) {
            // The arrays t, p and s hold powers of scaled temperature, of pressure / 10 and of
            // salinity, with index 0 set to 1; s[3] holds salinity^1.5, not the cube.
            final double[] t = new double[6];
            final double[] s = new double[4];
            final double[] p = new double[4];
            final double[] a = {999.842594, 0.06793952, -0.00909529, 0.0001001685, -0.000001120083, 0.000000006536662};
            final double[] b = {0.824493, -0.00408990, 0.000076438, -0.00000082467, 0.0000000053875};
            final double[] c = {-0.00572466, 0.00010227, -0.0000016546};
            final double[] e = {19652.21, 148.4206, -2.327105, 0.01360477, -0.00005155288};
            final double[] f = {54.6746, -0.603459, 0.0109987, -0.00006167};
            final double[] h = {3.239908, 0.001437130, 0.000116092, -0.000000577905};
            final double[] g = {0.07944, 0.016483, -0.00053009};
            final double[] i = {0.0022838, -0.000010981, -0.0000016078};
            final double[] k = {0.0000850935, -0.00000612293, 0.000000052787};
            final double[] m = {-0.00000099348, 0.000000020816, 0.00000000091697};
            // Temperature is multiplied by 1.00024 before any power is taken, the same factor the
            // Wilson speed of sound applies.
            t[1] = 1.00024 * temperature;
            t[2] = t[1] * t[1];
            t[3] = t[2] * t[1];
            t[4] = t[3] * t[1];
            t[5] = t[4] * t[1];
            p[1] = pressure / 10;
            p[2] = p[1] * p[1];
            s[1] = salinity;
            s[3] = Math.pow(salinity, 1.5);
            s[2] = salinity * salinity;
            s[0] = 1;
            p[0] = 1;
            t[0] = 1;
            // AW, BW, A, B and KSt0 build the secant bulk modulus KStp = KSt0 + A p + B p^2, using
            // p[1] as the pressure term.
            double AW = h[0] + h[1] * t[1] + h[2] * t[2] + h[3] * t[3];
            double BW = k[0] + k[1] * t[1] + k[2] * t[2];
            double A = AW + (i[0] + i[1] * t[1] + i[2] * t[2]) * s[1] + 0.000191075 * s[3];
            double B = BW + (m[0] + m[1] * t[1] + m[2] * t[2]) * s[1];
            double KW = e[0] + e[1] * t[1] + e[2] * t[2] + e[3] * t[3] + e[4] * t[4];
            double KSt0 = KW + (f[0] + f[1] * t[1] + f[2] * t[2] + f[3] * t[3]) * s[1] + (g[0] + g[1] * t[1] + g[2] * t[2]) * s[3];
            double KStp = KSt0 + A * p[1] + B * p[2];
            // Density at zero pressure is roW plus salinity terms; roStp divides it by 1 - p[1] /
            // KStp and 1000 is subtracted, so T = 0, S = 0 and p = 0 give 999.842594 - 1000 =
            // -0.157406.
            double roW = a[0] + a[1] * t[1] + a[2] * t[2] + a[3] * t[3] + a[4] * t[4] + a[5] * t[5];
            double roSt0 = roW + (b[0] + b[1] * t[1] + b[2] * t[2] + b[3] * t[3] + b[4] * t[4]) * s[1] + (c[0] + c[1] * t[1] + c[2] * t[2]) * s[3] + 0.00048314 * s[2];
            double roStp = roSt0 / (1 - p[1] / KStp);
            return roStp - 1e3;
        } else {
            return Double.NaN;
        }
    };

    /**
     * Like the other derived equations, a finite stored value or a blank sample is returned
     * unchanged before any pressure is read.
     */
    private static final SampleEquation depthEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        double ap = SampleEquations.getAtmosphericPressure(model, channel, sample);
        double p = SampleEquations.getPressure(model, channel, sample);
        double p0;
        double g0;
        // A non-finite pressure yields NaN; when ap is exactly 0 the pressure is used unchanged,
        // otherwise ap is subtracted.
        if (!Double.isFinite(p)) {
            return Double.NaN;
        } else if (ap == 0) {
            p0 = p;
        } else {
            p0 = p - ap;
        }
        // Simple mode divides by density times gravity from the model parameters; for example 100
        // / (1025 * 9.81) is about 0.00994.
        if (model.getParameters().getIsSimpleDepthEquation()) {
            return p0 / (model.getParameters().getDensity() * model.getParameters().getGravity());
        }
        // Otherwise gravity depends on latitude through sin^2 and on p0, and a quartic in p0 with
        // no constant term is divided by it; at latitude 0 and p0 = 10, g0 is about 9.78033 and
        // the result about 9.945.
        double x0 = Math.pow(Math.sin(Math.PI * model.getParameters().getLatitude() / 180), 2);
        g0 = 9.780318 * (1. + (5.2788e-3 + 2.36e-5 * x0) * x0) + 1.092e-6 * p0;
        return ((((-1.82e-15 * p0 + 2.279e-10) * p0 - 2.2512e-5) * p0 + 9.72659) * p0) / g0;
    };

    /**
     * Returns the stored reading when it is finite, when the sample is blank or when the model has
     * no dynamic correction parameters. Otherwise DynamicCorrection receives, in this order, the
     * DYNACORR_TEMPERATURE reading, temperature, conductivity and pressure, each falling back to
     * its model parameter.
     */
    private static final SampleEquation derivedDynamicCorrectionSalinityEquation = (model, channel, sample) -> {
        final DynamicCorrectionParams params = model.getDynamicCorrectionParams();
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank() || params == null) {
            return sample.getReading(channel.getId());
        }
        return DynamicCorrection.getCorrectedSalinity(
                params,
                getDynamicCorrectionTemperature(model, channel, sample),
                getTemperature(model, channel, sample),
                getConductivity(model, channel, sample),
                getPressure(model, channel, sample)
        );
    };

    /**
     * Same guards as the salinity variant. The current temperature and those of the two
     * neighbouring samples held in the parameters are all read through this channel's TEMPERATURE
     * dependency; a null neighbour is passed as NaN. Without a TEMPERATURE dependency all three
     * fall back to the same parameter temperature.
     */
    private static final SampleEquation derivedDynamicCorrectionTemperatureEquation = (model, channel, sample) -> {
        final DynamicCorrectionParams params = model.getDynamicCorrectionParams();
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank() || params == null) {
            return sample.getReading(channel.getId());
        }
        final double measured = getTemperatureFromSample(model, channel, sample);
        final Sample sampleN = model.getDynamicCorrectionParams().getSampleN();
        final Sample sampleNp1 = model.getDynamicCorrectionParams().getSampleNp1();
        final double measuredN = sampleN == null ? Double.NaN : getTemperatureFromSample(model, channel, sampleN);
        final double measuredNp1 = sampleNp1 == null ? Double.NaN : getTemperatureFromSample(model, channel, sampleNp1);
        return DynamicCorrection.getCorrectedTemperature(
                params,
                measured,
                measuredN,
                measuredNp1
        );
    };

    /**
     * Needs a DISSOVLVED_OXYGEN dependency for the oxygen reading; temperature and salinity fall
     * back to model parameters.
     */
    private static final SampleEquation dissolvedO2ConcentrationDerivedEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double oxygen = getDependence(model, channel, sample, SampleDependency.DISSOVLVED_OXYGEN);
        double temperature = SampleEquations.getTemperature(model, channel, sample);
        final double salinity = SampleEquations.getSalinity(model, channel, sample);
        final DOWeissUnits unit = model.getParameters().getOxygenConcentrationUnit();

        // Scales temperature by 1.00024, converts to kelvin and divides by 100; 0 degrees gives
        // 2.7315.
        temperature = (temperature * 1.00024 + 273.15) / 100d;

        // The oxygen reading scales the exponential of a temperature and salinity fit, and the
        // product is divided by 100.
        double oxygenConcentrationInMLperL = oxygen *
                Math.exp(-173.4292 +
                        249.6339 / (temperature) +
                        143.3483 * Math.log(temperature) +
                        -21.8492 * temperature +
                        salinity * (-0.033096 + 0.014259 * temperature + -0.0017 * temperature * temperature)
                ) / (100d);

        // GRAM and LITRE scale by 1.4276 and 1; every other unit takes 44.659. A null unit throws
        // NullPointerException at the switch.
        switch (unit) {
            case GRAM:
                return 1.4276 * oxygenConcentrationInMLperL;
            case LITRE:
                return oxygenConcentrationInMLperL;
            default:
                return 44.659 * oxygenConcentrationInMLperL;
        }
    };

    /**
     * Same input rules as the concentration equation above.
     */
    private static final SampleEquation dissolvedO2OptodeSatDerivedEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double oxygen = getDependence(model, channel, sample, SampleDependency.DISSOVLVED_OXYGEN);
        double temperature = SampleEquations.getTemperature(model, channel, sample);
        final double salinity = SampleEquations.getSalinity(model, channel, sample);

        // Scaled temperature ln((298.15 - T) / (273.15 + T)), computed as in
        // getGordenGarciaScaledTemperature; T = 25 gives ln(273.15 / 298.15), about -0.0876.
        temperature = Math.log((298.15 - temperature) / (273.15 + temperature));

        // c is the exponent that getSolubility builds, written out in Horner form with the same
        // coefficients; a NaN salinity is not replaced by 0 here, so it makes the result NaN.
        double c = 2.00856 + temperature *
                (3.224 + temperature *
                        (3.99063 + temperature *
                                (4.80299 + temperature *
                                        (0.978188 + 1.71069 * temperature))));

        c += salinity *
                (-6.24523e-3 + temperature *
                        (-7.37614e-3 + temperature *
                                (-1.03410e-2 + temperature *
                                        -8.17083e-3))) +
                salinity * salinity * -4.88682e-7;

        c = Math.exp(c);

        // The result is oxygen * 2.2414 divided by exp(c).
        return oxygen * 2.2414 / c;
    };

    /**
     * Multiplies the oxygen reading by the salinity factor and by 1 + hydrostatic pressure * C0.
     * NaN in any of the three gives NaN, while an infinite value passes this check. With salinity
     * 0 and C0 = 0 both factors are 1 and the reading comes back unchanged.
     */
    private static final SampleEquation dissolvedO2RBRCorrectionEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        double concentration = getDependence(model, channel, sample, SampleDependency.DISSOVLVED_OXYGEN);
        double salinityFactor = SampleEquations.getSalinityCompensationFactor(model, channel, sample);
        double pressureFactor = SampleEquations.getPressureCompensationFactor(model, channel, sample, channel.getC(0));

        if (Double.isNaN(concentration) || Double.isNaN(salinityFactor) || Double.isNaN(pressureFactor)) {
            return Double.NaN;
        }

        return (concentration) * pressureFactor * salinityFactor;
    };

    /**
     * Needs temperature and a FOIL_PHASE reading, and either NaN gives NaN. (a1 / a2 - 1) / a3,
     * with a3 a quadratic in temperature, gives a concentration, and C7 + C8 x + C9 x^2 of it is
     * returned; when a1 equals a2 the concentration is 0 and the result is C7.
     */
    private static final SampleEquation dissolvedO2RBRRawEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double temperature = SampleEquations.getTemperature(model, channel, sample);
        final double phase = getDependence(model, channel, sample, SampleDependency.FOIL_PHASE);

        if (Double.isNaN(temperature) || Double.isNaN(phase)) {
            return Double.NaN;
        }

        final double a1 = channel.getC(3) + channel.getC(4) * temperature;
        final double a2 = channel.getC(5) + channel.getC(6) * phase;
        final double a3 = (channel.getC(0) + channel.getC(1) * temperature + channel.getC(2) * Math.pow(temperature, 2));

        final double concentration = (a1 / a2 - 1) / a3;

        return
                channel.getC(7) + channel.getC(8) * concentration + channel.getC(9) * Math.pow(concentration, 2);
    };

    /**
     * C4..C23 form five groups of four, each a cubic in temperature that yields one coefficient of
     * a quartic in phase; copyOfRange needs at least 20 C entries and pads the rest with zeros. At
     * temperature 0 each group reduces to its first entry, so the phase coefficients are C4, C8,
     * C12, C16 and C20.
     */
    private static final SampleEquation dissolvedO2RBRRawPolynomialEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double temperature = SampleEquations.getTemperature(model, channel, sample);
        final double phase = getDependence(model, channel, sample, SampleDependency.FOIL_PHASE);

        if (Double.isNaN(temperature) || Double.isNaN(phase)) {
            return Double.NaN;
        }

        final double[] c = new double[5];

        c[0] = SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 4, 8), temperature);
        c[1] = SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 8, 12), temperature);
        c[2] = SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 12, 16), temperature);
        c[3] = SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 16, 20), temperature);
        c[4] = SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 20, 24), temperature);

        final double ca = SampleEquations.computeFactor(c, phase);

        // The phase polynomial value ca is mapped through the line C0 + C1 * ca.
        return SampleEquations.computeFactor(Arrays.copyOfRange(channel.getC(), 0, 2), ca);
    };

    /**
     * Turns concentration into saturation as 2.24457 (10.1325 - vp) conc / ((atm - vp)
     * solubility); odoSaturationToUncorrectedConcentrationEquation begins with the inverse of
     * this. There is no finite check, so NaN inputs carry through.
     */
    private static final SampleEquation dissolvedO2RBRSaturationEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double concentration = getDependence(model, channel, sample, SampleDependency.DISSOVLVED_OXYGEN);
        final double atmPressure = SampleEquations.getAtmosphericPressure(model, channel, sample);
        final double solubility = SampleEquations.getSolubility(model, channel, sample);
        final double vaporPressure = SampleEquations.getVaporPressure(model, channel, sample);

        return (2.24457 * (10.1325 - vaporPressure) * concentration) / ((atmPressure - vaporPressure) * solubility);
    };

    /**
     * Both terms fall back to model parameters, so without dependencies the result is the pressure
     * parameter minus the atmosphere parameter; gen4SeaPressureEquation computes the same.
     */
    private static final SampleEquation hydrostaticPressureEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        final double ap = SampleEquations.getAtmosphericPressure(model, channel, sample);
        final double p = SampleEquations.getPressure(model, channel, sample);
        return p - ap;
    };

    /**
     * Assigned to raw keys of values for which no raw reading can be recovered, so those raw
     * values are NaN.
     */
    private static final SampleEquation NULLING_EQUATION = (model, channel, sample) -> Double.NaN;

    /**
     * Needs FOIL_PHASE, REFERENCE_PHASE and FOIL_AMPLITUDE readings, all finite, or the result is
     * NaN.
     */
    private static final SampleEquation odoFoilPhaseCorrectionEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        final double foilPhase = getDependence(model, channel, sample, SampleDependency.FOIL_PHASE);
        final double referencePhase = getDependence(model, channel, sample, SampleDependency.REFERENCE_PHASE);
        final double foilAmplitude = getDependence(model, channel, sample, SampleDependency.FOIL_AMPLITUDE);

        if (!Double.isFinite(referencePhase) || !Double.isFinite(foilPhase) || !Double.isFinite(foilAmplitude)) {
            return Double.NaN;
        }

        // vf is foilAmplitude * e^(i * foilPhase in radians) and vc is C1 * e^(i * (referencePhase
        // + C0) in radians); the degree inputs are converted before exp.
        Complex vf = new Complex(0.0, 1.0);
        vf = vf.multiply(foilPhase).multiply((Math.PI / 180.0)).exp();
        vf = vf.multiply(foilAmplitude);

        Complex vc = new Complex(0.0, 1.0);
        vc = vc.multiply(referencePhase + channel.getC(0)).multiply((Math.PI / 180.0)).exp();
        vc = vc.multiply(channel.getC(1));

        // Takes the angle of vf - vc in degrees, within (-180, 180] since getArgument uses atan2,
        // minus referencePhase and C0. With C1 = 0, vc vanishes, so foil 30, reference 50 and C0 0
        // give -20.
        final double value = (vf.subtract(vc)).getArgument() * 180.0 / Math.PI - referencePhase - channel.getC(0);

        // A negative value has 360 added once, so -20 becomes 340.
        return value < 0 ? 360d + value : value;
    };

    /**
     * tcomp uses reference X3 and the pressure term reference X4; Craw = reading * (1 + X1 tcomp +
     * X2 (p - X4)) + X0 tcomp, then solved against C. With all X zero Craw equals the reading.
     */
    private static final SampleEquation rawConductivityCorrEquation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(3);
        double Craw = sample.getReading(channel.getId()) *
                ((1 + channel.getX(1) * tcomp) + channel.getX(2) * (pressure - channel.getX(4))) +
                channel.getX(0) * tcomp;
        return computeComplexRoot(Craw, channel.getC());
    };
    /**
     * Same as rawConductivityCorrEquation except that the pressure term is relative to atmospheric
     * pressure, from dependency or parameter, instead of X4.
     */
    private static final SampleEquation rawConductivityInductiveCorr0Equation = (model, channel, sample) -> {
        double atmPressure = getAtmosphericPressure(model, channel, sample);
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(3);
        double Craw = sample.getReading(channel.getId()) *
                ((1 + channel.getX(1) * tcomp) + channel.getX(2) * (pressure - atmPressure)) +
                channel.getX(0) * tcomp;
        return computeComplexRoot(Craw, channel.getC());
    };
    /**
     * References are X7 for temperature and X8 for pressure; the pressure correction is a cubic in
     * pcomp plus X5 * pcomp^X6.
     */
    private static final SampleEquation rawConductivityL3Corr1Equation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(7);
        double pcomp = pressure - channel.getX(8);
        double tcorr = channel.getX(1) * tcomp;
        // The power term counts only for pcomp >= 0, because Math.pow of a negative base with a
        // non-integer exponent returns NaN; a negative pcomp contributes 0 there.
        double pcorr = channel.getX(2) * pcomp + channel.getX(3) * Math.pow(pcomp, 2) +
                channel.getX(4) * Math.pow(pcomp, 3) +
                channel.getX(5) * (pcomp < 0.0 ? 0.0 : Math.pow(pcomp, channel.getX(6)));
        // The reading is multiplied by 1 + tcorr + pcorr and X0 tcomp added, then the sum is
        // solved against C.
        double denominator = 1 + tcorr + pcorr;
        double Craw = sample.getReading(channel.getId()) * denominator + channel.getX(0) * tcomp;
        return computeComplexRoot(Craw, channel.getC());
    };
    /**
     * Like rawConductivityL3Corr1Equation with references X5 and X6 and only the cubic pressure
     * correction.
     */
    private static final SampleEquation rawConductivityL3Corr2Equation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(5);
        double pcomp = pressure - channel.getX(6);
        double tcorr = channel.getX(1) * tcomp;
        double pcorr = channel.getX(2) * pcomp + channel.getX(3) * Math.pow(pcomp, 2) +
                channel.getX(4) * Math.pow(pcomp, 3);
        double denominator = 1 + tcorr + pcorr;
        double Craw = sample.getReading(channel.getId()) * denominator + channel.getX(0) * tcomp;
        return computeComplexRoot(Craw, channel.getC());
    };
    /**
     * Same Craw as rawConductivityL3Corr2Equation, but finishes with the linear (Craw - C0) / (C1
     * * C2) instead of a polynomial root.
     */
    private static final SampleEquation rawConductivityL3Corr3Equation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(5);
        double pcomp = pressure - channel.getX(6);
        double tcorr = channel.getX(1) * tcomp;
        double pcorr = channel.getX(2) * pcomp + channel.getX(3) * Math.pow(pcomp, 2) +
                channel.getX(4) * Math.pow(pcomp, 3);
        double denominator = 1 + tcorr + pcorr;
        double Craw = sample.getReading(channel.getId()) * denominator + channel.getX(0) * tcomp;
        return (Craw - channel.getC(0)) / (channel.getC(1) * channel.getC(2));
    };
    /**
     * Quartic pressure correction X2..X5 with references X6 and X7, and the same linear finish as
     * rawConductivityL3Corr3Equation; the static map also uses it for the raw "conductivity" key.
     */
    private static final SampleEquation rawConductivityL3Corr4Equation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample);
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(6);
        double pcomp = pressure - channel.getX(7);
        double tcorr = channel.getX(1) * tcomp;
        double pcorr = channel.getX(2) * pcomp + channel.getX(3) * Math.pow(pcomp, 2) +
                channel.getX(4) * Math.pow(pcomp, 3) +
                channel.getX(5) * Math.pow(pcomp, 4);
        double denominator = 1 + tcorr + pcorr;
        double Craw = sample.getReading(channel.getId()) * denominator + channel.getX(0) * tcomp;
        return (Craw - channel.getC(0)) / (channel.getC(1) * channel.getC(2));
    };

    /**
     * Same formula as RAW_LINEAR_EQUATION.
     */
    private static final SampleEquation rawCorrectedGainPulseEquation = (model, channel, sample) ->
            (sample.getReading(channel.getId()) - channel.getC(0)) / channel.getC(1);

    /**
     * N0, N1 and N2 are used directly as reading ids in this sample, not through the dependency
     * map. The reading is divided by reading(N1) / reading(N0) and by 1 + X1 (X0 - reading(N2));
     * with equal N0 and N1 readings and reading(N2) = X0 it comes back unchanged.
     */
    private static final SampleEquation rawCorrectedPulseEquation = (model, channel, sample) -> {
        double value = sample.getReading(channel.getId());
        double linearTempCorr = sample.getReading(channel.getN(1)) / sample.getReading(channel.getN(0));
        return value / (linearTempCorr * (1 + channel.getX(1) * (channel.getX(0) - sample.getReading(channel.getN(2)))));
    };

    /**
     * computeComplexRoot chooses the solver from trailing zero coefficients, so a C whose C3 is 0
     * is solved as a quadratic or line.
     */
    private static final SampleEquation rawCubicEquation = (model, channel, sample) ->
            computeComplexRoot(sample.getReading(channel.getId()), channel.getC());

    /**
     * After the linear C step, the temperature correction X3 + X4 T + X5 T^2 is subtracted, the
     * rest divided by gain X2, and then the line X0 + X1 x is inverted.
     */
    private static final SampleEquation rawIrradianceEquation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double reading = sample.getReading(channel.getId());
        double temperatureCorrection = channel.getX(3) + temperature * (channel.getX(4) + temperature * channel.getX(5));
        double value = (reading - channel.getC(0)) / channel.getC(1);
        value = (value - temperatureCorrection) / channel.getX(2);
        return (value - channel.getX(0)) / channel.getX(1);
    };

    /**
     * Subtracts X0 + X1 dT + X2 dT^2, with dT the temperature minus X3, from the gain-scaled
     * linear inverse (reading - C0) / (C1 * C2).
     */
    private static final SampleEquation rawIrradiance2Equation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double reading = sample.getReading(channel.getId());
        double temperatureDifference = temperature - channel.getX(3);
        double temperatureCorrection = channel.getX(0) + temperatureDifference * (channel.getX(1) + temperatureDifference * channel.getX(2));
        return (reading - channel.getC(0)) / (channel.getC(1) * channel.getC(2)) - temperatureCorrection;
    };

    /**
     * Same body as rawCubicEquation; the degree actually solved follows from the trailing zeros of
     * C.
     */
    private static final SampleEquation RAW_QUADRATIC_EQUATION = (model, channel, sample) ->
            computeComplexRoot(sample.getReading(channel.getId()), channel.getC());

    /**
     * A reading on channel id N0 wins unless it is NaN; otherwise the own reading goes through the
     * linear inverse with C0 and C1. Infinite N0 readings are returned as they are.
     */
    private static final SampleEquation rawDerivedPulseEquation = (model, channel, sample) -> {
        double value = sample.getReading(channel.getN(0));
        return Double.isNaN(value) ? ((sample.getReading(channel.getId()) - channel.getC(0)) / channel.getC(1)) : value;
    };

    /**
     * First removes the salinity factor and the pressure factor built with C2, then inverts only
     * the line C0 + C1 x; Arrays.copyOf trims or zero-pads C to two entries, so the linear solver
     * is the one chosen.
     */
    private static final SampleEquation rawDissolvedO2RBRLoggerEquation = (model, channel, sample) -> {
        double concentration = odoCorrectedConcentrationToUncorrectedConcentration(model, channel, sample, channel.getC(2));

        if (!Double.isFinite(concentration)) {
            return Double.NaN;
        }

        return computeComplexRoot(concentration, Arrays.copyOf(channel.getC(), 2));
    };

    /**
     * The pressure dependency or parameter is multiplied by 0.01; the temperature term is
     * quadratic around 25 with X3 and X5.
     */
    private static final SampleEquation rawDissolvedO2RinkoBEquation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample) * 0.01;
        double temperature = getTemperature(model, channel, sample);
        double correctedTemp = 1 +
                channel.getX(3) * (temperature - 25.0) +
                channel.getX(5) * Math.pow(temperature - 25.0, 2);

        // The reading is divided by 1 + X4 times that scaled pressure and solved against C; the
        // root then goes through X1 / (value - X0 / correctedTemp) - X2 and is divided by
        // correctedTemp.
        double disolvedOxygenCorrectedForTemp = sample.getReading(channel.getId()) / (1 + channel.getX(4) * pressure);

        // find the polynomial root
        double value = computeComplexRoot(disolvedOxygenCorrectedForTemp, channel.getC());

        // calculate OC
        double uncorrectedValue = ((channel.getX(1) / ((value - channel.getX(0) / correctedTemp))) - channel.getX(2)) / (correctedTemp);

        return uncorrectedValue;
    };

    /**
     * Like rawDissolvedO2RinkoBEquation with only a linear temperature term; X5 is subtracted
     * before the division by correctedTemp and added back after it.
     */
    private static final SampleEquation rawDissolvedO2RinkoEquation = (model, channel, sample) -> {
        double pressure = getPressure(model, channel, sample) * 0.01;
        double temperature = getTemperature(model, channel, sample);
        double correctedTemp = 1 + channel.getX(3) * (temperature - 25.0);

        double disolvedOxygenCorrectedForTemp = sample.getReading(channel.getId()) / (1 + channel.getX(4) * pressure);

        // find the polynomial root
        double value = computeComplexRoot(disolvedOxygenCorrectedForTemp, channel.getC());

        // calculate OC
        double uncorrectedValue = ((channel.getX(1) / ((value - channel.getX(0) / correctedTemp))) - channel.getX(2) - channel.getX(5)) / (correctedTemp) + channel.getX(5);

        return uncorrectedValue;
    };

    /**
     * The TEMPERATURE dependency is used here as a 1-based position in model.getChannels(), not as
     * a reading id, and must be present since a null value throws on unboxing. That channel's full
     * calculate result serves as temperatureVoltage.
     */
    private static final SampleEquation rawMetsMethaneEquation = (model, channel, sample) -> {
        Integer tc = channel.getDependencies().get(SampleDependency.TEMPERATURE);
        Channel temperatureChannel = model.getChannels().get(tc - 1);
        double temperatureVoltage = temperatureChannel.calculate(model, sample);
        // p1 and p2 are exponential terms in temperatureVoltage with decay constants C3 and C6.
        double p1 = channel.getC(1) + channel.getC(2) * Math.exp(-temperatureVoltage / channel.getC(3));
        double p2 = 1 / (channel.getC(4) + channel.getC(5) * Math.exp(-temperatureVoltage / channel.getC(6)));
        // exp(log(x)) returns x for positive x but NaN for a negative one, so a reading whose
        // ratio to C0 is negative gives NaN. voltage = 1 / (p2 + (reading / C0) / p1) is then
        // solved against X.
        double voltage = 1 / (p2 + Math.exp(Math.log(sample.getReading(channel.getId()) / channel.getC(0))) / p1);
        return computeComplexRoot(voltage, channel.getX());
    };

    /**
     * C3 serves both as divisor and as the cubic term, so with exactly four C entries and a
     * nonzero C3 computeComplexRoot takes the cubic path; C3 = 0 makes the division infinite or
     * NaN.
     */
    private static final SampleEquation rawPdEquation = (model, channel, sample) -> {
        double[] c = channel.getC();
        double reading = sample.getReading(channel.getId()) / c[3];
        return computeComplexRoot(reading, channel.getC());
    };

    /**
     * value = (reading + X1 X0 tcomp) / (1 + X0 tcomp), with tcomp the temperature minus X2, then
     * solved against C; at tcomp = 0 only the C inversion acts.
     */
    private static final SampleEquation rawPhEquation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(2);
        double value = ((sample.getReading(channel.getId()) + channel.getX(1) * channel.getX(0) * tcomp) /
                (1 + channel.getX(0) * tcomp));
        return computeComplexRoot(value, channel.getC());
    };

    /**
     * Like rawPressureCorrectedEquation, with atmospheric pressure from dependency or parameter in
     * place of the X3 reference.
     */
    private static final SampleEquation rawPressureCorrected0Equation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double atmosphericPressure = getAtmosphericPressure(model, channel, sample);
        double tcomp = temperature - channel.getX(2);
        double value = ((sample.getReading(channel.getId()) - atmosphericPressure) * (1 + channel.getX(1) * tcomp)) +
                channel.getX(0) * tcomp + atmosphericPressure;
        return computeComplexRoot(value, channel.getC());
    };

    /**
     * Undoes the last step of pressure4Equation: (reading - X0) (1 + X4 tcomp) plus the
     * temperature cubic, whose constant is X0, then solves against C. For y = x0 + (p - poly) /
     * den this returns p.
     */
    private static final SampleEquation rawPressureCorrected2CpuCEquation = (model, channel, sample) -> {
        double temperature = getTemperature(model, channel, sample);
        double tcomp = temperature - channel.getX(5);
        double denominator = 1 + channel.getX(4) * tcomp;
        double numerator = channel.getX(0) + channel.getX(1) * tcomp + channel.getX(2) * Math.pow(tcomp, 2) +
                channel.getX(3) * Math.pow(tcomp, 3);
        double value = (sample.getReading(channel.getId()) - channel.getX(0)) * denominator + numerator;
        return computeComplexRoot(value, channel.getC());
    };

    /**
     * Returns the KELLER_PRESSURE_SIGNAL reading, or NaN without that dependency.
     */
    private static final SampleEquation rawPressureCorrected3CpuCEquation = (model, channel, sample) ->
            getKellerSignal(model, channel, sample);

    /**
     * Same as the corr_pres3 inverse above.
     */
    private static final SampleEquation rawPressureCorrected4Equation = (model, channel, sample) ->
            getKellerSignal(model, channel, sample);

    /**
     * The REFERENCE_VOLTAGE reading, or the temperature parameter, plays the role of temperature
     * in the compensation of rawPressureCorrected2CpuCEquation, and rawKellerSignal is its root
     * against C. copyOfRange needs at least 12 X entries.
     */
    private static final SampleEquation rawPressureCorrected5Equation = (model, channel, sample) -> {
        double[] rbPrimeCoeffs = Arrays.copyOfRange(channel.getX(), 6, 8);
        double[] rbPrimeCoeffsCorrected = Arrays.copyOfRange(channel.getX(), 8, 12);
        double[] tempCoeffs = Arrays.copyOfRange(channel.getX(), 12, 16);

        double temperature = getReferenceVoltage(model, channel, sample);
        double tcomp = temperature - channel.getX(5);
        double denominator = 1 + channel.getX(4) * tcomp;
        double numerator = channel.getX(0) + channel.getX(1) * tcomp + channel.getX(2) * Math.pow(tcomp, 2) +
                channel.getX(3) * Math.pow(tcomp, 3);
        double value = (sample.getReading(channel.getId()) - channel.getX(0)) * denominator + numerator;

        double rawKellerSignal = computeComplexRoot(value, channel.getC());
        // rbPrimeCorrected solves the X12..X15 cubic at that value, while the signal goes through
        // the line X6 + X7 x and the cubic X8..X11; their sum is rB.
        double rbPrimeCorrected = computeComplexRoot(temperature, tempCoeffs);
        double millivoltPres = SampleEquations.hornerPolynomialSolverAscendingPower(rawKellerSignal, rbPrimeCoeffs);
        double rbPrime = SampleEquations.hornerPolynomialSolverAscendingPower(millivoltPres, rbPrimeCoeffsCorrected);
        double rB = rbPrimeCorrected + rbPrime;

        Integer c = channel.getDependencies().get(SampleDependency.REFERENCE_VOLTAGE);

        // Overwrites this sample's REFERENCE_VOLTAGE reading, the one read above, with rB, so a
        // second call on the same sample starts from rB and returns a different value; the read
        // must stay before this write.
        sample.setReading(c, rB);

        return rawKellerSignal;
    };

    /**
     * Two successive inversions, first against C and then against X.
     */
    private static final SampleEquation rawTemperatureMetsEquation = (model, channel, sample) -> {
        double value = computeComplexRoot(sample.getReading(channel.getId()), channel.getC());
        return computeComplexRoot(value, channel.getX());
    };

    /**
     * Same body as rawTemperatureMetsEquation.
     */
    private static final SampleEquation RAW_RINKO_TEMPERATURE_EQUATION = (model, channel, sample) -> {
        double value = computeComplexRoot(sample.getReading(channel.getId()), channel.getC());
        return computeComplexRoot(value, channel.getX());
    };

    /**
     * A finite stored value or a blank sample is returned unchanged; otherwise salinity is
     * computed from conductivity, temperature and relative pressure.
     */
    private static final SampleEquation salinityEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double[] A = {2.07e-5, -6.37e-10, 3.989e-15};
        final double[] B = {0.03426, 4.464e-4, 0.4215, -3.107e-3};
        final double[] a = {0.008, -0.1692, 25.3851, 14.0941, -7.0261, 2.7081};
        final double[] b = {0.0005, -0.0056, -0.0066, -0.0375, 0.0636, -0.0144};
        final double[] c = {0.6766097, 2.00564e-2, 1.104259e-4, -6.9698e-7, 1.0031e-9};

        // Pressure is taken relative to atmospheric pressure, temperature is scaled by 1.00024,
        // and r is conductivity divided by 42.914.
        final double p = getPressure(model, channel, sample) - getAtmosphericPressure(model, channel, sample);
        final double t = getTemperature(model, channel, sample) * 1.00024;
        final double cond = getConductivity(model, channel, sample);
        final double r = cond / 42.914;

        // rp corrects r for pressure and rt is a quartic in t; RT is clamped at 0 because the loop
        // raises it to half-integer powers, and Math.pow of a negative base with exponent 0.5
        // returns NaN.
        final double rp = 1 + (A[0] + (A[1] + A[2] * p) * p) * p / (1 + (B[0] + B[1] * t) * t + B[2] * r + B[3] * r * t);
        final double rt = c[0] + (c[1] + (c[2] + (c[3] + c[4] * t) * t) * t) * t;
        final double RT = Math.max(0, r / (rp * rt));
        double s1 = 0;
        double s2 = 0;

        // s1 and s2 sum b[j] and a[j] times RT^(j/2) for j = 0..5; Math.pow(RT, 0) is 1 even for
        // RT = 0.
        for (int j = 0; j < 6; ++j) {
            s1 += b[j] * Math.pow(RT, j / 2.);
            s2 += a[j] * Math.pow(RT, j / 2.);
        }
        // At t = 15 the s1 term drops out; with RT = 1 the a coefficients sum to 35.0000, which is
        // then the result.
        return s2 + (t - 15) / (1 + 0.0162 * (t - 15)) * s1;
    };

    /**
     * Conductivity times 1000 over 1 + k1 (t - 25), with k1 from the model parameters; because t
     * is scaled by 1.00024 it is 25 only near a measured 24.994, where the result is cond * 1000.
     */
    private static final SampleEquation specificConductivityEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double t = getTemperature(model, channel, sample) * 1.00024;
        final double cond = getConductivity(model, channel, sample);
        final double k1 = model.getParameters().getSpecificConductivityCoefficient();

        return cond * 1000 / (1 + k1 * (t - 25));
    };

    /**
     * Pressure is the HYDROSTATIC_PRESSURE reading or the pressure parameter, not the absolute
     * PRESSURE dependency.
     */
    private static final SampleEquation speedOfSoundEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double p = getHydrostaticPressure(model, channel, sample);
        final double t = getTemperature(model, channel, sample);
        final double s = getSalinity(model, channel, sample);

        // The model parameter picks the formula and UNESCO is used for any other value; a null
        // type throws NullPointerException at the switch.
        switch (model.getParameters().getSpeedOfSoundType()) {
            case DELGROSO:
                return getDelGrosoSpeedOfSound(s, t, p);
            case WILSON:
                return getWilsonSpeedOfSound(s, t, p);
            case UNESCO:
            default:
                return getUnescoSpeedOfSound(s, t, p);
        }
    };

    /**
     * Same calculation and fallbacks as depthEquation, with the ap == 0 case written as a ternary.
     */
    private static final SampleEquation gen4DepthEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double ap = getAtmosphericPressure(model, channel, sample);
        final double p = getPressure(model, channel, sample);

        if (!Double.isFinite(p)) {
            return Double.NaN;
        }

        final double p0 = ap == 0 ? p : p - ap;

        if (model.getParameters().getIsSimpleDepthEquation()) {
            return p0 / (model.getParameters().getDensity() * model.getParameters().getGravity());
        }

        final double x0 = Math.pow(Math.sin(Math.PI * model.getParameters().getLatitude() / 180d), 2);
        final double g0 = 9.780318 * (1 + (0.0052788 + 0.0000236 * x0) * x0) + 0.000001092 * p0;

        return ((((-0.00000000000000182 * p0 + 0.0000000002279) * p0 - 0.000022512) * p0 + 9.72659) * p0) / g0;
    };

    /**
     * Identical to hydrostaticPressureEquation.
     */
    private static final SampleEquation gen4SeaPressureEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }
        final double ap = getAtmosphericPressure(model, channel, sample);
        final double p = getPressure(model, channel, sample);

        return p - ap;
    };

    /**
     * Same as salinityEquation, with the 0.0162 and 42.914 constants held in named locals.
     */
    private static final SampleEquation gen4SalinityEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double[] A = {2.07e-5, -6.37e-10, 3.989e-15};
        final double[] B = {0.03426, 4.464e-4, 0.4215, -3.107e-3};
        final double[] a = {0.008, -0.1692, 25.3851, 14.0941, -7.0261, 2.7081};
        final double[] b = {0.0005, -0.0056, -0.0066, -0.0375, 0.0636, -0.0144};
        final double[] c = {0.6766097, 2.00564e-2, 1.104259e-4, -6.9698e-7, 1.0031e-9};

        final double k = 0.0162;
        final double standardConductivity = 42.914;

        final double p = getPressure(model, channel, sample) - getAtmosphericPressure(model, channel, sample);
        final double t = getTemperature(model, channel, sample) * 1.00024;
        final double cond = getConductivity(model, channel, sample);
        final double r = cond / standardConductivity;

        final double rp = 1 + (A[0] + (A[1] + A[2] * p) * p) * p / (1 + (B[0] + B[1] * t) * t + B[2] * r + B[3] * r * t);
        final double rt = c[0] + (c[1] + (c[2] + (c[3] + c[4] * t) * t) * t) * t;
        final double RT = Math.max(0, r / (rp * rt));
        double s1 = 0;
        double s2 = 0;

        for (int j = 0; j < 6; ++j) {
            s1 += b[j] * Math.pow(RT, j / 2.);
            s2 += a[j] * Math.pow(RT, j / 2.);
        }
        return s2 + (t - 15) / (1 + k * (t - 15)) * s1;
    };

    /**
     * Same as specificConductivityEquation, with the factor 1000 held in k0.
     */
    private static final SampleEquation gen4SpecificConductivityEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double t = getTemperature(model, channel, sample) * 1.00024;
        final double cond = getConductivity(model, channel, sample);
        final double k0 = 1000;
        final double k1 = model.getParameters().getSpecificConductivityCoefficient();

        return cond * k0 / (1 + k1 * (t - 25));
    };

    /**
     * Same body as speedOfSoundEquation.
     */
    private static final SampleEquation gen4SpeedOfSoundEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double p = getHydrostaticPressure(model, channel, sample);
        final double t = getTemperature(model, channel, sample);
        final double s = getSalinity(model, channel, sample);

        switch (model.getParameters().getSpeedOfSoundType()) {
            case DELGROSO:
                return getDelGrosoSpeedOfSound(s, t, p);
            case WILSON:
                return getWilsonSpeedOfSound(s, t, p);
            case UNESCO:
            default:
                return getUnescoSpeedOfSound(s, t, p);
        }
    };

    /**
     * Evaluates C in ascending powers at the REFERENCE_VOLTAGE reading, which falls back to the
     * temperature parameter.
     */
    private static final SampleEquation temperatureKeller3Equation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double rbPrime = getReferenceVoltage(model, channel, sample);

        return hornerPolynomialSolverAscendingPower(rbPrime, channel.getC());
    };

    /**
     * The CORRECTED_RB reading minus the C polynomial of the signal; either dependency missing
     * gives NaN.
     */
    private static final SampleEquation kellerRBPrimeEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double vraw = getKellerSignal(model, channel, sample);
        final double rbCorrected = getCorrectedRB(model, channel, sample);

        return rbCorrected - hornerPolynomialSolverAscendingPower(vraw, channel.getC());
    };

    /**
     * factor = vr / vRef * X0, then the C polynomial in ascending powers;
     * rawKellerCorrectedRBEquation inverts this for a linear C.
     */
    private static final SampleEquation kellerCorrectedRBEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double vr = getKellerSignal(model, channel, sample);
        final double vRef = getReferenceVoltage(model, channel, sample);

        final double factor = vr * (1 / vRef) * channel.getX(0);
        return hornerPolynomialSolverAscendingPower(factor, channel.getC());
    };

    /**
     * The guard is reversed against the derived equations: a non-finite reading or blank sample
     * gives NaN. The linear inverse (reading - C0) / C1 is divided by X0 and multiplied by vRef;
     * with C = {0, 1}, X0 = 2, vRef = 4 and reading 1 the result is 2, which the forward equation
     * maps back to 1.
     */
    private static final SampleEquation rawKellerCorrectedRBEquation = (model, channel, sample) -> {
        if (!Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return Double.NaN;
        }
        final double[] c = channel.getC();
        final double[] x = channel.getX();

        final double vRef = getReferenceVoltage(model, channel, sample);
        final double value = sample.getReading(channel.getId());

        final double factor = (value - c[0]) / c[1];

        return factor / x[0] / (1 / vRef);
    };

    /**
     * The REFERENCE_VOLTAGE reading, or the temperature parameter, goes through the C polynomial
     * in ascending powers.
     */
    private static final SampleEquation kellerPressureSignalEquation = (model, channel, sample) -> {
        if (Double.isFinite(sample.getReading(channel.getId())) || sample.isBlank()) {
            return sample.getReading(channel.getId());
        }

        final double vraw = getReferenceVoltage(model, channel, sample);

        return hornerPolynomialSolverAscendingPower(vraw, channel.getC());
    };

    /**
     * Takes the sample explicitly so the dynamic temperature correction can read the neighbouring
     * samples' temperatures through the same dependency.
     */
    private static double getTemperatureFromSample(DatasetChartingModel model, Channel channel, Sample sample) {
        return getTemperature(model, channel, sample);
    }

    /**
     * Solves c[0] + c[1] r + c[2] r^2 + c[3] r^3 = y in closed form; a, b, c0 and d are the cubic,
     * quadratic, linear and shifted constant coefficients, and a must be nonzero since it divides.
     */
    private static double calculateCubicRoots(double y, double[] c) {
        double root = 0;
        final double a = c[3];
        final double b = c[2];
        final double c0 = c[1];
        final double d = c[0] - y;

        // L and M are the two discriminant terms, and argument1 = M^2 - 4 L^3 decides whether the
        // square root below is real or imaginary.
        final double L = Math.pow(b, 2) - 3 * a * c0;
        final double M = 2 * Math.pow(b, 3) - 9 * a * b * c0 + 27 * Math.pow(a, 2) * d;

        final double N = 4 * Math.pow(L, 3);
        final double argument1 = Math.pow(M, 2) - N;

        final double term1 = -(b / (3 * a));

        Complex arg2;
        Complex arg3;
        boolean real = false;

        // A negative argument1 gives an imaginary square root, and the cube roots taken later are
        // the principal complex roots.
        if (argument1 < 0) {
            arg2 = new Complex(0.0, Math.sqrt(Math.abs(argument1)));
            arg3 = new Complex(0.0, -Math.sqrt(Math.abs(argument1)));
        } else {
            real = true;
            arg2 = new Complex(Math.sqrt(argument1));
            arg3 = new Complex(-Math.sqrt(argument1));
        }

        arg2 = arg2.add(M);
        arg3 = arg3.add(M);

        arg2 = arg2.multiply(0.5);
        arg3 = arg3.multiply(0.5);

        // A negative real value is negated, cube-rooted and negated back, because Complex.pow
        // returns the principal root, which is complex for a negative real base.
        if (real) {
            if (arg2.getReal() < 0) {
                arg2 = arg2.multiply(-1);
                arg2 = arg2.pow(1.0 / 3.0);
                arg2 = arg2.multiply(-1);
            } else {
                arg2 = arg2.pow(1.0 / 3.0);
            }

            if (arg3.getReal() < 0) {
                arg3 = arg3.multiply(-1);
                arg3 = arg3.pow(1.0 / 3.0);
                arg3 = arg3.multiply(-1);
            } else {
                arg3 = arg3.pow(1.0 / 3.0);
            }
        } else {
            arg2 = arg2.pow(1.0 / 3.0);
            arg3 = arg3.pow(1.0 / 3.0);
        }

        // x1 adds both cube roots with weight -1/(3a); x2 and x3 weight them with (1 + i√3)/(6a)
        // and (1 - i√3)/(6a) in opposite pairings.
        Complex x1 = new Complex(term1);
        x1 = x1.add(arg2.multiply(-(1 / (3 * a))));
        x1 = x1.add(arg3.multiply(-(1 / (3 * a))));

        Complex term2 = new Complex(1.0, Math.sqrt(3));
        term2 = term2.divide(6 * a);
        term2 = term2.multiply(arg2);

        Complex term3 = new Complex(1.0, -Math.sqrt(3));
        term3 = term3.divide(6 * a);
        term3 = term3.multiply(arg3);

        Complex x2 = new Complex(term1);
        x2 = x2.add(term2);
        x2 = x2.add(term3);

        term2 = new Complex(1.0, -Math.sqrt(3));
        term2 = term2.divide(6 * a);
        term2 = term2.multiply(arg2);

        term3 = new Complex(1.0, Math.sqrt(3));
        term3 = term3.divide(6 * a);
        term3 = term3.multiply(arg3);

        Complex x3 = new Complex(term1);
        x3 = x3.add(term2);
        x3 = x3.add(term3);

        // A root counts as real only when its imaginary part is exactly 0.0.
        boolean isX1real = x1.getImaginary() == 0.0;
        boolean isX2real = x2.getImaginary() == 0.0;
        boolean isX3real = x3.getImaginary() == 0.0;

        // The three passes end with the real root of smallest magnitude, ties going to the earlier
        // root; for real roots -3, 0.5 and 2 the result is 0.5. When no root counts as real the
        // result stays 0.
        if (isX1real) {
            root = x1.getReal();
        } else if (isX2real) {
            root = x2.getReal();
        } else if (isX3real) {
            root = x3.getReal();
        }

        if (Math.abs(x1.getReal()) <= 1.0 && isX1real) {
            root = x1.getReal();
        } else if (Math.abs(x2.getReal()) <= 1.0 && isX2real) {
            root = x2.getReal();
        } else if (Math.abs(x3.getReal()) <= 1.0 && isX3real) {
            root = x3.getReal();
        }

        if (Math.abs(x1.getReal()) < Math.abs(root) && isX1real) {
            root = x1.getReal();
        }

        if (Math.abs(x2.getReal()) < Math.abs(root) && isX2real) {
            root = x2.getReal();
        }

        if (Math.abs(x3.getReal()) < Math.abs(root) && isX3real) {
            root = x3.getReal();
        }
        return root;
    }

    /**
     * Solves c[0] + c[1] r + c[2] r^2 = y; a negative determinant leaves both roots at 0, so 0 is
     * returned.
     */
    private static double calculateQuadraticRoots(double y, double[] c) {
        double root1 = 0.0;
        double root2 = 0.0;
        double determinant = c[1] * c[1] - 4.0 * c[2] * (c[0] - y);

        // With c = {0, 0, 1} and y = 4 the determinant is 16 and the roots are 2 and -2; -2 is
        // returned, as the lower value wins rather than the smaller magnitude.
        if (determinant > 0.0) {
            root1 = ((-c[1] + Math.sqrt(determinant)) / (2.0 * c[2]));
            root2 = ((-c[1] - Math.sqrt(determinant)) / (2.0 * c[2]));
        } else if (determinant == 0.0) {
            root1 = root2 = -c[1] / (2.0 * c[2]);
        }

        // return the smallest root
        return root1 < root2 ? root1 : root2;
    }

    /**
     * Picks the lowest degree whose higher coefficients are all zero: {1, 2, 0, 0} is solved as a
     * line and {1, 2, 3, 0} as a quadratic. A null array, fewer than two entries or a nonzero
     * entry from index 4 on returns 0.
     */
    private static double computeComplexRoot(double x, double[] c) {
        if (isLinear(c)) {
            return (x - c[0]) / c[1];
        } else if (isQuadratic(c)) {
            return calculateQuadraticRoots(x, c);
        } else if (isCubic(c)) {
            return calculateCubicRoots(x, c);
        }

        return 0;
    }

    /**
     * Same as hornerPolynomialSolverAscendingPower with the argument order swapped.
     */
    private static double computeFactor(double[] c, double x) {
        return SampleEquations.hornerPolynomialSolverAscendingPower(x, c);
    }

    /**
     * Shared pattern of the getters below: a positive dependency id reads that reading from the
     * sample, otherwise the model parameter is used.
     */
    private static double getAtmosphericPressure(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.ATMOSPHERIC_PRESSURE)
                ? getDependence(model, channel, sample, SampleDependency.ATMOSPHERIC_PRESSURE)
                : model.getParameters().getAtmosphere().doubleValue();
    }

    private static double getAverageSpeedOfSound(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.AVERAGE_SOUND_SPEED)
                ? getDependence(model, channel, sample, SampleDependency.AVERAGE_SOUND_SPEED)
                : model.getParameters().getAverageSoundSpeed().doubleValue();
    }

    private static double getConductivity(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.CONDUCTIVITY)
                ? getDependence(model, channel, sample, SampleDependency.CONDUCTIVITY)
                : model.getParameters().getConductivity().doubleValue();
    }

    /**
     * Pressure is scaled by 1.019716 / 10 before the polynomial terms; all three inputs at 0 give
     * 1402.392.
     */
    private static double getDelGrosoSpeedOfSound(double salinity, double temperature, double pressure) {
        double p = pressure * 1.019716 / 10d;

        double ct = 5.012285 * temperature - 5.51184e-2 * temperature * temperature +
                2.21649e-4 * temperature * temperature * temperature;

        double cs = 1.329530 * salinity + 1.2885980e-4 * salinity * salinity;

        double cp = 1.5605920e-1 * p + 2.4499930e-5 * p * p - 8.8339590e-9 *
                p * p * p;

        double cstp = 6.3535090e-3 * temperature * p -
                4.3836150e-7 * temperature * temperature * temperature * p -
                1.5938950e-6 * temperature * p * p;

        cstp = cstp + 2.6561740e-8 * temperature * temperature * p * p +
                5.2224830e-10 * temperature * p * p * p -
                1.2759360e-2 * salinity * temperature;

        cstp = cstp + 9.6884410e-5 * salinity * temperature * temperature -
                3.4068240e-4 * salinity * temperature * p +
                4.8576140e-6 * salinity * salinity * temperature * p -
                1.6167450e-9 * salinity * salinity * p * p;

        return 1402.392 + ct + cs + cp + cstp;
    }

    /**
     * NaN for a null or non-positive id, otherwise the sample's reading under that id.
     */
    private static double getDependence(DatasetChartingModel model, Channel channel, Sample sample,
                                        SampleDependency dependence) {
        Integer c = channel.getDependencies().get(dependence);
        if (!hasValidDependenceChannel(channel, dependence)) {
            return Double.NaN;
        }
        return sample.getReading(c);
    }

    /**
     * Unknown keys, null included since the map holds no null key, get ZEROING_EQUATION; the empty
     * key is mapped to VALUE_EQUATION.
     */
    public static SampleEquation getEquation(String key) {
        if (EQUATIONS.containsKey(key)) {
            return EQUATIONS.get(key);
        }

        return ZEROING_EQUATION;
    }

    /**
     * ln((298.15 - T) / (273.15 + T)); at T = 25 this is about -0.0876, a ratio of 0 gives
     * -Infinity and a negative ratio NaN.
     */
    private static double getGordenGarciaScaledTemperature(DatasetChartingModel model, Channel channel, Sample sample) {
        final double temperature = getTemperature(model, channel, sample);
        return Math.log((298.15 - temperature) / (273.15 + temperature));
    }

    /**
     * Falls back to the same pressure parameter as getPressure, so without dependencies both give
     * the same value.
     */
    private static double getHydrostaticPressure(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.HYDROSTATIC_PRESSURE)
                ? getDependence(model, channel, sample, SampleDependency.HYDROSTATIC_PRESSURE)
                : model.getParameters().getPressure().doubleValue();
    }

    /**
     * No model parameter backs this value; without the dependency it is NaN, which spreads through
     * every equation that uses it.
     */
    private static double getKellerSignal(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.KELLER_PRESSURE_SIGNAL)
                ? getDependence(model, channel, sample, SampleDependency.KELLER_PRESSURE_SIGNAL)
                : Double.NaN;
    }

    private static double getPressure(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.PRESSURE)
                ? getDependence(model, channel, sample, SampleDependency.PRESSURE)
                : model.getParameters().getPressure().doubleValue();
    }

    /**
     * A missing offset counts as 0, leaving the pressure unchanged.
     */
    private static double getOffset(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.OFFSET)
                ? getDependence(model, channel, sample, SampleDependency.OFFSET)
                : 0.0;
    }

    /**
     * Returns 1 + hydrostatic pressure * coefficient, e.g. 100 and 0.0003 give 1.03; NaN when the
     * pressure is NaN or C is null or empty. Callers choose the coefficient: C0 in the correction
     * equation, C2 or the passed value in the conversion helpers.
     */
    private static double getPressureCompensationFactor(DatasetChartingModel model, Channel channel, Sample sample, double coefficient) {
        double pressure = getHydrostaticPressure(model, channel, sample);
        if (Double.isNaN(pressure) || channel.getC() == null || channel.getC().length < 1) {
            return Double.NaN;
        }

        return 1 + pressure * coefficient;
    }

    /**
     * Prefixes the key with RAW_PREFIX; an empty key maps to NULLING_EQUATION and an unknown one
     * to ZEROING_EQUATION.
     */
    public static SampleEquation getRawEquation(String key) {
        String rawKey = RAW_PREFIX + key;
        return getEquation(rawKey);
    }

    private static double getSalinity(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.SALINITY)
                ? getDependence(model, channel, sample, SampleDependency.SALINITY)
                : model.getParameters().getSalinity().doubleValue();
    }

    /**
     * exp(S * gb(Ts) - 4.88682e-7 S^2), with Ts the scaled temperature and gb ascending; salinity
     * 0 gives 1 and a NaN salinity gives NaN.
     */
    private static double getSalinityCompensationFactor(DatasetChartingModel model, Channel channel, Sample sample) {
        final double[] gb = {-6.24523e-3, -7.37614e-3, -1.03410e-2, -8.17083e-3};
        final double salinity = getSalinity(model, channel, sample);
        final double temperature = getGordenGarciaScaledTemperature(model, channel, sample);
        final double gbFactor = SampleEquations.computeFactor(gb, temperature);
        return Math.exp(salinity * gbFactor + -4.88682e-7 * Math.pow(salinity, 2));
    }

    /**
     * The gb salinity terms plus the ga quintic in the scaled temperature, all exponentiated;
     * unlike getSalinityCompensationFactor, a non-finite salinity is treated as 0 here.
     */
    private static double getSolubility(DatasetChartingModel model, Channel channel, Sample sample) {
        final double[] ga = {2.00856, 3.224, 3.99063, 4.80299, 0.978188, 1.71069};
        final double[] gb = {-6.24523e-3, -7.37614e-3, -1.03410e-2, -8.17083e-3};
        final double salinity = getSalinity(model, channel, sample);
        final double temperature = getGordenGarciaScaledTemperature(model, channel, sample);
        final double gbFactor = SampleEquations.computeFactor(gb, temperature);
        final double gaFactor = SampleEquations.computeFactor(ga, temperature);
        final double salinityFactory = Double.isFinite(salinity) ? salinity : 0;

        return Math.exp(gaFactor + salinityFactory * gbFactor + -4.88682e-7 * Math.pow(salinityFactory, 2));
    }

    /**
     * TEMPERATURE reading, or the temperature parameter when the dependency is absent.
     */
    private static double getTemperature(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.TEMPERATURE)
                ? getDependence(model, channel, sample, SampleDependency.TEMPERATURE)
                : model.getParameters().getTemperature().doubleValue();
    }

    /**
     * DYNACORR_TEMPERATURE falls back to the ordinary temperature parameter.
     */
    private static double getDynamicCorrectionTemperature(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.DYNACORR_TEMPERATURE)
                ? getDependence(model, channel, sample, SampleDependency.DYNACORR_TEMPERATURE)
                : model.getParameters().getTemperature().doubleValue();
    }

    /**
     * Falls back to the temperature parameter, not to a separate voltage parameter.
     */
    private static final double getReferenceVoltage(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.REFERENCE_VOLTAGE)
                ? getDependence(model, channel, sample, SampleDependency.REFERENCE_VOLTAGE)
                : model.getParameters().getTemperature().doubleValue();
    }

    /**
     * NaN without the dependency; there is no parameter fallback.
     */
    private static final double getCorrectedRB(DatasetChartingModel model, Channel channel, Sample sample) {
        return hasValidDependenceChannel(channel, SampleDependency.CORRECTED_RB)
                ? getDependence(model, channel, sample, SampleDependency.CORRECTED_RB)
                : Double.NaN;
    }

    /**
     * Each coefficient row is evaluated in temperature by a Horner loop from its highest used
     * index down; row 0 uses all six entries, rows 1 and 2 five and row 3 three.
     */
    private static double getUnescoSpeedOfSound(double salinity, double temperature, double pressure) {
        final double[][] c = {
                {1.402388e3, 5.03830, -5.81090e-2, 3.34320e-4, -1.47797e-6,
                        3.14190e-9},
                {1.535630e-1, 6.89990e-4, -8.18290e-6, 1.36320e-7, -6.12600e-10,
                        0
                },
                {3.12600e-5, -1.71110e-6, 2.59860e-8, -2.53530e-10, 1.04150e-12,
                        0
                },
                {-9.77290e-9, 3.85130e-10, -2.36540e-12, 0, 0, 0}
        };

        final double a[][] = {
                {1.389, -1.26200e-2, 7.16400e-5, 2.00800e-6, -3.21000e-8
                },
                {9.47420e-5, -1.25830e-5, -6.49280e-8, 1.05150e-8, -2.01420e-10
                },
                {-3.90640e-7, 9.10610e-9, -1.60090e-10, 7.99400e-12, 0},
                {1.100e-10, 6.651e-12, -3.391e-13, 0, 0}
        };

        final double b[][] = {
                {-1.92200e-2, -4.42000e-5
                },
                {7.36370e-5, 1.79500e-7}
        };

        double x0 = 0, x1 = 0, x2 = 0, x3 = 0;

        for (int i = 5; i >= 0; i--) {
            x0 = x0 * temperature + c[0][i];
        }
        for (int i = 4; i >= 0; i--) {
            x1 = x1 * temperature + c[1][i];
        }
        for (int i = 4; i >= 0; i--) {
            x2 = x2 * temperature + c[2][i];
        }
        for (int i = 2; i >= 0; i--) {
            x3 = x3 * temperature + c[3][i];
        }
        // Pressure is divided by 10, and cw is the cubic in p of the row values; all inputs at 0
        // give 1402.388.
        final double p = pressure / 10.;

        double cw = x0 + (x1 + (x2 + x3 * p) * p) * p;

        x0 = x1 = x2 = x3 = 0;

        // The a rows use five, five, four and three entries, giving atp as a cubic in p of
        // temperature polynomials.
        for (int i = 4; i >= 0; i--) {
            x0 = x0 * temperature + a[0][i];
        }
        for (int i = 4; i >= 0; i--) {
            x1 = x1 * temperature + a[1][i];
        }
        for (int i = 3; i >= 0; i--) {
            x2 = x2 * temperature + a[2][i];
        }
        for (int i = 2; i >= 0; i--) {
            x3 = x3 * temperature + a[3][i];
        }
        double atp = x0 + (x1 + (x2 + x3 * p) * p) * p;

        // The result adds atp S, btp S^1.5 and dtp S^2 to cw.
        double btp = b[0][0] + b[0][1] * temperature + (b[1][0] + b[1][1] * temperature) * p;

        double dtp = 1.727e-3 + -7.9836e-6 * p;

        return cw + atp * salinity + btp * Math.pow(salinity, 1.5) + dtp * salinity * salinity;
    }

    /**
     * Tk = T + 273.15 and the result is exp(52.57 - 6690.9 / Tk - 4.6818 ln Tk) / 100.
     */
    private static double getVaporPressure(DatasetChartingModel model, Channel channel, Sample sample) {
        final double temperature = getTemperature(model, channel, sample);
        final double temperatureFactor = (temperature + 273.15);
        return Math.exp(52.57 - 6690.9 / temperatureFactor - 4.6818 * Math.log(temperatureFactor)) / 100.;
    }

    /**
     * Pressure is divided by 100 and salinity taken relative to 35; at t = 0, S = 35 and p = 0
     * every term vanishes and the result is 1449.14.
     */
    private static double getWilsonSpeedOfSound(double salinity, double temperature, double pressure) {
        double ct = 0, cs = 0, cp = 0, cstp = 0;

        // International Temperature Scale conversion
        double t = temperature * 1.00024;

        double p = pressure / 100.;

        //      Temperature terms
        ct = 4.5721 * t - 0.044532 * t * t - 0.00026045 * t * t * t +
                7.9851e-6 * t * t * t * t;

        //      Salinity terms
        cs = (1.39799 - 0.00169202 * (salinity - 35)) * (salinity - 35);

        //      Pressure terms
        cp = 1.63432 * p - 0.00106768 * p * p + 0.00000373403 * p * p * p
                - 3.6332e-8 * p * p * p * p;

        //      Interaction terms

        cstp = -1.1244e-10 * t + 0.00000077711 * t * t +
                0.785344e-3 * p - 1.3458e-5 * p * p + 3.2203e-7 * p * t +
                1.6101e-8 * t * t * p;
        cstp = cstp * (salinity - 35) +
                p * (-0.00189740 * t + 0.076287e-3 * t * t + 0.46176e-6 * t * t * t);
        cstp = cstp + p * p * (-2.6301e-5 * t + 1.9302e-7 * t * t);
        cstp = cstp - 0.00000020831 * p * p * p * t;

        return 1449.14 + ct + cs + cp + cstp;
    }

    /**
     * A dependency is present only for a non-null positive id; 0 or a negative value marks it
     * absent.
     */
    private static boolean hasValidDependenceChannel(Channel channel, SampleDependency dependence) {
        Integer c = channel.getDependencies().get(dependence);
        if (c == null || c <= 0) return false;

        return true;
    }

    /**
     * Coefficients run from the constant upward: c = {1, 2, 3} at x = 2 gives 1 + 2·2 + 3·4 = 17.
     * An empty array gives 0.
     */
    public static double hornerPolynomialSolverAscendingPower(double x, double[] c) {
        if (c.length < 1) {
            return 0;
        }

        double result = c[c.length - 1];

        for (int i = c.length - 2; i >= 0; i--) {
            result = c[i] + x * result;
        }

        return result;
    }

    /**
     * c[0] is the highest power: {1, 2, 3} at x = 2 gives 4 + 4 + 3 = 11, and an empty array gives
     * 0.
     */
    public static double hornerPolynomialSolverDescendingPower(double x, double[] c) {
        if (c.length < 1) {
            return 0;
        }

        double result = c[0];

        for (int i = 1; i < c.length; i++) {
            result = c[i] + x * result;
        }

        return result;
    }

    /**
     * Descending coefficients, returning value and first derivative; for {1, 2, 3} at x = 2, i.e.
     * x^2 + 2x + 3, the loop gives 11 and 6. The derivative is updated first because it needs the
     * previous value.
     */
    public static double[] hornerPolynomialSolverWithDerivative(double x, double c[]) {
        if (c.length < 1) {
            return new double[] {0, 0};
        }

        double[] result = new double[2];

        result[0] = c[0];
        result[1] = 0;

        for (int i = 1; i < c.length; i++) {
            result[1] = result[0] + x * result[1];
            result[0] = c[i] + x * result[0];
        }

        return result;
    }

    private static boolean isCubic(double[] c) {
        return isValidCoefficients(c, 4);
    }

    private static boolean isLinear(double[] c) {
        return isValidCoefficients(c, 2);
    }

    private static boolean isQuadratic(double[] c) {
        return isValidCoefficients(c, 3);
    }

    /**
     * True when c has at least order entries and every entry from index order on is 0; lower
     * entries are not checked, so a zero leading coefficient still passes.
     */
    private static boolean isValidCoefficients(double[] c, int order) {
        if (c == null || c.length < order) return false;

        for (int i = order; i < c.length; i++) {
            if (c[i] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Newton steps on descending coefficients from hornerPolynomialSolverWithDerivative; stepping
     * stops once x leaves the open interval (low, high) or after 100 steps, and the last iterate
     * is returned even when it lies outside the interval.
     */
    public static double newtonsMethod(double x0, double low, double high, double[] c) {
        double x1 = x0;
        double[] f;
        int iterations = 0;
        do {
            f = hornerPolynomialSolverWithDerivative(x1, c);
            x1 = x1 - f[0] / f[1];
        } while (x1 > low && x1 < high && Math.abs(x1 - x0) > EPSILON && ++iterations < 100);
        return x1;
    }

    /**
     * Inverts the saturation formula of dissolvedO2RBRSaturationEquation, then removes the
     * salinity factor and the pressure factor built from C2, giving concentration without those
     * corrections.
     */
    public static final double odoSaturationToUncorrectedConcentrationEquation(DatasetChartingModel model, Channel channel, Sample sample, double saturation) {
        final double atmPressure = getAtmosphericPressure(model, channel, sample);
        final double solubility = getSolubility(model, channel, sample);
        final double vaporPressure = getVaporPressure(model, channel, sample);

        final double correctedConcentration =
                (saturation * (atmPressure - vaporPressure) * solubility) /
                        (2.24457 * (10.1325 - vaporPressure));

        final double salinityCompensationFactor = getSalinityCompensationFactor(model, channel, sample);
        final double pressureCompensationFactor = getPressureCompensationFactor(model, channel, sample, channel.getC(2));
        return correctedConcentration / salinityCompensationFactor / pressureCompensationFactor;
    }

    /**
     * Divides the reading by the salinity and pressure factors; NaN unless the reading and both
     * factors are finite.
     */
    public static final double odoCorrectedConcentrationToUncorrectedConcentration(DatasetChartingModel model, Channel channel, Sample sample, double pressureCoefficient) {
        final double salinityFactor = getSalinityCompensationFactor(model, channel, sample);
        final double pressureFactor = getPressureCompensationFactor(model, channel, sample, pressureCoefficient);
        final double reading = sample.getReading(channel.getId());

        if (Double.isFinite(reading) && Double.isFinite(pressureFactor) && Double.isFinite(salinityFactor)) {
            return reading / salinityFactor / pressureFactor;
        } else {
            return Double.NaN;
        }
    }

    /**
     * Private constructor; all members are static.
     */
    private SampleEquations() {
    }

    /**
     * Bounds are inclusive; NaN fails both comparisons and so counts as valid, leaving the NaN to
     * reach the result.
     */
    private static boolean isPressureValid(double pressure) {
        if (pressure < 0 || pressure > 10000) return false;
        return true;
    }

    /**
     * Inclusive range 0 to 42; NaN also passes.
     */
    private static boolean isSalinityValid(double salinity) {
        if (salinity < 0 || salinity > 42) return false;
        return true;
    }

    /**
     * Inclusive range -2 to 40; NaN also passes.
     */
    private static boolean isTemperatureValid(double temperature) {
        if (temperature < -2 || temperature > 40) return false;
        return true;
    }

    static {
        // Forward entries come first, then raw entries, each raw key being "raw_" followed by the
        // forward key, which is what getRawEquation builds.
        EQUATIONS = new HashMap<>();

        EQUATIONS.put("compensated_reference", kellerCorrectedRBEquation);

        // Keys mapped to VALUE_EQUATION keep the stored reading as their calibrated value.
        EQUATIONS.put("corr_cond", VALUE_EQUATION);
        EQUATIONS.put("corr_cond0", VALUE_EQUATION);
        EQUATIONS.put("corr_cond1", VALUE_EQUATION);
        EQUATIONS.put("corr_cond2", VALUE_EQUATION);
        EQUATIONS.put("corr_cond3", VALUE_EQUATION);
        EQUATIONS.put("corr_cond4", VALUE_EQUATION);
        EQUATIONS.put("corr_gain_pulse", VALUE_EQUATION);
        EQUATIONS.put("corr_irr", VALUE_EQUATION);
        EQUATIONS.put("corr_irr2", VALUE_EQUATION);
        EQUATIONS.put("corr_metsmeth", VALUE_EQUATION);
        EQUATIONS.put("corr_o2conc_garcia", VALUE_EQUATION);
        EQUATIONS.put("corr_pd", VALUE_EQUATION);
        EQUATIONS.put("corr_oph", VALUE_EQUATION);
        EQUATIONS.put("corr_oph4", VALUE_EQUATION);
        EQUATIONS.put("corr_ph", VALUE_EQUATION);
        EQUATIONS.put("corr_pres", VALUE_EQUATION);
        EQUATIONS.put("corr_pres0", VALUE_EQUATION);
        EQUATIONS.put("corr_pres2", VALUE_EQUATION);
        EQUATIONS.put("corr_pres3", VALUE_EQUATION);
        // corr_pres4 differs from its siblings: its value is computed from the signal when the
        // stored reading is not finite.
        EQUATIONS.put("corr_pres4", pressure4Equation);
        EQUATIONS.put("corr_pres5", VALUE_EQUATION);
        EQUATIONS.put("corr_pulse", VALUE_EQUATION);
        EQUATIONS.put("corr_rinko", VALUE_EQUATION);
        EQUATIONS.put("corr_rinkoT", VALUE_EQUATION);
        EQUATIONS.put("corr_rinkoB", VALUE_EQUATION);
        EQUATIONS.put("corr_rinkoB2", VALUE_EQUATION);
        EQUATIONS.put("corr_rinkoBT", VALUE_EQUATION);
        EQUATIONS.put("cub", VALUE_EQUATION);
        EQUATIONS.put("cub4", VALUE_EQUATION);
        EQUATIONS.put("distancefromechotiming", altimeterAltitudeEquation);
        EQUATIONS.put("deri_bprzero_drift", VALUE_EQUATION);
        EQUATIONS.put("deri_bprzero_pres_corr", bprzeroCorrectedPressureEquation);
        EQUATIONS.put("deri_bprpres", bprPressureDerivedEquation);
        EQUATIONS.put("deri_bprpressa", VALUE_EQUATION);
        EQUATIONS.put("deri_bprtemp", bprTemperatureDerivedEquation);
        EQUATIONS.put("deri_bprtempsa", VALUE_EQUATION);
        EQUATIONS.put("deri_denanom", densityAnomalyEquation);
        EQUATIONS.put("deri_depth", depthEquation);
        EQUATIONS.put("deri_doxyconc", dissolvedO2ConcentrationDerivedEquation);
        EQUATIONS.put("deri_doxysat", dissolvedO2OptodeSatDerivedEquation);
        EQUATIONS.put("deri_dyncorrS", derivedDynamicCorrectionSalinityEquation);
        EQUATIONS.put("deri_dyncorrT", derivedDynamicCorrectionTemperatureEquation);
        EQUATIONS.put("none", VALUE_EQUATION);
        EQUATIONS.put("none4", VALUE_EQUATION);
        EQUATIONS.put("deri_o2salcomp_garcia", dissolvedO2RBRCorrectionEquation);
        EQUATIONS.put("deri_o2sat_garcia", dissolvedO2RBRSaturationEquation);
        EQUATIONS.put("deri_phasecorrection", odoFoilPhaseCorrectionEquation);
        EQUATIONS.put("deri_o2_poly", dissolvedO2RBRRawPolynomialEquation);
        EQUATIONS.put("deri_uchida", dissolvedO2RBRRawEquation);
        EQUATIONS.put("deri_pulse", VALUE_EQUATION);
        EQUATIONS.put("deri_pulse2", VALUE_EQUATION);
        EQUATIONS.put("deri_pulse3", VALUE_EQUATION);
        EQUATIONS.put("deri_salinity", salinityEquation);
        EQUATIONS.put("deri_seapres", hydrostaticPressureEquation);
        EQUATIONS.put("deri_sos", speedOfSoundEquation);
        EQUATIONS.put("deri_speccond", specificConductivityEquation);
        EQUATIONS.put("deri_tideslope", VALUE_EQUATION);
        EQUATIONS.put("lin", VALUE_EQUATION);
        EQUATIONS.put("lind", VALUE_EQUATION);
        EQUATIONS.put("corr_metstemp", VALUE_EQUATION);
        EQUATIONS.put("oph4", VALUE_EQUATION);
        EQUATIONS.put("optic2", VALUE_EQUATION);
        EQUATIONS.put("qad", VALUE_EQUATION);
        EQUATIONS.put("corr_rinkotemp", VALUE_EQUATION);
        EQUATIONS.put("tmp", VALUE_EQUATION);
        EQUATIONS.put("tmp4", VALUE_EQUATION);
        EQUATIONS.put("temp_keller", VALUE_EQUATION);
        EQUATIONS.put("deri_keller_3", temperatureKeller3Equation);
        EQUATIONS.put("deri_keller_1", kellerRBPrimeEquation);
        EQUATIONS.put("deri_mvolt_pres", kellerPressureSignalEquation);
        EQUATIONS.put("temperature", VALUE_EQUATION);
        EQUATIONS.put("conductivity", VALUE_EQUATION);
        EQUATIONS.put("linear", VALUE_EQUATION);
        EQUATIONS.put("deri_sea_pressure", gen4SeaPressureEquation);
        EQUATIONS.put("deri_speed_of_sound", gen4SpeedOfSoundEquation);
        EQUATIONS.put("deri_specific_conductivity", gen4SpecificConductivityEquation);
        EQUATIONS.put("salinity", gen4SalinityEquation);
        EQUATIONS.put("depth", gen4DepthEquation);

        // The empty key keeps stored readings; its raw counterpart "raw_" returns NaN.
        EQUATIONS.put("", VALUE_EQUATION);

        EQUATIONS.put("raw_" + "compensated_reference", rawKellerCorrectedRBEquation);

        EQUATIONS.put("raw_" + "corr_cond", rawConductivityCorrEquation);
        EQUATIONS.put("raw_" + "corr_cond0", rawConductivityInductiveCorr0Equation);
        EQUATIONS.put("raw_" + "corr_cond1", rawConductivityL3Corr1Equation);
        EQUATIONS.put("raw_" + "corr_cond2", rawConductivityL3Corr2Equation);
        EQUATIONS.put("raw_" + "corr_cond3", rawConductivityL3Corr3Equation);
        EQUATIONS.put("raw_" + "corr_cond4", rawConductivityL3Corr4Equation);
        EQUATIONS.put("raw_" + "corr_gain_pulse", rawCorrectedGainPulseEquation);
        EQUATIONS.put("raw_" + "corr_irr", rawIrradianceEquation);
        EQUATIONS.put("raw_" + "corr_irr2", rawIrradiance2Equation);
        EQUATIONS.put("raw_" + "corr_metsmeth", rawMetsMethaneEquation);
        EQUATIONS.put("raw_" + "corr_o2conc_garcia", rawDissolvedO2RBRLoggerEquation);
        EQUATIONS.put("raw_" + "corr_pd", rawPdEquation);
        // Raw entries mapped to NULLING_EQUATION make the raw value NaN.
        EQUATIONS.put("raw_" + "corr_oph", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "corr_oph4", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "corr_ph", rawPhEquation);
        EQUATIONS.put("raw_" + "corr_pres", rawPressureCorrectedEquation);
        EQUATIONS.put("raw_" + "corr_pres0", rawPressureCorrected0Equation);
        EQUATIONS.put("raw_" + "corr_pres2", rawPressureCorrected2CpuCEquation);
        EQUATIONS.put("raw_" + "corr_pres3", rawPressureCorrected3CpuCEquation);
        EQUATIONS.put("raw_" + "corr_pres4", rawPressureCorrected4Equation);
        EQUATIONS.put("raw_" + "corr_pres5", rawPressureCorrected5Equation);
        EQUATIONS.put("raw_" + "corr_pulse", rawCorrectedPulseEquation);
        EQUATIONS.put("raw_" + "corr_rinko", rawDissolvedO2RinkoEquation);
        // corr_rinkoT shares rawDissolvedO2RinkoEquation, while corr_rinkoB2 and corr_rinkoBT
        // share the B variant.
        EQUATIONS.put("raw_" + "corr_rinkoT", rawDissolvedO2RinkoEquation);
        EQUATIONS.put("raw_" + "corr_rinkoB", rawDissolvedO2RinkoBEquation);
        EQUATIONS.put("raw_" + "corr_rinkoB2", rawDissolvedO2RinkoBEquation);
        EQUATIONS.put("raw_" + "corr_rinkoBT", rawDissolvedO2RinkoBEquation);
        EQUATIONS.put("raw_" + "cub", rawCubicEquation);
        EQUATIONS.put("raw_" + "cub4", rawCubicEquation);
        EQUATIONS.put("raw_" + "distancefromechotiming", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_bprpres", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_bprtemp", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_denanom", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_depth", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_doxyconc", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_doxysat", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "none", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "none4", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_o2salcomp_garcia", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_o2sat_garcia", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_phasecorrection", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_o2_poly", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_uchida", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_pulse", rawDerivedPulseEquation);
        EQUATIONS.put("raw_" + "deri_pulse2", rawDerivedPulseEquation);
        EQUATIONS.put("raw_" + "deri_pulse3", rawDerivedPulseEquation);
        EQUATIONS.put("raw_" + "deri_tideslope", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_salinity", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_seapres", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_sos", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_speccond", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "lin", RAW_LINEAR_EQUATION);
        EQUATIONS.put("raw_" + "lind", RAW_LINEAR_EQUATION);
        EQUATIONS.put("raw_" + "qad", RAW_QUADRATIC_EQUATION);
        EQUATIONS.put("raw_" + "tmp", RAW_TEMPERATURE_EQUATION);
        EQUATIONS.put("raw_" + "tmp4", RAW_TEMPERATURE_EQUATION);
        EQUATIONS.put("raw_" + "temp_keller", rawTemperatureKellerEquation);
        EQUATIONS.put("raw_" + "corr_metstemp", rawTemperatureMetsEquation);
        EQUATIONS.put("raw_" + "oph4", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "optic2", RAW_OPTICS2_EQUATION);
        EQUATIONS.put("raw_" + "corr_rinkotemp", RAW_RINKO_TEMPERATURE_EQUATION);

        // Newer key names reuse older inverses: temperature the tmp one, linear the lin one and
        // conductivity rawConductivityL3Corr4Equation.
        EQUATIONS.put("raw_" + "temperature", RAW_TEMPERATURE_EQUATION);
        EQUATIONS.put("raw_" + "conductivity", rawConductivityL3Corr4Equation);
        EQUATIONS.put("raw_" + "linear", RAW_LINEAR_EQUATION);
        EQUATIONS.put("raw_" + "deri_sea_pressure", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_speed_of_sound", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "deri_specific_conductivity", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "salinity", NULLING_EQUATION);
        EQUATIONS.put("raw_" + "depth", NULLING_EQUATION);

        EQUATIONS.put("raw_", NULLING_EQUATION);
    }
}
