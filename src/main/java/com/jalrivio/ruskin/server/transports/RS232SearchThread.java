package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.NullCheck;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentDetector;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Polls one serial port about once a second until stopped, detecting an instrument and reporting
 * state changes through the callback; sweeps are skipped while an instrument is held or a session
 * owns the port.
 */
class RS232SearchThread extends Thread {

    private static final Logger LOG = Logger.getLogger(RS232SearchThread.class);
    private static final String ASN_INSTRUMENT = "(ASN)";
    /**
     * How many consecutive sweeps with no instrument answering before assuming the instrument is
     * stuck in passthrough and needs recovery. Higher when no instrument has been seen yet: see
     * {@link #shouldAttemptPassthroughRecovery}.
     */
    private static final int CONNECTED_PORT_PROBE_SWEEPS = 2;
    /**
     * With 2 versus 5, a port that has seen an instrument tries passthrough recovery every second
     * silent sweep, an empty port only every fifth.
     */
    private static final int EMPTY_PORT_PROBE_SWEEPS = 5;
    private final RS232Transport rs232Transport;
    private final InstrumentDetector searchClass;
    private IProtocol physicalInstrument;
    private final ISearchStateUpdate callback;
    private String searchType;
    /**
     * Volatile because requestStop sets it from another thread while run reads it.
     */
    private volatile boolean stopping = false;
    /**
     * Bauds the open port refused; skipped on later sweeps and cleared only when the port is
     * reopened.
     */
    private final List<Integer> unsupportedBauds = new ArrayList<>();

    /** Consecutive sweeps with no instrument answering. */
    private int silentSweeps = 0;

    /** An instrument has answered this port at least once. */
    private boolean instrumentPreviouslyConnected = false;

    /**
     * True once the underlying port has stopped responding and we are reopening it on each sweep.
     */
    private boolean portDead = false;

    RS232SearchThread(RS232Transport rs232Transport, InstrumentDetector searchClass, ISearchStateUpdate callback) {
        super("RS232SearchThread " + rs232Transport.getName());
        this.callback = callback;
        NullCheck.check(rs232Transport, "transport cannot be null");
        NullCheck.check(searchClass, "searchClass cannot be null");
        this.rs232Transport = rs232Transport;
        this.searchClass = searchClass;
    }

    private void detectInstrument() throws IOException, RBRIllegalArgumentException {

        // Once an instrument is held, no further probing happens here; removeInstrument clears it
        // so the search resumes.
        if (physicalInstrument != null) {
            return;
        }

        // Probing bauds now would change the baud under the session that owns the port.
        if (isTransportHeldBySession()) {
            return;
        }

        searchType = RBRPreferences.getTranportDeviceType(rs232Transport.getName());

        LOG.debug("(re)Starting RS232SearchThread for " + rs232Transport.getName());

        //check to see if the instrument is connected
        boolean instrumentFound = isInstrumentConnected();
        // Reported before the outcome is known, so the status drops back to enabled or disabled
        // before connected may follow.
        callback.unavailable();

        if (instrumentFound) {
            if (physicalInstrument == null) {
                LOG.info(String.format("Found instrument at %d baud [%s]", rs232Transport.getBaud(),
                        rs232Transport.getName()));

                physicalInstrument = searchClass.getDetectedInstrument();

                // Detection can succeed while the detector yields no instrument; then nothing is
                // reported and the next sweep tries again.
                if (physicalInstrument != null) {
                    markInstrumentConnected();
                    physicalInstrument.initialise();
                    // The transport must hold the instrument before connected fires, since that
                    // callback reads its name and otherwise re-enables the port.
                    rs232Transport.instrumentConnected(physicalInstrument);
                    callback.connected();
                }
            }
        } else if (physicalInstrument != null) {
            physicalInstrument = null;
            callback.disconnected();
        }
    }

    /**
     * Search depending on the device type.
     *
     * @return true if a device was found
     */
    private boolean isInstrumentConnected() throws IOException, RBRIllegalArgumentException {

        boolean instrumentFound;

        // Device type comes from the per-port preference read on each sweep, so a changed setting
        // applies on the next sweep.
        switch (DeviceType.getDeviceType(searchType)) {

            case ASN:
                instrumentFound = searchAsnDevice();
                break;

            case WIFI:
                instrumentFound = searchWifiDevice();
                break;

            case PA10:
                instrumentFound = searchPA10Sensor();
                break;

            default:
                instrumentFound = searchDevice(); //serial or RS485
                break;

        }

        return instrumentFound;
    }

