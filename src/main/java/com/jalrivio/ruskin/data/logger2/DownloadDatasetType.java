package com.jalrivio.ruskin.data.logger2;

import java.util.Arrays;
import java.util.List;

/**
 * The type of dataset which can be downloaded from L2 to the
 * computer
 *
 */
public enum DownloadDatasetType {
	/**CALBIN00 event*/
	CALBIN00_EVENT(0),
	
	/**CALBIN00 data*/
	CALBIN00_DATA(1),
	
	/**CALBIN00 header*/
	CALBIN00_HEADER(2),
	
	/**RAWBIN00 data, which downloads as CALBIN00 data*/
	RAWBIN00_DATA(CALBIN00_DATA.getDataset()),
	
	/**A data file for GEN4 data*/
	DATA("data"),
	
	/**An events file for GEN4 data*/
	EVENTS("events"),
	
	/**A meta file for GEN4 data*/
	META("meta"),
	
	/**A calibration file for GEN4 data*/
	CALIBRATION("calibration"),
	
	/**A sensor file for GEN4 data*/
	SENSOR("sensor");
	
	/**
	 * Only one field is set per constant: pre-gen4 constants have a dataset and a null blockType,
	 * while gen4 constants have a blockType and dataset 0.
	 */
	private String blockType;
	private int dataset;
	
	/**
	 * @return the types in order of standard download operation for gen4
	 */
	public static List<DownloadDatasetType> getGen4StandardDatasetOrder() {
		// For standard gen4 downloads, meta comes first, then data, then events.
		return Arrays.asList(META, DATA, EVENTS);
	}
	
	/**
	 * @return the types in order of wave download operation for gen4
	 */
	public static List<DownloadDatasetType> getGen4WaveDatasetOrder() {
		// Wave downloads fetch events before data.
		return Arrays.asList(META, EVENTS, DATA);
	}
	
	/**
	 * @return the types in order of standard download operation for pre-gen4
	 */
	public static List<DownloadDatasetType> getStandardDatasetOder() {
		return Arrays.asList(CALBIN00_HEADER, CALBIN00_DATA, CALBIN00_EVENT);
	}
	
	/**
	 * @param filename name of dataset
	 * @return the DownloadDatasetType taken from the filename
	 */
	public static DownloadDatasetType getType(String filename) {
		// Checks "meta" before "events" and treats any other name as DATA, so CALIBRATION and
		// SENSOR are never returned. A null filename throws NullPointerException.
		return filename.contains("meta")?META:filename.contains("events")?EVENTS:DATA; 
	}
	
	/**
	 * @return the types in order of wave download operation for pre-gen4
	 */
	public static List<DownloadDatasetType> getWaveDatasetOder() {
		// Pre-gen4 counterpart of the wave order: header first, then events before data.
		return Arrays.asList(CALBIN00_HEADER, CALBIN00_EVENT, CALBIN00_DATA);
	}
	
	DownloadDatasetType(int dataset) {
		this.dataset = dataset;
	}
	
	DownloadDatasetType(String blockType) {
		this.blockType = blockType;
	}
	
	/**
	 * @return the block type used for gen4 downloads
	 */
	public String getBlockType() {
		return blockType;
	}
	
	/**
	 * @return dataset identifier for pre-gen4 downloads
	 */
	public int getDataset() {
		return dataset;
	}
	
	/**
	 * @return true if this should download data files
	 */
	public boolean isData() {
		return equals(DATA);
	}
	
	/**
	 * @return true if this should download event files
	 */
	public boolean isEvents() {
		return equals(EVENTS);
	}
	
	/**
	 * @return true if this is the meta type
	 */
	public boolean isMeta() {
		return equals(META);
	}
}
