/*
 * Deprecated Schedule subtype that carries a sampling period, a repetition period, a burst count
 * and an altitude. Each setter stores its value without any check, and each getter returns the
 * stored value. Altitude starts at 0 until it is set.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

@Deprecated
public class OldSchedule extends Schedule{
	private long samplingPeriod;
	private long repetitionPeriod;
	private int samplingCount;
	private double altitude=0;
	
	public double getAltitude() {
		return altitude;
	}
	
	/**
	 * The burst-count getter and setter both use the samplingCount field. There is no separate
	 * burst field.
	 */
	public int getBurstCount() {
		return samplingCount;
	}

	public long getRepetitionPeriod() {
		return repetitionPeriod;
	}
	
	public long getSamplingPeriod(){
		return samplingPeriod;
	}
	
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setBurstCount(int count) {
		samplingCount = count;
	}

	public void setRepetitionPeriod(long repetition) {
		this.repetitionPeriod = repetition;
	}

	public void setSamplingPeriod(long samplingPeriod) {
		this.samplingPeriod = samplingPeriod;
	}
}
