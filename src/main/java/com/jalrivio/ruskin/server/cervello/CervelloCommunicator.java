/*
 * Static entry points for changing the instrument serial number tied to the device. Each method
 * first saves the number to winch preferences. Then, only if the manager reports a connected
 * device, it posts an asynchronous event that PhysicalCervello handles by sending the command;
 * otherwise it shows an error dialog. Preferences are written even when the device is not
 * connected. The private singleton subscribes to not-connected events and serves as the event
 * source.
 */
package com.jalrivio.ruskin.server.cervello;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberDisassociateEvent;
import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberUpdateEvent;
import com.jalrivio.ruskin.common.events.winch.CervelloNotConnectedEvent;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.dialogs.ErrorDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class CervelloCommunicator {

    private static final Logger LOG = Logger.getLogger(CervelloCommunicator.class);

    private final EventManager eventManager = new EventManager();

    /**
     * Created when the class loads, so the subscription in the constructor is in place as soon as
     * any static member is used.
     */
    private static final CervelloCommunicator instance = new CervelloCommunicator();

    public static void updateSerialNumber(String serialNumber) {
        // Save in Winch preferences
        WinchPreferences.setCervelloInstrumentSerialNumber(Integer.parseInt(serialNumber));

        if (!connected()) {
            showError(Messages.DotOceanWinch_UNABLE_TO_UPDATE_SERIAL_NUMBER);

            return;
        }
        EventManager.async(new CervelloInstrumentSerialNumberUpdateEvent(instance, serialNumber));
    }

    public static void disassociateInstrument() {
        // Save in Winch preferences
        WinchPreferences.setCervelloInstrumentSerialNumber(0);

        if (!connected()) {
            showError(Messages.CervelloCommunicator_UNABLE_TO_DISASSOCIATE);

            return;
        }
        EventManager.async(new CervelloInstrumentSerialNumberDisassociateEvent(instance));
    }

    @Subscribe
    public void cervelloNotConnectedHandler(CervelloNotConnectedEvent e) {
        showError(Messages.CervelloCommunicator_ERROR_COMMUNICATING_WITH_CERVELLO);
    }

    private static boolean connected() {
        // check we are connected to the cervello
        if (RBRManager.getInstance().getCervello() != null && RBRManager.getInstance().getCervello().isConnected()) {
            return true;
        }
        return false;
    }

    private static void showError(String title) {
        LOG.error("We are not connected to the cervello.");

        // The dialog is built and opened on the UI thread, so this may be called from any thread.
        // Only the title differs between callers, while the message text is the same.
        Display.getDefault().asyncExec(() -> {
            ErrorDialog dialog = new ErrorDialog(title, String.format(Messages.DotOceanWinch_UNABLE_TO_UPDATE_SERIAL_NUMBER_MESSAGE));

            dialog.open();
        });
    }

    private CervelloCommunicator() {
        eventManager.resubscribe(this);
    }
}
