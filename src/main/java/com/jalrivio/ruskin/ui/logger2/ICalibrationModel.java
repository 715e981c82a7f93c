package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.firmware.FirmwareType;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Calibration view of an instrument model; listeners are notified through property change events.
 */
public interface ICalibrationModel {

	void addPropertyChangeListener(IPropertyChangeListener listener);

	void removePropertyChangeListener(IPropertyChangeListener listener);

	IL2Calibration[] getCalibrationCoefficients();

	/**
	 * Returns an array of {@link IL2Calibration} that represent a combination
	 * of the calibration coefficients of this model but with the measured values added
	 * to them. If there are measured values and calibration coefficients, then this
	 * method will return two arrays with the same information.
	 * But if there are measured values and no coefficients, this will return the
	 * {@link IL2Calibration} values instances that have only the measured values.
	 *
	 * @return an array of {@link IL2Calibration} representing the measured values
	 * of this model
	 */
	IL2Calibration[] getMeasuredCalibrationCoefficients();


	/**
	 * This method returns an array of all the channels of this model including the ones
	 * that are currently disabled in the instruments or when the user chose to disable some channel
	 *
	 * @return a {@code L2RuskinChannel} for each channel of this model
	 */
	L2RuskinChannel[] getChannels();

	/**
	 * This method returns an array of only the enabled channels of the instrument
	 * that is in hardware. This method will then be overridden in model classes that
	 * can have a different number of enabled channels or sensors
	 *
	 * @return a list of {@code L2RuskinChannel} with only the enabled channels
	 */
	L2RuskinChannel[] getHWInstrumentChannels();

	/**
	 * Returns a success flag; failures of differing severity are reported through the three
	 * exception types.
	 */
	boolean setCalibrationCoefficients(IL2Calibration[] calibrationCoefficients)
			throws RBRFatalException, RBRWarningException, RBRErrorException;

	/**
	 * Follows the same success-flag and exception contract as setCalibrationCoefficients.
	 */
	boolean updateSensors(IL2Sensor[] sensors) throws RBRFatalException, RBRWarningException, RBRErrorException;

	boolean isCalibrationRequired();

	FirmwareType getFirmwareType();

	String getModel();

	String getSerialID();

	boolean isLoggingEnabled();


}
