package com.jalrivio.ruskin.server.glissando;

/**
 * A failed call to the Glissando API: either the server answered with an error status, or the
 * request did not complete (then the status code is {@link #NO_STATUS}).
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Status code of a request that got no HTTP answer. */
    public static final int NO_STATUS = -1;

    private final int statusCode;

    /**
     * Constructors without a status code record NO_STATUS.
     */
    public ApiException(String message) {
        this(NO_STATUS, message, null);
    }

    public ApiException(String message, Throwable cause) {
        this(NO_STATUS, message, cause);
    }

    public ApiException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public ApiException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status the server answered with, e.g. 409 while a deployment is running, or
     *         {@link #NO_STATUS}
     */
    public int getStatusCode() {
        return this.statusCode;
    }
}
