package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves a JSON template of each selected gen2 instrument, one save dialog per instrument.
 */
public class InstrumentStoreTemplateHandler extends AbstractHandler
{
    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        List<IInstrument> instruments = HandlerUtils.getInstrumentsSelectedInNavigator();

        for( IInstrument instrument : instruments )
        {
            // This cast relies on isEnabled, which only allows selections made up entirely of
            // ClientL2Model instances.
            ClientL2Model model = (ClientL2Model)instrument;
            
            // Needed to set up the sensor modules.
            if( !model.getFactoryModel().hasSetupHWModules() )
            {
                model.getFactoryModel().setupInterrogatedModules();
            }
            
            // Save a template of the instrument.
            L2Description description = model.getDescription();
            // A new shell is created for each dialog, parented to the active shell.
            Shell shell = new Shell( Display.getDefault().getActiveShell() );
            JSONFileSaveDialog dialog = new JSONFileSaveDialog( shell, description,
                    model.getFactoryModel().getDescription(), model.getFactoryModel().getSFDescription() );
            if( dialog.open() == Window.OK )
            {
                // TODO: put in a StatusDialog so see if it passed or failed.
            }
        }

        return null;
    }

    @Override
    public boolean isEnabled()
    {
        // An empty selection also returns true, because allMatch is true on an empty stream. In
        // that case execute does nothing.
        return HandlerUtils.getInstrumentsSelectedInNavigator().stream()
                .allMatch( i -> (i instanceof ClientL2Model) );
    }
}
