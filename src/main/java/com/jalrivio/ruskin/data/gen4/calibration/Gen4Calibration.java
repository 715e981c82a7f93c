/*
 * Extends the generic L2 calibration with a user offset, a user slope and a coefficient naming.
 * The defaults are offset 0, slope 1 and `LEGACY` naming. `equals` adds offset and slope to the
 * base comparison but leaves out the naming, and `hashCode` uses only offset and slope. Since
 * `Double.compare` is used, NaN equals NaN, while 0.0 and -0.0 differ. The naming also travels
 * into copies and into `toSFCalibration`.
 */
package com.jalrivio.ruskin.data.gen4.calibration;

import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;

import java.util.Objects;

public class Gen4Calibration extends L2GenericCalibration implements IGen4Calibration {
    public static final String USER_OFFSET = "offset";
    public static final String USER_SLOPE = "slope";
    private double offset;
    private double slope;
    private CoefficientNaming coefficientNaming = CoefficientNaming.LEGACY;


    public Gen4Calibration(L2GenericCalibration originalCal, double offset, double slope) {
        super(originalCal);
        this.offset = offset;
        this.slope = slope;
    }

    public Gen4Calibration(L2GenericCalibration calibration) {
        super(calibration);
        this.offset = 0;
        this.slope = 1;
    }

    @Override
    public Gen4Calibration copy() {
        // The copy is built from `this` as the base calibration. Its naming is set afterwards
        // because the constructor leaves the field at `LEGACY`.
        Gen4Calibration copy = new Gen4Calibration(this, this.offset, this.slope);
        copy.coefficientNaming = this.coefficientNaming;
        return copy;
    }

    @Override
    public CoefficientNaming getCoefficientNaming() {
        return this.coefficientNaming;
    }

    @Override
    public void setCoefficientNaming(CoefficientNaming coefficientNaming) {
        this.coefficientNaming = coefficientNaming;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen4Calibration)) return false;
        Gen4Calibration that = (Gen4Calibration) o;
        return super.equals(that) && Double.compare(offset, that.offset) == 0 && Double.compare(slope, that.slope) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.offset, this.slope);
    }

    @Override
    public double getUserOffset(){
        return offset;
    }

    @Override
    public double getUserSlope(){
        return slope;
    }

    @Override
    public String toString() {
        return this.toString("");
    }

    @Override
    public String toString(String prefix) {
        // Adds two tab-indented lines after the base text, for example `\toffset: 0.0` and
        // `\tslope: 1.0` with an empty prefix.
        StringBuilder sb = new StringBuilder(super.toString(prefix));
        sb.append(prefix + "\t");
        sb.append("offset: ");
        sb.append(this.offset);
        sb.append("\n");

        // Add slope on its own line
        sb.append(prefix + "\t");
        sb.append("slope: ");
        sb.append(this.slope);
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public boolean hasUserOffsetAndSlope() {
        // Check if both offset and slope are finite values
        if (!Double.isFinite(this.offset) || !Double.isFinite(this.slope)) {
            return false;
        }
        return true;
    }

    @Override
    public void setUserOffset(double o) {
        this.offset = o;
    }

    @Override
    public void setUserSlope(double s) {
        this.slope = s;
    }

    @Override
    public SFCalibration toSFCalibration() {
        SFCalibration sfCalibration = super.toSFCalibration();
        // Without this the exported calibration would not record which coefficient naming applies.
        sfCalibration.setCoefficientNaming(this.coefficientNaming);
        return sfCalibration;
    }

}
