package com.jalrivio.ruskin.data.gen4;

/**
 * Exception for situations where a power model is missing.
 *
 */
public class MissingPowerModelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public MissingPowerModelException(String message) {
        super(message);
    }

}
