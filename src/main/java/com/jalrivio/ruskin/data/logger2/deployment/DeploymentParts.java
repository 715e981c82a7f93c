/*
 * Groups three name-only enums for deployment sections, elements and categories; they carry no
 * data or behaviour.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

public class DeploymentParts {

	public enum Section {
		INSTRUMENT, SCHEDULE, CONFIGURATION, PARAMETERS, CHANNEL
	}

	public enum ELEMENT {
		MODEL, START, END, MODE, PERIOD, GATING, DATASTORAGE,
		BAUD, FORMAT, USB, SERIAL, VOLTAGE, CURRENT,
		INDEX, TYPE, LATENCY, RANGE, INTEGRATION, SETTLING
	}
	
	public enum Category {
		STREAM, VOLTAGE, BPR
	}

}
