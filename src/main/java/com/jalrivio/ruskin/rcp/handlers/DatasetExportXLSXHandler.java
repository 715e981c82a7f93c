/*
 * Dataset export handler set to the XLSX file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportXLSXHandler extends AbstractDatasetExportHandler {

	public DatasetExportXLSXHandler() {
		super(RBRFileTypeID.XLSX);
	}
	
}
