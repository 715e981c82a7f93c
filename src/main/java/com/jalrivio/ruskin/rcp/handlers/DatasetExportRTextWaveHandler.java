/*
 * Dataset export handler set to the WAVE file type, with all behaviour from its base.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;

public class DatasetExportRTextWaveHandler extends AbstractDatasetExportHandler {

	public DatasetExportRTextWaveHandler() {
		super(RBRFileTypeID.WAVE);
	}
	
}
