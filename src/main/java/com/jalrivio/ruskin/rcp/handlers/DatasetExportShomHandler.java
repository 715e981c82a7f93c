/*
 * Dataset export handler for the SHOM_EXPORT file type; the command is enabled only while the
 * SHOM_EXPORT feature is on.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.feature.Features;

public class DatasetExportShomHandler extends AbstractDatasetExportHandler {

	public DatasetExportShomHandler() {
		super(RBRFileTypeID.SHOM_EXPORT);
	}

	@Override
	public boolean isEnabled() {
		return Features.SHOM_EXPORT.isEnabled();
	}
	
}
