/*
 * Holds one channel's conductivity calibration inputs (resistor loop plateaus, the two salinity
 * baths and the temperature correction points) next to an IL2Calibration whose core and correction
 * coefficient arrays it reads and writes. The K factor lives in this object: setCalibration copies
 * the calibration's default K factor here and resets the calibration to unity. applyKFactor and
 * removeKFactor then fold it into the stored core coefficients or take it out, with
 * isKFactorApplied recording which state the calibration is in. setCalibration has to come before
 * any coefficient setter, because those setters write straight through to the calibration.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CalibrationRegion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Contains all the information necessary to describe a single channels conductivity calibration.
 *
 */
public class ConductivityCalibrationInformation {

	private final static Logger LOG = Logger.getLogger(ConductivityCalibrationInformation.class);

	public static final List<String> SAILDRONE_PART = Collections.unmodifiableList(Arrays.asList("0006811", "0007907"));

	public static final String DESCRIPTION_SAILDRONE = "Saildrone instruments are calibrated in the cassette only. C1 is calculated by applying a typical proximity factor K correcting the instrument’s final\ninstallation in the keel.";
	public static final String DESCRIPTION_SAILDRONE_CORR_COND3 = "Saildrone instruments are calibrated in the cassette only. C2 is a typical proximity factor K correcting the instrument’s final installation in the keel.";

	/**
	 * Stays null until setResistorLoopInformation is called; getAllLinearityPlateaus returns an
	 * empty array in that case.
	 */
	private ResistorLoopInformation[] linearityPlateaus;

	private SalinityBathInformation salinityBathT15;
	private SalinityBathInformation salinityBathT25;
	private TemperatureCorrectionInformation[] temperatureCalibrationPoints;

	private double calibrationPressure = 10.0;
	private double cellConstant = 4.2;
	private String referenceInstruments = String.format("Autosal8400B#66289, MS-315#15506, %s, RC#002",
			RBRPreferences.getCCalStandardSeawaterReference());
	private final int channelIndex;

	private IL2Calibration calibration;

	private String marketingName;

	private KFactor kFactor = new KFactor();
	private String description = "";

	private CalibrationRegion resistorLoopCalibrationRegion;
	/**
	 * Records whether the core coefficients stored in the calibration currently include the K
	 * factor, so that getCoreCoefficients knows whether to undo it and the apply and remove calls
	 * never act twice.
	 */
	private boolean isKFactorApplied = false;

	private int numberOfSamplesToAverage = 40;

