/*
 * Calibration region for one channel, holding a source label, a plateau size and the sorted set of
 * info regions linked to it through CalibrationInfoRegion's helpers.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes.region;

import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.util.Set;
import java.util.TreeSet;

public class CalibrationRegion extends Region {

	private int channel = -1;
	private String source = "";
	/**
	 * Defaults to 10 until set; toString prints it after the name, e.g. a region named Cal gives
	 * "Cal: 10".
	 */
	private long plateauSize = 10;

	/**
	 * Returned directly by getInfoRegions and changed in place by the link helpers; as a TreeSet
	 * it orders its elements by their natural order.
	 */
	private final Set<CalibrationInfoRegion> infoRegions = new TreeSet<CalibrationInfoRegion>();

	public CalibrationRegion(int id, long start, long end, String name, String description) {
		super(id, start, end, name, description);
		setRegionType(RegionType.CAL);
	}

	public final int getChannel() {
		return this.channel;
	}

	public final Set<CalibrationInfoRegion> getInfoRegions() {
		return this.infoRegions;
	}

	public final long getPlateauSize() {
		return this.plateauSize;
	}

	public final String getSource() {
		return this.source == null ? "" : this.source;
	}

	public final void setChannel(int value) {
		this.channel = value;
	}

	public final void setPlateauSize(long value) {
		this.plateauSize = value;
	}

	public final void setSource(String value) {
		this.source = value == null ? "" : value;
	}

	@Override
	public String toString() {
		return String.format("%s: %d", getName(), this.plateauSize);
	}
}
