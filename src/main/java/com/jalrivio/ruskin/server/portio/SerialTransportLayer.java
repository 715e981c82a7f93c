/*
 * Opens a serial port from a port identifier at 115200 baud, 8 data bits, 1 stop bit and no
 * parity, keeps its input and output streams, and registers a listener that reads one byte from
 * the input stream on each data-available event. findSerialPorts lists the serial-type identifiers
 * that this constructor can be given. Any failure while opening is only logged, which leaves the
 * fields null. close then returns early on the null port; otherwise it removes the listener,
 * closes the port and closes both streams.
 */
package com.jalrivio.ruskin.server.portio;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

public class SerialTransportLayer extends TransportLayer {
    private static final Logger LOG = Logger.getLogger(SerialTransportLayer.class);
    
    /**
     * Milliseconds passed to CommPortIdentifier.open as the time to wait for the port to become
     * available.
     */
    private static final int OPEN_TIMEOUT = 2000;
    private SerialPort serialPort;
    private InputStream input;
    private OutputStream output;

    public SerialTransportLayer(CommPortIdentifier cpi) {
        try {
            // Every exception and error raised here, including a failed cast, reaches the
            // Throwable catch below, so the constructor never throws and serialPort can remain
            // null.
            RXTXPort port = (RXTXPort) cpi.open("Ruskin", OPEN_TIMEOUT);
            if (port instanceof SerialPort) {
                serialPort = SerialPort.class.cast(port);
                serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                input = serialPort.getInputStream(); 
                output = serialPort.getOutputStream();
                // The listener field is declared further down, but instance initializers run
                // before the constructor body, so it is already set here.
                serialPort.addEventListener(serialPortEventHandler);
                serialPort.notifyOnDataAvailable(true);
            }
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public static final List<CommPortIdentifier> findSerialPorts() {
        List<CommPortIdentifier> ports = new ArrayList<>();
        Enumeration possiblePorts = CommPortIdentifier.getPortIdentifiers();
        while (possiblePorts.hasMoreElements()) {
            CommPortIdentifier cpi = (CommPortIdentifier) possiblePorts.nextElement();
            // Skips identifiers whose type is not serial, so only ports this class can open are
            // returned.
            if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                ports.add(cpi);
            }
        }
        return ports;
    }
    private final SerialPortEventListener serialPortEventHandler = evt -> {
        if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
        try {
            input.read();
        } catch (Exception e1) {
            LOG.error(e1.getMessage(), e1);
        }
    }
    };

    @Override
    public void close() throws Exception {
        // Null when opening failed or the port was not a SerialPort, so there is nothing to
        // release.
        if (serialPort == null) {
            return;
        }
        // The listener is removed before the port and streams close, so the handler no longer
        // reads from a stream that is being shut down.
        serialPort.removeEventListener();
        serialPort.close();

        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
    }
}
