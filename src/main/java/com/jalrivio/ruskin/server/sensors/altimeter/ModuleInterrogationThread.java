/*
 * Supplies the altimeter settings to the shared module interrogation thread: only module address 1
 * is searched and only the altimeter altitude channel is accepted. The base class does the
 * interrogation itself using the instrument, port, command handler and FSM passed through the
 * constructor.
 */
package com.jalrivio.ruskin.server.sensors.altimeter;

import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;

/**
 * This thread will interrogate the logger to see what modules are attached.
 */
public class ModuleInterrogationThread extends AbstractModuleInterrogationThread
{

    private final ModuleAddress[] searchAddress = new ModuleAddress[] { ModuleAddress.ADDRESS_1 };

    public ModuleInterrogationThread( final ICoreInstrument instrument,
                                      final String comPort,
                                      final L2CommandHandler commandHandler,
                                      final IFSMModel fsm )
    {
        super( instrument, comPort, commandHandler, fsm );
    }

    @Override
    protected ModuleAddress[] getSearchAddresses()
    {
        return searchAddress;
    }

    /**
     * Any SupportingModuleList value other than ALTIMETER_ALTITUDE is rejected for this module.
     */
    @Override
    protected boolean isChannelValidForModule( final SupportingModuleList channel )
    {
        switch ( channel )
        {
            case ALTIMETER_ALTITUDE:
                return true;
            default:
                return false;
        }
    }
}
