/*
 * Groups the JSON "internal" and "external" power objects into InternalPower and ExternalPower.
 * Either one stays null when its key is absent, and unknown keys are ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Power {
	@JsonProperty("internal")
	private InternalPower internal;
	
	@JsonProperty("external")
	private ExternalPower external;
	
	public ExternalPower getExternal() {
		return external;
	}
	
	public InternalPower getInternal() {
		return internal;
	}
	
	public void setExternal(ExternalPower external) {
		this.external = external;
	}
	
	public void setInternal(InternalPower internal) {
		this.internal = internal;
	}
}
