package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import org.apache.log4j.Logger;

/**
 * Models the states and transition of the instrument.
 * 
 * class representing the Finite State Machine of an instrument.
 * <p>
 * Whilst the time stored for the instrument has not reached the start time, the state remains <code>beforeLoggingState</code>.
 * <p>
 * When the time stored for the instrument reaches the start time, the state changes to <code>duringLoggingState</code>.
 * <p>
 * When the time reaches the logging end time, then the state changes to <code>afterLoggingState</code>.
 */
public class FSMLoggerModel extends Thread {

    /** The Logger for this class. */
    private static final Logger LOG = Logger.getLogger(FSMLoggerModel.class);

    /** number of failures allowed to occur when requesting a streamed sample. */
    private static final int FAILURETHRESHOLD = 2;

    /**
     * reference to the ServerLoggerModel for this Logger.
     */
    private final L1ServerModel model;

    /**
     * Only one of model and mlmModel is non-null, depending on which constructor was used. run()
     * chooses its loop by checking mlmModel.
     */
    private final MLMServerModel mlmModel;

    /**
     * the state before the instrument logging period.
     */
    private final FSMState beforeLoggingState = new FSMBeforeLoggingState(this);

    /**
     * the state during the instrument logging period.
     */
    private final FSMState duringLoggingState = new FSMDuringLoggingState(this);

    /**
     * the state after the instrument logging period.
     */
    private final FSMState afterLoggingState = new FSMAfterLoggingState(this);

    /**
     * the state that the instrument is Currently in.
     */
    private FSMState state = beforeLoggingState;

    /**
     * Updated by the state objects on every changeState call. It describes the instrument status,
     * not which FSM state object is current.
     */
    private RBRInstrumentState rbrState;

    /**
     * the calculated offset in time to the logger: accepts errors between the time on the logger and the time as reported by
     * the system clock. This is subtracted off system time to make sure comparisons between times are accurate even
     * if time on the logger and host system are not synchronous.
     */
    private long timeoffset;

    /**
     * whether the FSM is currently enabled - data will be logged only if true.
     */
    private volatile boolean enabled = false;

    /**
     * Volatile because shutdown() is called from another thread. The loops check it once per
     * one-second tick.
     */
    private volatile boolean stopping = false;

    /**
     * Consecutive failed streaming reads. The instrument is treated as lost once this reaches
     * FAILURETHRESHOLD.
     */
    private int failurecount = 0;

    /**
     * Host time in ms of the last successful streaming read. 0 means no check yet; it is reset on
     * failure and while commands are being sent.
     */
    private long lastcheckedstreamingbuffer;

    private long timeSinceLastHeardFrom;

    private long timeSinceLastSpokenTo;

    /**
     * Extra ms of grace added to the sampling period before the buffer is checked. It is set to
     * 10000 after the instrument has been spoken to, and cleared on the next check.
     */
    private long extratime = 0;

    private int timeUntilSleep;

    /**
     * constructor: takes the logger model as argument.
     * 
     * @param model the logger model
     */
    public FSMLoggerModel(L1ServerModel model) {
        // Logger-only constructor. mlmModel stays null, so run() goes to runFSM.
        super("Logger FSM");
        this.model = model;
        mlmModel = null;
    }

    /**
     * MLM-only constructor. model stays null, so methods that use model, such as changeState,
     * would throw NullPointerException on this instance.
     */
    public FSMLoggerModel(MLMServerModel model) {
        super("MLM FSM");
        mlmModel = model;
        this.model = null;
    }

    /**
     * changes the state of the instrument depending on the current time.
     *
     * @throws RBRFatalException
     *             if the model is not in a valid state
     */
    public final void changeState() throws RBRFatalException {
        // An unsupported instrument is always treated as before the start time, so it never
        // samples or ends logging.
        if (model.isSupported()) {

            long dt = getFSMTime();
            // Start time is inclusive and end time exclusive. A time equal to the end time counts
            // as after the end.
            if (dt < model.getLoggingStartTime()) {
                /* the current time of the instrument is up to startTime */
                state.beforeStartTime();
            } else if (dt < model.getLoggingEndTime()) {
                /* the current time of the instrument is between startTime and endTime */
                state.betweenStartAndEndTime();
            } else {
                /* the current time of the instrument is beyond endTime */
                state.afterEndTime();
            }
        } else {
            state.beforeStartTime();
        }
    }

