/*
 * Records who produced a register dump, at which stage, for which instrument serial, and when.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.TimeUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaData {

	/**
	 * The field initializer sets the timestamp when the object is constructed, before the
	 * constructor body runs, not when it is serialized.
	 */
	@JsonProperty("date_time")
	private String dateTime = TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	
	@JsonProperty("user")
	private String user;
	
	@JsonProperty("stage")
	private String stage;
	
	@JsonProperty("instrument_serial")
	private String serialNo;
	
	public MetaData(String user, String stage, String serialNo) {
		this.user = user;
		this.stage = stage;
		this.serialNo = serialNo;
	}
}
