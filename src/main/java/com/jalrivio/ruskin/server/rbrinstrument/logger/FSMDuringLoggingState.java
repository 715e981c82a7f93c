package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;

import org.apache.log4j.Logger;

/**
 * State representing the period of time during which the instrument is logging.
 */
public class FSMDuringLoggingState implements FSMState {

    /**
     * the Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(FSMDuringLoggingState.class);

    /**
     * reference to the Finite State Machine (FSM).
     */
    FSMLoggerModel simulateFSM;

    /**
     * constructor.
     * 
     * @param simulatedInstrumentFSM the FSM for this Instrument.
     */
    public FSMDuringLoggingState(final FSMLoggerModel simulatedInstrumentFSM) {
        this.simulateFSM = simulatedInstrumentFSM;
    }

    /**
     * following a previous change of time, changes to the after EndTime state.
     */
    @Override
    public void afterEndTime() {
        // Disabling here means only the first tick past the end time reports
        // STATE_LOGGING_STOPPED_AFTER_END_TIME.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME);
            simulateFSM.setLoggingEnabled(false);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
    }

    /**
     * following a previous change of time, changes to before StartTime state.
     */
    @Override
    public void beforeStartTime() {
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_YET_LOGGING);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getBeforeLoggingState());
    }

    /**
     * remains in the between start and end time state.
     * 
     * For a simulated instrument, this is where samples are actually taken.
     */
    @Override
    public void betweenStartAndEndTime() {
        // Seconds already slept for averaging. It is subtracted from the sampling-period sleep so
        // the whole cycle lasts one sampling period.
        long averagaingPeriod = 0;

        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING);

            // Samples are only made up for simulated instruments whose data storage is not
            // inhibited. Real instruments only get their state updated.
            if (simulateFSM.getServerLoggerModel().isSimulated()
                    && !simulateFSM.getServerLoggerModel().isInhibitDataStorageEnabled()) {
                final RBRSimulatedLogger si = (RBRSimulatedLogger) simulateFSM.getServerLoggerModel().getInstrument();

                if (si.isAveragingEnabled() && !si.is6HzProfilingEnabled()) {
                    /* Sleep functions are in MS */
                    averagaingPeriod += si.getAveragingDurationInSeconds() - 1;
                    try {
                        // Example: a 5 s averaging duration sleeps 4 s here. The extra 1 s is
                        // taken off the later sleep.
                        Thread.sleep(averagaingPeriod * 1000);
                    } catch (InterruptedException e) {
                        LOG.error("ERROR OCCURRED WHILE SLEEPING FOR THE SAMPLING PERIOD FOR SIMULATED INSTRUMENT");
                    }
                }
                /*
                 * one sample is added to the data, choosing the method based on whether 6Hz profiling is enabled.
                 */
                si.addFakeSample(si.is6HzProfilingEnabled());
                // 6 Hz profiling adds a sample on every tick with no extra sleep. The FSM's own 1
                // s loop delay sets the pace.
                if (!si.is6HzProfilingEnabled()) {
                    // Example: a 10 s sampling period with 4 s of averaging sleeps 10 - 4 - 1 = 5
                    // s. The FSM loop's 1 s sleep makes up the rest, for about 10 s per sample. A
                    // sampling period under 1 s gives a negative value, and Thread.sleep throws
                    // IllegalArgumentException.
                    try {
                        /* Sleep functions are in MS */
                        Thread.sleep((si.getLoggingSamplingPeriod() - averagaingPeriod - 1) * 1000);
                    } catch (InterruptedException e) {
                        LOG.error("ERROR OCCURRED WHILE SLEEPING FOR THE SAMPLING PERIOD FOR SIMULATED INSTRUMENT");
                    }
                }
            }

        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        // The during-logging state is kept even when disabled, so the window check keeps running
        // on every tick.
        simulateFSM.setFSMState(simulateFSM.getDuringLoggingState());
    }

    @Override
    public String getDescription() {
        return "During logging";
    }
}
