package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;

/**
 * State representing the period after an instrument has finished logging.
 */
public class FSMAfterLoggingState implements FSMState {

    /**
     * reference to the Finite State Machine (FSM).
     */
    FSMLoggerModel simulateFSM;

    /**
     * constructor.
     * 
     * @param simulatedInstrumentFSM the FSM for this Instrument.
     */
    public FSMAfterLoggingState(final FSMLoggerModel simulatedInstrumentFSM) {
        this.simulateFSM = simulatedInstrumentFSM;
    }

    /**
     * remains in the after end time state.
     */
    @Override
    public void afterEndTime() {
        // Reaching the end time with logging enabled records the stop reason and disables logging.
        // Later calls then report STATE_NOT_ENABLED instead of repeating the stop.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME);
            simulateFSM.setLoggingEnabled(false);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
    }

    /**
     * following a previous change of time, changes to the before logging state.
     */
    @Override
    public void beforeStartTime() {
        // Time can move backwards after a clock change. Enabled logging then waits again for the
        // start time.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_YET_LOGGING);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getBeforeLoggingState());
    }

    /**
     * following a previous change of time, changes to the between start and end time state.
     */
    @Override
    public void betweenStartAndEndTime() {
        // The enabled flag is kept when going back into the logging window, so logging resumes
        // without being re-enabled.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getDuringLoggingState());
    }

    @Override
    public String getDescription() {
        return "After logging";
    }
}
