/*
 * Polls a temperature bath over the socket managed by AbstractConnection and keeps its latest
 * state in a BathSample, which is always replaced whole and never edited in place. While
 * initializing is true, the background thread calls initialize, which reads the full device state,
 * chooses valve and backpressure targets, then writes settings. Afterwards each updateSample first
 * pushes any needed settings, then reads only temperature and duty cycle. Every query goes through
 * readReply, which matches the reply to the command sent. The public constructors start the
 * polling thread; the package-private one does not.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.data.tcal.BathRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * connecting to tcal's
 */
public class BathConnection extends AbstractConnection {

    /**
     * Backpressure is cleared once the temperature is within this distance of setPoint, e.g. 24.95
     * against a setpoint of 25.0 differs by 0.05.
     */
    private static final double BACK_PRESSURE_TOLERANCE = 0.1;

    private static final String COMMAND_T = "T";
    private static final String COMMAND_SET = "SET";
    private static final String COMMAND_F1 = "F1";
    private static final String COMMAND_F2 = "F2";
    private static final String COMMAND_F3 = "F3";
    private static final String COMMAND_F4 = "F4";
    private static final String COMMAND_SA = "SA";
    private static final String COMMAND_PO = "PO";

    private static final Logger LOG = Logger.getLogger(BathConnection.class);

    private static final String COMMAND_VALUE_SEPERATOR = ":";

    /**
     * A single query therefore reads at most four lines before readReply gives up.
     */
    private static final int MAX_LATE_REPLIES_TO_DISCARD = 3;

    /**
     * Readers get a copy through getSample; writers build a new BathSample and swap the reference.
     */
    private volatile BathSample sample = new BathSample();

    /**
     * NaN means no target has been given, in which case writeNecessarySettings adopts the setpoint
     * the device already reports.
     */
    private double setPoint = Double.NaN;

    /**
     * Value reported when F1 or F2 reads back exactly 1; any other reply reports the opposite.
     */
    private static final boolean HEATER = true; // Heater is on high by default.
    private static final boolean COOLER = true; // Cooler is enabled by default.

    /**
     * Targets, not readings: they are compared with the sample to decide whether F3 or F4 must be
     * written.
     */
    private boolean valve = false; // Valve is closed by default
    private boolean backpressure = false; // Backpressure is disabled by default

    /**
     * Constructor
     *
     * @param ip ip to connect on
     * @param port port to connect on
     * @param identifier id associated with this bath
     */
    public BathConnection(String ip, int port, String identifier) {
        super(ip, port, identifier);
        startUpdateTrigger();
    }

    public BathConnection(BathRecord record) {
        super(record.getIp(), record.getPort(), record.getIdentifier());
        startUpdateTrigger();
    }

    /**
     * Does not call startUpdateTrigger, so nothing polls the device until something else drives
     * it.
     */
    BathConnection(String ip, int port, String identifier, double setPoint) {
        super(ip, port, identifier);
        this.setPoint = setPoint;
    }

    /**
     * Replies reach here through readReply, so they contain a colon; e.g. "t: 24.73" becomes ":
     * 24.73" and parses to 24.73.
     */
    private double extractDoubleFromResponse(String response) {
        if (response == null || response.isEmpty()) {
            return Double.NaN;
        }

        final String trimmedResponse = trimResponse(response);

        return parseValueFromText(trimmedResponse);
    }

    /**
     * Matches on ip and port only, as equals does; the identifier is ignored.
     */
    public boolean isForRecord(BathRecord record) {
        if (record.getIp().equals(ip) && record.getPort() == port) {
            return true;
        }
        return false;
    }

    @Override
    protected void initialize(BufferedReader in, PrintWriter out) {
        // updateSample runs while initializing is still true, so it reads every setting and skips
        // writing. initializing turns false only if both calls succeed; an IOException is only
        // logged, so the thread retries initialize, which reopens the socket.
        try {
            // First populate sample, then complete initialization
            updateSample(in, out);
            completeInitialization(in, out); // This will write necessary settings
            LOG.debug(sample.toString());
            initializing = false;
            LOG.info("Connection initialization complete!");
        } catch (IOException e) {
            LOG.error(String.format("Failed to initialize connection: %s", e.getMessage()));
        }
    }

    public void setSetPoint(double setPoint) {
        this.setPoint = setPoint;
    }

