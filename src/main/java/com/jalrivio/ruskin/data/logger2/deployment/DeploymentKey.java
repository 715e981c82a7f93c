/*
 * Maps each deployment JSON field to its literal key string. Keys are unique only within their
 * object: PERIOD and BINPERIOD both give "period", the first in the schedule and the second in
 * each regime bin.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

public enum DeploymentKey {
	FILE("file"),
	VERSION("version"),
	REQUIREMENTS("requirements"),
	SCHEDULE("schedule"),
	STARTNOW("startnow"),
	SYNC("sync"),
	INTERNALBATTERY("internalbattery"),
	EXTERNALBATTERY("externalbattery"),
	FRESHINTERNALBATTERY("freshinternalbattery"),
	FRESHEXTERNALBATTERY("freshexternalbattery"),
	MODE("mode"),
	STARTTIME("starttime"),
	ENDTIME("endtime"),
	PERIOD("period"),
	GATING("gating"),
	BURSTINTERVAL("burstinterval"),
	BURSTCOUNT("burstcount"),
	REGIMEREFERENCE("regimereference"),
	BIN("bin"),
	BINSIZE("size"),
	BOUNDARY("boundary"),
	BINPERIOD("period"),
	THRESHOLDING("thresholding"),
	THRESHCHANNELINDEX("index"),
	THREHCONDITION("condition"),
	THRESHPERIOD("interval"),
	THRESHVALUE("value"),
	PARAMETERS("parameters");

	private String key;

	DeploymentKey(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
