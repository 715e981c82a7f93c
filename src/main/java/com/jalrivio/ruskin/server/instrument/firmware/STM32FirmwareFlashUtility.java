/*
 * Flashes a firmware image onto an instrument over a serial port using the stm32flash library.
 * flash() first closes the instrument's transport and waits for its I/O to close. It then opens
 * the port through jSerialComm and runs FirmwareUpdater through nested serial, transport-provider
 * and BSL wrappers. Afterwards it closes the port, probes the instrument with an id command, and
 * restores the port's availability by changing its blacklist flag. While flashing, the library's
 * progress and stage text go to the inner listener. The listener maps stage messages to
 * UpdateState values through stateMap and posts status events. The blacklist flag is kept both on
 * the transport and in RBRPreferences.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.data.FirmwareData;
import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.stm32flash.ApplicationProperties;
import com.jalrivio.stm32flash.FirmwareUpdater;
import com.jalrivio.stm32flash.bsl.BslCommandException;
import com.jalrivio.stm32flash.bsl.BslProvider;
import com.jalrivio.stm32flash.bsl.flash.VerificationException;
import com.jalrivio.stm32flash.transport.SerialTransport;
import com.jalrivio.stm32flash.transport.SerialTransportProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.PortUnreachableException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * A utility class that flashes firmware onto L2 RBR instruments over a serial port.
 */
public class STM32FirmwareFlashUtility extends FirmwareUpdateUtility {

    /**
     * Stage identified by the STM32Flash library.
     */
    private enum Stage {

        ERASE("Erasing memory..."),
        READ("Reading memory..."),
        RESET("Rebooting device"),
        EXTENDED_WRITE("Writing blocks to memory..."),
        VERIFY("Verifying written firmware..."),
        WRITE("Writing to memory..."),
        UNKNOWN("");


        /**
         * Matches exact stage text. Unmatched text returns UNKNOWN, which has no stateMap entry,
         * so the status is left unchanged.
         */
        public static Stage getStage(final String message) {
            for (final Stage stage : Stage.values()) {
                if (stage.getMessage().equals(message)) {
                    return stage;
                }
            }
            return UNKNOWN;
        }

        private String message;


        Stage(final String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

    }

    /**
     * An <code>ProgressListener</code> implementation used to update the UI for a flashing event.
     */
    private class FirmwareUpdateDialogProgressListener implements ProgressListener {

        /**
         * The last percentage that was logged, used to suppress repeated log lines.
         */
        private int currentProgress;

        @Override
        public void updateProgress(double progress, Optional<String> stage) {
            // Progress arrives as a fraction and is scaled to a whole percent, so 0.456 becomes
            // 45.
            STM32FirmwareFlashUtility.super.updateProgress((int) (progress * 100));
            // Logs only when the integer percentage changes, giving at most one line per percent.
            if (LOG.isInfoEnabled() && currentProgress != getProgress()) {
                LOG.info(String.format("%s (%d%%)", stage.orElse(""), getProgress()));
                currentProgress = getProgress();
            }

            // Status and events change only when the stage text differs from the previous one. A
            // missing stage counts as DASH, and an unknown stage keeps the current state through
            // getOrDefault.
            if (!(stage.orElse(DASH).equals(utilityStage))) {
                utilityStage = stage.orElse(DASH);
                updateStatus(stateMap.getOrDefault(Stage.getStage(utilityStage), state));
                new EventManager().post(new FirmwareUpdateStatusEvent(this, state));

                if (state.equals(UpdateState.INITIALISING) && !state.equals(UpdateState.ERASING)) {
                    updateStatus(UpdateState.INITIALISING);
                }
            }
        }
    }

    private static final Logger LOG = Logger.getLogger(STM32FirmwareFlashUtility.class);
    private static final String RBR_ID_COMMAND = "id\r";
    /**
     * WRITE and EXTENDED_WRITE both map to WRITING, and READ and VERIFY both map to VERIFY.
     * UNKNOWN is deliberately absent.
     */
    private static final Map<Stage, String> stateMap = new EnumMap<>(Stage.class);
    private static final int IO_TIMEOUT = 10000;
    private static final int POLLING_TIME = 50;
    private static final String CRLF = "\r\n";
    /**
     * An en dash, not a hyphen. It stands for a missing stage, and because utilityStage starts as
     * an empty string, a first update with no stage still counts as a change.
     */
    private static final String DASH = "–";
    /**
     * Prepended by getPortName on Windows, so COM12 becomes \\.\COM12.
     */
    private static final String WINDOWS_COM_PORT_PREFIX = "\\\\.\\";

    static {
        stateMap.put(Stage.ERASE, UpdateState.ERASING);
        stateMap.put(Stage.WRITE, UpdateState.WRITING);
        stateMap.put(Stage.EXTENDED_WRITE, UpdateState.WRITING);
        stateMap.put(Stage.READ, UpdateState.VERIFY);
        stateMap.put(Stage.VERIFY, UpdateState.VERIFY);
        stateMap.put(Stage.RESET, UpdateState.RESET);
    }

