/*
 * Dataset export handler set to the TIDE file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextTideHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextTideHandler() {
		super(RBRFileTypeID.TIDE);
	}
	
}
