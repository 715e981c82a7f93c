/*
 * Represents the connected device as an instrument server. It uses a transport for connection
 * state and a command handler for request/reply exchanges over the port. The GPS downloader
 * queries entry ranges and rows through it. Serial number changes arrive as events posted by
 * CervelloCommunicator and are forwarded as commands. The isDownloading flag is state shared
 * between the downloader, which sets it, and the polling runnable, which reads it. Most protocol
 * lifecycle methods are empty, and shutdown unsubscribes from events before telling the transport
 * the instrument is gone.
 */
package com.jalrivio.ruskin.server.cervello;

import com.mysql.jdbc.StringUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberDisassociateEvent;
import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberUpdateEvent;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.transports.ITransport;

/**
 * Creates an instrument server for the Cervello over the given transport
 */
public class PhysicalCervello implements IProtocol, InstrumentServerModel {

    /**
     * Built with this object and released in shutdown through unsubscribe.
     */
    private EventManager eventManager = new EventManager(this);

    /**
     * The transport for communication
     */
    protected ITransport transport;
    private final CervelloCommandHandler commandHandler;

    private boolean isDownloading = false;

    public PhysicalCervello(ITransport _transport, IPortIO portIO) {
        this.transport = _transport;
        // The transport is linked back to this server before the command handler is created.
        transport.setAttachedServer(this);
        this.commandHandler = new CervelloCommandHandler(portIO);
    }

    public boolean sendDetectionCommand() {
        String response = commandHandler.detectionCommand();

        // The echo reply only has to contain "cervello" anywhere. A null reply, from a closed port
        // or a timeout, counts as not detected.
        if (response != null && response.contains("cervello")) {
            return true;
        } else {
            return false;
        }
    }

    @Subscribe
    public void handleDisassociateInstrument(CervelloInstrumentSerialNumberDisassociateEvent e) {
        commandHandler.disassociateInstrument();
    }

    public int getSerialNumber() {
        // The value is saved to preferences even when it is 0 because no usable reply came back.
        int response = extractSN(commandHandler.getSerialNumberCommand());
        WinchPreferences.setCervelloInstrumentSerialNumber(response);
        return response;
    }

    public String getGPSDbEntryRange(String timestamp) {
        return commandHandler.getGPSDbEntryRange(timestamp);
    }

    @Subscribe
    public void handleSetSerialNumberEvent(CervelloInstrumentSerialNumberUpdateEvent event) {
        commandHandler.setSerialNumberCommand(event.getSerialNumber());
    }

    public String getGPSDbEntry(int rowId) {
        return commandHandler.getGPSDbEntry(String.valueOf(rowId));
    }

    public String getGPSEntries(int startRowId, int endRowId) {
        return commandHandler.getGPSDbEntries(String.valueOf(startRowId), String.valueOf(endRowId));
    }

    @Override
    public String getInstrumentName() {
        return "cervello";
    }

    @Override
    public void initialise() {}

    @Override
    public boolean isConnected() {
        // Connection state comes from the transport alone. No command is sent to check it.
        return transport.isConnected();
    }

    public void setDownloading(boolean value) {
        this.isDownloading = value;
    }

    public boolean isDownloading() {
        return this.isDownloading;
    }

    @Override
    public void shutdown() {
        // Unsubscribing first stops serial number events from reaching a handler whose transport
        // is being disconnected.
        eventManager.unsubscribe(this);

        transport.instrumentDisconnected();
    }

    @Override
    public void initialize() throws InstrCommException {}

    @Override
    public void instrumentFound() throws InstrCommException {}

    @Override
    public void instrumentLost() {}

    /**
     * Tears down the user interface
     */
    @Override
    public void tearDownUI() {}

    /**
     * Gathers a serial number from an SSID.
     * ex: "RBR 123456" -> 123456
     * @param SSID the SSID response from the Cervello
     * @return the serial number, or 0 if none could be extracted
     */
    private int extractSN(String SSID) {
        //if response was null (conn. lost)
        if (SSID == null) {
            // 0 is the shared value for no serial number, matching what disassociation sends.
            return 0;
        }
        //extract away the fat
        SSID = SSID.replace("ssid=\"RBR ", "");
        // The prefix is stripped first and then any remaining quotes are removed, e.g. ssid="RBR
        // 123456" becomes 123456.
        SSID = SSID.replace("\"", "");

        if (StringUtils.isStrictlyNumeric(SSID)) {
            return Integer.parseInt(SSID);
        } else {
            return 0;
        }
    }
}
