/*
 * Contract for logger sensors: public cloning, a string parameter map, label, sensor index and
 * serial, with defaults that read range and wavelength entries.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import java.util.Map;

public interface IL2Sensor extends Cloneable {

	public abstract Object clone();
	
	public void updateParameter( String key, String value );

	public String getLabel();

	public Map<String, String> getParameters();
	
	public int getSensorIndex();
	
	public void setParameters(Map<String, String> parameters);

	public String getSerial();
	
	public void setSerial(String serial);
	
	/**
	 * Returns null when no range key exists; a present but non-numeric value makes
	 * Float.parseFloat throw NumberFormatException.
	 */
	public default Float getRange() {
		if ( !getParameters().containsKey("range") ) 
			return null;
		
		return Float.parseFloat( getParameters().get( "range" ) );
	}
	
	public default String getWavelength() {
		return getParameters().get( "wavelength" );
	}
	
	public abstract boolean hasParameters();

	public boolean hasSerialParameter();

}
