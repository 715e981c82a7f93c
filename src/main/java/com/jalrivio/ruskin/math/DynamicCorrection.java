package com.jalrivio.ruskin.math;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.channel.Channel;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.List;
import java.util.Optional;

/**
 * Provides static methods for calculating dynamically corrected salinity from
 * time series data with the following channels, all of which are expected to
 * be present before using these methods:
 * <ul>
 * <li>timestamp
 * <li>conductivity (any channel on the primary conductivity & temperature pair)
 * <li>temperature (any channel on the primary conductivity & temperature pair)
 * <li>pressure (any channel)
 * </ul>
 */
public class DynamicCorrection {

    /**
     * Calculates the corrected temperature by interpolating between the records
     * 'N' and 'N' + 1 samples ahead of the target (present) record.
     *
     * @param params All params needed to calculate corrected temperature
     * @param temperature temperature to return if correction is not possible
     * @param sampleN The temperature of the record 'N' number of samples ahead of the target (present) record
     * @param sampleNplus1 The temperature of the record 'N' + 1 number of samples ahead of the target (present) record
     * @return the corrected temperature
     */
    public static double getCorrectedTemperature(
            DynamicCorrectionParams params, double temperature, double sampleN, double sampleNplus1) {
        // Rates below 1 Hz are never corrected, and a NaN neighbour (no sample that far ahead)
        // leaves the raw temperature unchanged.
        if ((params == null) || (params.getSamplingRate() < 1) || (Double.isNaN(sampleN) || Double.isNaN(sampleNplus1))) {
            return temperature;
        }

        final double samplingFrequency = params.getSamplingRate();
        // Fractional part of the lag in sample periods, in [0, 1). For example, at 8 Hz with
        // deltaT 0.35 s: 0.35 % 0.125 = 0.1, and 8 * 0.1 gives phi 0.8.
        final double phi = samplingFrequency * (params.getDeltaT() % (1.0 / samplingFrequency));

        // Linear interpolation between the two look-ahead samples. With phi 0.8 the result leans
        // towards sampleNplus1.
        return ((1.0 - phi) * sampleN) + (phi * sampleNplus1);
    }

    /**
     * Calculates the corrected salinity and updates the previous values kept in the params.
     *
     * @param params All params needed to calculate corrected salinity
     * @param T_L Corrected temperature
     * @param cellTemperature temperature of the conductivity cell
     * @param conductivity conductivity channel value
     * @param pressure pressure channel value
     * @return the corrected salinity
     */
    public static double getCorrectedSalinity(DynamicCorrectionParams params, double T_L,
                                              double cellTemperature, double conductivity, double pressure) {
        if (params == null) {
            return Double.NaN;
        }

        // This must run first: it updates the ascent rate and recomputes ctCoeff, cteA and cteB
        // from this pressure, and the lines below read those values.
        params.setPressure(pressure);
        // Cell thermal term: ctCoeff times the gap between the cell temperature and the corrected
        // temperature.
        double T_L_Value = params.getCtCoeff() * (cellTemperature - T_L);

        // Stays 0 below 1 Hz, so no short-term thermal term is applied and 0 is stored as the next
        // previous value.
        double T_S_Result = 0;
        if (params.getSamplingRate() >= 1.0) {
            // Recursive filter step. It needs the previous short-term value and the previous
            // corrected temperature, so it must read them before they are overwritten below.
            T_S_Result = -(params.getCteB() * params.getPreviousTemperatureShort()) +
                    ((params.getCteA() * (T_L - params.getPreviousTemperatureCorrected())));
        }

        // Stores this sample's state for the next call on the same params. The previous ascent
        // rate takes the value just filtered in setPressure.
        params.setPreviousCorrectedTemperature(T_L);
        params.setPreviousTemperatureShort(T_S_Result);
        params.setPreviousAscentRate(params.getAscentRate());
        params.setPreviousPressure(pressure);

        // Estimated temperature inside the conductivity cell, which is then fed to PSS-78 in place
        // of the measured temperature.
        double temperatureCell = T_L + T_L_Value - T_S_Result;
        return Pss78.getSalinity(conductivity, temperatureCell, pressure);
    }

