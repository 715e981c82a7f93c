/*
 * Dataset export handler set to the RTEXT_RAW file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextRawHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextRawHandler() {
		super(RBRFileTypeID.RTEXT_RAW);
	}
	
}
