/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.jalrivio.ruskin.data.quality;

public class CalibrationComparisonException extends Exception {

    private static final long serialVersionUID = 7916175814324185145L;

    public CalibrationComparisonException(final String msg) {
        super(msg);
    }
}
