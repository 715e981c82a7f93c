/*
 * An error region whose type is replaced with TIMESTAMP after ErrorRegion's constructor sets it to
 * ERROR.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

public class DiagnosticRegion extends ErrorRegion {
	public DiagnosticRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		this.setRegionType(RegionType.TIMESTAMP);
	}
}
