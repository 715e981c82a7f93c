/*
 * Adapts the Gen 4 client model to an OpH instrument. Storage is switched off when a shipment is
 * finalized and switched back on only when a calibration mode is selected. A direct logger
 * connection gets a fixed continuous serial stream. The offered serial rates are capped at 115200.
 * The pH channel is found by its key, and its calibration coefficients are checked to decide
 * whether the user should be reminded to calibrate.
 */
package com.jalrivio.ruskin.ui.model.gen4.oph;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentSettingsChangedEvent;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.StorageMode;
import com.jalrivio.ruskin.data.gen4.factory.Gen4CalibrationConfiguration;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.server.gen4.Gen4ServerModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Client Model for a OpH Instrument (based off the Gen 4 Client Model).
 */
public class OpHClientModel extends Gen4ClientModel {

    /**
     * Constructor.
     *
     * @param logger The server model to use
     * @param config The configuration file (this is different than an RSK config)
     */
    public OpHClientModel(Gen4ServerModel logger, Map<String, Object> config) {
        super(logger, config);
    }

    @Override
    protected boolean finalizeShipment() {
        // Storage is disallowed on the description before the parent finalizes, so the parent's
        // finalization runs with storage already off.
        getDescription().allowStorage(false);
        return super.finalizeShipment();
    }

    /**
     * Linear scan of getChannels() that returns the first channel keyed PH_CODA_OPH, or empty if
     * there is none; isPhCalibrationPending relies on this lookup.
     */
    public Optional<L2RuskinChannel> getPhChannel() {
        for (L2RuskinChannel chan : getChannels()) {
            if (chan.getChannelKeyType() == L2ChannelKeyEnum.PH_CODA_OPH) {
                return Optional.of(chan);
            }
        }
        return Optional.empty();
    }

    /**
     * Same scan as getPhChannel, but matching the corrected pH key.
     */
    public Optional<L2RuskinChannel> getCorrectedPhChannel() {
        for (L2RuskinChannel chan : getChannels()) {
            if (chan.getChannelKeyType() == L2ChannelKeyEnum.PH_CORRECTED_CODA_OPH) {
                return Optional.of(chan);
            }
        }
        return Optional.empty();
    }

    @Override
    public void configureForCalibration() {
        // With calibration mode none, storage is left as it was, which is still off after
        // finalizeShipment.
        if (!getCalibrationMode().isNone()) {
            getDescription().allowStorage(true);
        }
        Gen4CalibrationConfiguration.configure(getDescription(), getCalibrationMode(), false);
        // The event is posted only after the description has been reconfigured, so listeners see
        // the new settings.
        EventManager.async(new InstrumentSettingsChangedEvent(this));

    }

    @Override
    public void configureForLoggerConnection() {
        SamplingSchedule smplSch = getSelectedSamplingSchedule();

        smplSch.setMode(SamplingMode.CONTINUOUS);
        // 2 * 250 ms gives a 500 ms period, that is, two samples per second.
        smplSch.setSamplingPeriod(2 * 250L);
        smplSch.setStoreInMemory(false);
        smplSch.setStream(StreamMode.SERIAL);
        for (ChannelGroup chGroup : smplSch.getChannelGroups()) {
            // Every channel group is given the same list of measured or derived channels,
            // replacing whatever it held before.
            chGroup.setChannels(getChannelList().stream().filter(c -> c.isMeasured() || c.isDerived()).collect(Collectors.toList()));
        }
        // The streamed output is plain ASCII float32 values with millisecond timestamps, and no
        // CRC, schedule label or serial.
        setOutputFormatHasCrc(false);
        setOutputFormatDataType(DataStorageType.FLOAT32);
        setOutputFormatHasDateTime(true);
        setOutputFormatDateTimeFormat(DateTimeFormat.MILLISECONDS);
        setOutputFormatEncoding(Encoding.ASCII);
        setOutputFormatHasScheduleLabel(false);
        setOutputFormatHasSerial(false);
        setSerialConnectionSpeed(115200);
        getDescription().getDeployment().setStorageMode(StorageMode.NORMAL);
        setNewDataFormat(L2DataFormat.NONE);
        setStartNow(true);
        // Starting now uses the host's current wall-clock time as the deployment start.
        setDeploymentStartTime(System.currentTimeMillis());
    }

    @Override
    public int[] getSupportedSerialConnectionRates() {
        // Keeps only the parent's rates up to 115200, so the speed set in
        // configureForLoggerConnection is the fastest one offered; for example, 9600, 115200 and
        // 230400 become 9600 and 115200.
        return Arrays.stream(super.getSupportedSerialConnectionRates())
                .filter(b -> b <= 115200)// TODO: find proper max speed and take care of the UI
                .toArray();
    }

    @Override
    public boolean hasPersistingClock() {
        return false;
    }
    
    /**
     * This method should be used by the UI to check if the user needs to be reminded to do pH calibration
     * 
     * @return true if the pH calibration is not the default one but its sample scale coefficients are unset
     */
    public boolean isPhCalibrationPending() {
        // Each missing piece returns false rather than failing: no pH channel, a null calibration,
        // or too few coefficients.
        Optional<L2RuskinChannel> phChannelOpt = getPhChannel();
        if (phChannelOpt.isEmpty()) { return false;}
        IL2Calibration calib = phChannelOpt.get().getCalibration();
        if (calib == null) { return false;}
        double[] coreParams = calib.getCoreCoefficients();
        // Indices 1 and 3 are read below, so at least four coefficients are required.
        if (coreParams.length <= 3) { return false;}
        // For example, coefficients {a, 0, b, c} or {a, b, c, 0} count as unset.
        boolean smplScaleNotSet = coreParams[1] == 0 || coreParams[3] == 0; // sampleScale isn't set; pH hasn't been calibrated
        boolean phIsDefault = calib.isDefault();
        // A default calibration with unset coefficients is not reported; only a non-default one
        // is.
        if (smplScaleNotSet && !phIsDefault) {
            return true;
        } else {
            return false;
        }
    }
}
