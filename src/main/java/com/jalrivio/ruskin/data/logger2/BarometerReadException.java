package com.jalrivio.ruskin.data.logger2;

/**
 * Thrown when a barometer RSK/RSKZ file cannot be read or interpreted.
 */
public class BarometerReadException extends RuntimeException {

    /**
     * Unchecked, so it can pass through the generic catch in BarometerReader.read without being
     * rewrapped.
     */
    private static final long serialVersionUID = 1L;

    public BarometerReadException(String message) {
        super(message);
    }

    public BarometerReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
