/*
 * Checked exception that carries a FoilWriteFailureReason along with its message and cause, so the
 * controller can pass a specific reason to the listener.
 */
package com.jalrivio.ruskin.calibration.oph;

/**
 * Thrown when a foil write to an instrument cannot be completed.
 */
public class FoilWriteException extends Exception {
    private static final long serialVersionUID = 1L;
    private final FoilWriteFailureReason reason;

    /**
     * Sets the reason to UNKNOWN.
     */
    public FoilWriteException(String message, Throwable cause) {
        this(FoilWriteFailureReason.UNKNOWN, message, cause);
    }

    public FoilWriteException(FoilWriteFailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public FoilWriteFailureReason getReason() {
        return reason;
    }
}
