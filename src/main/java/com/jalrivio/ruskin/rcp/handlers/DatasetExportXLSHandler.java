/*
 * Dataset export handler set to the XLS file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportXLSHandler extends AbstractDatasetExportHandler {

	public DatasetExportXLSHandler() {
		super(RBRFileTypeID.XLS);
	}
	
}
