/*
 * Maps each calibration mode to the logger description settings it needs, and reports which modes
 * a given description can use based on its channels. getSupportedCalibrationTypes scans the
 * description's channels through the private has* helpers. A caller then applies a chosen
 * constant's configure to the same description, which changes it in place. The three sensor
 * calibrations share setupGenericCalibration and differ only in sampling period, while ODO
 * switches to RS232 streaming and NONE only resets the deployment window.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Calibration modes a logger description can be configured for.
 */
public enum CalibrationConfiguration
{
    TCAL
    {
        @Override
        public void configure(L2Description _description)
        {
            setupGenericCalibration(_description);
            // Temperature calibration samples ten times slower than the pressure and conductivity
            // modes. The period is set after the generic setup, which does not touch the sampling
            // period itself.
            _description.setLoggingSamplingPeriod(10000);
        }
    },
    PCAL
    {
        @Override
        public void configure(L2Description _description)
        {
            setupGenericCalibration(_description);
            _description.setLoggingSamplingPeriod(1000);
        }
    },
    CCAL
    {
        @Override
        public void configure(L2Description _description)
        {
            setupGenericCalibration(_description);
            _description.setLoggingSamplingPeriod(1000);
        }
    },
    ODO
    {
        @Override
        public void configure(L2Description _description)
        {
            // ODO does not call setupGenericCalibration, so the deployment start and end times
            // already in the description are kept. The data format becomes NONE and readings
            // stream over RS232 at 9600 instead of USB.
            _description.setNewDataFormat(L2DataFormat.NONE);

            _description.setIsRS232StreamingEnabled(true);
            _description.setIsUSBStreamingEnabled(false);
            _description.setSerialConnectionSpeed(9600);
            _description.setLoggingSamplingPeriod(1000);

            _description.setSamplingMode(SamplingMode.CONTINUOUS);

            // make sure all channels are visible
            for (L2RuskinChannel channel : _description.getChannels())
            {
                channel.setStatusVisible(true);
            } // end for
        }
    },
    NONE
    {
        @Override
        public void configure(L2Description _description)
        {
            // Deployment starts at the current clock time. The end is moved to the maximum logger
            // time only when the existing logging end time is not after that start, so a later end
            // that is already set is kept.
            long startTime = System.currentTimeMillis();
            _description.setDeploymentStartTime(startTime);
            if (_description.getLoggingEndTime() <= startTime)
            {
                _description.setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
            } // end if
        }
    },;


    public static List<CalibrationConfiguration> getSupportedCalibrationTypes(L2Description _description)
    {
        // NONE is always offered first, and the others follow in the fixed order CCAL, TCAL, PCAL,
        // ODO, which differs from the enum's declaration order. For example, a description with
        // temperature and pressure channels but no conductivity or reference phase channel yields
        // [NONE, TCAL, PCAL]; one with no channels yields just [NONE].
        List<CalibrationConfiguration> configurations = new ArrayList<>();
        configurations.add(NONE);        
        if (hasConductivityChannel(_description))
        {
            configurations.add(CCAL);
        } // end if

        if (hasTemperatureChannel(_description))
        {
            configurations.add(TCAL);
        } // end if

        if (hasPressureChannel(_description))
        {
            configurations.add(PCAL);
        } // end if

        if (hasODOChannels(_description))
        {
            configurations.add(ODO);
        } // end if

        return configurations;
    }

    private static boolean hasConductivityChannel(L2Description _description)
    {
        for (L2RuskinChannel channel : _description.getChannels())
        {
            if (channel.isConductivityChannel())
                return true;
        }
        return false;
    }

    private static boolean hasODOChannels(L2Description _description)
    {
        for (L2RuskinChannel channel : _description.getChannels())
        {
            if (channel.isReferencePhaseChannel())
                return true;
        }
        return false;
    }

    private static boolean hasPressureChannel(L2Description _description)
    {
        for (L2RuskinChannel channel : _description.getChannels())
        {
            // Derived pressure channels do not count, so a description whose only pressure channel
            // is derived is not offered PCAL.
            if (channel.isPressureChannel() && !channel.isDerived())
                return true;
        }
        return false;
    }

    private static boolean hasTemperatureChannel(L2Description _description)
    {
        for (L2RuskinChannel channel : _description.getChannels())
        {
            if (channel.isTemperatureChannel())
                return true;
        }
        return false;
    }

    private static void setupGenericCalibration(L2Description _description)
    {
        _description.setNewDataFormat(L2DataFormat.RAWBIN00);

        _description.setIsRS232StreamingEnabled(false);
        _description.setIsUSBStreamingEnabled(false);

        _description.setSamplingMode(SamplingMode.CONTINUOUS);

        _description.setDeploymentStartTime(System.currentTimeMillis());
        _description.setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
    }

    /**
     * Configures the customer logger's description with the proper settings based on which calibration mode the
     * description was set to.
     *
     * @param _description Description to configure.
     */
    public abstract void configure(L2Description _description);
}
