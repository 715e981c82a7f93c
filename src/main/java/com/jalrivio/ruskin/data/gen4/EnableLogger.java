/*
 * Collects the settings sent to enable a logger and turns them into an argument map keyed by
 * command field name. The shorter constructors default to NORMAL storage mode and SYNTHETIC
 * timestamps.
 */
package com.jalrivio.ruskin.data.gen4;

import java.util.Map;

/**
 * Model for enabling Gen4 loggers.
 *
 */
public class EnableLogger {

	private final String config;
	private final String dataset;
	private final TimestampOutputMode outputMode;
	private final StorageMode storageMode;

	public EnableLogger(String config, String dataset) {
		this(config, dataset, StorageMode.NORMAL, TimestampOutputMode.SYNTHETIC);

	}

	public EnableLogger(String config, String dataset, StorageMode storageMode) {
		this(config, dataset, storageMode, TimestampOutputMode.SYNTHETIC);
	}

	public EnableLogger(String config, String dataset, StorageMode storageMode, TimestampOutputMode outputMode) {
		this.config = config;
		this.dataset = dataset;
		this.storageMode = storageMode;
		this.outputMode = outputMode;
	}

	public String getConfig() {
		return config;
	}

	public String getDataset() {
		return dataset;
	}

	public StorageMode getStorageMode() {
		return this.storageMode;
	}

	/**
	 * Returns one of four immutable maps. A null storage mode leaves out both "dataset" and
	 * "storagemode", so the dataset is ignored in that case. Map.of rejects null values, so config
	 * must be non-null, and dataset must be non-null whenever a storage mode is set. A null output
	 * mode fails at isReal(). For example, with a storage mode set and isReal() false, the map has
	 * config, dataset and storagemode.
	 */
	public Map<String, String> toMap() {

		/*
		 * The output mode is only added to the argument map when real timestamps
		 * are requested
		 */
		if (outputMode.isReal()) {
			return (storageMode == null)
					? Map.of(
							"config", config,
							"outputmode", outputMode.getName()
					)
					: Map.of(
							"config", config,
							"dataset", dataset,
							"storagemode", storageMode.getName(),
							"outputmode", outputMode.getName()
					);
		}

		return (storageMode == null)
				? Map.of(
							"config", config
				)
				: Map.of(
							"config", config,
							"dataset", dataset,
							"storagemode", storageMode.getName()
				);
	}

}
