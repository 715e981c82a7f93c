/*
 * Jackson XML binding for the calibration protocol whose root element is S30_protokoll. localName
 * maps the snake_case element names onto the fields. It exposes the operator, the device serial
 * number, the maximum of the pressure range, and the pressure and temperature reference
 * instruments. Each top-level getter returns null or NaN when its parent element is absent, and
 * unknown elements are ignored at every level.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "S30_protokoll")
public class KellerXmlInformation {

    @JacksonXmlProperty(localName = "calibration_setup")
    private CalibrationSetup calibrationSetup;

    @JacksonXmlProperty
    private Dut dut;

    @JacksonXmlProperty
    private Identification identification;

    public String getOperator() {
        return identification != null ? identification.getOwner() : null;
    }

    public String getSerialNo() {
        return dut != null ? dut.getSerialNo() : null;
    }

    /**
     * NaN when the dut element or its standard_pressure_range is missing, or when val_max is not a
     * number.
     */
    public double getStandardPressureRangeMax() {
        return dut != null ? dut.getStandardPressureRangeMax() : Double.NaN;
    }

    public Reference getPressureReference() {
        return calibrationSetup != null ? calibrationSetup.getPressureReference() : null;
    }

    public Reference getTemperatureReference() {
        return calibrationSetup != null ? calibrationSetup.getTemperatureReference() : null;
    }

    /**
     * p_ref describes the pressure reference instrument and t_ref the temperature reference
     * instrument.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CalibrationSetup {
        @JacksonXmlProperty(localName = "p_ref")
        private Reference pRef;

        @JacksonXmlProperty(localName = "t_ref")
        private Reference tRef;

        public Reference getPressureReference() {
            return pRef;
        }

        public Reference getTemperatureReference() {
            return tRef;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Dut {
        @JacksonXmlProperty(localName = "serialno")
        private String serialNo;

        @JacksonXmlProperty(localName = "standard_pressure_range")
        private PressureRange standardPressureRange;

        public String getSerialNo() {
            return serialNo;
        }

        public double getStandardPressureRangeMax() {
            return standardPressureRange != null ? standardPressureRange.getMax() : Double.NaN;
        }
    }

    /**
     * Bounds are kept as text and parsed only when getMax is called.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PressureRange {
        @JacksonXmlProperty(localName = "val_min")
        private String min;

        @JacksonXmlProperty(localName = "val_max")
        private String max;

        @JacksonXmlProperty(localName = "unit")
        private String unit;

        /**
         * Double.parseDouble throws NullPointerException for a missing val_max and
         * NumberFormatException for text such as "n/a"; both are mapped to NaN. A value of "35"
         * gives 35.0.
         */
        public double getMax() {
            try {
                return Double.parseDouble(max);
            } catch (NullPointerException|NumberFormatException e) {
                return Double.NaN;
            }
        }

        public String getUnit() {
            return unit;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Identification {
        @JacksonXmlProperty(localName = "owner")
        private String owner;

        public String getOwner() {
            return owner;
        }
    }

    /**
     * Describes one reference instrument. Its serial number can appear under sn, sn1 or sn2.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reference {
        @JacksonXmlProperty(localName = "typ")
        private String type;

        @JacksonXmlProperty(localName = "sn1")
        private String sn1;

        @JacksonXmlProperty(localName = "sn2")
        private String sn2;

        @JacksonXmlProperty(localName = "sn")
        private String sn;

        @JacksonXmlProperty(localName = "pm_nr")
        private String pmNr;

        @JacksonXmlProperty(localName = "accuracy_class")
        private String accuracyClass;

        @JacksonXmlProperty(localName = "reference")
        private String reference;

        @JacksonXmlProperty(localName = "last_calibration")
        private String lastCalibration;

        public String getType() {
            return type;
        }

        /**
         * Returns the first non-blank value of sn, sn1 and sn2, in that order. For example, sn set
         * to spaces and sn1 set to "A1" gives "A1". If all three are missing or blank, the result
         * is null.
         */
        public String getSerialNumber() {
            if (sn != null && !sn.isBlank()) {
                return sn;
            }
            if (sn1 != null && !sn1.isBlank()) {
                return sn1;
            }
            if (sn2 != null && !sn2.isBlank()) {
                return sn2;
            }
            return null;
        }

        public String getProductModelNumber() {
            return pmNr;
        }

        public String getAccuracyClass() {
            return accuracyClass;
        }

        public String getReferenceCode() {
            return reference;
        }

        public String getLastCalibrationDate() {
            return lastCalibration;
        }
    }
}
