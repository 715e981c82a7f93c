/*
 * Dataset export handler set to the BIN file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportBINHandler extends AbstractDatasetExportHandler {

	public DatasetExportBINHandler() {
		super(RBRFileTypeID.BIN);
	}
	
}
