/*
 * Dataset export handler set to the MAT file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportMATHandler extends AbstractDatasetExportHandler {

	public DatasetExportMATHandler() {
		super(RBRFileTypeID.MAT);
	}
	
}
