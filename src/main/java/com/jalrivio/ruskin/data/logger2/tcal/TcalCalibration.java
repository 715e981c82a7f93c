/*
 * Holds one temperature calibration: an ID, its immersion, plateau markers, a timestamp and
 * polynomial-style coefficients. The static lookup picks the stored calibration with the highest
 * ID for a serial and channel index. If the serial has no stored calibrations at all, it builds
 * one on the fly instead. That generated path runs from the latest immersion, to the logger
 * dataset joined with the bath channel, to plateau detection by TcalPlateau.findPlateau, which
 * supplies the markers. Coefficients are copied on the way in and out, while the marker list is
 * exposed live.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.data.tcal.TcalPlateau;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TcalCalibration
{
    private int id;
    private TcalImmersion immersion;
    private final List<TcalMarker> markers = new ArrayList<>();
    private long tstamp;
    /**
     * Stays null until a setter runs, and getCoefficients clones it, so it must be set before it
     * is read.
     */
    private double[] coefficients;

    public void addMarker(final TcalMarker marker)
    {
        this.markers.add(marker);
    }

    public double[] getCoefficients()
    {
        return coefficients.clone();
    }

    public int getID()
    {
        return this.id;
    }

    public TcalImmersion getImmersion()
    {
        return this.immersion;
    }

    /**
     * Returns the internal list itself, so adding or removing entries through it changes this
     * calibration.
     */
    public List<TcalMarker> getMarkers()
    {
        return this.markers;
    }

    public long getTstamp()
    {
        return this.tstamp;
    }

    public void setCoefficients(final double[] coefficients)
    {
        this.coefficients = coefficients.clone();
    }

    public void setCoefficients(final Double[] coefficients)
    {
        // Each Double is unboxed into the primitive array, so a null element throws
        // NullPointerException.
        final double[] values = Arrays.stream(coefficients).mapToDouble(d -> d).toArray();
        this.setCoefficients(values);
    }

    public void setID(final int id)
    {
        this.id = id;
    }

    public void setImmersion(final TcalImmersion immersion)
    {
        this.immersion = immersion;
    }

    /**
     * Replaces the contents of the existing final list instead of swapping the reference, so a
     * list obtained earlier from getMarkers shows the new markers.
     */
    public void setMarkers(final List<TcalMarker> markers)
    {
        this.markers.clear();
        this.markers.addAll(markers);
    }

    public void setTstamp(final long tstamp)
    {
        this.tstamp = tstamp;
    }

    /**
     * @param instrumentSerial
     *            The serial number of an instrument to be queried to the TCal database
     * @return The most recent calibration for a particular instrument.
     */
    public static TcalCalibration getMostRecentTemperatureCalibration(final int instrumentSerial,
        final int channelIndex)
    {
        TcalCalibration mostRecentCalibration = null;
        final L2DatabaseManager tcalDatabase = new L2DatabaseManager();
        final List<TcalCalibration> calibrations = tcalDatabase //
                .getCalibrations(instrumentSerial);

        // The fallback runs only when the serial has no calibrations at all. If calibrations exist
        // but none match channelIndex, the loop below leaves the result null and it is returned as
        // null.
        if (calibrations == null || calibrations.isEmpty())
        {
            // No stored calibration: one is generated from the most recent immersion of the
            // requested channel
            return generateFakeCalibration(instrumentSerial, channelIndex);
        }

        for (final TcalCalibration calibration : calibrations)
        {
            final TcalImmersion immersion = calibration.getImmersion();
            final int immChannelIndex = immersion.getChannelIndex();
            if (immChannelIndex != channelIndex)
            {
                continue;
            }

            if (mostRecentCalibration == null)
            {
                mostRecentCalibration = calibration;
                continue;
            }

            // The highest ID counts as most recent, and tstamp is never consulted. For example,
            // IDs 4, 9 and 7 on the channel give 9. With equal IDs the first one seen is kept.
            if (calibration.getID() > mostRecentCalibration.getID())
            {
                mostRecentCalibration = calibration;
            }
        }

        return mostRecentCalibration;

    }

    /**
     * Generates a calibration based on the data of the instrument. When a calibration is evaluated
     * on the fly, a {@link TcalMarker} plateau is used to be calibrated against the reference
     * channel.
     *
     *
     * @param instrumentSerial The serial number of a logger
     * @return The calibration for a particular Logger2 Instrument.
     */
    private static TcalCalibration generateFakeCalibration(final int instrumentSerial, final int channelIndex)
    {
        // The generated calibration keeps the default ID 0, tstamp 0 and no coefficients. Only its
        // immersion and markers are filled.
        final TcalImmersion immersion = TcalImmersion.getMostRecent(instrumentSerial, channelIndex);
        if (immersion == null)
        {
            return null;
        }

        final TcalCalibration calibration = new TcalCalibration();
        calibration.setImmersion(immersion);

        final ITCalDataset tcalDataset;
        tcalDataset = generateTcalDataset(immersion);
        if (tcalDataset == null)
        {
            return null;
        }
        // The sample size has to be set before findPlateau reads the dataset.
        tcalDataset.setStdSampleSize(100);

        calibration.setMarkers(TcalPlateau.findPlateau(tcalDataset));

        return calibration;
    }

    private static ITCalDataset generateTcalDataset(final TcalImmersion immersion)
    {
        final L2DatabaseManager tcalDbManager = new L2DatabaseManager();

        final ITCalDataset tcalDataset = tcalDbManager.retrieveLoggerData( //
                immersion.getLoggerSerialNumber(), //
                immersion.getChannelIndex(), //
                immersion.getStartTime(), //
                immersion.getEndTime());
        
        if(tcalDataset == null)
        {
            return null;
        }

        // The bath query uses the same window as the logger query. Only measured channel 0 of the
        // bath data is appended to the logger dataset as the reference.
        final IDataset bathDatset = tcalDbManager.retrieveBathData( //
                immersion.getStartTime(), //
                immersion.getEndTime(), //
                immersion.getBathName());
        if(bathDatset == null)
        {
            return null;
        }

        tcalDataset.addChannel(//
                bathDatset.getMeasuredChannel(0));

        return tcalDataset;
    }
}