    /**
     * A passthrough session or an in-flight command owns this port, so the loop must not sweep
     * bauds on it.
     */
    private boolean isTransportHeldBySession() {
        // A port with no registered service counts as free.
        return TransportServiceManager.get(rs232Transport)
                .map(service -> service.hasActivePassthroughSession()
                        || service.getState() == TransportState.BUSY)
                .orElse(false);
    }

    void markInstrumentConnected() {
        instrumentPreviouslyConnected = true;
    }

    boolean readInstrumentNameDetails(String rtnString) {
        return searchClass.parseInsturmentDetails(rtnString);
    }

    public void removeInstrument() {
        physicalInstrument = null;
        silentSweeps = 0;
        callback.disconnected();
    }

    void requestStop() {
        // Logged at error level so exits show up even with reduced logging.
        LOG.error("Search loop exit requested for " + rs232Transport.getName());
        stopping = true;
        interrupt();

        // A thread joining itself would wait out the full timeout, so the join is skipped when
        // stopping from inside the loop.
        if (Thread.currentThread() != this) {
            try {
                // Waits at most 500 ms; the caller may go on while the thread is still finishing a
                // detection.
                join(500);
            } catch (InterruptedException e) {
                this.interrupt();
            }
        }
    }

    @Override
    public final void run() {
        try {
            while (!stopping && !isInterrupted()) {
                sweepForInstrument();
                // An interrupt during this sleep ends the loop through the catch below.
                sleep(1000); //Don't hammer the port too much
            }
        } catch (InterruptedException e) {
            callback.disconnected();
            // Restores the interrupt flag that catching InterruptedException cleared.
            this.interrupt();
        }
    }

    private void sweepForInstrument() {
        try {
            detectInstrument();
        } catch (Exception e) {
            // Any failure drops the held instrument so the next sweep detects from scratch.
            physicalInstrument = null;
            // Errors on a blacklisted port are expected and are not logged as errors.
            if (rs232Transport.isBlacklisted) {
                callback.unavailable();
            } else {
                LOG.error("error while searching for instrument: " + e.getMessage(), e);
                callback.disconnected();
            }
        }
    }

    private boolean searchAsnDevice() throws IOException {
        rs232Transport.setBaud(19200);

        if (searchClass.detectASN()) {
            LOG.info(String.format("Found ASN instrument at %s  baud [%s]", rs232Transport.getBaud(),
                    rs232Transport.getName()));
            return true;
        }
        return false;
    }

    private boolean searchDevice() {

        // An ASN instrument is never swept with the generic baud probes.
        if (physicalInstrument != null && physicalInstrument.getInstrumentName().contains(ASN_INSTRUMENT)) {
            // dont do search with ASN instrument for other products
            return false;
        }

        return sweepBauds(DeviceType.RS485.equals(DeviceType.getDeviceType(searchType)));
    }

    /**
     * Decides whether a sweep that found nothing justifies re-probing for an instrument stuck in
     * passthrough mode. Counts consecutive <em>silent</em> sweeps rather than instrument absence,
     * which also covers the time before {@link #instrumentPreviouslyConnected} is set.
     */
    boolean shouldAttemptPassthroughRecovery() {
        // Counts one silent sweep; the counter resets when the threshold is reached or an
        // instrument is detected.
        silentSweeps++;
        int probeThreshold = instrumentPreviouslyConnected
                ? CONNECTED_PORT_PROBE_SWEEPS : EMPTY_PORT_PROBE_SWEEPS;
        if (silentSweeps < probeThreshold) {
            return false;
        }
        silentSweeps = 0;
        return true;
    }

