/*
 * Jackson binding model for the calibration JSON export. It holds a header with identity fields
 * and the compensated pressure range, plus a list of measurements; each measurement has a target
 * environment, a reference environment and compensated circuit outputs. Every class ignores
 * unknown properties, so extra fields in the file are skipped. The top-level and Measurement
 * convenience getters walk the nested objects and return null or NaN, instead of throwing, when an
 * intermediate object is absent. This lets KellerCalibrationParser read flat values. Private
 * fields have no setters; Jackson fills them through the property named by each matching public
 * getter.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KellerJsonInformation {
    private Header header;

    private List<Measurement> measurements;

    public Header getHeader() {
        return header;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public String getSerialNumber() {
        return header != null ? header.getSerialNumber() : null;
    }
    /**
     * Unlike the other header getters, this one has no null guard, so the header and its
     * compensated pressure range must both be present.
     */
    public String getPressureUnit() {return header.getCompensatedPressureRange().getUnit();}

    /**
     * Header object of the export. Its compensatedPressureRange supplies the span read by
     * getMinPressure and getMaxPressure.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Header {
        private String serialNumber;
        private String productNumber;
        private String productType;
        private Range compensatedPressureRange;
        private String creationDate;

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getProductNumber() {
            return productNumber;
        }

        public String getProductType() {
            return productType;
        }

        public Range getCompensatedPressureRange() {
            return compensatedPressureRange;
        }

        public String getCreationDate() {
            return creationDate;
        }
    }

    /**
     * One calibration point. Its double getters return NaN when the enclosing object or the value
     * object is missing, which keeps an absent reading distinct from a reading of 0. A value
     * object that is present but lacks a magnitude still yields 0.0, because magnitude is a
     * primitive.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Measurement {
        private String reference;
        private EnvironmentTarget environmentTarget;
        private Environment environment;
        private Compensated compensated;

        public String getReference() {
            return reference;
        }

        public EnvironmentTarget getEnvironmentTarget() {
            return environmentTarget;
        }

        public Environment getEnvironment() {
            return environment;
        }

        public Compensated getCompensated() {
            return compensated;
        }

        public double getTargetPressure() {
            if (environmentTarget != null && environmentTarget.getPressure() != null) {
                return environmentTarget.getPressure().getMagnitude();
            }
            return Double.NaN;
        }

        public double getTargetTemperature() {
            if (environmentTarget != null && environmentTarget.getTemperature() != null) {
                return environmentTarget.getTemperature().getMagnitude();
            }
            return Double.NaN;
        }

        public double getReferencePressure() {
            if (environment != null && environment.getPressure() != null) {
                return environment.getPressure().getMagnitude();
            }
            return Double.NaN;
        }

        public double getReferenceTemperature() {
            if (environment != null && environment.getTemperature() != null) {
                return environment.getTemperature().getMagnitude();
            }
            return Double.NaN;
        }

        public double getReferenceBarometer() {
            if (environment != null && environment.getBarometer() != null) {
                return environment.getBarometer().getMagnitude();
            }
            return Double.NaN;
        }

        /**
         * Measured pressure is the compensation output stored under the key "P1". A missing level
         * anywhere in the chain gives NaN.
         */
        public double getMeasuredPressure() {
            if (compensated != null && compensated.getCompensationCircuitOutputs() != null) {
                final CompensationOutput output = compensated.getCompensationCircuitOutputs().get("P1");
                if (output != null && output.getMeasuredValue() != null) {
                    return output.getMeasuredValue().getMagnitude();
                }
            }
            return Double.NaN;
        }

        /**
         * Same lookup as getMeasuredPressure, but for the output stored under the key "TOB1".
         */
        public double getMeasuredTemperature() {
            if (compensated != null && compensated.getCompensationCircuitOutputs() != null) {
                final CompensationOutput output = compensated.getCompensationCircuitOutputs().get("TOB1");
                if (output != null && output.getMeasuredValue() != null) {
                    return output.getMeasuredValue().getMagnitude();
                }
            }
            return Double.NaN;
        }
    }

    /**
     * Set-point conditions for the measurement, read by getTargetPressure and
     * getTargetTemperature.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EnvironmentTarget {
        private MeasurementUnit pressure;
        private MeasurementUnit temperature;

        public MeasurementUnit getPressure() {
            return pressure;
        }

        public MeasurementUnit getTemperature() {
            return temperature;
        }
    }

    /**
     * Conditions reported by the reference instruments, including the barometer reading, read by
     * the getReference getters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Environment {
        private MeasurementUnit pressure;
        private MeasurementUnit temperature;
        private MeasurementUnit barometer;

        public MeasurementUnit getPressure() {
            return pressure;
        }

        public MeasurementUnit getTemperature() {
            return temperature;
        }

        public MeasurementUnit getBarometer() {
            return barometer;
        }
    }

    /**
     * Outputs are keyed by name; the getters above read only the P1 and TOB1 entries.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Compensated {
        private Map<String, CompensationOutput> compensationCircuitOutputs;

        public Map<String, CompensationOutput> getCompensationCircuitOutputs() {
            return compensationCircuitOutputs;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CompensationOutput {
        private MeasurementUnit measuredValue;

        public MeasurementUnit getMeasuredValue() {
            return measuredValue;
        }
    }

    /**
     * A number with its unit. Callers here read only the magnitude, and KellerCalibrationParser
     * scales pressure magnitudes by ten without looking at the unit.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MeasurementUnit {
        private double magnitude;
        private String unit;

        public double getMagnitude() {
            return magnitude;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * Compensated pressure span. min and max are primitives, so when a range is present but lacks
     * those keys they read as 0.0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Range {
        private double min;
        private double max;
        private String unit;

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public String getUnit() {
            return unit;
        }
    }

    public String getProductNumber() {
        return header != null ? header.getProductNumber() : null;
    }

    public String getProductType() {
        return header != null ? header.getProductType() : null;
    }

    /**
     * NaN when the header or its range is missing; KellerCalibrationParser then casts that NaN to
     * 0.
     */
    public double getMaxPressure() {
        return header != null && header.getCompensatedPressureRange() != null
                ? header.getCompensatedPressureRange().getMax() : Double.NaN;
    }

    public double getMinPressure() {
        return header != null && header.getCompensatedPressureRange() != null
                ? header.getCompensatedPressureRange().getMin() : Double.NaN;
    }
}
