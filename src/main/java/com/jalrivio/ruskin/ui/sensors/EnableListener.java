/*
 * Handles clicks on the L2 logger's enable or disable button, either stopping logging directly or
 * resetting the data format and writing settings to the instrument. The selection handler picks
 * the path, and writeSettingsToLogger snapshots the instrument's logging state before running
 * WriteSettingsAndEnableLoggerThread under a busy cursor. That runnable writes the description,
 * toggles logging against the snapshot when it is the enable button, and then notifies listeners
 * and posts a stream-status event. The instrument's writing-parameters flag brackets the whole
 * write, and failures are logged and shown in an information dialog.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentStreamStatusChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * @brief Listens to events in the L2 configuration tab.
 */
public class EnableListener implements SelectionListener
{
    private static final Logger LOG = Logger.getLogger(EnableListener.class);
    /**
     * Localised strings used by popupDialog as the dialog title and as the first part of the body,
     * ahead of the exception message.
     */
    private static final String L2EnableListener_6 = Messages.L2EnableListener_6;
    private static final String LoggerEnableLister_EnableFailed = Messages.L2EnableListener_EnableFailed;

    /*** Instrument. */
    protected ClientL2Model instrument = null;

    /*** Is logger enabled or disabled. */
    private InstrumentState  loggingstate;

    /*** Enable or disable. */
    protected boolean        enable    = false;

    /**
     * @param p_part
     * @param parent
     * @param p_initalInstrument
     *            The initial instrument.
     * @param p_enable
     *            true when it is the enable button else false
     */
    public EnableListener(FormEditor p_part,
            Composite parent,
            ClientL2Model p_initalInstrument,
            boolean p_enable)
    {
        // The editor part and parent composite are not kept; only the instrument and the button
        // kind are stored, and these decide which branch widgetSelected takes.
        this.instrument = p_initalInstrument;
        this.enable = p_enable;
    }

    /**
     * @param e Reason
     */
    protected void popupDialog(Exception e)
    {
        // Uses the default display's active shell, so it must run on the UI thread; the runnable's
        // catch block reaches it through asyncExec for that reason.
        MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                L2EnableListener_6,
                LoggerEnableLister_EnableFailed + "\n\n" + e.getMessage());
    }

    /**
     * Default selection, such as pressing Enter, is ignored; only widgetSelected acts.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {}

    public void widgetSelected(SelectionEvent p_e)
    {
        try
        {
            InstrumentState state = this.instrument.getInstrumentState();
            // The enable button acts as a stop when logging is already on. Every other case goes
            // through the settings write: the disable button in any state, or the enable button
            // while logging is off.
            if (this.enable && state.isEnabled())
            {
                this.instrument.setLoggingEnabled(false);
            }
            else
            {
                // The data format is reset to NONE before the write, so the new settings go out
                // with that format.
                this.instrument.setNewDataFormat(L2DataFormat.NONE);
                writeSettingsToLogger();
            }
        }
        catch (RBRFatalException exc)
        {
            // All three catch blocks log the message and show it in the same dialog, so a failure
            // never leaves the handler.
            LOG.error("Problem: " + exc.getMessage());
            popupDialog(exc);
        }
        catch (RBRErrorException exc)
        {
            LOG.error("Problem: " + exc.getMessage());
            popupDialog(exc);
        }
        catch (Exception exc)
        {
            popupDialog(exc);
            LOG.error("Problem: " + exc.getMessage());
        }
    }

    /**
     * Writes setup page parameters to L2.
     * 
     */
    public void writeSettingsToLogger()
    {
        try
        {
            // The flag is set before the state snapshot and cleared in each catch here, so a
            // failure before the runnable starts does not leave it set.
            this.instrument.setIsWritingParameters(true);
            // Snapshot read before the write. run() sets logging to the opposite of this, so an
            // enable click with logging off leads to setLoggingEnabled(true).
            this.loggingstate = this.instrument.getInstrumentState();
            LOG.info("Writing settings to instrument");
            // BusyIndicator.showWhile runs the runnable synchronously on the calling thread while
            // showing a busy cursor, so this returns only after the write finishes.
            BusyIndicator.showWhile(Display.getDefault(), new WriteSettingsAndEnableLoggerThread());
        }
        catch (RBRFatalException exc1)
        {
            LOG.error("Problem: " + exc1.getMessage());
            this.instrument.setIsWritingParameters(false);
            popupDialog(exc1);
        }
        catch (Exception exc)
        {
            this.instrument.setIsWritingParameters(false);
            popupDialog(exc);

            LOG.error("Problem: " + exc.getMessage());
        }
    }

    /**
     * @brief Writes parameters into L2.
     */
    private class WriteSettingsAndEnableLoggerThread implements Runnable
    {
        private final Logger LOG = Logger.getLogger(WriteSettingsAndEnableLoggerThread.class);

        public void run()
        {
            try
            {
                this.LOG.info("Writing stuff");
                EnableListener.this.instrument.setIsWritingParameters(true);
                // Logging is toggled only when the description write reports success and this is
                // the enable listener; the disable path only writes settings.
                if ((EnableListener.this.instrument.writeDescriptionToLogger())
                        && (EnableListener.this.enable))
                {
                    EnableListener.this.instrument.setLoggingEnabled(!EnableListener.this.loggingstate
                            .isEnabled());
                }
                // The flag is cleared before listeners and the event bus are told, so they observe
                // the write as finished.
                EnableListener.this.instrument.setIsWritingParameters(false);
                EnableListener.this.instrument.notifyInstrumentChangeListeners(
                        InstrumentOperation.START_STOP_CHANGE, true);
                new EventManager().post(new InstrumentStreamStatusChangedEvent(
                        this,
                        EnableListener.this.instrument.getSerialID(),
                        EnableListener.this.instrument.isStreamingEnabled()));
                this.LOG.info("FINISHED writing stuff");
            }
            catch (Exception e)
            {
                // The dialog is queued with asyncExec rather than opened inside the runnable.
                Display.getDefault().asyncExec(() -> popupDialog(e));

                this.LOG.error("Problem: " + e.getMessage());
            }
            // Runs after both the success path and the catch, so the flag is reset even when the
            // write throws.
            EnableListener.this.instrument.setIsWritingParameters(false);
        }
    }
}
