package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.RBRInstrumentState;

/**
 * State representing the period before an instrument has started logging.
 */
public class FSMBeforeLoggingState implements FSMState {

    /**
     * reference to the Finite State Machine (FSM).
     */
    FSMLoggerModel simulateFSM;

    /**
     * constructor.
     * 
     * @param simulatedInstrumentFSM the FSM for this Instrument.
     */
    public FSMBeforeLoggingState(final FSMLoggerModel simulatedInstrumentFSM) {
        this.simulateFSM = simulatedInstrumentFSM;
    }

    /**
     * changes to the after end time state.
     */
    @Override
    public void afterEndTime() {
        // Jumping straight past the end time without ever logging still disables logging, the same
        // as from the other states.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME);
            simulateFSM.setLoggingEnabled(false);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getAfterLoggingState());
    }

    /**
     * remains in the before start time state.
     */
    @Override
    public void beforeStartTime() {
        // The state is set again on every tick, so a change to the enabled flag is shown on the
        // next call.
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
        // The start time has been reached. Each tick after this runs the sampling work in the
        // during-logging state.
        if (simulateFSM.getLoggingEnabled()) {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_LOGGING);
        } else {
            simulateFSM.setRBRState(RBRInstrumentState.STATE_NOT_ENABLED);
        }
        simulateFSM.setFSMState(simulateFSM.getDuringLoggingState());
    }

    @Override
    public String getDescription() {
        return "Before logging";
    }
}