    /**
     * The 'N' number of samples ahead of the target (present) record.
     *
     * @param params All params needed to calculate corrected 'N'
     * @return the number of samples ahead of the target record
     */
    public static int getN(DynamicCorrectionParams params) {
        // Whole number of samples the lag spans, truncated towards zero. For example, 8 Hz * 0.35
        // s = 2.8 gives 2, so the interpolation uses samples 2 and 3 ahead.
        return (int) (params.getSamplingRate() * params.getDeltaT());
    }

    /**
     * Calculates needed factors for corrected temperature and salinity calculations
     *
     * @param channels All the channels
     * @param samples All samples before calculating dynamic correction
     * @param sampleIndex the index of the sample we are performing calculation on
     * @param samplingRate The sample rate
     * @param previousTemperatureCorrected The corrected temperature of the last sample,
     *                                     should be Double.NaN if there is no previous sample
     * @param previousTemperatureShort The previous temperature of the last sample,
     *                                 should be Double.NaN if there is no previous sample
     * @param previousPressure The pressure of the last sample,
     *                         should be Double.NaN if there is no previous sample
     * @param previousAscentRate The ascent rate of the last sample,
     *                           should be Double.NaN if there is no previous sample
     * @return the calculated parameters
     */
    public static DynamicCorrectionParams getDynamicCorrectionParams(List<L2RuskinChannel> channels,
                                                                     List<Sample> samples, int sampleIndex,
                                                                     double samplingRate,
                                                                     double previousTemperatureCorrected,
                                                                     double previousTemperatureShort,
                                                                     double previousPressure,
                                                                     double previousAscentRate) {
        // Calibration coefficients come from the derived channels with type keys temp38 and
        // sal_01. Both must be present, since the get() calls below have no fallback.
        final Optional<L2RuskinChannel> deriT = channels.stream()
                .filter (c ->  c.getTypeKey().equalsIgnoreCase("temp38")).findFirst();
        final Optional<L2RuskinChannel> deriS = channels.stream()
                .filter (c ->  c.getTypeKey().equalsIgnoreCase("sal_01")).findFirst();
        final L2RuskinChannel temp38 = deriT.get();
        final L2RuskinChannel sal_01 = deriS.get();

        // Coefficient order is fixed: temp38 index 0 is the lag in seconds. sal_01 indices 0 to 8
        // are alpha A/E, tau A/E, ctcoeff A/E, the ascent rate min and max, and the cutoff.
        final double deltaT   = temp38.getCalibration().getCorrectionCoefficients()[0];
        final double alphaA   = sal_01.getCalibration().getCorrectionCoefficients()[0];
        final double alphaE   = sal_01.getCalibration().getCorrectionCoefficients()[1];
        final double tauA     = sal_01.getCalibration().getCorrectionCoefficients()[2];
        final double tauE     = sal_01.getCalibration().getCorrectionCoefficients()[3];
        final double ctcoeffA = sal_01.getCalibration().getCorrectionCoefficients()[4];
        final double ctcoeffE = sal_01.getCalibration().getCorrectionCoefficients()[5];
        final double ascentRateMin = sal_01.getCalibration().getCorrectionCoefficients()[6];
        final double ascentRateMax = sal_01.getCalibration().getCorrectionCoefficients()[7];
        final double ascentRateCutoff = sal_01.getCalibration().getCorrectionCoefficients()[8];

        final DynamicCorrectionParams params =
                new DynamicCorrectionParams(samplingRate, deltaT,
                        alphaA, alphaE, tauA, tauE,
                        ctcoeffA, ctcoeffE,
                        ascentRateMin, ascentRateMax, ascentRateCutoff,
                        previousTemperatureCorrected, previousTemperatureShort,
                        previousPressure, previousAscentRate);
        final int n = getN(params);
        // Near the end of the series the look-ahead samples do not exist and are stored as null.
        final Sample sampleN = (sampleIndex + n) < samples.size()
                ? samples.get(sampleIndex + n) : null;
        final Sample sampleNp1 = (sampleIndex + n + 1) < samples.size()
                ? samples.get(sampleIndex + n + 1) : null;

        // The short-term state starts at 0 when no previousTemperatureShort was passed in (NaN).
        // That keeps isValid from failing on that field.
        if (Double.isNaN(previousTemperatureShort)) {
            params.setPreviousTemperatureShort(0.0);
        }
        params.setSampleN(sampleN);
        params.setSampleNp1(sampleNp1);
        return  params;
    }

