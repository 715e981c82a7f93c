package com.jalrivio.ruskin.data.pcal;

import java.util.Objects;

/**
 * Data structure for Region based calculations in PCal
 * 
 */
public class PcalRegion {
	private double patm;
	private double regionHead;
	private double temperature;
	
	/**
	 * Creates instance from PcalRegion objects attributes
	 * 
	 * @param pcalRegion
	 */
	public PcalRegion(PcalRegion pcalRegion) {
		// The copy takes all three fields, so changing the copy leaves the source unchanged.
		this.patm = pcalRegion.patm;
		this.regionHead = pcalRegion.regionHead;
		this.temperature = pcalRegion.temperature;
	}

	/**
	 * Empty constructor
	 */
	public PcalRegion() {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if(!(obj instanceof PcalRegion)) return false;
		PcalRegion other = (PcalRegion) obj;
		return Double.compare(patm, other.patm) == 0 && Double.compare(regionHead, other.regionHead) == 0
				&& Double.compare(temperature, other.temperature) == 0;
	}

	/**
	 * @return the patm
	 */
	public double getPatm() {
		return patm;
	}

	/**
	 * @return the regionHead
	 */
	public double getHead() {
		return regionHead;
	}
	
	/**
	 * @return the temperature
	 */
	public double getTemperature() {
		return temperature;
	}
	
	@Override
	public int hashCode() {
		// The hash covers patm, head and temperature, the same fields the copy constructor copies.
		return Objects.hash(patm, regionHead, temperature);
	}

	/**
	 * @param patm the patm to set
	 */
	public void setPatm(double patm) {
		this.patm = patm;
	}

	/**
	 * @param regionHead the regionHead to set
	 */
	public void setHead(double regionHead) {
		this.regionHead = regionHead;
	}

	/**
	 * @param temperature the temperature to set
	 */
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
}
