package com.jalrivio.ruskin.calibration.oph;

/**
 * The reference buffer pH values, reference salinity, and tolerance used by the Optical pH
 * calibration.
 */
public final class OpHReferenceBuffer {
    public static final double LOW_PH  = 2.14;
    public static final double HIGH_PH = 11.73;

    /**
     * Salinity is in PSU. EPSILON serves as a comparison tolerance.
     */
    public static final double SALINITY_PSU = 35.0;
    public static final double EPSILON      = 1e-6;

    private OpHReferenceBuffer() {}
}
