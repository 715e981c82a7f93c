package com.jalrivio.ruskin.data.quality;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * <p>Wraps a map that associates an instrument channel label with a {@link SFChannel}
 * and with the instrument calibration of the sensor owning that channel.</p>
 */
public final class PassthroughSensorCalibrations {

    private static final Logger LOG = Logger.getLogger(PassthroughSensorCalibrations.class);

    /**
     * Instance that owns no channel
     */
    private static final PassthroughSensorCalibrations NONE = new PassthroughSensorCalibrations(Collections.emptyMap(), Collections.emptyMap());

    /**
     * @param sensorDescription a valid instance of a sensor description
     * @return a new instance of {@link PassthroughSensorCalibrations}
     */
    public static PassthroughSensorCalibrations from(final Gen4InstrumentDescription sensorDescription) {
        return from(sensorDescription, SalesforceManager::getSFDescription);
    }

    /**
     * <p>Returns an instance of PassthroughSensorCalibrations that wraps a map that associates an instrument
     * channel label with a {@link SFChannel}.</p>
     * 
     * <p>This method takes two input parameters, the first is the {@link Gen4InstrumentDescription}
     * to be wrapped, and the second is a function that looks up the Salesforce record
     * for a given sensor serial number.</p>
     * 
     * @param sensorDescription a valid instance of a sensor description
     * @param store function that takes a serial number and returns a {@link SFInstrument}
     * @return a new instance of {@link PassthroughSensorCalibrations}
     */
    public static PassthroughSensorCalibrations from(final Gen4InstrumentDescription sensorDescription,
                                                     final SensorRecordLookup store) {
        // Labels from every session go into a single map, so if two sessions share a label, the
        // one iterated later wins.
        final var calibrations = new HashMap<String, IL2Calibration>();
        final var salesforceChannelsByLabel = new HashMap<String, SFChannel>();

        // Salesforce is queried once per session, before its channels are examined.
        for (final var session : sensorDescription.getSensorCalibrationSessions().values()) {
            final var sensor = session.getSensor();
            final List<SFChannel> salesforceChannels = sensorSalesforceChannels(sensor, store);
            for (final Map.Entry<String, IL2Calibration> entry : session.getCalibrations().entrySet()) {
                final String channelLabel = entry.getKey();
                calibrations.put(channelLabel, entry.getValue());

                final var sensorChannelLabels = sensor.getChannelLabels();
                // Channels are paired by position. The index of the label in the sensor's label
                // list selects the Salesforce channel at that same index, so both lists must share
                // one order.
                final int sensorChannelIndex = sensorChannelLabels.indexOf(channelLabel);
                // A label not on the sensor (index -1) or past the end of the Salesforce list is
                // logged and skipped. Its instrument calibration is still recorded, so owns()
                // stays true but getActiveSalesforceCalibration returns null.
                if (sensorChannelIndex < 0 || sensorChannelIndex >= salesforceChannels.size()) {
                    LOG.warn(String.format(
                            "The Salesforce record for sensor %s has no channel for %s (sensor index %d)",
                            sensor.getSerialNumber(),
                            channelLabel,
                            sensorChannelIndex + 1));
                } else {
                    final SFChannel salesforceChannel = salesforceChannels.get(sensorChannelIndex);
                    salesforceChannelsByLabel.put(channelLabel, salesforceChannel);
                    final SFCalibration salesforceCalibration = salesforceChannel.getActiveCalibration();
                    LOG.info(String.format("Channel %s is owned by sensor %s: comparing its %s calibration dated %s against %s",
                            channelLabel, sensor.getSerialNumber(), entry.getValue().getEquation(),
                            TimeUtils.formatInstantForCalibrationCoefficientsUI(entry.getValue().getCalibrationTime()),
                            salesforceCalibration == null ? "no active Salesforce calibration" : "Salesforce calibration " + salesforceCalibration.getName()));
                }
            }
        }
        // Returning the shared empty instance when nothing was found lets callers compare against
        // none().
        if (calibrations.isEmpty())
            return NONE;
        return new PassthroughSensorCalibrations(calibrations, salesforceChannelsByLabel);
    }

    /**
     * @param channelLabel a label associated with an instrument channel.
     * @return the active {@link SFCalibration} associated with the
     * {@link SFChannel} of that label. This will return null if no Salesforce channel
     * was found for the label.
     */
    public SFCalibration getActiveSalesforceCalibration(final String channelLabel) {
        final SFChannel salesforceChannel = salesforceChannelsByLabel.get(channelLabel);
        // Null covers both a label without a paired Salesforce channel and a channel with no
        // active calibration.
        return salesforceChannel == null ? null : salesforceChannel.getActiveCalibration();
    }

    /**
     * @param channelLabel a label associated with an instrument channel.
     * @return the {@link IL2Calibration} associated with the instrument channel.
     */
    public Optional<IL2Calibration> getInstrumentCalibration(final String channelLabel) {
        return Optional.ofNullable(instrumentCalibrationsByLabel.get(channelLabel));
    }

    public static PassthroughSensorCalibrations none() {
        return NONE;
    }

    /**
     * @param channelLabel a label to query
     * @return true if this wrapper wraps the passed in channel label, false otherwise
     */
    public boolean owns(final String channelLabel) {
        // Ownership follows the instrument calibrations, not the Salesforce pairing.
        return channelLabel != null && instrumentCalibrationsByLabel.containsKey(channelLabel);
    }

    private PassthroughSensorCalibrations(final Map<String, IL2Calibration> instrumentCalibrationsByLabel,
                         final Map<String, SFChannel> salesforceChannelsByLabel) {
        this.instrumentCalibrationsByLabel = instrumentCalibrationsByLabel;
        this.salesforceChannelsByLabel = salesforceChannelsByLabel;
    }

    /**
     * A lookup failure or a missing record gives an empty list, which makes every label of this
     * sensor be skipped with a warning instead of aborting.
     */
    private static List<SFChannel> sensorSalesforceChannels(final Sensor sensorInfo,
                                                            final SensorRecordLookup store) {
        try {
            final SFInstrument salesforceSensor = store.lookup(sensorInfo.getSerialNumber());
            return salesforceSensor == null ? Collections.emptyList() : salesforceSensor.getChannels();
        } catch (SalesforceException e) {
            LOG.error(String.format("Unable to fetch the Salesforce record for sensor %s: %s",
                    sensorInfo.getSerialNumber(), e.getMessage()), e);
            return Collections.emptyList();
        }
    }

    @FunctionalInterface
    public interface SensorRecordLookup {
        SFInstrument lookup(final String sensorSerialNumber)
                throws SalesforceException;
    }

    private final Map<String, IL2Calibration> instrumentCalibrationsByLabel;
    private final Map<String, SFChannel> salesforceChannelsByLabel;
}
