/*
 * Bottom-pressure sensor that adds a Paros calibration and user settings to the common sensor;
 * both are optional and start as null. clone copies the base sensor and then gives the copy clones
 * of both fields. equals and hashCode both fold these two fields into the base class's result,
 * which keeps them consistent.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.util.Map;

import org.apache.log4j.Logger;

public class L2BPRParosSensor extends AbstractL2Sensor {

	private static final Logger LOG = Logger.getLogger( L2BPRParosSensor.class );
	
	private ParosCalibration calibration;
	
	private L2ParosUserSettings settings;
	
	public L2BPRParosSensor(String serial, Integer index) {
		super( serial, index );
	}

	public L2BPRParosSensor(Map<String, String> parameters, int index) {
		super( parameters, index );
	}
	
	@Override
	public Object clone() {
		L2BPRParosSensor sensor = null;
		
		try {
			sensor = (L2BPRParosSensor) super.clone();
			
			// When calibration is null the copy keeps the null that super.clone copied.
			if( calibration != null )
				sensor.setCalibration( (ParosCalibration) calibration.clone() );
			sensor.setSettings( settings == null ? null : (L2ParosUserSettings) settings.clone() );
		} catch (CloneNotSupportedException e) {
			LOG.error(e.getMessage(), e);
		}
		
		return sensor;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires the exact same class, so an instance of a subclass never equals one of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		L2BPRParosSensor other = (L2BPRParosSensor) obj;
		// Each field matches only when both are null or equals holds for them.
		if (calibration == null) {
			if (other.calibration != null)
				return false;
		} else if (!calibration.equals(other.calibration))
			return false;
		if (settings == null) {
			if (other.settings != null)
				return false;
		} else if (!settings.equals(other.settings))
			return false;
		return true;
	}

	public ParosCalibration getCalibration() {
		return calibration;
	}

	public L2ParosUserSettings getSettings() {
		return settings;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ( (calibration == null) ? 0 : calibration.hashCode() );
		result = prime * result + ( (settings == null) ? 0 : settings.hashCode() );
		return result;
	}

	public void setCalibration(ParosCalibration calibration) {
		this.calibration = calibration;
	}

	public void setSettings(L2ParosUserSettings settings) {
		this.settings = settings;
	}
}
