/*
 * Extends the SL3 client model for optical instruments, including Tridente models, adding
 * per-channel gain control, statistics channels tied to aggregate sampling, default calibration
 * coefficients, and storing or restoring a configuration in firmware. Connection and
 * gain-calibration setups both fix a continuous 115200-baud stream; shipment preparation selects
 * CALTEXT08 output and, on Tridente, auto gain, and a successful shipment write is followed by
 * storeConfiguration. Communication failures in these hardware calls are caught, logged and shown
 * to the user instead of being thrown. verifyParameters adds aggregate-sampling range checks that
 * record a forbidden result in the inherited parameter check fields.
 */
package com.jalrivio.ruskin.ui.model.tridente;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentShutdownEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.model.solo3.SL3CodaClientModel;

import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.apache.log4j.Logger;

public class OpticalClientModel extends SL3CodaClientModel
{
    private static final Logger LOG = Logger.getLogger(OpticalClientModel.class);
    /**
     * Gain string sent to the hardware when a channel is set to automatic gain.
     */
    private static final String AUTO = "auto";
    /**
     * Index passed to getNominalGain when a fixed gain is chosen; that nominal value, as text,
     * becomes the channel's gain.
     */
    private static final int HIGHEST_GAIN_INDEX = 3;

    public OpticalClientModel(IL2ServerModel hardwareModel, Map<String, Object> context)
    {
        super(hardwareModel, context);
    }

    public void allowAggregateSampling(boolean isAllowed)
    {
        uiModel.allowAggregateSampling(isAllowed);
    }

    /**
     * Streams continuously at 32 Hz over 115200 baud before the channels are prepared for gain
     * calibration.
     */
    public void configureForGainCalibration()
    {
        setSamplingMode(SamplingMode.CONTINUOUS);
        setLoggingSamplingPeriod(SubSecondPeriod.THIRTYTWO_HZ.getPeriod());
        setSerialConnectionSpeed(115200);
        configureChannelsForGainCalibration();
    }

    @Override
    public void configureForLoggerConnection()
    {
        setSamplingMode(SamplingMode.CONTINUOUS);
        setSerialConnectionSpeed(115200);
        // Unlike the parent, the speed is 115200 for every firmware type and the period is the
        // fastest the instrument supports.
        setLoggingSamplingPeriod(getFastestSupportedSamplingPeriod());
        setIsSerialStreamingEnabled(true);
        setNewDataFormat(L2DataFormat.NONE);
        setDataFormat(L2DataFormat.NONE);
    }

    @Override
    protected boolean finalizeShipment()
    {
        // Configuration is stored only after the parent wrote the description; if that failed the
        // error was already shown and nothing is stored. A failure inside storeConfiguration is
        // reported there, yet true is still returned.
        if(!super.finalizeShipment())
        {
            return false;
        }

        storeConfiguration();
        return true;
    }

    public boolean hasStatisticsChannels()
    {
        // True when at least one channel is a statistics channel; an empty channel list gives
        // false.
        return getChannelList().stream().anyMatch(L2RuskinChannel::isStatisticsChannel);
    }

    public boolean isAggregateSamplingAllowed()
    {
        return uiModel.isAggregationAllowed();
    }

    public void restoreConfiguration(boolean shouldReboot)
    {
        try
        {
            hardwareModel.restoreConfiguration();
            // With a reboot, instrumentLost is called instead of rereading; otherwise the logger
            // details are read again so the client shows the restored settings.
            if(shouldReboot)
            {
                instrumentLost();
            }
            else
            {
                hardwareModel.readLoggerDetails();
            }
        }
        catch(InstrCommException exception)
        {
            String errorMessage = String.format("Failed to restore previous configuration %s", exception.getMessage());

            LOG.error(errorMessage);
            UserNotification.error("Configuration Error", errorMessage);
        }
    }

