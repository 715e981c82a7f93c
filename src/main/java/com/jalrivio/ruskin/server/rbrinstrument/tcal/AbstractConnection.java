package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.Log4JLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Base for socket connections to temperature calibration devices, polled by a
 * background thread.
 */
public abstract class AbstractConnection {

    private static final Logger SERIAL_LOG = Log4JLogger.getSerialLogger();
    private static final Logger LOG = Logger.getLogger(AbstractConnection.class);

    private static final char CARRIAGE_RETURN = (char) 13;

    /*
     * Timeout used for connecting and for reads on the socket.
     */
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Matches the first signed decimal such as "-12.5", "3." or "7"; a leading "." is not matched,
     * so ".5" parses as 5.
     */
    protected static final Pattern PATTERN = Pattern.compile("-?\\d+\\.?\\d*");

    protected final String ip;
    protected final int port;
    protected final String identifier;

    protected volatile Socket socket;
    protected volatile PrintWriter out;
    protected volatile BufferedReader in;

    protected SampleUpdateTrigger updateTrigger;

    /**
     * Starts true so the poller's first pass opens and initializes the socket; closeConnection
     * sets it back to true so any failure leads to a full re-initialize.
     */
    protected volatile boolean initializing = true;
    /**
     * Once set, closeConnection skips its two-second pause so stop() returns promptly.
     */
    private volatile boolean terminating = false;

    /**
     * Constructs a new connection - to be used by subclasses
     * @param ip ip of the socket to connect to
     * @param port port of the socket to connect to
     * @param identifier an identifier associated with this. Used when creating
     * threads
     */
    public AbstractConnection(String ip, int port, String identifier) {
        this.ip = ip;
        this.port = port;
        this.identifier = identifier;
    }

    /**
     * To be called by subclasses, to start monitoring
     */
    protected void startUpdateTrigger() {
        // Each call creates and starts a new thread; a second call would leave the first one
        // polling with no handle to stop it.
        updateTrigger = new SampleUpdateTrigger();
        updateTrigger.start();
    }

    /**
     * SampleUpdateTrigger - triggers the device to update its sample until stopped...
     */
    private class SampleUpdateTrigger extends Thread {

        private volatile boolean allowedToRun = true;

        public SampleUpdateTrigger() {
            super(AbstractConnection.this.identifier);
        }

        @Override
        public void run() {
            while (allowedToRun) {
                try {
                    // Read on every pass, because closeConnection can reset it from the catch
                    // below or from update().
                    if (AbstractConnection.this.initializing) {
                        AbstractConnection.this.initialize();
                    } else {
                        AbstractConnection.this.update();
                    }
                } catch (Exception e) {
                    // Catch all exceptions to prevent silently dying
                    LOG.error(String.format("Unexpected error monitoring %s: %s", AbstractConnection.this.identifier, e.getMessage()), e);
                    // Any unexpected error blanks the sample and forces a reconnect on the next
                    // pass rather than ending the thread.
                    AbstractConnection.this.generateEmptySample();
                    AbstractConnection.this.closeConnection();
                }
                // Checked again so a stop during initialize or update does not wait through
                // another sleep.
                if (!allowedToRun) {
                    break;
                }
                try {
                    // Poll interval of about two seconds between passes, plus up to two more after
                    // any close while not terminating.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Runs on exit however the loop ends, so the socket never outlives the thread.
            AbstractConnection.this.closeConnection();
            LOG.info(String.format("No longer monitoring - %s", AbstractConnection.this.identifier));
        }

        public void stopRunning() {
            allowedToRun = false;
        }

    }

    /**
     * Define this method to generate a sample with empty values (false, NaN,
     * values) and some valid time-based value (like the time in the field).
     */
    protected abstract void generateEmptySample();

    /** Initialize the connection, populate any fields that are needed, set ready-fields to true etc
     * <br><br>
     * Only called when initializing is true.
     */
    void initialize() {
        openConnection();
        // Read the volatile fields once, so a concurrent close cannot null them between the check
        // and the call.
        BufferedReader currentIn = in;
        PrintWriter currentOut = out;
        if (isConnectionOpen() && currentIn != null && currentOut != null) {
            LOG.info("Initializing connection... ");
            initialize(currentIn, currentOut);
        } else {
            // Generate empty sample, so that we know something is wrong
            // instead of continually using stale data...
            generateEmptySample();
        }
    }

    /**
     * Define this method to perform any initialization
     * @param in BufferedReader to read with
     * @param out Printwriter to write with
     */
    protected abstract void initialize(BufferedReader in, PrintWriter out);

    private void openConnection() {

        // Any previous socket is dropped first, which also sets initializing back to true.
        closeConnection();

        try {

            LOG.info("Opening socket...");
            // Must perform relevant initialization
            // afterwards, otherwise isConnectionOpen will always be false, even if just created.
            Socket newSocket = new Socket();
            newSocket.setSoTimeout(SOCKET_TIMEOUT);
            newSocket.setKeepAlive(true);
            newSocket.setTcpNoDelay(true);
            newSocket.connect(new InetSocketAddress(ip, port), SOCKET_TIMEOUT);
            // Fields are published only after connect succeeds, so isConnectionOpen never sees a
            // socket that is still connecting.
            socket = newSocket;
            // Auto-flush is on, but read and write still flush explicitly because they use write
            // rather than println.
            out = new PrintWriter(newSocket.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));

            LOG.info(String.format("Opened socket - %s", identifier));

        } catch (IOException e) {
            LOG.error(String.format("Failed to open connection: %s", e.getMessage()));
            // Clears anything partly assigned and waits before the next attempt.
            closeConnection();
        }

    }

