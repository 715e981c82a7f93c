/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.gen4;

/**
 * A PCBA a Gen4 image is for: its part number and revision.
 */
public class PcbaEntry {

	private final String partNumber;
	private final String revision;

	public PcbaEntry(String partNumber, String revision) {
		this.partNumber = partNumber;
		this.revision = revision;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public String getRevision() {
		return revision;
	}
}