    /**
     * Iterates through the list of additional channels to find a dynamic correction channel
     *
     * @param channel the channel to check
     * @return true if we have dynamic correction channel
     */
    public static boolean hasDynamicChannelCorrection(List<Channel> channel) {
        return channel.stream().anyMatch(Channel::isDynamicCorrectionChannel);
    }

    /**
     * Iterates through the list of additional channels to find a dynamic correction channel
     *
     * @param channels the channel to check
     * @return true if we have dynamic correction channel
     */
    public static boolean hasDynamicRuskinChannelCorrection(List<L2RuskinChannel> channels) {
        return channels.stream().anyMatch(L2RuskinChannel::isDynamicCorrectionChannel);
    }

    /**
     * Calculates the instrument rate using the timestamp change between the current record
     * and the next, this is based on the assumption that the sampling rate would not change.
     *
     * @param sampleIndex the target(present) record
     * @param samples all the samples
     * @return the sampling rate for the current dynamically corrected channel
     */
    public static double getSamplingRate(int sampleIndex, List<Sample> samples) {
        final long t1 = samples.get(sampleIndex).getTimestamp();
        if ((sampleIndex + 1) < samples.size()) {
            final Sample sampleN = samples.get(sampleIndex + 1);
            // Timestamps are in milliseconds, so a 125 ms step gives 1 / 0.125 = 8 samples per
            // second. Rates are rounded to whole numbers.
            return Math.round(1.0f / (((sampleN.getTimestamp() - t1) / 1000.0f)));
        } else if (samples.size() == 1) {
            return 1.0;
        }

        // On the last sample the interval to the previous sample is used instead.
        final Sample sampleN = samples.get(sampleIndex - 1);
        return Math.round(1.0f / ((t1 - sampleN.getTimestamp()) / 1000.0f));
    }

    /**
     * The pressure value of the last sample, or of the target sample if it is the first one.
     * NaN if there is no pressure channel.
     *
     * @param channels all the channels
     * @param samples List of the samples
     * @param sampleIndex index of the target(present) sample
     * @return the previous pressure value
     */
    public static double getPreviousPressure(List<L2RuskinChannel> channels, List<Sample> samples, int sampleIndex) {
        // At index 0 there is no earlier sample, so the target sample itself is used. On that
        // first step the pressure difference is zero.
        final var previousSample = (sampleIndex == 0) ? samples.get(sampleIndex) : samples.get(sampleIndex - 1);
        final var presChannelIndex = channels.stream()
                .filter(c -> c.isPressureChannel()).map(c -> c.getIndex()).findFirst();
        if (presChannelIndex.isEmpty()) {
            return Double.NaN;
        }
        return previousSample.getReading(presChannelIndex.get());
    }

    /**
     * The temperature value of the last sample, or of the target sample if it is the first one.
     * NaN if there is no temperature channel.
     *
     * @param channels all the channels
     * @param samples List of the samples
     * @param sampleIndex index of the target(present) sample
     * @return the previous temperature value
     */
    public static double getPreviousTemperature(List<L2RuskinChannel> channels, List<Sample> samples, int sampleIndex) {
        // Same rule as for pressure: index 0 falls back to the target sample itself.
        final var previousSample = (sampleIndex == 0) ? samples.get(sampleIndex) : samples.get(sampleIndex - 1);
        final var tempChannelIndex = channels.stream()
                .filter(c -> c.isTemperatureChannel()).map(c -> c.getIndex()).findFirst();
        if (tempChannelIndex.isEmpty()) {
            return Double.NaN;
        }
        return previousSample.getReading(tempChannelIndex.get());
    }
}
