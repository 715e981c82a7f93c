package com.jalrivio.ruskin.factory.product.component;

import java.util.Objects;

/**
 * This is a {@code simple wrapper} class for a sensorPack.
 * It is used for storing a {@code address (Serial)} of a {@code SensorPack} and for storing
 * the assigned {@code SensorPack} itself. 
 * 
 *
 */
public class SensorPackWrapper {
	
	private SensorPack sensorPack;

	/**
	 * Stays 0 until setAddress is called.
	 */
	private int address;
	
	public SensorPackWrapper(SensorPack sensorPack) {
		// A wrapper cannot be built without a pack; a null pack throws here.
		this.sensorPack = Objects.requireNonNull(sensorPack);
	}
	
	public int getAddress() {
		return address;
	}
	
	public SensorPack getSensorPack() {
		return sensorPack;
	}
	
	public void setAddress(int address) {
		this.address = address;
	}
}