    private void closeConnection() {

        Socket socketToClose = socket;
        // Fields are cleared before closing so other code sees the connection as gone even if
        // close throws.
        socket = null;
        in = null;
        out = null;

        // should set state for initialization.
        initializing = true;

        if (socketToClose == null || socketToClose.isClosed()) {
            return;
        }

        try {
            LOG.info("Closing socket...");
            socketToClose.close();
            LOG.info(String.format("Closed socket - %s", identifier));
        } catch (IOException e) {
            LOG.error(String.format("Failed to close connection: %s", e.getMessage()));
        } finally {
            // Give the device time to close before reconnecting
            if (!terminating) {
                // Skipped while stopping so stop() and the thread's exit are not delayed.
                waitForSocketCloseToFinish();
            }
        }

    }

    private void waitForSocketCloseToFinish() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isConnectionOpen() {
        Socket currentSocket = socket;
        if (currentSocket == null || !currentSocket.isConnected() || currentSocket.isClosed()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Stops this.
     */
    public void stop() {
        LOG.info(String.format("Stop connection - %s", identifier));
        terminating = true;
        if (updateTrigger != null) {
            updateTrigger.stopRunning();
            // Interrupting cuts short the poll sleep or a pending wait so the thread sees
            // allowedToRun without a full cycle.
            updateTrigger.interrupt(); // Make sure updateTrigger's wait stuff (i.e. Thread.sleep(...)) are interrupted
        }
        closeConnection();
    }

    private void update() {
        BufferedReader currentIn = in;
        PrintWriter currentOut = out;
        if (isConnectionOpen() && currentIn != null && currentOut != null) {
            try {
                updateSample(currentIn, currentOut);
            } catch (IOException e) {
                LOG.error("Failed to get complete sample: " + e.getMessage());

                // empty and close...
                generateEmptySample();
                closeConnection();
            }
        } else {
            // A half-open or missing connection is reset so the next pass initializes again.
            closeConnection();
        }
    }

    /**
     * Define this method to update the device's representation of its sample
     * @param in BufferedReader to read with
     * @param out Printwriter to write with
     * @throws IOException If any communication problems arise.
     */
    protected abstract void updateSample(BufferedReader in, PrintWriter out) throws IOException;

    /**
     * Attempt to read from the socket
     * @param command Command associated with the request
     * @param in BufferedReader to read with
     * @param out Printwriter to write with
     * @return response read from the socket
     * @throws IOException - If writing fails, or no response is received
     */
    protected String read(String command, BufferedReader in, PrintWriter out) throws IOException {

        // Commands end with a carriage return only, with no line feed.
        final String completeCommand = command + CARRIAGE_RETURN;

        out.write(completeCommand);
        out.flush();

        // PrintWriter swallows IO errors, so checkError is the only way to learn that the write
        // failed.
        if (out.checkError()) {
            throw new IOException(String.format("Failed to write command: %s", command));
        }

        traceSerial(completeCommand);

        return readResponse(in);
    }

    /**
     * @param in BufferedReader to read with
     * @return String response
     * @throws IOException timed out, or failed
     */
    protected String readResponse(BufferedReader in) throws IOException {
        // Blocks for up to SOCKET_TIMEOUT (5 s); a timeout or end of stream becomes an IOException
        // that makes the caller reconnect.
        String response = in.readLine();
        // A blank line counts as a failure, like end of stream.
        if (response == null || response.isBlank()) {
            throw new IOException("No response");
        }

        traceSerial(response);
        return response;
    }

    protected void reconnect() {
        // Reset connection, the update trigger will reopen it
        closeConnection();
    }

    protected void write(String command, String value, PrintWriter out) throws IOException {
        final String completeCommand = String.format("%s = %s", command, value);
        out.write(completeCommand + CARRIAGE_RETURN);
        out.flush();
        if (out.checkError()) {
            throw new IOException(String.format("Failed to write command: %s", command));
        }

        traceSerial(completeCommand);
    }

    private static void traceSerial(String message) {
        if (SERIAL_LOG != null) {
            SERIAL_LOG.info(message);
        }
    }

    @Override
    public int hashCode() {
        // Based on ip and port only, to match equals.
        return Objects.hash(ip, port);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // A bath and another connection type on the same address are never equal.
        if (obj.getClass() != getClass()) {
            return false;
        }

        if (super.equals(obj)) {
            return true;
        }

        final AbstractConnection other = (AbstractConnection) obj;

        // The identifier is ignored, so two connections to the same ip and port are equal.
        if (ip.equals(other.ip) && port == other.port) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Parse the first number in a give String.
     *
     * @return The parsed value, or NaN if no numbers can be found.
     */
    protected static double parseValueFromText(String textToParse) {
        try {
            // A null text raises NullPointerException here, which is not caught.
            Matcher m = PATTERN.matcher(textToParse); // get a matcher object

            if (m.find()) {
                // Fails only if the matched text is just "-", for example "-x"; that case is
                // logged and gives NaN.
                return Double.parseDouble(m.group());
            } else {
                LOG.error(String.format("Failed to parse value from response: (%s). Returning NaN", textToParse));
            }

        } catch (NumberFormatException e) {
            LOG.error(e.getMessage());
        }

        return Double.NaN;

    }

}
