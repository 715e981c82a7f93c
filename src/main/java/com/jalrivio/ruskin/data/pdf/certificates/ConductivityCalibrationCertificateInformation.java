/*
 * Holds the inputs for a conductivity calibration certificate, adding bath data, a cell constant,
 * reference-instrument text, correction coefficients, a conductivity type, calibration data and
 * temperature-correction data to the general certificate fields. Callers fill it through the
 * setters and read it back through the getters. Of these, only the coefficient array is copied on
 * the way in and out, so later changes to a caller's array do not reach the stored one.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.utils.EnumKey;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationBathData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationData;
import com.jalrivio.ruskin.data.calibration.ConductivityCalibrationTemperatureCorrectionData;

import java.util.List;

import org.apache.log4j.Logger;

public class ConductivityCalibrationCertificateInformation extends GeneralCalibrationCertificateInformation {

	private static final Logger LOG = Logger.getLogger(ConductivityCalibrationCertificateInformation.class);

	public enum ConductivityType implements EnumKey<ConductivityType> {
		MARINE,
		FRESHWATER;
		
		/**
		 * Resolves the name through EnumKey.valueOf; if that throws IllegalArgumentException, the
		 * error is logged and MARINE is returned, so a bad name falls back to the marine type.
		 */
		public static ConductivityType getType(String value) {
			try {
				return EnumKey.valueOf(ConductivityType.class, value);
			} catch (IllegalArgumentException e) {
				LOG.error(e.getMessage(), e);
			}
			return MARINE;
		}
	}

	private List<ConductivityCalibrationBathData> bathData;

	private double cellConstant;

	private String referenceInstruments;

	private double[] correctionCoefficients;

	/**
	 * Stays MARINE until setConductivityType is called; the setter stores whatever it is given,
	 * including null.
	 */
	private ConductivityType type = ConductivityType.MARINE;

	private ConductivityCalibrationData data;

	private ConductivityCalibrationTemperatureCorrectionData tempCorData;

	public List<ConductivityCalibrationBathData> getBathData() {
		return bathData;
	}

	public double getCellConstant() {
		return cellConstant;
	}

	public ConductivityType getConductivityType() {
		return type;
	}

	public double[] getCorrectionCoefficients() {
		// Hands out a copy so callers cannot alter the stored coefficients; a null array stays
		// null.
		return correctionCoefficients == null ? null : correctionCoefficients.clone();
	}

	public ConductivityCalibrationData getData() {
		return data;
	}

	public String getReferenceInstruments() {
		return referenceInstruments;
	}

	public ConductivityCalibrationTemperatureCorrectionData getTempCorData() {
		return tempCorData;
	}

	public void setBathData(final List<ConductivityCalibrationBathData> bathData) {
		this.bathData = bathData;
	}

	public void setCellConstant(final double cellConstant) {
		this.cellConstant = cellConstant;
	}

	public void setConductivityType(final ConductivityType type) {
		this.type = type;
	}

	public void setCorrectionCoefficients(final double[] correctionCoefficients) {
		// Stores a copy, or null when given null, so the caller's array and this object's array
		// stay independent.
		this.correctionCoefficients = correctionCoefficients == null ? null : correctionCoefficients.clone();
	}

	public void setData(final ConductivityCalibrationData data) {
		this.data = data;
	}

	public void setReferenceInstruments(final String referenceInstruments) {
		this.referenceInstruments = referenceInstruments;
	}

	public void setTempCorData(final ConductivityCalibrationTemperatureCorrectionData tempCorData) {
		this.tempCorData = tempCorData;
	}

}