    private ICoreInstrument instrument;
    private ITransport transport;
    private String comPortName;
    /**
     * The most recent stage text seen by the progress listener.
     */
    private String utilityStage = "";

    /**
     * When true, writeCommand pauses 50 ms between the command text and CRLF.
     */
    private boolean slowCommand = false;

    FirmwareUpdateDialogProgressListener progressListener = new FirmwareUpdateDialogProgressListener();

    protected STM32FirmwareFlashUtility(final ITransport transport, final FirmwareImage firmwareImage) {
        super(firmwareImage);
        this.transport = transport;
        this.comPortName = this.transport.getName();
        checkFirmwareValidity(firmwareImage);
    }

    protected STM32FirmwareFlashUtility(final ICoreInstrument instrument, final FirmwareImage firmwareImage) {
        super(firmwareImage);
        this.instrument = instrument;
        this.transport = this.instrument.getTransport();
        this.comPortName = transport.getName();
        checkFirmwareValidity(firmwareImage);
    }

    /**
     * Rejects a null image and any image whose total byte count across all FirmwareData blocks is
     * not a multiple of 4. For example, blocks of 6 and 10 bytes (16 total) pass, while 6 and 9
     * bytes (15 total) fail.
     */
    private static void checkFirmwareValidity(final FirmwareImage firmwareImage) {
        if (firmwareImage == null) {
            throw new IllegalArgumentException(Messages.FirmwareUpdateUtility_INVALID_FIRMWARE_NULL);
        }

        final List<? extends FirmwareData> data = firmwareImage.getFirmware();
        int dataLength = 0;
        for (final FirmwareData d : data) {
            dataLength += d.getData().length;
        }
        if ((dataLength % 4) != 0) {
            throw new IllegalArgumentException(Messages.FirmwareUpdateUtility_INVALID_FIRMWARE_MULTIPLE);
        }
    }

    @Override
    public void flash() throws InterruptedException, IOException {
        updateStatus(UpdateState.RUNNING);

        // The instrument's transport must release the port before jSerialComm can open it;
        // waitForPortRelease throws if it never does.
        if (transport != null) {
            transport.close();
            waitForPortRelease();
        }

        updateStatus(UpdateState.INITIALISING);
        SerialPort port;
        try {
            port = SerialPort.getCommPort(getPortName());
        } catch (SerialPortInvalidPortException e) { //Port might have dropped out, been taken, or otherwise be unavailable
            throw new IOException("Port not available: " + getPortName(), e);
        }
        // openPort returning false is reported as the port being held elsewhere, naming the
        // instrument when one was supplied.
        if (!port.openPort()) {
            String errorMessage;
            if (instrument == null) {
                errorMessage = String.format("The port %s is still being controlled by an unnamed device.", getPortName());
            } else {
                errorMessage = String.format("The port %s is still being controlled by %s, S/N: %s", getPortName(), instrument.getDescription().getModel(),
                        instrument.getSerialID());
            }
            LOG.error(errorMessage);
            throw new IOException(errorMessage);
        }

        try {
            try {
                flashFirmwareOnPort(port);
            } finally {
                updateStatus(UpdateState.RESET);

                Thread.sleep(POLLING_TIME);

                port.closePort();
            }

            if (!respondsToRbrCommands()) {
                UserNotification.infoWithConfirmation(Messages.STM32FirmwareFlashUtility_INSTRUMENT_REQUIRES_POWER_CYCLE,
                        Messages.STM32FirmwareFlashUtility_INSTRUMENT_POWER_CYCLE_DESCRIPTION);
            }

            reconnectToInstrument();
        } catch (final IOException e) {
            setPortBlacklisted(true);

            if (e instanceof PortUnreachableException) {
                if (!respondsToRbrCommands()) {
                    throw e;
                } else {
                    setPortBlacklisted(false);
                }
            }
            UserNotification.infoWithConfirmation(Messages.STM32FirmwareFlashUtility_COMMUNICATION_FAILURE,
                    Messages.STM32FirmwareFlashUtility_FIRMWARE_UPDATE_LOSS_OF_COMMUNICATION);
        }
    }