    /**
     * Trim the reply of the tcal device as necessary
     *
     * @param response to trim
     * @return trimmed result
     */
    private static String trimResponse(String response) {
        // The colon is kept, but the number pattern skips it.
        return response.substring(response.indexOf(COMMAND_VALUE_SEPERATOR)).trim();
    }

    private void writeNecessarySettings(BufferedReader in, PrintWriter out) throws IOException {

        // Writes go into a copy, so the checks below compare against the unchanged sample until
        // the copy is published at the end.
        final BathSample bathState = new BathSample(sample);

        if (Double.isNaN(setPoint)) {
            setPoint = sample.getSetpoint();
        }

        // Essential that this is called BEFORE methods below
        if (Double.isFinite(setPoint) && sample.getSetpoint() != setPoint) {
            // Runs only when the target differs from the device's setpoint; the value is read back
            // so bathState holds what the device reports.
            write(COMMAND_SET, Double.toString(setPoint), out);
            bathState.setSetpoint(getSetPoint(in, out));
            bathState.setTime(System.currentTimeMillis());

            // If you have to cool, use backpressure.
            // If you have to heat and you are below 15C, turn off the solenoid valve.
            // If you have to heat and you are above 15C, turn on the solenoid valve.
            if (isBathCooling(bathState)) {
                // E.g. temperature 20 and setpoint 10 gives backpressure on with the valve closed;
                // 12 toward 30 gives both off; 20 toward 30 gives the valve open.
                backpressure = true;
                valve = false;
            } else if (isBathBelow15C(bathState)) {
                backpressure = false;
                valve = false;
            } else {
                backpressure = false;
                valve = true;
            }

        }

        // This is where backpressure drops state...
        if (isBathWithinSetpointTolerance(bathState)) {
            // Backpressure is only set when a new setpoint is written or at initialization, so
            // once cleared here it stays off.
            backpressure = false;
        }

        if (!sample.isHeaterOnHigh()) {
            // Heater high and cooler enabled are forced on each time the sample shows otherwise,
            // then read back.
            write(COMMAND_F1, "1", out);
            bathState.setHeaterOnHigh(isHeaterHigh(in, out));
            bathState.setTime(System.currentTimeMillis());
        }

        if (!sample.isCoolerEnabled()) {
            write(COMMAND_F2, "1", out);
            bathState.setCoolerEnabled(isCoolerEnabled(in, out));
            bathState.setTime(System.currentTimeMillis());
        }

        // F3 and F4 are written only when the sampled state differs from the target.
        if (sample.isExpansionValveOpen() != valve) {
            write(COMMAND_F3, valve ? "1" : "0", out);
            bathState.setExpansionValveOpen(isExpansionValveOpen(in, out));
            bathState.setTime(System.currentTimeMillis());
        }

        if (sample.isBackPressureEnabled() != backpressure) {
            write(COMMAND_F4, backpressure ? "1" : "0", out);
            bathState.setBackPressureEnabled(isBackPressureEnabled(in, out));
            bathState.setTime(System.currentTimeMillis());
        }

        synchronized (sample) {
            sample = bathState;
        }

    }

    @Override
    protected void updateSample(BufferedReader in, PrintWriter out) throws IOException {

        // Write settings and update sample

        if (!initializing) {
            // Skipped during initialization because completeInitialization writes the settings
            // after the first full read.
            writeNecessarySettings(in, out);
        }

        // Copying keeps the setpoint and flags, which are not re-read on regular polls.
        final BathSample newSample = new BathSample(sample);

        try {

            newSample.setTime(System.currentTimeMillis());
            newSample.setTemperature(getTemperature(in, out));
            newSample.setDutyCycle(getDutyCycle(in, out));

            // Only read the full device state while initializing, to keep regular polling short
            if (initializing) {
                newSample.setSetpoint(getSetPoint(in, out));
                newSample.setBackPressureEnabled(isBackPressureEnabled(in, out));
                newSample.setCoolerEnabled(isCoolerEnabled(in, out));
                newSample.setExpansionValveOpen(isExpansionValveOpen(in, out));
                newSample.setHeaterOnHigh(isHeaterHigh(in, out));
            }

            newSample.setTime(System.currentTimeMillis());

        } catch (IOException e) {
            // The partly filled sample is published before rethrowing; in the polling path the
            // caller then replaces it with an empty sample and closes the connection.
            LOG.error("Failed to update bath sample");
            newSample.setTime(System.currentTimeMillis());
            synchronized (sample) {
                sample = newSample;
            }
            throw e;
        }

        synchronized (sample) {
            sample = newSample;
        }

        LOG.trace(sample.toString());
    }

