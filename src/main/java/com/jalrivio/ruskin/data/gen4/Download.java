/*
 * Describes one download by its dataset, schedule and block-type labels, which are fixed at
 * construction. The start offset and byte count are set afterwards and stay 0 until their setters
 * are called.
 */
package com.jalrivio.ruskin.data.gen4;

public class Download {

	private final String blockType;
	private final String scheduleLabel;
	private final String datasetLabel;

	private int startOffset;
	private int byteCount;
	
	public Download(String datasetLabel, String scheduleLabel, String blockType) {
		this.datasetLabel = datasetLabel;
		this.scheduleLabel = scheduleLabel;
		this.blockType = blockType;
	}
	
	public String getBlockType() {
		return blockType;
	}

	public int getByteCount() {
		return byteCount;
	}

	public String getDatasetLabel() {
		return datasetLabel;
	}

	public String getScheduleLabel() {
		return scheduleLabel;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setByteCount(int byteCount) {
		this.byteCount = byteCount;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}
}
