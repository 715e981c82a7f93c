/*
 * Stores parsed GPS fixes in a SQLite database created at the given path when the writer is built.
 * Fixes are inserted one at a time, and a list is inserted in its own order.
 */
package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.gps.SQLiteGPSManager;

import java.nio.file.Path;
import java.util.List;

public class NmeaDataWriter {

	private SQLiteGPSManager sqlManager;
	
	public NmeaDataWriter(Path filenameAndPath) {
		this.sqlManager = SQLiteGPSManager.openNewDatabase(filenameAndPath.toString());
	}
	
	
	public void writeFix(GpsRegion fix) {
		sqlManager.insertGeoFix(fix);
	}
	
	public void writeFix(List<GpsRegion> data) {
		data.forEach(f -> writeFix(f));
	}
}
