package com.jalrivio.ruskin.database.sqlite.usage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that encompasses a list of SensorCalibrations.
 *
 */
public class SensorSystem {

	/**
	 * Starts empty so addSensorCalibration works with the two-argument constructor.
	 */
	private List<SensorCalibration> calibrations = new ArrayList<SensorCalibration>();
	private final String serial;
	private final SensorSystemEnum type;
	
	/**
	 * Constructor for creating a new SensorSystem object.
	 * 
	 * @param serial
	 * @param type
	 */
	public SensorSystem(String serial, SensorSystemEnum type) {
		this.serial = serial;
		this.type = type;
	}
	
	/**
	 * Constructor for creating a new SensorSystem with the provided serial, type and list of 
	 * Calibrations.
	 * 
	 * @param serial
	 * @param type
	 * @param calibrations
	 */
	public SensorSystem(String serial, SensorSystemEnum type, List<SensorCalibration> calibrations) {
		this.serial = serial;
		this.type = type;
		// The given list is stored as is, not copied, so the caller and this object share it; a
		// null list breaks add and toString.
		this.calibrations = calibrations;
	}
	
	/**
	 * Method for adding a calibration to the list of calibrations.
	 * 
	 * @param sc
	 */
	public void addSensorCalibration(SensorCalibration sc) {
		this.calibrations.add(sc);
	}

	/**
	 * Method that returns the list of sensor calibrations.
	 * 
	 * @return
	 */
	public List<SensorCalibration> getSensorCalibrations() {
		// Returns the live list; changes by the caller alter this system.
		return calibrations;
	}

	/**
	 * Method that retuns the serial name.
	 * 
	 * @return
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * Method that returns the sensor type.
	 * 
	 * @return
	 */
	public SensorSystemEnum getSystemSensorType() {
		return type;
	}
	
	@Override
	public String toString() {
		// Each calibration's multi-line toString is embedded in the output.
		return "[" + this.getClass().getSimpleName() + ": " + serial + ", " + Arrays.toString(calibrations.toArray()) + "]";
	}
}
