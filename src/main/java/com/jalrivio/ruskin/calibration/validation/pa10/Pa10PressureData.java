/*
 * Holds one pressure sample from a calibration region: a reference pressure, the sensor's reading
 * and its standard deviation, plus temperature, acceptance tolerance, region id and time stamp.
 * Instances are immutable. They are compared by name and the three pressure values only.
 * toPressureAdjustmentData turns a sample into as-found and as-left results by passing the sensor
 * pressure through two coefficient sets and checking each error against the sample's own
 * tolerance.
 */
package com.jalrivio.ruskin.calibration.validation.pa10;

import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.math.MathUtils;

import java.util.Objects;

public class Pa10PressureData {
    private final String regionName;
    private final double referencePressure;
    private final double sensorPressure;
    private final double sensorPressureStdDev;
    private final double temperature;
    private final double acceptanceTolerance;
    private final int regionId;
    private final long time;
    /**
     * Region id that the six-argument constructor passes on when no region is given.
     */
    public static final int NO_REGION = -1;

    public Pa10PressureData(String regionName, double referencePressure, double sensorPressure, double sensorPressureStdDev, double temperature,
            double acceptanceTolerance) {
        this(regionName, referencePressure, sensorPressure, sensorPressureStdDev, temperature, acceptanceTolerance, NO_REGION);
    }

    public Pa10PressureData(String regionName, double referencePressure, double sensorPressure, double sensorPressureStdDev, double temperature,
            double acceptanceTolerance, int regionId) {
        // Time defaults to 0 here, so samples built without a time all carry the same time stamp.
        this(regionName, referencePressure, sensorPressure, sensorPressureStdDev, temperature, acceptanceTolerance, regionId, 0);
    }
    
    public Pa10PressureData(String regionName, double referencePressure, double sensorPressure, double sensorPressureStdDev, double temperature,
                double acceptanceTolerance, int regionId, long time) {
        this.time = time;
        // Only the name is null-checked, and it must be non-null because equals and hashCode
        // dereference it.
        this.regionName = Objects.requireNonNull(regionName);
        this.referencePressure = referencePressure;
        this.sensorPressure = sensorPressure;
        this.sensorPressureStdDev = sensorPressureStdDev;
        this.temperature = temperature;
        this.acceptanceTolerance = acceptanceTolerance;
        this.regionId = regionId;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pa10PressureData)) {
            return false;
        }
        Pa10PressureData other = (Pa10PressureData) obj;
        // Equality rests only on name, reference, sensor pressure and std dev, so two samples
        // with these alike are equal even when temperature, tolerance, region or time differ.
        if (regionName.equals(other.regionName) && Double.compare(referencePressure, other.referencePressure) == 0
                && Double.compare(sensorPressure, other.sensorPressure) == 0
                && Double.compare(sensorPressureStdDev, other.sensorPressureStdDev) == 0) {
            return true;
        }
        return false;
    }
    
    public double getAcceptanceTolerance() {
        return acceptanceTolerance;
    }

    public double getReferencePressure() {
        return referencePressure;
    }
    
    public int getRegionId() {
        return regionId;
    }
    
    public String getRegionName() {
        return regionName;
    }
    
    public double getSensorPressure() {
        return sensorPressure;
    }
    
    public double getSensorPressureStdDev() {
        return sensorPressureStdDev;
    }
    
    public double getTemperature() {
        return temperature;
    }

    public long getTime() {
        return time;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent;
        // Double.compare and the Double hash both tell 0.0 from -0.0 and treat NaN as equal to
        // itself.
        return Objects.hash(regionName, referencePressure, sensorPressure, sensorPressureStdDev);
    }
        
    @Override
    public String toString() {
        return "Pa10PressureData [regionName=" + regionName + ", referencePressure=" + referencePressure + ", sensorPressure=" + sensorPressure
                + ", sensorPressureStdDev=" + sensorPressureStdDev + "]";
    }

    public PressureAdjustmentData toPressureAdjustmentData(double[] initialCoefficients, double[] correctedCoefficients, double head) {
        final PressureAdjustmentData data = new PressureAdjustmentData();
        // Head is added to the reference, so both errors are measured against the pressure the
        // sensor should see; for example, reference 100 and head 0.5 give an expected 100.5.
        final double expectedPressure = referencePressure + head;
        
        // As-found uses the initial coefficients and as-left uses the corrected ones, both applied
        // to the same raw sensor pressure, so the two results differ only by coefficient set.
        final double initialSensorData = MathUtils.hornerPolynomialSolverAscendingPower(sensorPressure, initialCoefficients);
        data.setReferencePressure(referencePressure);
        data.setAsFoundValue(initialSensorData);
        data.setAsFoundError(initialSensorData - expectedPressure);
        data.setAsFoundPass(isWithinTolerance(data.getAsFoundError()));
        
        final double correctedSensorData = MathUtils.hornerPolynomialSolverAscendingPower(sensorPressure, correctedCoefficients);
        data.setAsLeftValue(correctedSensorData);
        data.setAsLeftError(correctedSensorData - expectedPressure);
        data.setAsLeftPass(isWithinTolerance(data.getAsLeftError()));

        data.setTemperature(temperature);
        // The sample's acceptance tolerance is reported as the nominal accuracy, the same bound
        // used for both pass flags.
        data.setNominalAccuracy(acceptanceTolerance);
        return data;
    }
    
    private boolean isWithinTolerance(double error) {
        // The bound is inclusive and symmetric: with tolerance 0.25 and an expected 100.5, a value
        // of 100.75 gives error 0.25 and passes, and 100.25 passes as well.
        if (Math.abs(error) <= acceptanceTolerance) {
            return true;
        }
        return false;
    }
}
