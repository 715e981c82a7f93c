/*
 * Jackson bean grouping the serial and Wi-Fi settings, each a nested object that stays null when
 * the JSON omits it. Unknown properties are ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Communication {

	@JsonProperty("serial")
	private Serial serial;

	@JsonProperty("wifi")
	private Wifi wifi;

	public Serial getSerial() {
		return serial;
	}

	public Wifi getWifi() {
		return wifi;
	}

	public void setSerial(Serial aSrial) {
		serial = aSrial;
	}

	public void setWifi(Wifi someWifi) {
		wifi = someWifi;
	}

}
