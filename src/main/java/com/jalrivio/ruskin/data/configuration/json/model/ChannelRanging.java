/*
 * Jackson bean for a channel's ranging settings: a mode string and a gain that stays null when the
 * JSON omits it. Unknown properties are ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ChannelRanging {
	
	private String mode;
	private Float gain;

	public Float getGain() {
		return gain;
	}
	
	public String getMode() {
		return mode;
	}

    public void setGain(Float gain) {
        this.gain = gain;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}