    /**
     * @return {@code true} if an instrument was detected on one of the bauds
     */
    boolean sweepBauds(final boolean isRS485) {
        // While the port is dead each sweep only tries to reopen it and probes no bauds until that
        // succeeds.
        if (portDead && !reopenDeadPort()) {
            return false;
        }

        final List<Integer> refusedBauds = new ArrayList<>();
        final List<Integer> refusedBeforeAccepted = new ArrayList<>();
        boolean baudAccepted = false;

        for (int baud : BaudUtility.INTERROGATION_ORDER) {
            if (unsupportedBauds.contains(baud)) {
                continue;
            }

            try {
                rs232Transport.setBaud(baud);
                // Proves the port still accepts baud changes, so earlier refusals really are baud
                // specific.
                baudAccepted = true; //Port successfully changed baud!

                // Refusals are only written off once a later baud is accepted; refusals after the
                // last accepted baud stay untested.
                refusedBeforeAccepted.addAll(refusedBauds);
                refusedBauds.clear();

                LOG.debug("Trying baud rate: " + baud + " on port: " + rs232Transport.getName());
                if (searchClass.detect(isRS485)) {
                    LOG.info("Instrument detected at baud rate: " + baud);
                    silentSweeps = 0;
                    strikeOff(refusedBeforeAccepted);
                    return true;
                }

            } catch (IOException e) {
                // The port refused this baud... so try the next baud!
                refusedBauds.add(baud);
            } catch (Exception e) {
                // Other errors do not mark the baud unsupported; the next baud is tried.
                LOG.error("Issue connecting to instrument: " + e.getMessage());
            }
        }

        // Only reached when at least one baud was tried and every one was refused.
        if (!baudAccepted && !refusedBauds.isEmpty()) {
            // Every baud was refused: the port has likely died. Do not write the bauds off as
            // unsupported; reopen the port instead.
            reopenDeadPort();
            return false;
        }

        strikeOff(refusedBeforeAccepted);

        if (shouldAttemptPassthroughRecovery() && recoverFromStuckPassthrough(isRS485)) {
            return true;
        }

        return false;
    }

    private boolean recoverFromStuckPassthrough(boolean isRS485) {
        try {
            // Escape and re-detection run at 115200 regardless of the bauds swept before.
            rs232Transport.setBaud(115200);
            if (!searchClass.escapePassthrough() || !searchClass.detect(isRS485)) {
                return false;
            }
            LOG.info("Instrument recovered from stuck passthrough mode on port: " + rs232Transport.getName());
            return true;
        } catch (Exception e) {
            LOG.error("Issue recovering instrument from passthrough: " + e.getMessage());
            return false;
        }
    }

    /**
     * Drop and re-open the serial port.
     *
     * @return {@code true} once the port is open again and baud probing can continue
     */
    private boolean reopenDeadPort() {
        try {
            rs232Transport.reopenPort();
        } catch (IOException e) {
            // Warns only on the first failure so repeated reopen attempts do not flood the log.
            if (!portDead) {
                LOG.warn(String.format("Port %s stopped responding (%s); re-opening it on each sweep",
                        rs232Transport.getName(), e.getMessage()));
                portDead = true;
            }
            return false;
        }

        // Baud refusals were taken against the old handle and say nothing about the reopened one
        unsupportedBauds.clear();

        if (portDead) {
            LOG.info(String.format("Port %s re-opened", rs232Transport.getName()));
            portDead = false;
        }
        return true;
    }

    private boolean searchPA10Sensor() throws IOException {
        rs232Transport.setBaud(115200);

        if (searchClass.detectPA10()) {
            LOG.info(String.format("Found PA10 sensor at %s  baud [%s]", rs232Transport.getBaud(),
                    rs232Transport.getName()));
            return true;
        }
        return false;
    }

    private boolean searchWifiDevice() throws IOException {
        rs232Transport.setBaud(115200);

        if (searchClass.detectWifi()) {
            LOG.info("Found wifi module at  " + rs232Transport.getBaud() + " baud [" + rs232Transport.getName() + "]");
            return true;
        } else {
            // Falls back to 9600 when nothing answers at 115200.
            rs232Transport.setBaud(9600);

            if (searchClass.detectWifi()) {
                LOG.info("Found wifi module at  " + rs232Transport.getBaud() + " baud [" + rs232Transport.getName() + "]");
                return true;
            }
        }

        // Leaves the port at 19200 whenever no wifi module was found.
        rs232Transport.setBaud(19200);
        return false;
    }

    private void strikeOff(List<Integer> refusedBauds) {
        for (int baud : refusedBauds) {
            LOG.info(String.format("Unsupported baud rate %d on port %s... won't try again. ", baud,
                    rs232Transport.getName()));
            unsupportedBauds.add(baud);
        }
    }
}
