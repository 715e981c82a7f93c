/*
 * Jackson bean pairing a configuration type string with optional valve settings, read from
 * "configType" and "valve". Either stays null when the JSON omits it, and unknown properties are
 * ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Configuration {
	@JsonProperty("configType")
	private String configType;

	@JsonProperty("valve")
	private Valve valve;

	public String getConfigType() {
		return configType;
	}

	public Valve getValve() {
		return valve;
	}

    public void setConfigType(String aConfigType) {
        configType = aConfigType;
    }

    public void setValve(Valve valve) {
        this.valve = valve;
    }

}