    /**
     * returns the state after logging.
     * 
     * @return the state after the instrument is logging
     */
    protected FSMState getAfterLoggingState() {
        return afterLoggingState;
    }

    /**
     * returns the state before logging.
     * 
     * @return the state before the instrument is logging
     */
    protected FSMState getBeforeLoggingState() {
        return beforeLoggingState;
    }

    /**
     * returns the state during logging.
     * 
     * @return the state during the instrument logging
     */
    protected FSMState getDuringLoggingState() {
        return duringLoggingState;
    }

    /**
     * returns the current state of the underlying FSM.
     * 
     * @return the current FSM state.
     */
    protected FSMState getFSMState() {
        return state;
    }

    /**
     * returns the loggers time as it appears on the host system.
     * <p>
     * this will be in tune with the loggers time only after the model has calibrated itself to the logger.
     * 
     * @return time as observed by the FSM
     */
    public long getFSMTime() {
        // Gives host time until setFSMTime has been called, because timeoffset starts at 0.
        return System.currentTimeMillis() - timeoffset;
    }

    /**
     * returns whether logging is actually enabled or not.
     * 
     * @return true if Logging enabled
     */
    public final boolean getLoggingEnabled() {
        return enabled;
    }

    public MLMServerModel getMLMModel() {
        return mlmModel;
    }

    /**
     * returns the state that the instrument is Currently in.
     * 
     * @return the state of the instrument
     */
    protected RBRInstrumentState getRBRState() {
        return rbrState;
    }

    /**
     * returns the associated instrument model.
     * 
     * @return the logger model
     */
    public L1ServerModel getServerLoggerModel() {
        return model;
    }

    /**
     * @return the timeUntilSleep
     */
    public int getTimeUntilSleep() {
        return timeUntilSleep;
    }

