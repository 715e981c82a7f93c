/*
 * Checked exception with a message and optional cause, thrown while reading calibration files.
 */
package com.jalrivio.ruskin.data.filereaders;

public class RBRFileException extends Exception {

    private static final long serialVersionUID = 8752728378205057982L;

    public RBRFileException(String message) {
        super(message);
    }


    public RBRFileException(String message, Throwable t) {
        super(message, t);
    }
}
