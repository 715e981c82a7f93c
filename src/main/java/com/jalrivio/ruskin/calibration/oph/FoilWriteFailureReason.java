package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;

/**
 * The reason a foil write could not complete, used to render a specific status message.
 */
public enum FoilWriteFailureReason {
    CONNECTION_LOST,
    INSTRUMENT_BUSY,
    INVALID_FOIL,
    UNKNOWN;

    /**
     * Maps an instrument communication failure to a user-facing reason.
     */
    public static FoilWriteFailureReason from(InstrCommException e) {
        // The busy check comes first, so a subclass of multiple types maps to INSTRUMENT_BUSY.
        if (e instanceof InstrCommBusyException) {
            return INSTRUMENT_BUSY;
        }
        // These three failures are all reported as a lost connection. Any other communication
        // failure is UNKNOWN.
        if (e instanceof InstrCommNoAnswerException || e instanceof InstrCommIOException || e instanceof InstrCommNullReturnException) {
            return CONNECTION_LOST;
        }
        return UNKNOWN;
    }
}
