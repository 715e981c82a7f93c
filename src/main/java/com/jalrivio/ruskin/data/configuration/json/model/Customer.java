/*
 * Jackson bean for a customer's name and part reference. BomConfigurationSchema2.getPart joins
 * this part's number and revision into the customer part string.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Customer {

	@JsonProperty("name")
	private String name;

	@JsonProperty("part")
	private PartTemplate part;

	public String getName() {
		return name;
	}

	public PartTemplate getPart() {
		return part;
	}

	public void setName(String aName) {
		name = aName;
	}

	public void setPart(PartTemplate aPart) {
		part = aPart;
	}

}