    /**
     * Wraps the hardware call so a communication failure on one channel is logged and shown
     * without stopping the caller.
     */
    private void setGain(final int channelIndex, final String gain)
    {
        try
        {
            hardwareModel.setGain(channelIndex, gain);
        }
        catch(InstrCommException e)
        {
            String errorMessage = String.format("Failed to set the gain : %s", e.getMessage());
            LOG.error(errorMessage, e);
            UserNotification.error("Configuration Error", errorMessage);
        }
    }

    public void setGainConfiguration(boolean isGainSetToAuto)
    {
        // Only modules with a Quadrante or optical acquisition table are touched, and temperature
        // channels are skipped; each gets "auto" or its nominal gain at index 3. Because setGain
        // catches failures, the remaining channels are still processed after one fails.
        getFactoryModel().getDescription().getConfiguredModulesAsList().stream()
                .filter(m -> m.getConfiguration() instanceof QuadranteDataAcquisitionConfigurationTable || 
                             m.getConfiguration() instanceof OpticalDataAcquisitionConfigurationTable)
                .filter(m -> !m.getChannelType().isTemperatureChannel()).forEach(m -> setGain(m.getChannelIndex(),
                    isGainSetToAuto ? AUTO : String.valueOf(m.getNominalGain(HIGHEST_GAIN_INDEX))));
    }

    public void setHasAggregateSampling(boolean hasAggregateSampling)
    {
        this.uiModel.setHasAggregateSampling(hasAggregateSampling);
    }

    @Override
    public void setSamplingMode(SamplingMode samplingMode)
    {
        // Statistics channels are only enabled in aggregate sampling modes
        super.setSamplingMode(samplingMode);
        // Runs after the parent applied the mode, so each statistics channel is enabled exactly
        // when the new mode is aggregate and disabled otherwise.
        for(L2RuskinChannel channel : getChannels())
        {
            if(channel.isStatisticsChannel())
            {
                channel.setStatusEnabled(samplingMode.isAggregate());
            }
        }

    }

    @Override
    public void shutdown()
    {
        // Shutdown is only announced as an event carrying the serial ID; no hardware model call is
        // made here.
        InstrumentShutdownEvent event = new InstrumentShutdownEvent(this, getSerialID());
        new EventManager(this).send(event.getTopic(), event);
    }

    public void storeConfiguration()
    {
        try
        {
            hardwareModel.storeConfiguration();
        }
        catch(InstrCommException exception)
        {
            String errorMessage = String.format("Failed to lock shipping configuration in firmware: %s", exception.getMessage());

            LOG.error(errorMessage);
            UserNotification.error("Configuration Error", errorMessage);
        }
    }

    @Override
    public boolean supportsFirmwareUpgradeOverSerial()
    {
        // Every optical firmware type reports serial upgrade support, replacing the parent's type
        // and version checks.
        return true;
    }

    public void updateChannelCoefficientsToDefault()
    {
        // Each optical signal channel's calibration is reset to default in place before being
        // collected, so the description holds the defaults even if the write below fails; the
        // array is empty when no channel is an optical signal channel.
        IL2Calibration[] calibrations = getDescription().getChannelsAsList().stream()
                .filter(L2RuskinChannel::isOpticalSignalChannel)
                .map((L2RuskinChannel channel) -> {
                    channel.updateCalibrationToDefault();
                    return channel;
                })
                .map(L2RuskinChannel::getCalibration)
                .toArray(IL2Calibration[]::new);
        
        try
        {
            setCalibrationCoefficients(calibrations);
        }
        catch(RBRFatalException | RBRWarningException | RBRErrorException exception)
        {
            // Fatal, warning and error failures are all logged and reported to the user, who is
            // told that the coefficients were not written.
            String errorMessage = String.format("Failed to write default calibration coefficients: %s", exception.getMessage());

            LOG.error(errorMessage);
            UserNotification.error("Configuration Error", errorMessage);
        }
    }

