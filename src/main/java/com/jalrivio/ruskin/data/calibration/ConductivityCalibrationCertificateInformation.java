package com.jalrivio.ruskin.data.calibration;

import com.jalrivio.ruskin.common.utils.EnumKey;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This type represents the calibration data found in a calibration certificate for a Conductivity sensor.
 */
public class ConductivityCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {
    
    /**
     * Enumeration of possible conductivity types.
     */
    public enum ConductivityType implements EnumKey<ConductivityType> {
        /**
         * Conductivity type constant equal to {@code 0}, representing marine conductivity.
         */
        MARINE,
        /**
         * Conductivity type constant equal to {@code 1}, representing freshwater conductivity.
         */
        FRESHWATER;
        
        /**
         * Returns a {@code ConductivityType} with a naming convention equal to that of the given {@code String}
         * representation of a {@code ConductivityType}, or {@link #MARINE} if the value passed is invalid.
         * 
         * @param string the {@code String} representation of the required {@code ConductivityType}
         * @return a {@code ConductivityType} corresponding to the {@code String} provided
         */
		public static ConductivityType getType(final String string) {
            // Any name that fails to parse becomes MARINE, so callers cannot tell an invalid name
            // apart from an actual MARINE value.
            try {
				// Parsing depends on EnumKey's naming convention, not necessarily on Enum.valueOf.
				return EnumKey.valueOf(ConductivityType.class, string);
            } catch (final IllegalArgumentException e) {
            	// Only IllegalArgumentException is caught; any other exception from valueOf
            	// propagates to the caller.
            	LOG.error(e.getMessage(), e);
            }

            // This fallback matches the field default, so a failed parse leaves an instance in the
            // same state as a new one.
            return MARINE;
        } 
    }

	/**
	 * LOG is declared after the enum, but it is static in the outer class and so is initialized
	 * before getType can run.
	 */
	private static final Logger LOG = Logger.getLogger(ConductivityCalibrationCertificateInformation.class);

    /**
     * This defaults to 0.0 until it is set; zero cannot be told apart from "not set".
     */
    private double cellConstant;
    /**
     * All reference instruments are held in a single String; no list structure is imposed on it.
     */
    private String referenceInstruments;
    /**
     * Only copies of this array are stored and returned, so callers can never change the stored
     * coefficients through a shared array.
     */
    private double[] correctionCoefficients;
    /**
     * MARINE is the default, the same value getType falls back to.
     */
    private ConductivityType type = ConductivityType.MARINE;
    /**
     * Unlike the coefficients array, this object is stored and returned by reference.
     */
    private ConductivityCalibrationData data;
    /**
     * This stays null until it is set; nothing initializes it.
     */
    private ConductivityCalibrationTemperatureCorrectionData tempCorData;
    /**
     * The list is null until setBathData is called, and it is shared rather than copied, so
     * changes made by a caller are seen here.
     */
    private ArrayList<ConductivityCalibrationBathData> bathData;
    
    // Accessors
    
    /**
     * Returns the array list of all bath data associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @return an {@link ArrayList} of {@link ConductivityCalibrationBathData} belonging this this
     * {@link ConductivityCalibrationCertificateInformation}
     */
    public ArrayList<ConductivityCalibrationBathData> getBathData() { return this.bathData; }

    /**
     * Returns the cell constant associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @return the cell constant of this {@link ConductivityCalibrationCertificateInformation}
     */
    public double getCellConstant() { return this.cellConstant; }

    /**
     * Returns the conductivity type associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @return this {@link ConductivityCalibrationCertificateInformation}'s corresponding {@link ConductivityType}
     */
    public ConductivityType getConductivityType() { return this.type; }

    /**
     * Returns the array of correction coefficients associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @return the correction coefficients associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public double[] getCorrectionCoefficients() {
        // Each call allocates a new copy, so changing the returned array does not affect this
        // object; null is returned as null.
        return this.correctionCoefficients == null
        		? null
				: this.correctionCoefficients.clone();
    }

    /**
     * Returns the {@link ConductivityCalibrationData} associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @return the {@link ConductivityCalibrationData} associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public ConductivityCalibrationData getData() { return this.data; }

    /**
     * Returns the list of reference instrument corresponding to an {@link IInstrument} instance.
     * 
     * @return a list of the associated {@link IInstrument} reference instruments in {@link String} form
     */
    public String getReferenceInstruments() { return this.referenceInstruments; }
    
    /** Returns the Temperature Compensation Correction Data associated with the Conductivity Calibration Certificate 
     * Information of the {@link Instrument}.
     * 
     * @return a ConductivityCalibrationTemperatureCorrectionData
     */
    public ConductivityCalibrationTemperatureCorrectionData getTempCorData(){return this.tempCorData;}
    
    /** Sets the bath data attribute of this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param bathData the bath data to be associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public void setBathData(final ArrayList<ConductivityCalibrationBathData> bathData) { this.bathData = bathData; }

    /**
     * Sets the cell constant to be associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param cellConstant the cell constant to be associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public void setCellConstant(final double cellConstant) { this.cellConstant = cellConstant; }

    /**
     * Sets the {@link ConductivityType} class attribute representing the conductivity type of this 
     * {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param type this {@link ConductivityCalibrationCertificateInformation}'s associate {@link ConductivityType}
     */
    public void setConductivityType(final ConductivityType type) { this.type = type; }

    /**
     * Sets the correction coefficients to be associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param correctionCoefficients the correction coefficients to be associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public void setCorrectionCoefficients(final double[] correctionCoefficients) {
        // The input is copied so that later changes to the caller's array cannot reach this
        // object.
        this.correctionCoefficients = correctionCoefficients == null
        		? null
				: correctionCoefficients.clone();
    }

    /**
     * Sets the {@link ConductivityCalibrationData} to be associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param data the {@link ConductivityCalibrationData} to be associated with this {@link ConductivityCalibrationCertificateInformation}
     */
    public void setData(final ConductivityCalibrationData data) { this.data = data; }

    /**
     * Sets the reference instruments of the {@link IInstrument} associated with this {@link ConductivityCalibrationCertificateInformation}.
     * 
     * @param referenceInstruments reference instuments to be associated with this {@link ConductivityCalibrationCertificateInformation}'s {@link IInstrument}
     */
    public void setReferenceInstruments(final String referenceInstruments) {
    	// This is stored as given, including null.
    	this.referenceInstruments = referenceInstruments;
    }

    /** Sets the Temperature Compensation Correction Data associated with the Conductivity Calibration Certificate
     * Information of the {@link Instrument}.
     * 
     * @param tempCorData the temperature correction data associated with the Conductivity Calibration Certificate
     * 		Information of the Instrument
     */
    public void setTempCorData(final ConductivityCalibrationTemperatureCorrectionData tempCorData) {
		// This is stored by reference, without a copy.
		this.tempCorData = tempCorData;
	}
}
