/*
 * Calibration contract that adds a user offset and slope plus a coefficient naming to
 * `IL2Calibration`, and narrows `copy` to return this type.
 */
package com.jalrivio.ruskin.data.gen4.calibration;

import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

public interface IGen4Calibration extends IL2Calibration {
    double getUserOffset();
    double getUserSlope();
    boolean hasUserOffsetAndSlope();
    void setUserOffset(double o);
    void setUserSlope(double s);
    void setCoefficientNaming(CoefficientNaming coefficientNaming);
    CoefficientNaming getCoefficientNaming();
    @Override
    IGen4Calibration copy();
    /**
     * Any calibration not implementing this interface, null included, since `instanceof` is false
     * for null, is treated as `LEGACY`.
     */
    static CoefficientNaming namingOf(IL2Calibration calibration) {
        if (calibration instanceof IGen4Calibration) {
            return ((IGen4Calibration) calibration).getCoefficientNaming();
        } else {
            return CoefficientNaming.LEGACY;
        }
    }
}
