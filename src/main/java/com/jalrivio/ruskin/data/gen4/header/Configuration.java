/*
 * Holds a configuration label and a dataset label, both fixed once built.
 */
package com.jalrivio.ruskin.data.gen4.header;

public class Configuration {
	
	private final String datasetLabel;
	private final String configurationLabel;
	
	/**
	 * Order matters: configuration label first, dataset label second, the reverse of the field
	 * declarations.
	 */
	public Configuration(String configurationLabel, String datsetLabel) {
		this.configurationLabel = configurationLabel;
		this.datasetLabel = datsetLabel;
	}

	public String getConfigurationLabel() {
		return configurationLabel;
	}

	public String getDatasetLabel() {
		return datasetLabel;
	}
}