    /**
     * interrogates the instrument for its streaming data.
     * 
     * @return true if connection OK else false
     */
    public final boolean isAwakeInstrumentConnected() {
        // Streaming reads happen only while inside the logging window, enabled, streaming and
        // supported. Anything else falls back to ordinary pinging.
        if (state.equals(duringLoggingState) && enabled && model.isStreaming() && model.isSupported()) {
            /* instrument is currently streaming */
            if (timeSinceLastSpokenTo > 10000) {
                model.setCurrentlyStreaming_internal(true);
                model.instrument.setWakeupFirst(true);
                long samplingperiod = 0;

                try {
                    samplingperiod = model.getLoggingSamplingPeriod().longValue() * 1000;
                    if (model.is6HzProfilingEnabled()) {
                        // Under 6 Hz profiling the period is forced to 500 ms. Any value below
                        // 1000 makes every tick check the buffer.
                        samplingperiod = 500;
                    }
                } catch (RBRFatalException e1) {
                }

                try {
                    // If lastcheckedbuffer is empty, set it to now
                    if (lastcheckedstreamingbuffer == 0) {
                        lastcheckedstreamingbuffer = System.currentTimeMillis();
                    }

                    // Both times are host times, so no offset is applied. The comparison below
                    // relies on timeSinceLastHeardFrom being computed the same way.
                    long timesincelastchecked = System.currentTimeMillis() - lastcheckedstreamingbuffer;

                    // Check buffer for fast sampling, after a sampling period (plus extra timeout), or if not checked since last heard from
                    if (samplingperiod < 1000 || timeSinceLastHeardFrom >= samplingperiod + extratime
                            || timesincelastchecked > timeSinceLastHeardFrom) {
                        LOG.trace("STR: Checking for measurement..." + " (failures: " + failurecount + ")");
                        extratime = 0;

                        model.instrument.readStreamingData();

                        LOG.debug("STR: Measurement good.");
                        lastcheckedstreamingbuffer = System.currentTimeMillis();
                    }

                    // A successful read, or a tick that skipped the check, clears the failure run.
                    // Only consecutive failures count.
                    failurecount = 0;
                } catch (InstrCommNoAnswerException e) {
                    lastcheckedstreamingbuffer = 0;
                    failurecount++;
                    LOG.warn("STR: No reading from logger: failures = " + failurecount);
                } catch (InstrCommNullReturnException e) {
                    lastcheckedstreamingbuffer = 0;
                    failurecount++;
                    LOG.warn("STR: Null data from logger: failures = " + failurecount);
                } catch (InstrCommUnknownCommandException | InstrCommBusyException e) {
                    LOG.error("STR: " + e.getMessage());
                } catch (InstrCommIOException e) {
                    LOG.warn("STR: Failed to get streaming data - instrument has been lost");
                    model.instrumentLost();
                    return false;
                }

                // With a threshold of 2, two failed reads in a row trigger the lost-instrument
                // handling.
                if (failurecount >= FAILURETHRESHOLD) {
                    /* Thresholding restrictions may have been breached */
                    try {
                        // With thresholding enabled the instrument may simply not be producing
                        // samples, so a ping decides instead of declaring it lost.
                        if (!model.isThresholdingEnabled()) {
                            /* Something is wrong... */
                            LOG.error("Too many failures... LOST INSTRUMENT!!");
                            model.instrumentLost();
                            return false;
                        } else {
                            LOG.info("Tried to get streamed data but failed. Threshold must not be met");
                            try {
                                /* attempt to ping the instrument to see if it is still there */
                                if (model.instrument.isConnected()) {
                                    return true;
                                }
                                // Instrument is no longer where we think it is, and we can't find it! It must be lost.
                                model.instrumentLost();
                                return false;
                            } catch (InterruptedException e) {
                                LOG.warn(e.getMessage(), e);
                                Thread.currentThread().interrupt();
                                return false;
                            }
                        }
                    } catch (RBRErrorException e) {
                        LOG.warn("STR: Failed to get streaming data - instrument has been lost");
                        model.instrumentLost();
                        return false;
                    }
                }
            } else {
                // Reset 'last checked' while the instrument has recently been spoken to
                lastcheckedstreamingbuffer = 0;
                extratime = 10000;
                model.setCurrentlyStreaming_internal(false);
                model.instrument.setWakeupFirst(false);
            }

        } else if (!model.isPingingEnabled()) {
            LOG.info("PINGING DISABLED");
        } else if (timeSinceLastHeardFrom > 5000) {
            /*
             * It has been A WHILE since the instrument was communicated with.
             */
            LOG.debug("Pinging instrument " + model.getSerialID() + "...");
            try {
                /* attempt to ping the instrument to see if it is still there */
                if (model.instrument.isConnected()) {
                    return true;
                }
                // Instrument is no longer where we think it is, and we can't find it! It must be lost.
                model.instrumentLost();
                return false;
            } catch (InterruptedException e) {
                LOG.warn("Unhandled exception");
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;
    }

    /**
     * pings the MLM if it has not been heard from for a while.
     * 
     * @return true if connection OK else false
     */
    public final boolean isAwakeMLMConnected() {
        // Turning off pinging also turns off loss detection, so the MLM is always reported as
        // connected.
        if (!mlmModel.instrument.isPingingEnabled()) {
            LOG.info("Ping disabled");
            return true;
        }
        if (timeSinceLastHeardFrom > 5000) {
            /*
             * It has been A WHILE since the instrument was communicated with.
             */
            LOG.debug("Pinging MLM...");
            try {
                /* attempt to ping the instrument to see if it is still there */
                if (mlmModel.instrument.isConnected()) {
                    return true;
                }
                // Instrument is no longer where we think it is, and we can't find it! It must be lost.
                mlmModel.instrumentLost();
                return false;
            } catch (InterruptedException e) {
                LOG.warn("Unhandled exception");
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * interrogates the Sleepy Instrument.
     * 
     * @return true if connection OK else false
     */
    public final boolean isSleepyInstrumentConnected() {

        // Example: 3.5 s since the last command gives 10 - 3 = 7 s left. After 10 s the value goes
        // negative and is clamped to 0.
        setTimeUntilSleep(10 - (int) (timeSinceLastSpokenTo / 1000));
        if (getTimeUntilSleep() >= 0) {
            LOG.debug("Time till sleep: " + getTimeUntilSleep());
            return true;
        } else {
            setTimeUntilSleep(0);
        }

        /* Instrument should be asleep - convince it to fall asleep. */
        if (!model.isStreaming()) {
            model.instrumentGoneToSleep();
            return true;
        }

        if (state.equals(duringLoggingState) && enabled) {
            LOG.trace("Instrument should be streaming NOW");
            model.setCurrentlyStreaming_internal(true);
            model.instrument.setWakeupFirst(true);

            long currenttime;
            long starttime;
            long samplingperiod;
            long interval;
            int numsamples;
            long dur;

            currenttime = getFSMTime();
            starttime = System.currentTimeMillis();
            samplingperiod = -1;

            try {
                starttime = model.getLoggingStartTime();
                // If reading the settings fails, samplingperiod stays -1, and numsamples and the
                // times below are computed from that value.
                samplingperiod = model.getLoggingSamplingPeriod().longValue() * 1000;
            } catch (RBRFatalException e) {
                LOG.error(e.getMessage(), e);
            }

            interval = currenttime - starttime;
            // Number of the sample nearest to now, counted from the start time. Example: a 10000
            // ms period and 25000 ms after the start gives round(1.5) + 1 = 3, so sample 3 is
            // expected at start + 30000.
            numsamples = (int) (Math.round((double) (interval - samplingperiod) / samplingperiod) + 1);
            long startplus = starttime + (numsamples * samplingperiod);
            long startmore = (starttime + (numsamples * samplingperiod) + 1000);
            long tst1 = starttime + ((numsamples + 1) * samplingperiod);
            dur = tst1 - currenttime;

            LOG.trace("sp: " + samplingperiod + "ms interval: " + interval + " numsamples: " + numsamples);
            LOG.trace("Current time: " + currenttime);
            LOG.trace("Start   time: " + starttime);
            LOG.trace("Start plus:   " + startplus);
            LOG.trace("Start more:   " + startmore);
            LOG.trace("TST1:         " + tst1);
            LOG.trace("KeptAwake: next expected reading in: " + dur / 1000 + "s");

            // The read happens only in the first second after the expected sample time. Most ticks
            // skip it and keep waiting.
            if (currenttime > startplus && currenttime < startmore) {

                LOG.info("STR: Checking for measurement...");

                try {
                    model.instrument.readStreamingData();
                    LOG.info("STR: Measurement good.");
                    failurecount = 0;
                } catch (InstrCommNoAnswerException e) {
                    failurecount++;
                    LOG.warn("STR: No reading from logger: failures = " + failurecount);
                } catch (InstrCommNullReturnException e) {
                    failurecount++;
                    LOG.warn("STR: Null data from logger: failures = " + failurecount);
                } catch (InstrCommUnknownCommandException | InstrCommBusyException e) {
                    LOG.error("STR: " + e.getMessage());
                } catch (InstrCommIOException e) {
                    LOG.warn("STR: Failed to get streaming data - instrument has been lost");
                    model.instrumentLost();
                    return false;
                }

                // Unlike the awake path, there is no thresholding fallback here. Two consecutive
                // failures always mark the instrument lost.
                if (failurecount >= FAILURETHRESHOLD) {
                    LOG.error("Too many failures... LOST INSTRUMENT!!");
                    model.instrumentLost();
                    return false;
                }
            }

            LOG.info("Just waiting for streaming data...");
            return true;

        } else {

            model.setCurrentlyStreaming_internal(false);
            model.instrument.setWakeupFirst(false);
            model.instrumentGoneToSleep();
            return true;
        }
    }

    /**
     * interrogates the Sleepy MLM.
     * 
     * @return true if connection OK else false
     */
    public final boolean isSleepyMLMConnected() {

        return true;
    }

    /**
     * handy debug method.
     * 
     * @throws RBRFatalException
     *             if the FSM is not in a valid state
     */
    public final void logFSM() throws RBRFatalException {
        LOG.trace("FSM: now:   " + getFSMTime());
        LOG.trace("FSM: start: " + model.getLoggingStartTime());
        LOG.trace("FSM: end:   " + model.getLoggingEndTime());
        LOG.trace(state);
        LOG.trace("Enabled:\t\t" + enabled);
        LOG.trace("Streaming:\t\t" + model.isStreaming());
        LOG.trace("CurrentlyStr:\t" + model.isCurrentlyStreaming());
    }

    /**
     * run method for the FSM.
     * 
     * Monitors the state of the instrument or the MLM.
     */
    @Override
    public final void run() {
        if (mlmModel != null) {
            runMLM();
        } else {
            runFSM();
        }
        LOG.info("Leaving FSM - disconnected");
    }

    /**
     * runs the FSM for a logger until it is disconnected or stopped.
     */
    private void runFSM() {
        boolean isStillConnected;

        LOG.trace("running FSM");
        // Waits until initialisation finishes, so the enabled flag read below comes from the
        // instrument itself.
        while (model.isInitialising()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LOG.error(e.getMessage());
                Thread.currentThread().interrupt();
                return;
            }
        }

        /* fetch the state of logging from the instrument at the start */
        try {
            // The hardware logging flag is read only once. After this, only setLoggingEnabled and
            // the end-time transition change it.
            enabled = model.getLoggingEnabledHW_internal();
            isStillConnected = true;
        } catch (InstrCommException e) {
            LOG.error("Logger disappeared so quickly? Bombing out of FSM");
            return;
        }

        /* run the FSM whilst it is connected */
        while (isStillConnected && !stopping) {
            try {
                if (model.isSupported()) {
                    logFSM();
                }
                changeState();
            } catch (RBRFatalException e) {
                LOG.warn("Instrument lost: " + e.getMessage());
                return;
            }

            // The time-since values must be refreshed before the connection checks, which compare
            // against them.
            updateLastCommunications();
            isStillConnected = model.isKeptAwake() ? isAwakeInstrumentConnected() : isSleepyInstrumentConnected();

            try {
                // One tick per second. The sampling and streaming timings above all assume this
                // period.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted - getting out");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * monitors the MLM until it is disconnected or stopped.
     */
    private void runMLM() {
        boolean isStillConnected = true;

        /* run the FSM whilst it is connected */
        while (isStillConnected && !stopping) {
            updateLastMLMCommunications();
            isStillConnected = mlmModel.isKeptAwake() ? isAwakeMLMConnected() : isSleepyMLMConnected();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.warn("Interrupted - getting out");
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * sets the FSM state.
     * 
     * @param state
     *            the new state
     */
    protected void setFSMState(FSMState state) {
        this.state = state;
    }

    /**
     * Sets the FSM to the server's current time. This removes any drift introduced by the time for communications
     * delays to receive the set command.
     * 
     * @param time server time to set FSM to
     */
    public void setFSMTime(long time) {
        // A positive offset means the logger is behind the host. getFSMTime subtracts it to match
        // the logger's clock.
        timeoffset = System.currentTimeMillis() - time;
        LOG.info("Apparent time difference between logger and host: " + timeoffset + "ms");
    }

    /**
     * Sets the state of instrument logging.
     * 
     * @param enabled
     *            whether logging is enabled.
     */
    public final void setLoggingEnabled(boolean enabled) {
        LOG.info("FSM: setLoggingEnabled: " + enabled);
        this.enabled = enabled;
    }

    /**
     * sets the state of the instrument.
     * 
     * @param state
     *            the new instrument state
     */
    protected void setRBRState(RBRInstrumentState state) {
        rbrState = state;
    }

    /**
     * @param timeUntilSleep
     *            the timeUntilSleep to set
     */
    public void setTimeUntilSleep(int timeUntilSleep) {
        this.timeUntilSleep = timeUntilSleep;
    }

    public void shutdown() {
        LOG.info("Shutdown called");
        stopping = true;
    }

    /**
     * Updates the FSM's record of when they were last spoken to and heard from
     */
    public final void updateLastCommunications() {
        if (model == null) {
            return;
        }
        // The recorded times are host times, so no offset is applied here. The streaming
        // comparisons that use this value use host time too.
        timeSinceLastHeardFrom = System.currentTimeMillis() - model.getLastHeardFrom();
        timeSinceLastSpokenTo = System.currentTimeMillis() - model.getLastSpokenTo();
        LOG.trace("lastheardfrom: " + timeSinceLastHeardFrom);
        LOG.trace("lastspoketo:   " + timeSinceLastSpokenTo);
    }

    public final void updateLastMLMCommunications() {
        if (mlmModel == null) {
            return;
        }
        timeSinceLastHeardFrom = System.currentTimeMillis() - mlmModel.getLastHeardFrom();
        timeSinceLastSpokenTo = System.currentTimeMillis() - mlmModel.getLastSpokenTo();
        LOG.trace("lastheardfrom: " + timeSinceLastHeardFrom);
        LOG.trace("lastspoketo:   " + timeSinceLastSpokenTo);
    }
}
