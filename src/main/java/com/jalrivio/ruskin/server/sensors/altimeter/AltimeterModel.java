package com.jalrivio.ruskin.server.sensors.altimeter;

import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.sensors.GenericSensorModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Map;

/**
 * Sensor model for an altimeter; it reports itself as always DISABLED and accepts any channel
 * settings without writing them.
 */
public class AltimeterModel extends GenericSensorModel
{
    public AltimeterModel( final ITransport transport, final Map<String, String> idMap )
    {
        super(transport, idMap);
    }

    /**
     * This will stop the instrument and enter BSL mode on the logger.
     *
     * @return true on successfully entering BSL, false otherwise, boolean
     *
     * @throws InstrCommException communication exception
     */
    @Override
    public boolean enterBSLMode( final String sourceFirmwareVersion,
                                 final String customString,
                                 final int deviceType )
            throws InstrCommException
    {
        // The instrument is stopped before the "#bsl" command is sent.
        stopInstrument();

        return enterBSLMode( "#bsl", getBSLMap( customString, deviceType, sourceFirmwareVersion ) );
    }

    @Override
    public synchronized L2State getInstrumentState() throws InstrCommException
    {
        // Always reports DISABLED, without querying the device.
        return L2State.DISABLED;
    }

    /**
     * The altimeter needs no channel details to be set, so this always succeeds.
     *
     * @param uiDescription the description that has been previously downloaded from an attached
     *                      sensor and modified in the UI, L2Description
     *
     * @return always true, boolean
     *
     * @throws InstrCommException Exception for communication error
     */
    @Override
    protected boolean setChannelDetails( final L2Description uiDescription ) throws InstrCommException
    {
        return true;
    }

    /**
     * Scan the logger for modules.
     */
    @Override
    protected void startFEInterrogation()
    {
        // A new interrogation thread starts only if none exists or the previous one is no longer
        // interrogating, which avoids two concurrent scans.
        if ( moduleInterrogationThread == null
             || !moduleInterrogationThread.isInterrogatingFEModules() )
        {
            moduleInterrogationThread = new ModuleInterrogationThread( this, getPort(),
                                                                       getCommandHandler(), serverLoggerModel.getFSM() );
            moduleInterrogationThread.start();
        }
    }

}
