package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Toggles the "send stop on connect" preference through a confirmation dialog and keeps the menu
 * check mark in sync with the preference.
 */
public class InstrumentStopOnConnectHandler extends AbstractHandler implements IElementUpdater
{
    private static final Logger LOG = Logger.getLogger( InstrumentStopOnConnectHandler.class );

    private static final String STOP_LOGGER_ON_CONNECTION_LABEL = Messages.ApplicationActionBarAdvisor_STOP_LOGGER_ON_CONNECTION_LABEL;
    private static final String STOP_LOGGER_ON_CONNECTION_INFORMATION_LABEL = Messages.ApplicationActionBarAdvisor_STOP_LOGGER_ON_CONNECTION_INFORMATION_LABEL;
    private static final String COMMAND = "com.jalrivio.ruskin.rcp.command.instrument.stop";

    /**
     * The listener is registered once, when the class loads, and is never removed. Any change to
     * the stop-on-connect key, even one made outside this handler, refreshes the menu element.
     */
    static
    {
        // refresh the menu state whenever the stop-on-connect preference changes
        IEclipsePreferences.IPreferenceChangeListener listener = new IEclipsePreferences.IPreferenceChangeListener()
        {
            @Override
            public void preferenceChange( IEclipsePreferences.PreferenceChangeEvent event )
            {
                if( RBRPreferences.isSendStopOnConnectProperty( event.getKey()) )
                {
                    // The workbench may be unavailable while the preference changes, so failures
                    // are logged rather than thrown.
                    try
                    {
                        ICommandService service = PlatformUI.getWorkbench().getService( ICommandService.class );
                        service.refreshElements( COMMAND, null );
                    }
                    catch( Exception e )
                    {
                        LOG.error( e.getMessage(), e );
                    }
                }                
            }
        };

        RBRPreferences.addPreferenceListener( listener );
    }    

    @Override
    public Object execute( ExecutionEvent event ) throws ExecutionException
    {
        MessageBox dialog = new MessageBox( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL );

        dialog.setText( STOP_LOGGER_ON_CONNECTION_LABEL );
        dialog.setMessage( STOP_LOGGER_ON_CONNECTION_INFORMATION_LABEL );

        // OK turns the option on, and Cancel or closing the dialog turns it off. Cancel does not
        // keep the previous value.
        RBRPreferences.setSendStopOnConnect( dialog.open() == SWT.OK );

        ICommandService service = PlatformUI.getWorkbench().getService( ICommandService.class );
        // This asks the command service to call updateElement, so the check mark reflects the new
        // value.
        service.refreshElements( event.getCommand().getId(), null );

        return null;
    }

    @SuppressWarnings( "rawtypes" )
    @Override
    public void updateElement( UIElement element, Map parameters )
    {
        // The check state is read straight from the preference and is not stored in the handler.
        element.setChecked( RBRPreferences.isSendStopOnConnect() );
    }
}