    private void flashFirmwareOnPort(SerialPort port) throws IOException {
        // The resources close in reverse order, from the updater down to the serial transport,
        // after reboot has been sent.
        try (SerialTransport serialTransport = new SerialTransport(port);
             SerialTransportProvider serialTransportProvider = new SerialTransportProvider(serialTransport);
             BslProvider bslProvider = new BslProvider(serialTransportProvider);
             FirmwareUpdater updater = new FirmwareUpdater(bslProvider);) {
            updater.addProgressListener(progressListener);
            updater.flash(getFirmwareImage());
            updateStatus(UpdateState.RESET);
            updater.reboot(port);
        } catch (BslCommandException e) {
            // Only BSL errors flagged as system failures become PortUnreachableException, which
            // flash() handles separately from other I/O errors.
            if (requiresSystemRestart(e)) {
                setPortBlacklisted(true);
                throw new PortUnreachableException(Messages.STM32FirmwareFlashUtility_INFO_POWER_CYCLE_INSTRUMENT);
            } else {
                throw new IOException(e.getMessage(), e);
            }
        } catch (VerificationException e) {
            // FAILED is set before wrapping, so the listener's later states do not hide the
            // verification error.
            updateStatus(UpdateState.FAILED);
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getFlashUtilityString() throws InterruptedException, IOException {
        final Optional<String> version = ApplicationProperties.getVersion();

        if (version.isEmpty()) {
            return "L2Flash = v0X000";
        }

        // Keeps the version text before the first hyphen, so "1.4.2-SNAPSHOT" becomes "L2Flash =
        // v1.4.2".
        return "L2Flash = v" + version.get().split("-")[0];
    }

    private String getPortName() {
        if (RuntimeOptions.isWindows()) {
            return WINDOWS_COM_PORT_PREFIX + comPortName;
        } else {
            return comPortName;
        }
    }

    /**
     * Shuts down any instrument, then sets the blacklist flag and clears it, leaving the port
     * unblacklisted in both the transport and preferences.
     */
    private void reconnectToInstrument() {
        if (instrument != null) {
            instrument.shutdown();
        }
        setPortBlacklisted(true);
        setPortBlacklisted(false);
    }

    private boolean requiresSystemRestart(BslCommandException e) {
        return e.getError().isSystemFailure();
    }

    private boolean respondsToIdCommand(final SerialPort port) {
        // Pending input is discarded and the port is set to 115200 baud, 8 data bits, no parity,
        // one stop bit before "id\r" is sent as ISO-8859-1.
        try (InputStream in = port.getInputStream(); OutputStream out = port.getOutputStream();) {
            out.flush();
            in.skip(in.available());
            setupPortForRuskinConnection(port);
            out.write(RBR_ID_COMMAND.getBytes(StandardCharsets.ISO_8859_1));
            // The reply is polled for up to IO_TIMEOUT, and more than 20 available bytes counts as
            // a reply. The port is always closed in finally.
            final long deadline = System.currentTimeMillis() + IO_TIMEOUT;
            while (in.available() <= 20 && System.currentTimeMillis() < deadline) {
                Thread.sleep(POLLING_TIME);
            }
            return in.available() > 20;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still observe the interruption.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            port.closePort();
        }
    }

    /**
     * Returns false if the port name is invalid or the port cannot be opened; otherwise
     * respondsToIdCommand takes ownership of the open port and closes it.
     */
    private boolean respondsToRbrCommands() {
        SerialPort port;
        try {
            port = SerialPort.getCommPort(getPortName());
            // Port exists and is valid
        } catch (SerialPortInvalidPortException e) { //dropped out, been taken, or otherwise be unavailable
            return false;
        }
        if (!port.openPort()) {
            return false;
        }
        return respondsToIdCommand(port);
    }

    /**
     * Preferences are keyed by the bare port name, without the Windows prefix.
     */
    private void setPortBlacklisted(final boolean blacklisted) {
        if (transport != null) {
            transport.setBlackListed(blacklisted);
        }
        RBRPreferences.setIsPortBlacklisted(comPortName, blacklisted);
    }

    private void setupPortForRuskinConnection(final SerialPort port) {
        port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
    }

    /**
     * Polls 200 times at 50 ms intervals, so it waits up to about 10 s for the transport's port
     * I/O to be null or closed.
     */
    private void waitForPortRelease() throws InterruptedException, IOException {
        for (int i = 0; i < 200; i++) {
            if ((transport.getPortIO() == null) || transport.getPortIO().isClosed()) {
                return;
            }
            Thread.sleep(POLLING_TIME);
        }
        throw new IOException(String.format("The port %s is still being controlled by an unnamed device.", getPortName()));
    }

    /**
     * Sends the command, an optional 50 ms pause and then CRLF. It reads only bytes already
     * available at that moment, without waiting. If the text read lacks expectedReponse, it calls
     * itself again with the same arguments.
     */
    private void writeCommand(OutputStream out, InputStream in, String command, String expectedReponse) throws IOException, InterruptedException {
        LOG.debug(command);
        out.write(command.getBytes(StandardCharsets.UTF_8));
        if (slowCommand == true) {
            Thread.sleep(50);
        }
        out.write(CRLF.getBytes(StandardCharsets.UTF_8));

        byte[] response = new byte[0];
        if (in.available() >= 1) {
            response = in.readNBytes(in.available());
        }
        if (!new String(response, StandardCharsets.UTF_8).contains(expectedReponse)) {
            writeCommand(out, in, command, expectedReponse);
        }
    }

}
