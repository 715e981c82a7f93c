/*
 * Dataset export handler for the NETCDF file type; the command is enabled only while the NETCDF
 * feature is turned on.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.feature.Features;

public class DatasetExportNetCdfHandler extends AbstractDatasetExportHandler {

	public DatasetExportNetCdfHandler() {
		super(RBRFileTypeID.NETCDF);
	}

	@Override
	public boolean isEnabled() {
		return Features.NETCDF.isEnabled();
	}
	
}
