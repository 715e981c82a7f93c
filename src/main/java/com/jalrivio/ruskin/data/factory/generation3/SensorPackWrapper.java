/*
 * Holds one SensorPack, set at construction and exposed only by a getter.
 */
package com.jalrivio.ruskin.data.factory.generation3;

public class SensorPackWrapper {

	private SensorPack sensorPack;

	public SensorPackWrapper(final SensorPack sensorPack) {
		this.sensorPack = sensorPack;
	}

	public SensorPack getSensorPack() {
		return this.sensorPack;
	}

}
