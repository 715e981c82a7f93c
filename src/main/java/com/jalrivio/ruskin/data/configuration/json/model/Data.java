/*
 * Jackson bean for data settings: an output format object and a storage string, both null when the
 * JSON omits them. Unknown properties are ignored, so extra keys in a document do not cause
 * mapping errors.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Data {
	
	@JsonProperty("outputFormat")
	private OutputFormat outputFormat;


	@JsonProperty("storage")
	private String storage;


	public OutputFormat getOutputFormat() {
    	return outputFormat;
    }


	public String getStorage() {
    	return storage;
    }


	public void setOutputFormat(OutputFormat someOutputFormat) {
	    outputFormat = someOutputFormat;
    }


	public void setStorage(String aStorage) {
    	storage = aStorage;
    }

}
