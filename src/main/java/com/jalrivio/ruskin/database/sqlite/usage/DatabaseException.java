package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Raised when the usage database (Ruskin.db) cannot be reached or is in an invalid state.
 */
public class DatabaseException extends Exception {

    /**
     * Exception is Serializable. The fixed id keeps serialised forms compatible across builds of
     * this class.
     */
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
