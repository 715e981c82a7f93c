/*
 * Text export handler that gives its base the ZIP file type, with all other behaviour inherited.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportTXTHandler extends AbstractDatasetExportHandler {

	public DatasetExportTXTHandler() {
		super(RBRFileTypeID.ZIP);
	}
	
}
