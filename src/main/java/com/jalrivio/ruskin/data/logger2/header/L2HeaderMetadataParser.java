/*
 * Reads the metadata section's fixed fields from its own copy of the bytes. The type is at byte 0,
 * the section length at 1 (two bytes), the version at 3 (four bytes) and the total header length
 * at 7 (two bytes).
 */
package com.jalrivio.ruskin.data.logger2.header;

import org.apache.log4j.Logger;

public class L2HeaderMetadataParser {

	private static final Logger LOG = Logger.getLogger(L2HeaderMetadataParser.class);

	private byte[] section;
	private boolean validHeader = true;

	// Section Type (one byte)
	private int sectionType;

	// Section Size (two bytes)
	private int sectionLength;

	// Header Length (two bytes)
	private int headerLength;

	// Version (four bytes)
	private Double version;

	public L2HeaderMetadataParser(byte[] section) {

		try {
			this.section = section.clone();

			// Compares against the raw byte, so only a first byte of exactly 1 passes. Any other
			// value leaves the version null.
			if (!(L2HeaderFormat1.METADATA_TYPE == section[0])) {
				validHeader = false;
				return;
			}

			sectionType = byteToParameter(0, 1).intValue();
			parseRemainingSectionBytes();
		} catch (Exception e) {
			validHeader = false;
			LOG.error(e.getMessage());
		}
	}

	private Long byteToParameter(int offSet, int size) {
		return L2HeaderChannelParser.byteToParameter(section, offSet, size);
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public Double getHeaderVersion() {
		return version;
	}

	public int getSectionLength() {
		return sectionLength;
	}

	public int getSectionType() {
		return sectionType;
	}

	public Boolean isValid() {
		return validHeader;
	}

	private void parseHeaderLength() {
		headerLength = byteToParameter(7, 2).intValue();
	}

	private void parseRemainingSectionBytes() {
		parseSectionLength();
		parseVersion();
		parseHeaderLength();
	}

	private void parseSectionLength() {
		sectionLength = byteToParameter(1, 2).intValue();
		// The length field must equal the number of bytes passed in. A mismatch marks the section
		// invalid, but the version and header length are still read.
		if (sectionLength != section.length) {
			LOG.error("Didn't correctly parse Metadata section length");
			validHeader = false;
		}
	}

	private void parseVersion() {
		// The version is stored in thousandths, so a raw value of 1014 becomes 1.014.
		version = byteToParameter(3, 4).intValue() / 1000.0;
	}
}
