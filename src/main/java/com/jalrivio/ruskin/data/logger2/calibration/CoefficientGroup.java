package com.jalrivio.ruskin.data.logger2.calibration;

/**
 * Logical purpose of a coefficient group. Used to decouple service code from the literal
 * field names so the legacy (c/x/n) and modern (a/b/m) calibration formats can be treated
 * uniformly.
 */
public enum CoefficientGroup {
    /**
     * Order matters: CoefficientNaming.detect walks these constants in declaration order and stops
     * at the first modern match.
     */
    CORE,
    CORRECTION,
    DEPENDENT_CHANNEL
}
