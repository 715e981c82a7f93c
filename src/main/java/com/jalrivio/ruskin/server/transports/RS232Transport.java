/*
 * Manages one serial port as a transport. enable() starts a connection thread that opens the port,
 * and the port-opened event then starts a search thread that probes for an instrument. Both
 * threads report through the one shared callback below, which turns their events into transport
 * status and the cached connected flag. disable(), close() and blacklisting undo this by stopping
 * the search thread, stopping the connection thread and closing the port I/O. The search thread
 * sets the instrument field through instrumentConnected; disconnects and disable() clear it.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortDescriptor;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortInUseException;
import com.jalrivio.ruskin.server.portio.SerialPortNotFoundException;
import com.jalrivio.ruskin.server.portio.SerialPortProvider;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentDetector;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RS232Transport extends AbstractTransport {

    private static final Logger LOG = Logger.getLogger(RS232Transport.class);

    private final SerialPortDescriptor portDescriptor;
    private RS232SearchThread searchThread;
    private SerialPortConnectionThread connectToPortThread;
    private InstrumentServerModel instrumentDetector;
    /**
     * Volatile because the callback writes it from the connection and search threads, while
     * isConnected() may read it from any other thread.
     */
    private volatile boolean connected = false; // Cached state of whether or not device is connected

    /**
     * Shared by SerialPortConnectionThread and RS232SearchThread, so these methods run on those
     * threads, not on the caller of enable().
     */
    private final ISearchStateUpdate callback = new ISearchStateUpdate() {

        @Override
        public void connected() {
            // Set optimistically, then reverted below when no named instrument has been attached
            // through instrumentConnected.
            connected = true;
            if (instrument != null && instrument.getInstrumentName() != null) {

                setStatus(TransportEnum.CONNECTED, instrument.getInstrumentName());
                // If the port was blacklisted while the search ran, a newly found instrument is
                // dropped at once.
                if (isBlacklisted()) {
                    disable();
                }
            } else {
                connected = false;
                // When the transport is already enabled, enable() only logs and returns.
                enable();
            }
        }

        @Override
        public void disconnected() {
            connected = false;
            setStatus(TransportEnum.UNABLETOCONNECT);
        }

        @Override
        public void openningPort() {
            setStatus(TransportEnum.CONNECTING);
        }

        @Override
        public void portConnectionError() {
            setStatus(TransportEnum.UNABLETOCONNECT);
        }

        @Override
        public void portOpened() {
            // Sets the flag directly rather than calling enable(), which would start a second
            // connection thread through showInstrument().
            isEnabled = true;
            setStatus(TransportEnum.ENABLED);

            // Latency is applied before the search thread starts, so its first probes already use
            // the configured value.
            initializeRFLatency();
            startSearchingForInstrument();
        }

        @Override
        public void portUnavailable() {
            if (isBlacklisted) {
                setStatus(TransportEnum.DISABLED);
            } else {
                setStatus(TransportEnum.PORTINUSE);
            }
        }

        /**
         * Instrument is marked as unavailable, so update our current status accordingly.
         */
        @Override
        public void unavailable() {
            // The search thread calls this after each probe and before it reports a found
            // instrument, so the status sits at ENABLED (or DISABLED) while probing.
            connected = false;
            if (isBlacklisted) {
                setStatus(TransportEnum.DISABLED);
            } else {
                setStatus(TransportEnum.ENABLED);
            }
        }

        private void initializeRFLatency() {
            getPortIO().setRFLatency(RBRPreferences.getRFLatency(getName()));
        }

    };

    public RS232Transport(SerialPortDescriptor portDescriptor) {
        this.portDescriptor = portDescriptor;
        // Read once from preferences here; later changes arrive through setBlackListed.
        this.isBlacklisted = readBlacklistingProperty();
    }

    @Override
    public void close() {
        // The search is stopped first so no probe uses the port while the instrument shuts down.
        // Any exception is only logged, and it skips the steps after it: if shutdown() throws, the
        // port is not closed.
        try {
            stopSearchingForInstrument();
            if (getInstrument() != null) {
                if (getInstrument() instanceof ICoreInstrument
                        && ((ICoreInstrument) getInstrument()).getServer() != null) {
                    ((ICoreInstrument) getInstrument()).getServer().instrumentLost();
                }
                if (getInstrument() != null) {
                    getInstrument().shutdown();
                }
            }
            if (getPortIO() != null) {
                getPortIO().close();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void disable() {
        // Calling this when the transport is not enabled only logs a warning.
        if (!isEnabled) {
            LOG.warn("Attempt to unregister the port " + getName() + " which was not registered before");
            return;
        }
        isEnabled = false;
        // Stops both threads and closes the port before the instrument is shut down.
        hideInstrument();
        if (instrument != null) {
            instrument.shutdown();
        }
        instrument = null;
    }

    @Override
    public void enable() {
        // Enabling a blacklisted port is silently ignored.
        if (!isBlacklisted) {
            if (isEnabled) {
                LOG.error("The port " + getName() + " was already registered");
                return;
            }
            isEnabled = true;
            showInstrument();
        }
    }

    @Override
    public void enableTemporaryConnection() {
        try {
            // Opens the port on the calling thread with no connection or search thread. If the
            // port is in use it waits 2 s and returns with portIO unchanged; other I/O errors are
            // swallowed.
            portIO = SerialPortIO.openSerialPort(this);
        } catch (IOException e) {
            // wait briefly if the serial port is occupied.
            if (e.getCause() instanceof SerialPortInUseException) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public int getBaud() {
        synchronized (portIO) {
            // The cast assumes the port I/O was opened as a SerialPortIO.
            return ((SerialPortIO) portIO).getBaud();
        }
    }

    public SerialPortDescriptor getPortDescriptor() {
        return portDescriptor;
    }

    @Override
    public long getLastHeardFrom() {
        return portIO.getLastHeardFrom();
    }

    @Override
    public long getLastSpokenTo() {
        return portIO.getLastSpokenTo();
    }

    @Override
    public String getName() {
        return portDescriptor.getName();
    }

    @Override
    public IPortIO getPortIO() {
        return portIO;
    }

    private boolean hideInstrument() {
        stopSearchingForInstrument();
        stopConnectingToPort();
        if (instrumentDetector != null) {
            instrumentDetector.instrumentLost();
        }
        return true;
    }

    @Override
    public void instrumentConnected(IProtocol instrument) {
        this.instrument = instrument;
    }

    @Override
    public void instrumentDisconnected() {
        // Does nothing when no search thread is active.
        if (searchThread != null) {
            searchThread.removeInstrument();
            // If the port has vanished from the enumerator, the whole transport is disabled.
            // Otherwise only the instrument is cleared and the search keeps running.
            if (isDeviceDisconnected()) {
                disable(); // This will stop the search
            } else {
                instrument = null; // Just reset the instrument
            }
        }
    }

    @Override
    public final boolean isBlacklisted() {
        return isBlacklisted;
    }

    @Override
    public boolean isConnected() {
        return connected; // Return cached state
    }

    private boolean isDeviceDisconnected() {
        try {
            // Called only for its exception: SerialPortNotFoundException means the port is no
            // longer present.
            SerialPortProvider.getEnumerator().getPortByName(getName());
            return false;
        } catch (SerialPortNotFoundException e) {
            return true;
        }
    }

    private boolean readBlacklistingProperty() {
        return RBRPreferences.isPortBlacklisted(getName());
    }

    @Override
    public boolean readInstrumentNameDetails(String rtnString) {
        // Details are parsed by the search thread's detector, so this returns false when no search
        // is running.
        if (searchThread == null) {
            LOG.error("searchThread was not active");
            return false;
        }
        return searchThread.readInstrumentNameDetails(rtnString);
    }

    /**
     * Called by the search thread when every baud was refused and the port appears to have stopped
     * responding.
     */
    public void reopenPort() throws IOException {
        ((SerialPortIO) portIO).reopen();
    }

    @Override
    public void setAttachedServer(InstrumentServerModel instrument) {
        this.instrumentDetector = instrument;
    }

    @Override
    public void setBaud(int baud) throws IOException {
        ((SerialPortIO) portIO).setBaud(baud);
        LOG.trace("Set baud to " + baud);
        try {
            // Each baud change costs 50 ms, so probing 8 bauds spends at least 400 ms in these
            // pauses alone.
            Thread.sleep(50);
            // pause to allow the bauds to be set.
        } catch (InterruptedException ignore) {
            // Restoring the interrupt flag lets the search thread's loop see a stop request that
            // arrived during the pause.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void setBlackListed(boolean isBlacklisted) {
        // Only a real change of state does anything, so repeating the same value leaves the status
        // untouched.
        if (this.isBlacklisted != isBlacklisted) {
            this.isBlacklisted = isBlacklisted;
            if (this.isBlacklisted && isEnabled) {
                disable();
                setStatus(TransportEnum.DISABLED);
            } else {
                enable();
                setStatus(TransportEnum.ENABLED);
            }
        }
    }

    /**
     * Initiate everything required to re-connect to this Serial port.
     */
    private boolean showInstrument() {
        // Only the connection thread starts here; the search starts later from the callback's
        // portOpened().
        startConnectingToPort();
        return true;
    }

    private void startConnectingToPort() {
        if (connectToPortThread != null) {
            LOG.error("connect the serial port thread already started");
        }
        // Replaces the stored reference, so stopConnectingToPort only ever shuts down the latest
        // thread.
        connectToPortThread = new SerialPortConnectionThread(this, callback);
        connectToPortThread.start();
    }

    @Override
    public boolean supportsVariableBaud() {
        return true; // Serial ports always support variable baud
    }

    /**
     * Start a thread that searches for instruments on this serial port.
     */
    public void startSearchingForInstrument() {
        if (searchThread != null) {
            LOG.error("attempt to start the  search for a second time");
        }
        // Each search thread gets a fresh detector bound to this transport, so no detection state
        // carries over between searches.
        searchThread = new RS232SearchThread(this, new RBRInstrumentDetector(this), callback);
        searchThread.start();

    }

    /**
     * Stop connecting to this serial port and close it
     */
    private void stopConnectingToPort() {
        // shutdown() waits up to 1 s for the thread to finish its current attempt.
        if (connectToPortThread != null) {
            connectToPortThread.shutdown();
            connectToPortThread = null;
        }

        // Closes any port the connection thread had already opened before it was stopped.
        if (portIO != null) { // If connectToPortThread doesn't have a valid port IO while
            // interrrupting,
            // leaves the port open. Hence this.
            portIO.close();
        }

    }

    /**
     * Stop searching for instruments on this serial port
     */
    public void stopSearchingForInstrument() {
        if (searchThread != null) {
            // requestStop() interrupts the thread and waits up to 500 ms. Clearing the reference
            // lets a later start create a new thread instead of logging a duplicate.
            searchThread.requestStop();
            searchThread = null;
        }
    }

}
