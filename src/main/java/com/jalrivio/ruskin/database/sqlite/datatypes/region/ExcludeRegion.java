/*
 * A region that can be switched on or off and carries a free-form exclude type string; both
 * setters mark the region dirty only on a real change, treating null as empty.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

public class ExcludeRegion extends Region {

	/**
	 * New exclude regions start enabled.
	 */
	private boolean enabled = true;

	private String excludeType = "";

	public ExcludeRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.EXCLUDE);
	}

	public final String getExcludeType() {
		return this.excludeType == null ? "" : this.excludeType;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean value) {
		setDirty(isDirty() || this.enabled != value);
		this.enabled = value;
	}

	public final void setExcludeType(String value) {
		setDirty(isDirty() || !getExcludeType().equals(value == null ? "" : value));
		this.excludeType = value == null ? "" : value;
	}
}
