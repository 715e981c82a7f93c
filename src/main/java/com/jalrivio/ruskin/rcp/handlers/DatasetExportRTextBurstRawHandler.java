/*
 * Dataset export handler set to the RTEXT_PBURST file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextBurstRawHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextBurstRawHandler() {
		super(RBRFileTypeID.RTEXT_PBURST);
	}
	
}
