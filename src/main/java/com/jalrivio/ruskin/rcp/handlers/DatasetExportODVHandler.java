/*
 * Dataset export handler set to the ODV file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportODVHandler extends AbstractDatasetExportHandler {

	public DatasetExportODVHandler() {
		super(RBRFileTypeID.ODV);
	}
	
}
