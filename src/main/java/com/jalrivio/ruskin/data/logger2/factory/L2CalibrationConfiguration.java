/*
 * Prepares a logger description for a calibration mode by applying a mode-specific preset. Most
 * modes share a generic setup: raw binary format, no streaming, continuous sampling, and
 * deployment from now to the maximum logger time, followed by a sampling period. Optical modes
 * switch qualifying optical channels to automatic gain and stream over RS232. ODO, RADPAR_TEST and
 * ECOMP set their own fields directly. Modes without a case only adjust the deployment window.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.configuration.GainSwitchingEvent;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;

/**
 * Utility class to configure logger for a calibration scenario.
 */
public class L2CalibrationConfiguration {


    public static void configure(L2Description description, final CalibrationMode mode) {
        switch (mode) {
            case TCAL:
                setupGenericCalibration(description);
                // TCAL uses a period of 20000 when any radiometer irradiance or PAR channel is
                // present, and 10000 otherwise.
                description.setLoggingSamplingPeriod(hasIrradianceChannel(description) ? 20000 : 10000);
                break;
            case PCAL:
                setupGenericCalibration(description);
                description.setLoggingSamplingPeriod(1000);
                break;
            case CCAL:
                setupGenericCalibration(description);
                description.setLoggingSamplingPeriod(1000);
                break;
            case ODO:
                // ODO does not use the generic setup; it streams over RS232 at 9600 with no stored
                // data format and with USB streaming off.
                description.setNewDataFormat(L2DataFormat.NONE);
                description.setIsRS232StreamingEnabled(true);
                description.setIsUSBStreamingEnabled(false);
                description.setSerialConnectionSpeed(9600);
                description.setLoggingSamplingPeriod(1000);
                description.setSamplingMode(SamplingMode.CONTINUOUS);
                description.setAllChannelsVisible();
                break;
            case RADPAR:
                setupGenericCalibration(description);
                description.setLoggingSamplingPeriod(1000);
                break;
            case OPTCAL:
                setupOpticalCalibration(description);
                // The period comes from the 32 Hz sub-second preset rather than from a fixed
                // number.
                description.setLoggingSamplingPeriod(SubSecondPeriod.THIRTYTWO_HZ.getPeriod());
                break;
            case RADPAR_TEST:
                // The RADPAR test preset sets its own period of 1000, so none is set here.
                setupRadParTestConfiguration(description);
                break;
            case TRIDENTE:
                setupOpticalCalibration(description);
                description.setLoggingSamplingPeriod(SubSecondPeriod.FOUR_HZ.getPeriod());
                break;
            case ECOMP:
                // ECOMP changes only channel visibility and the period; format, streaming,
                // sampling mode and deployment times keep their previous values.
                description.setAllChannelsVisible();
                description.setLoggingSamplingPeriod(SubSecondPeriod.ONE_HZ.getPeriod());
                break;
            default:
                // Any other mode starts deployment now; the end moves to the maximum logger time
                // only if the current logging end time is at or before now.
                long now = System.currentTimeMillis();
                description.setDeploymentStartTime(now);
                if (description.getLoggingEndTime() <= now) {
                    description.setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
                }
                break;
        }
    }

    private static boolean hasIrradianceChannel(L2Description description) {
        // True when any channel is a radiometer irradiance channel or a PAR channel; false when
        // the channel list is empty.
        return description.getChannelsAsList().stream()
                .anyMatch(channel -> channel.isRadiometerIrradianceChannel() || channel.isRbrParChannel());
    }

    private static void setGainsToAutoMode(L2Description description) {
        // The firmware version and type are read once and reused in every module's
        // configuration-type lookup.
        final String firmwareVersion = description.getFirmwareString();
        final FirmwareType fType = description.getFirmwareType();
        final String instrumentId = description.getSerialID();
        // Only modules whose channel is an optical signal channel and whose configuration types
        // include 5 receive a gain switching event with the flag set to true, sent synchronously
        // through the event manager.
        description.getConfiguredModulesAsList().stream()
                .filter(m -> m.getChannel().isOpticalSignalChannel())
                .filter(m -> m.getConfigurationTypes(firmwareVersion, fType).contains(5))
                .forEach(m -> EventManager.sync(
                        new GainSwitchingEvent(description, instrumentId, m.getChannelIndex(), true)));
    }

    private static void setupGenericCalibration(L2Description description) {
        description.setNewDataFormat(L2DataFormat.RAWBIN00);
        description.setIsRS232StreamingEnabled(false);
        description.setIsUSBStreamingEnabled(false);
        description.setSamplingMode(SamplingMode.CONTINUOUS);
        // Deployment runs from the current time to the maximum logger time.
        description.setDeploymentStartTime(System.currentTimeMillis());
        description.setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
    }

    private static void setupOpticalCalibration(L2Description description) {
        // Gains are switched before channels are made visible and streaming is set; no period is
        // set here, so each caller sets its own.
        setGainsToAutoMode(description);
        description.setAllChannelsVisible();
        description.setIsRS232StreamingEnabled(true);
        description.setNewDataFormat(L2DataFormat.NONE);
        description.setSamplingMode(SamplingMode.CONTINUOUS);
    }

    private static void setupRadParTestConfiguration(L2Description description) {
        description.setAllChannelsVisible();
        description.setIsRS232StreamingEnabled(true);
        description.setNewDataFormat(L2DataFormat.NONE);
        description.setSamplingMode(SamplingMode.CONTINUOUS);
        // Unlike the optical preset, this one sets a period of 1000 itself and leaves gains
        // unchanged.
        description.setLoggingSamplingPeriod(1000);
    }
}