    private void completeInitialization(BufferedReader in, PrintWriter out) throws IOException {
        // Initial state of valves:
        if (sample.getTemperature() < 15.0 || sample.getTemperature() > setPoint) {
            // E.g. temperature 12 gives valve closed and backpressure on; 20 with a setpoint of 25
            // gives valve open. With a NaN setPoint only the 15 degree test can match.
            valve = false;
            backpressure = true;
        } else {
            valve = true;
            backpressure = false;
        }

        // Must definitely do this after the above, since #writeNecessarySettings uses the valve and backpressure fields.
        writeNecessarySettings(in, out);

    }

    private double getTemperature(BufferedReader in, PrintWriter out) throws IOException {
        return extractDoubleFromResponse(readReply(COMMAND_T, in, out));
    }

    private double getSetPoint(BufferedReader in, PrintWriter out) throws IOException {
        return extractDoubleFromResponse(readReply(COMMAND_SET, in, out));
    }

    private boolean isHeaterHigh(BufferedReader in, PrintWriter out) throws IOException {
        final double value = extractDoubleFromResponse(readReply(COMMAND_F1, in, out));

        // Only an exact 1.0 counts as on; NaN, 0 or any other number counts as off.
        if (Double.isFinite(value) && value == 1.0) {
            return HEATER;
        } else {
            return !HEATER;
        }
    }

    private boolean isBathBelow15C(BathSample bathState) {

        if (bathState.getTemperature() < 15.0) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isBathCooling(BathSample bathState) {
        // A NaN setPoint or temperature makes this false.
        if (bathState.getTemperature() > setPoint) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isBathWithinSetpointTolerance(BathSample bathState) {
        // NaN on either side makes this false, leaving backpressure unchanged.
        if (Math.abs(bathState.getTemperature() - setPoint) < BACK_PRESSURE_TOLERANCE) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isCoolerEnabled(BufferedReader in, PrintWriter out) throws IOException {
        final double value = extractDoubleFromResponse(readReply(COMMAND_F2, in, out));

        if (Double.isFinite(value) && value == 1.0) {
            return COOLER;
        } else {
            return !COOLER;
        }
    }

    private boolean isExpansionValveOpen(BufferedReader in, PrintWriter out) throws IOException {
        final double value = extractDoubleFromResponse(readReply(COMMAND_F3, in, out));

        if (Double.isFinite(value) && value == 1.0) {
            return true;
        } else {
            return false;
        }

    }

    private boolean isBackPressureEnabled(BufferedReader in, PrintWriter out) throws IOException {
        final double value = extractDoubleFromResponse(readReply(COMMAND_F4, in, out));

        if (Double.isFinite(value) && value == 1.0) {
            return true;
        } else {
            return false;
        }
    }

    private int getDutyCycle(BufferedReader in, PrintWriter out) throws IOException {
        final double value = extractDoubleFromResponse(readReply(COMMAND_PO, in, out));
        // -1 marks an unparsable reply; fractions are truncated, e.g. 42.7 becomes 42.
        return Double.isFinite(value) ? (int) value : -1;
    }

    private String readReply(String command, BufferedReader in, PrintWriter out) throws IOException {
        // Replies are matched case-insensitively, e.g. command "PO" expects a line starting "po:".
        // A line left from an earlier timed-out query, such as "t: 24.7", is skipped and the next
        // line read; after three skips an IOException is thrown.
        final String expectedPrefix = command.toLowerCase(Locale.ROOT) + ":";

        String response = read(command, in, out);
        int discarded = 0;

        while (!(response.strip().toLowerCase(Locale.ROOT).startsWith(expectedPrefix))) {
            if (discarded == MAX_LATE_REPLIES_TO_DISCARD) {
                throw new IOException(String.format("%s: replies are out of step, last reply %s", command, response));
            }

            LOG.warn(String.format("%s: discarding a late reply, %s", command, response));
            response = readResponse(in);
            discarded++;
        }
        return response;
    }

    public BathSample getSample() {
        // Returns a copy so callers cannot change the shared sample.
        synchronized (sample) {
            return new BathSample(sample);
        }
    }

    @Override
    protected void generateEmptySample() {
        // A new BathSample holds NaN temperature and setpoint, all flags false and duty cycle 0;
        // only the time is current.
        BathSample bs = new BathSample();
        bs.setTime(System.currentTimeMillis());
        synchronized (sample) {
            sample = bs;
        }
    }

}