	/**
	 * Constructor
	 *
	 * @param channelIndex
	 *            The channel that this object is representing.
	 */
	public ConductivityCalibrationInformation(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	/**
	 * Has no effect if the K Factor is already applied
	 */
	public void applyKFactor() {
		if (isKFactorApplied) {
			return;
		}

		// The flag is still false during this call, so getCoreCoefficients returns the raw values
		// and the K factor is applied only once; it is set to true only after the write.
		setCoreCoefficients(getCoreCoefficientsWithKFactor());
		isKFactorApplied = true;
	}

	public ResistorLoopInformation[] getAllLinearityPlateaus() {
		return linearityPlateaus == null ? new ResistorLoopInformation[0] : linearityPlateaus.clone();
	}

	public IL2Calibration getCalibration() {
		return calibration;
	}

	public double getCalibrationPressure() {
		return calibrationPressure;
	}

	public double getCellConstant() {
		return cellConstant;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public double[] getCoreCoefficients() {
		// Returns a copy, so callers can change the result without touching the calibration; an
		// absent calibration or absent coefficients give an empty array.
		double[] coefficients = (calibration != null && calibration.getCoreCoefficients() != null) ? calibration
				.getCoreCoefficients().clone() : new double[0];

		if (!isKFactorApplied) {
			// Nothing to undo
			return coefficients;
		}

		// Undo the K Factor
		if (coefficients.length > 2) {
			coefficients[2] = 1.0;
		} else {
			coefficients[1] = coefficients[1] / kFactor.getValue();
		}
		return coefficients;
	}

	public double[] getCoreCoefficientsWithKFactor() {
		// Starts from the K-free coefficients, so calling this repeatedly never compounds the
		// factor.
		double[] coefficients = getCoreCoefficients();
		if (coefficients.length > 2) {
			coefficients[2] = kFactor.getValue();
		} else {
			coefficients[1] = coefficients[1] * kFactor.getValue();
		}
		return coefficients;
	}

	public double[] getCorrectionCoefficients() {
		return calibration != null && calibration.getCorrectionCoefficients() != null ? calibration
				.getCorrectionCoefficients().clone() : new double[0];
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the conductivity plateau consisting of only the points that have been enabled.
	 *
	 * @return The inclusive set of enabled conductivity plateaus.
	 */
	public ResistorLoopInformation[] getEnabledLinearityPlateaus() {
		// Keeps the enabled plateaus in their original order, and the result is a new array.
		List<ResistorLoopInformation> enabledPlateaus = Arrays.asList(linearityPlateaus);

		enabledPlateaus = enabledPlateaus.stream()
				.filter(lp -> lp.isEnabled())
				.collect(Collectors.toList());

		return enabledPlateaus.toArray(new ResistorLoopInformation[enabledPlateaus.size()]);
	}

	public KFactor getKFactor() {
		return kFactor;
	}

    public String getMarketingName() {
        return marketingName;
    }

	public int getNumberOfSamplesToAverage() {
		return numberOfSamplesToAverage;
	}

	public String getReferenceInstruments() {
		return referenceInstruments;
	}

	public CalibrationRegion getResistorLoopCalibrationRegion() {
		return resistorLoopCalibrationRegion;
	}

	public SalinityBathInformation getSalinityBathT15() {
		return salinityBathT15;
	}

	public SalinityBathInformation getSalinityBathT25() {
		return salinityBathT25;
	}

	/**
	 * Returns the temperature calibration points
	 *
	 * @return the provide temperature calibration points, or an empty array if none have been provides.
	 */
	public TemperatureCorrectionInformation[] getTemperatureCalibrationPoints() {
		return temperatureCalibrationPoints == null ? new TemperatureCorrectionInformation[0]
				: temperatureCalibrationPoints.clone();
	}

	public boolean hasExtendedLinearityRange() {
		/* More than 8 enabled points in the linearity curve means an extended linearity range. */
		if (getEnabledLinearityPlateaus().length > 8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Has no effect if no K Factor is applied
	 */
	public void removeKFactor() {
		if (!isKFactorApplied) {
			return;
		}

		// Reads the coefficients while the flag is still true, so the K factor is divided out or
		// reset before they are written back. Clearing the flag first would write the K-adjusted
		// values back unchanged.
		setCoreCoefficients(getCoreCoefficients());
		isKFactorApplied = false;
	}

	public void setCalibration(IL2Calibration calibration) {
		this.calibration = calibration;
		// The K factor moves from the calibration into this object, and the calibration is set to
		// unity, so its stored coefficients start without K, which matches isKFactorApplied being
		// false.
		if (calibration.supportsKFactor()) {
			setKFactor(calibration.getDefaultKFactor());
			calibration.setUnityKFactor();
		}
	}

	public void setCalibrationPressure(double calibrationPressure) {
		this.calibrationPressure = calibrationPressure;
	}

	public void setCellConstant(double cellConstant) {
		this.cellConstant = cellConstant;
	}

	public void setCoreCoefficients(double[] coefficients) {
		double[] currentCoefficients = calibration.getCoreCoefficients();
		// Copies into the existing array rather than replacing it. A shorter input leaves the
		// trailing entries untouched: writing two values into a three-entry array keeps c2. A
		// longer input is logged and ignored.
		if (coefficients.length > currentCoefficients.length) {
			LOG.error("Trying to write to many coefficients to the core coefficient array. Not going to to it!!");
			return;
		}

		System.arraycopy(coefficients, 0, currentCoefficients, 0, coefficients.length);
		calibration.setCoreCoefficients(currentCoefficients);
	}

	public void setCorrectionCoefficients(double[] coefficients) {
		// A null input is stored as an empty array; otherwise a copy is stored, so later changes
		// to the caller's array do not reach the calibration.
		calibration.setCorrectionCoefficients(coefficients == null ? new double[0] : coefficients.clone());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setKFactor(KFactor kFactor) {
		this.kFactor = kFactor;
	}

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public void setNumberOfSamplesToAverage(int numberOfSamplesToAverage) {
		this.numberOfSamplesToAverage = numberOfSamplesToAverage;
	}

	public void setReferenceInstruments(String referenceInstruments) {
		this.referenceInstruments = referenceInstruments;
	}

	public void setResistorLoopCalibrationRegion(CalibrationRegion resistorLoopCalibrationRegion) {
		this.resistorLoopCalibrationRegion = resistorLoopCalibrationRegion;
	}

	public void setResistorLoopInformation(ResistorLoopInformation[] resistorLoop) {
		// Stores a copy and turns null into an empty array, so later changes to the caller's array
		// do not affect the plateaus.
		linearityPlateaus = resistorLoop == null ? new ResistorLoopInformation[0] : resistorLoop.clone();
	}

	public void setSalinityBathT15(SalinityBathInformation salinityBathT15) {
		this.salinityBathT15 = salinityBathT15;
	}

	public void setSalinityBathT25(SalinityBathInformation salinityBathT25) {
		this.salinityBathT25 = salinityBathT25;
	}

	public void setTemperatureCalibrationPoints(TemperatureCorrectionInformation[] temperatureCalibrationPoints) {
		this.temperatureCalibrationPoints = temperatureCalibrationPoints == null ? new TemperatureCorrectionInformation[0]
				: temperatureCalibrationPoints.clone();
	}

}
