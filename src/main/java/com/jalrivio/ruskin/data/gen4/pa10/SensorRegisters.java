/*
 * Groups metadata, the register dump and the verification result under the JSON keys metadata,
 * register_dump and verification; the dump is held as a JsonNode and written out unchanged.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SensorRegisters {

	@JsonProperty("metadata")
	private MetaData metaData;
	
	@JsonProperty("register_dump")
	private JsonNode registers;
	
	@JsonProperty("verification")
	private Verification verification;

	public SensorRegisters(MetaData metaData, JsonNode registers,
			Verification verification) {
		this.metaData = metaData;
		this.registers = registers;
		this.verification = verification;
	}
	
}
