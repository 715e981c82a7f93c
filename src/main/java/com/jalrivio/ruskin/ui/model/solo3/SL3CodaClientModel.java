/*
 * Client model for a family of sensor instruments that puts the logger into a continuously
 * streaming state with internal logging turned off, and reuses that state when preparing the
 * instrument for shipment. updateShippingDescription applies configureForLoggerConnection and then
 * picks a calibrated text output format, while finalizeShipment writes the description to the
 * logger with the writing flag raised around the write. isLoggingEnabled treats a NONE data format
 * as disabled, and serial firmware upgrade support depends on firmware type and, for plain SL3
 * types, on version.
 */
package com.jalrivio.ruskin.ui.model.solo3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.sensors.SensorClientModel;

import java.util.Map;

import org.apache.log4j.Logger;

public class SL3CodaClientModel extends SensorClientModel
{
    private static final Logger LOG = Logger.getLogger(SL3CodaClientModel.class);

    public SL3CodaClientModel(IL2ServerModel hardwareModel, Map<String, Object> context)
    {
        super(hardwareModel, context);
    }

    @Override
    public void configureForLoggerConnection()
    {
        setSamplingMode(SamplingMode.CONTINUOUS);
        setSerialConnectionSpeed(getSerialConnectionSpeedForType());
        setLoggingSamplingPeriod(getMinimumSamplingSpeedForBaud());
        setIsSerialStreamingEnabled(true);
        // Setting NONE in both the new and current format slots is what makes isLoggingEnabled
        // below report false after a connection setup.
        setNewDataFormat(L2DataFormat.NONE);
        setDataFormat(L2DataFormat.NONE);
    }

    @Override
    protected boolean finalizeShipment()
    {
        try
        {
            // The writing flag is cleared on success; if writeDescriptionToLogger throws, the
            // flag is cleared before the error is shown and false is returned.
            setIsWritingParameters(true);
            boolean written = writeDescriptionToLogger();
            setIsWritingParameters(false);
            // A false result without an exception also clears the flag and reports a generic
            // error, so both failure paths return false with the flag lowered.
            if (!written)
                showError("Prepare for shipment error",
                        "The instrument did not accept all of the shipment settings. Check the log, then configure the instrument for shipment again.");
            return written;
        }
        catch(RBRInstrumentException exception)
        {
            LOG.error(exception.getMessage(), exception);
            setIsWritingParameters(false);
            showError("Prepare for shipment error", exception.getMessage());
            return false;
        }
    }

    private int getSerialConnectionSpeedForType()
    {
        // Quadrante firmware connects at 115200 baud; every other firmware type connects at 9600.
        return getFirmwareType().isQuadrante() ? 115200 : 9600;
    }

    /**
     * Logging is only considered enabled when the data format is not NONE.
     */
    @Override
    public boolean isLoggingEnabled()
    {
        // double check dataFormat
        return super.isLoggingEnabled() && !getDataFormat().equals(L2DataFormat.NONE);
    }

    /**
     * Shipping uses the streaming connection settings, then CALTEXT08 output for PAR radiometer
     * firmware and CALTEXT06 for every other type.
     */
    @Override
    protected void updateShippingDescription() throws Exception
    {
        // Set default parameters for Shipping configuration
        configureForLoggerConnection();
        // Set output format to desired Settings
        uiModel.getDescription().setOutputFormat(getFirmwareType().isRadiometerParSensor() ? L2OutputFormat.CALTEXT08 : L2OutputFormat.CALTEXT06);
    }

    @Override
    public boolean supportsFirmwareUpgradeOverSerial()
    {
        FirmwareType firmwareType = getFirmwareType();
        switch(firmwareType)
        {
        case SL3_WINBONDMEMORY:
        case SL3_WINBONDMEMORY_SERIAL:
        case SL3_WB_RADIOMETER:
            return true;
        // Plain SL3 types are gated on version: 1.052 and any newer version return true, older
        // versions return false.
        case SL3:
        case SL3_SERIAL:
            // Only supported from version 1.052 on
            return !getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.052"));

        // Any firmware type not listed above, including other SL3 variants, reports no serial
        // upgrade support.
        default:
            return false;
        }
    }
}
