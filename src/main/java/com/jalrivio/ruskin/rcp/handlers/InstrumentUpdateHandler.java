package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the firmware update dialog, either for each selected instrument or without an instrument
 * so that one can be chosen in the dialog.
 */
public class InstrumentUpdateHandler extends AbstractHandler
{
    private static final String COMMAND_INSTRUMENT = "com.jalrivio.ruskin.rcp.command.instrument.update.selection";

    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        Command command = event.getCommand();
        // Only the selection command targets navigator instruments. Any other command id opens a
        // single dialog with no instrument.
        if( command.getId().equals( COMMAND_INSTRUMENT ) )
        { 
            // apply update to selected instruments in navigator
            return updateSelectedInstruments();
        }
        else
        {
            // apply update to no instrument in particular to be selected manually
            updateInstrument( null );
        }

        return null;
    }

    private void updateInstrument( ClientL2Model instrument )
    {
        FirmwareUpdateDialog upd = createFirmwareUpdateDialog( PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument );
        upd.open();
    }

    private FirmwareUpdateDialog createFirmwareUpdateDialog( Shell shell, ClientL2Model instrument )
    {
        // A null instrument selects the constructor that leaves the choice to the user.
        return instrument == null ? new FirmwareUpdateDialog( shell ) : new FirmwareUpdateDialog( shell, instrument );
    }

    private Object updateSelectedInstruments()
    {
        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();
        // If any selected instrument fails the check, none of them is updated. An empty selection
        // passes the check but opens nothing.
        if( !shouldUpdateInstruments( instruments ) )
        {
            return null;
        }

        // update each instrument in selection
        instruments.forEach( instrument -> updateInstrument( (ClientL2Model)instrument ) );

        return null;
    }

    private boolean shouldUpdateInstruments( List<IInstrument> instruments )
    {
        // The instanceof test comes before the casts and short-circuits, so non-L2 instruments
        // never reach them.
        return instruments.stream().allMatch( instrument -> instrument instanceof ClientL2Model && FirmwareService.isUpdateAvailable( 
                instrument.getSerialID(),
                ( (ClientL2Model)instrument ).getFirmwareType().getTypeInteger(),
                ( (ClientL2Model)instrument ).getPCBVersion() ) );
    }

}
