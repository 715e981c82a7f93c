/*
 * Sensor with no behaviour of its own, built from a parameter map and an index, optionally with a
 * channel label, through AbstractL2Sensor.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import java.util.Map;

public class GenericSensor extends AbstractL2Sensor {

	public GenericSensor(Map<String, String> parameters, int index) {
		super(parameters, index);
	}

	public GenericSensor(Map<String, String> parameters, int channelIndex, String channelLabel) {
		super(parameters, channelIndex, channelLabel);
	}
}
