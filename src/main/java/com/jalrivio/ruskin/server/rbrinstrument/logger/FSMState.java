package com.jalrivio.ruskin.server.rbrinstrument.logger;

/**
 * 
 * Interface to be implemented in order to provide concrete implementations of the FSM states.
 * States exist for before logging start time, after logging end time, and during logging.
 */
public interface FSMState {

    /**
     * called if time falls after the logging end time.
     */
    void afterEndTime();

    /**
     * called if time falls before the logging start time.
     */
    void beforeStartTime();

    /**
     * called if time falls after the logging start time and before the logging end time.
     */
    void betweenStartAndEndTime();

    /**
     * returns a string representing this state.
     * 
     * @return a String describing the state.
     */
    String getDescription();
}
