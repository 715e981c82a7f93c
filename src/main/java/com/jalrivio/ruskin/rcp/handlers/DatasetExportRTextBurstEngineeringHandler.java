/*
 * Dataset export handler set to the RTEXT_PBURST_ENG file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextBurstEngineeringHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextBurstEngineeringHandler() {
		super(RBRFileTypeID.RTEXT_PBURST_ENG);
	}
	
}
