/*
 * Flashes a firmware image over the MCUboot Simple Management Protocol. The constructor records
 * the transport names RBRManager currently knows. flash() then picks the port to use: on macOS
 * this is the configured port; elsewhere it is the first transport name that was not in that
 * recorded list. It disables that transport in RBRManager, connects at 230400 baud with retries,
 * runs the SMP update with progress reported to a listener, and in finally disconnects and
 * re-enables the transport. Because the recorded list is the baseline, any port that appears
 * before construction is never treated as new.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.zephyr.smp.SimpleManagementProtocol;
import com.jalrivio.firmware.zephyr.transport.Transport;
import com.jalrivio.ruskin.common.os.OsUtils;
import com.jalrivio.ruskin.server.common.RBRManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

public class McuBootFirmwareFlashUtility extends FirmwareUpdateUtility {

    private static final Logger LOG = Logger.getLogger(McuBootFirmwareFlashUtility.class);

    /**
     * Milliseconds. This bounds both the search for a new port and the connection retry loop, so
     * each phase can wait about 3 s.
     */
    private static final int MAXIMUM_WAIT_FOR_PORT = 3000;
    private static final int BAUDRATE = 230400;
    private final String port;
    private final byte[] firmwareImageData;
    /**
     * Transport names present at construction. getMcuBootTransport subtracts these from the
     * current names to find a newly exposed port.
     */
    private final List<String> originalTransports;

    /**
     * Constructor that takes in a firmware image and the port that it must flash.
     *
     * @param firmwareImageData the binary image to update
     * @param port              the port that is going to be flashed
     */
    public McuBootFirmwareFlashUtility(byte[] firmwareImageData, String port) {
        this.port = Objects.requireNonNull(port, "port cannot be null");
        // The image is copied, so later changes to the caller's array do not alter what is
        // flashed.
        this.firmwareImageData = firmwareImageData.clone();
        this.originalTransports = Collections.unmodifiableList(Arrays.asList(RBRManager.getInstance().getTransportNames()));
    }

    @Override
    public void flash() throws InterruptedException, IOException {

        Transport transport = null;
        String mcuBootPort = null;
        try {
            mcuBootPort = getMcuBootTransport();

            // The transport stays disabled in RBRManager for the whole update and is re-enabled in
            // finally, whether the update succeeds or fails.
            RBRManager.disableTransport(mcuBootPort);
            transport = connectWithRetry(mcuBootPort, MAXIMUM_WAIT_FOR_PORT);
            SimpleManagementProtocol smp = new SimpleManagementProtocol(transport);
            smp.addProgressListener(new FirmwareUpdateProgressListener(this));
            smp.update(firmwareImageData);
        } catch (ExecutionException e) {
            throw new IOException("Unable to flash instrument, no MCUboot port was identified: " + e.getMessage());
        } catch (IOException e) {
            // The message reports the configured port and baud rate, even when the failing port
            // was a newly exposed one.
            throw new IOException(String.format("The port [%s:%d] is unable to be connected to", port, BAUDRATE));
        } finally {
            // Disconnect errors are swallowed so that enableTransport below still runs.
            try {
                Optional.ofNullable(transport).ifPresent(Transport::disconnect);
            } catch (Exception e) {
                // Ignore and continue - attempted, but port may not be open
            }
            // Runs only if a port was resolved; if the port search threw, there is nothing to
            // re-enable.
            Optional.ofNullable(mcuBootPort).ifPresent(RBRManager::enableTransport);
        }
    }

    @Override
    public String getFlashUtilityString() throws InterruptedException, IOException {
        throw new UnsupportedOperationException("Not a required call for MCUboot updates");
    }


    /**
     * Creates a fresh Transport every 100 ms until maxWaitMillis elapses. With 3000 ms and instant
     * failures, that is roughly 30 attempts. If no attempt ever runs, the exception carries no
     * cause.
     */
    private Transport connectWithRetry(String mcuBootPort, int maxWaitMillis) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        IOException lastException = null;

        while (System.currentTimeMillis() - startTime < maxWaitMillis) {
            try {
                Transport transport = new Transport(mcuBootPort);
                transport.connect(BAUDRATE);
                LOG.debug(String.format("Successfully connected to port %s after %d ms",
                        mcuBootPort, System.currentTimeMillis() - startTime));
                return transport;
            } catch (IOException e) {
                lastException = e;
                LOG.debug(String.format("Connection attempt failed, retrying... (%s)", e.getMessage()));
                Thread.sleep(100); // Short delay before retry
            }
        }

        String errorMessage = String.format("Failed to connect to port %s after %d ms", mcuBootPort, maxWaitMillis);
        if (lastException != null) {
            throw new IOException(errorMessage + ": " + lastException.getMessage(), lastException);
        } else {
            throw new IOException(errorMessage);
        }
    }


    /**
     * Polls the transport names every 100 ms on a separate thread while the caller blocks in
     * get(). For example, a baseline of [A, B] and current names of [A, B, C] yield C. After 3000
     * ms with nothing new, it falls back to the configured port.
     */
    private String getMcuBootTransport() throws InterruptedException, ExecutionException {
        if (!isMcuBootExposedOnNewPort()) {
            return this.port;
        }
        Callable<String> callable = () -> {
            long start = System.currentTimeMillis();
            do {
                List<String> addedTransports = new ArrayList<>(Arrays.asList(RBRManager.getInstance().getTransportNames()));
                LOG.debug("Found ports: " + addedTransports);
                addedTransports.removeAll(originalTransports);
                if (!addedTransports.isEmpty()) {
                    String mcuBootPort = addedTransports.get(0);
                    // The new port is disabled as soon as it is found, before flash() disables it
                    // again.
                    RBRManager.disableTransport(mcuBootPort);
                    return addedTransports.get(0);
                }
                Thread.sleep(100);
            } while (System.currentTimeMillis() - start < MAXIMUM_WAIT_FOR_PORT);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Secondary port did not expose - attempting flash over original port %s", this.port));
            }
            return this.port;

        };

        FutureTask<String> futureTask = new FutureTask<>(callable);
        Thread taskThread = new Thread(futureTask);
        taskThread.start();

        // Any exception thrown inside the task reaches the caller wrapped in ExecutionException.
        return futureTask.get();
    }


    private boolean isMcuBootExposedOnNewPort() {
        // On macOS the original port is used for flashing
        return !OsUtils.isMac();
    }
}