    @Override
    protected void updateShippingDescription() throws RBRErrorException
    {
        // Unlike the parent, CALTEXT08 is used for every firmware type.
        configureForLoggerConnection();
        // Set output format to desired Tridente Settings
        setOutputFormat(L2OutputFormat.CALTEXT08);
        // For Tridente the gain is set on auto for all channels except temperature
        if(uiModel.getDescription().isTridente())
        {
            setGainConfiguration(true);
        }
    }

    public boolean isTridente()
    {
        return getModelType().isTridente();
    }

    @Override
    public void verifyParameters() throws RBRErrorException
    {
        super.verifyParameters();
        // Parent checks run first; the aggregate check may then overwrite the result they left.
        verifyAggregateSampling();
    }
    /*
     * Multiple check for aggregate sampling. Aggregate period, Bursting count, Bursting period, Sampling period.
     */
    private void verifyAggregateSampling()
    {
        // Checks run only in aggregate modes, in order: logging period, burst interval, burst
        // count, then aggregation period. Only the first failing check writes its message, and
        // passing all of them leaves parameterCheckText and parameterCheckValue as the parent left
        // them.
        if(!getSamplingMode().isAggregate())
        {
            return;
        }

        //Verify if logging sampling period is up to 24hours and at least 1s
        if(!(86400000L < getLoggingSamplingPeriod() || getLoggingSamplingPeriod() < 1000L))
        {
            //Verify bursting period
            if(!(86400000L < getBurstingInterval() || getBurstingInterval() < 31L))
            {
                //Verify bursting count
                if(!(320L < getBurstingCount() || getBurstingCount() < 1L))
                {
                    //Verify aggregation period
                    long aggregatePeriod = this.getMeasurementPeriod() * this.getMeasurementCount();
                    // The aggregation period is measurement period times count and must not exceed
                    // the logging period. For example, 250 ms times 10 measurements gives 2500 ms,
                    // which fails a 2000 ms logging period.
                    if(aggregatePeriod > getLoggingSamplingPeriod())
                    {
                        // Aggregation period is calculated and if is not a multiple of 1 second it is rounded to the next second
                        long nextAggregationPeriodMultipleMillis = (aggregatePeriod + 1000L - 1) / 1000L
                                * 1000L;

                        // The suggested period is rounded up to a whole second: (2500 + 999) /
                        // 1000 * 1000 = 3000 ms, while an exact 2000 ms stays 2000 ms.
                        parameterCheckText = String.format(Messages.INVALID_AGGREGATION_PERIOD, TimeUtils.formatDuration(nextAggregationPeriodMultipleMillis, false, true));
                        parameterCheckValue = ParameterCheck.FORBIDDEN;
                    }
                }
                else
                {
                    // Reached when the burst count is outside 1 to 320; both ends themselves pass.
                    parameterCheckText = String.format(Messages.INVALID_MEASUREMENT_COUNT_RANGE,
                            Long.valueOf(1L), Integer.valueOf(320));
                    parameterCheckValue = ParameterCheck.FORBIDDEN;
                }
            }
            else
            {
                // Reached when the burst interval is below 31 or above 86400000 ms; the message
                // shows these bounds converted to seconds and hours.
                parameterCheckText = String.format(Messages.INVALID_MEASUREMENT_PERIOD_RANGE,
                        TimeUtils.convertTimeToUnitString(31L, ChronoUnit.SECONDS),
                        TimeUtils.convertTimeToUnitString(86400000L, ChronoUnit.HOURS));
                parameterCheckValue = ParameterCheck.FORBIDDEN;
            }
        }
        else
        {
            // Reached when the logging period is under 1000 ms or over 86400000 ms (24 hours);
            // both boundary values pass.
            parameterCheckText = String.format(Messages.INVALID_SAMPLING_PERIOD_RANGE, TimeUtils.convertTimeToUnitString(1000L, ChronoUnit.SECONDS),
                    TimeUtils.convertTimeToUnitString(86400000L, ChronoUnit.HOURS));
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        }
    }
}
