/*
 * Checked exception for feature-code failures, carrying a message and optionally the underlying
 * cause.
 */
package com.jalrivio.ruskin.feature;

public class FeatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public FeatureException(String message) {
        super(message);
    }

    public FeatureException(String message, Exception ex) {
        super(message, ex);
    }
}
