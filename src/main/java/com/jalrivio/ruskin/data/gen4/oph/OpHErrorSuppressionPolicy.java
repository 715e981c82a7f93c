package com.jalrivio.ruskin.data.gen4.oph;

import com.jalrivio.ruskin.data.logger2.L2Error;

import java.util.Set;

/**
 * Suppression of known-spurious L2 error flags raised on OpH data.
 */
public final class OpHErrorSuppressionPolicy {

    /**
     * Error bits suppressed for OpH data. Only {@link L2Error#DATA_ERROR_CATCH_ALL} is suppressed.
     */
    private static final Set<L2Error> SUPPRESSED = Set.of(L2Error.DATA_ERROR_CATCH_ALL);

    private OpHErrorSuppressionPolicy() {
    }

    /**
     * Whether an error should be hidden for OpH data.
     *
     * @param error the L2 error
     * @return {@code true} when the error is a suppressed flag
     */
    public static boolean isSuppressed(final L2Error error) {
        // Null is not checked here; Set.of sets throw on contains(null).
        return SUPPRESSED.contains(error);
    }
}
