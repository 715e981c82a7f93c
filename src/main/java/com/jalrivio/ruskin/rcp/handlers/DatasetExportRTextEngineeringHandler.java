/*
 * Dataset export handler set to the RTEXT_EU file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextEngineeringHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextEngineeringHandler() {
		super(RBRFileTypeID.RTEXT_EU);
	}
	
}
