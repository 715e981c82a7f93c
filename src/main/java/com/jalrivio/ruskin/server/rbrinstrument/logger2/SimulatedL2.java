package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.SimulatedInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;

import org.apache.log4j.Logger;

/** 
 * Class used to generate simulated signals and device replies for L2 loggers.
 * 
 * Uses data contained in a description object.
 */
public class SimulatedL2 extends SimulatedInstrument {
	
	@SuppressWarnings("unused") private static final Logger LOG = Logger.getLogger(SimulatedL2.class);

	/**
	 * The description and transport go straight to the superclass; every reply below reads or
	 * changes that shared description object.
	 */
	public SimulatedL2(L2Description description, ITransport _transport) {
		super(description, _transport);
	}

	@Override
	public String moveValvePosition(String translatedVal) throws InstrCommException {

		try {
			// Blocks the calling thread for the valve's configured active time, so callers see the
			// same delay as a real valve move.
			Thread.sleep(description.getValveControls().getValveActiveTimeInMillis());
		} catch (InterruptedException e) {
			// Restore the interrupted status
		    Thread.currentThread().interrupt(); 
		}

		// The requested position is echoed back as if the device had confirmed it.
		return translatedVal;
	}

	@Override	
	public String readUVAntifoulingStatus() throws InstrCommException {
		// Reports whatever LED status the description holds; switching LEDs below does not change
		// it.
		return description.getUVAntifoulingModule().getLEDStatus();
	}

	@Override
	public boolean resetBatteryCounter() throws InstrCommException {
		return true; // Any value is accepted
	}

	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] newCalibrations) throws InstrCommException {
		// Make copies of calibrations and put the copies in the sensors

		for(IL2Calibration newCalibration : newCalibrations) {
			// Copying keeps later changes by the caller out of the simulated device's state.
			IL2Calibration calibration = newCalibration.copy();

			// Channel indices are 1-based, so index 1 goes to array slot 0; an index of 0 or above
			// the channel count throws ArrayIndexOutOfBoundsException.
			description.getChannels()[calibration.getChannelIndex() - 1].setCalibration(calibration);
		}
		return true;
	}

	@Override	
	public boolean setCalibrationDefaults(IL2Calibration[] calibrations) throws InstrCommException {
		return true; // Any value is accepted
	}

	@Override	
	public String switchUVAntifoulingLeds(boolean activate) throws InstrCommException {
		return activate ? "activated" : "deactivated";
	}

	@Override	
	public boolean updateSensors(IL2Sensor[] sensors) throws InstrCommException {
		// Null entries are skipped, so a partly filled array is accepted.
		for(IL2Sensor sensor: sensors) {
			if (sensor != null) {
				// Paros sensors: the sensor's calibration is stored as well.
				if (sensor instanceof L2FreqParosSensor) {
					// The Paros calibration is stored before the sensor itself; both use the same
					// 1-based channel lookup.
					this.setCalibrationCoefficients(new IL2Calibration[]{(((L2FreqParosSensor) sensor).getCalibration())});
				}
				// Sensor indices are 1-based, like calibration channel indices; the stored sensor
				// is a clone, not the caller's object.
				description.getChannels()[sensor.getSensorIndex() - 1].setSensor((IL2Sensor) sensor.clone());
			}
		}
		return true;
	}
}
