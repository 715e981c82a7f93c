package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;
import com.jalrivio.ruskin.ui.core.mlm.MLMManager;
import com.jalrivio.ruskin.ui.core.wifi.ClientWIFIModel;
import com.jalrivio.ruskin.ui.core.wifi.WIFIManager;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.RemoteInstrumentManager;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Removes the selected instruments from the manager that tracks them. Local ones are also removed
 * from, or hidden in, the transport manager first.
 */
public class InstrumentRemoveHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();

        for( IInstrument instrument : instruments )
        {
            // Simulated transports are removed outright, while real ones are only disabled so that
            // they can be found again.
            if( instrument.isLocal() )
            {
                if( instrument.isSimulated() )
                {
                    // remove simulation from list
                    RuskinApplicationManager.getManager().removeTransportByName( instrument.getServiceName() );
                }
                else
                {
                    // hide instrument in transport manager
                    RuskinApplicationManager.getManager().disableTransportByName( instrument.getServiceName() );
                }

                // remove from applicable instrument manager
                if( instrument instanceof ClientMLMModel )
                {
                    MLMManager.getSingleton().getRegistry().removeInstrument( instrument );
                }
                else if( instrument instanceof ClientWIFIModel )
                {
                    WIFIManager.getSingleton().getRegistry().removeInstrument( instrument );
                }
                else
                {
                    LocalInstrumentManager.getSingleton().getRegistry().removeInstrument( instrument );
                }
            }
            else
            {
                // remove instrument from remote instrument manager
                RemoteInstrumentManager.getSingleton().getRegistry().removeInstrument( instrument );
            }
        }

        return null;
    }

}
