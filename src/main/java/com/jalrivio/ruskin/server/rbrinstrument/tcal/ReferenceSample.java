/*
 * Pairs one bath reading and one thermometer reading with the records they came from, and judges
 * that pair. It reports whether the key values are finite, whether the two temperatures differ by
 * more than a threshold, and which single error applies. Time, setpoint and heater or cooler state
 * all come from the bath sample.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;

public class ReferenceSample {
	
	private BathRecord bathRecord;
	private BathSample bathSample;
	private ThermometerSample thermometerSample;
	private ThermometerRecord thermometerRecord;
	
	public ReferenceSample(BathRecord bathRecord, BathSample bathSample, ThermometerRecord thermometerRecord, ThermometerSample thermometerSample) {

		this.bathSample = bathSample;
		this.thermometerSample = thermometerSample;
		this.thermometerRecord = thermometerRecord;
		this.bathRecord = bathRecord;
	}

	public long getTime(){
		return bathSample.getTime();
	}
	
	public String getBathName() {
		return bathRecord.getName();
	}
	public int getBathId() {
		return bathRecord.getId();
	}
	public int getThermometerId() {
		return thermometerRecord.getId();
	}
	
	public String getThermometerName() {
		return thermometerRecord.getName();
	}
	
	public double getBathTemperature() {
		
		return bathSample.getTemperature();

	}
	
	public double getThermometerTemperature() {
		
		return thermometerSample.getTemperature();
	}
	
	public double getBathSetpoint() {
		return bathSample.getSetpoint();
	}
	
	public boolean isHeaterOnHigh() {
		return bathSample.isHeaterOnHigh();
	}
	
	public boolean isCoolerEnabled() {
		return bathSample.isCoolerEnabled();
	}
	
	public boolean isExpansionValveOpen() {
		return bathSample.isExpansionValveOpen();
	}
	
	public boolean isBackPressureEnabled() {
		return bathSample.isBackPressureEnabled();
	}
	
	public int getDutyCycle() {
		return bathSample.getDutyCycle();
	}
	
	public String toString() {
		return String.format( "Sample: Time = %d, set = %f, bath = %f, sprt = %f", getTime(), getBathSetpoint(), getBathTemperature(), getThermometerTemperature() );
	}
	
	public String getBathSnapShot() {
		return bathSample.toString();
	}
	
	/**
	 * Unlike hasError, this also requires a finite bath setpoint, but it ignores whether the
	 * records are active.
	 */
	public boolean isComplete() {
		if ( Double.isFinite(getBathSetpoint()) 
				&& Double.isFinite(getBathTemperature()) 
				&& Double.isFinite(getThermometerTemperature()) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when both temperatures are finite and differ by more than the threshold.
	 * For example, bath 12.000 and thermometer 12.015 with threshold 0.01 gives 0.015 > 0.01, so
	 * true. Any non-finite temperature gives false.
	 */
	public boolean isReferenceDivergent(double thresholdCelsius) {
		
		if ( Double.isFinite(getBathTemperature()) && Double.isFinite(getThermometerTemperature()) ) {
			
			if ( Math.abs(getThermometerTemperature() - getBathTemperature()) > thresholdCelsius ) {				
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	public boolean hasError() {
				
		// Any inactive record or non-finite temperature counts as an error. The setpoint is not
		// checked here.
		if ( !bathRecord.isActive() || !thermometerRecord.isActive() 
				|| !Double.isFinite(getBathTemperature()) 
				|| !Double.isFinite(getThermometerTemperature()) ) {
			
			return true;
			
		}
		
		return false;
	}
	
	/**
	 * Checks in the same order as hasError and reports only the first failing one. Returns an
	 * empty string exactly when hasError is false.
	 */
	public String getErrorMessage() {
		
		if ( !bathRecord.isActive() ) {
			return String.format("Bath record %d is not set to active in the database", bathRecord.getId());
		} else if ( !thermometerRecord.isActive() ) {
			return String.format("Thermometer record %d is not set to active in the database", thermometerRecord.getId());
		} else if ( !Double.isFinite(getBathTemperature()) ) {
			return "Check bath connection: Failed to obtain bath temperature";
		} else if ( !Double.isFinite(getThermometerTemperature()) ) {
			return "Check thermometer connection: Failed to obtain thermometer temperature";
		}

		return "";
	}
}
