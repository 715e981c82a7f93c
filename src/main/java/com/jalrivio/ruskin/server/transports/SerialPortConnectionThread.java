/*
 * Opens the serial port for an RS232Transport on a background daemon thread. While the port is in
 * use it retries every 2 s; on any other I/O error it gives up. Each outcome goes through the
 * callback. On success it stores the opened port I/O in the transport and calls portOpened, which
 * starts the instrument search.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortInUseException;

import java.io.IOException;
import java.lang.ref.WeakReference;

class SerialPortConnectionThread extends Thread {
    /**
     * A weak reference so this thread does not keep the transport alive. If the transport is
     * collected, get() returns null, and the NullPointerException caught below ends the thread
     * silently.
     */
    private final WeakReference<RS232Transport> rs232Transport;
    private final ISearchStateUpdate callback;
    private volatile boolean stop;

    SerialPortConnectionThread(RS232Transport rs232Transport, ISearchStateUpdate callback) {
        super("SerialPortConnectionThread");
        setDaemon(true); // Don't keep the JVM alive for this thread.
        this.rs232Transport = new WeakReference<>(rs232Transport);
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.openningPort();

        try {
            while (true) {
                // Checked before each attempt, so shutdown() stops the retries between opens.
                if (stop) {
                    return; // shutdown() has been called
                }

                try {
                    rs232Transport.get().portIO = SerialPortIO.openSerialPort(rs232Transport.get());
                    callback.portOpened();
                    return; // Success

                } catch (IOException e) {
                    // Serial port is occupied; try connecting to serial port again
                    if (e.getCause() instanceof SerialPortInUseException) {
                        callback.portUnavailable();
                        // An interrupt from shutdown() breaks this sleep, and the
                        // InterruptedException caught outside the loop ends run().
                        Thread.sleep(2000);

                    } else {
                        callback.portConnectionError();
                        return; // Failed to connect
                    }
                }
            }

        } catch (InterruptedException | NullPointerException ignore) {

        }
    }

    public void shutdown() {
        stop = true;
        interrupt();

        try {
            // Waits at most 1 s, so an open that is still blocked can outlive this call.
            join(1000);
        } catch (InterruptedException ignore) {
        }
    }

}
