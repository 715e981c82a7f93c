package com.jalrivio.ruskin.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.ruskin.common.utils.StringUtilities;

public class FirmwareTypeClassifier{
	
	/**
	 * Returns the fwtype from the metadata file.
	 */
	public static int getFirmwareType(FirmwareImage image) {
		return getFirmwareType(image.getDescription());
	}

	/**
	 * Returns -1 for FE firmware or when the type field is not an integer, which
	 * getFirmwareType(int) maps to UNKNOWN.
	 */
	public static int getFirmwareType(FirmwareDescription metadata) {
		if(!metadata.isFeFw() && StringUtilities.isIntegerValue(metadata.getFirmwareType())) {
			return Integer.parseInt(metadata.getFirmwareType());
		}
		return -1;
	}
	
	/**
	 * Returns the fwtype string for FE firmware images, or null for other images.
	 * @param image a binary firmware image 
	 * @return a firmware type name
	 */
	public static String getFeFirmwareType(FirmwareImage image) {
		return getFeFirmwareType(image.getDescription());
	}

	/**
	 * FE firmware keeps its type as a name rather than a number, so it is returned unparsed;
	 * non-FE images return null.
	 */
	public static String getFeFirmwareType(FirmwareDescription metadata) {
		if(!metadata.isFeFw()) {
			return null;
		}
		return metadata.getFirmwareType();
	}
	
}
