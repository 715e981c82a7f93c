/*
 * Declares a key-value store for saved chart view settings. A key can hold one value or several
 * indexed values, and ints, longs, channel index lists and schedule labels are read from it.
 */
package com.jalrivio.ruskin.data.model.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Key-Value table to read/write saved chart view states, i.e.
 * chartIndicesIsf = 1,2,3,4
 */
public interface IChartViewDao {

	//accessors
	List<Integer> getChannelIndices(String key, String strType);

	boolean isValid();

	int getIntValue(String key);

	int getIntValue(String key, int i);

	/**
	 * Parses the value at index 0. Any text Long.parseLong rejects, null included, yields -1, so a
	 * stored -1 looks the same as a bad value.
	 */
	default long getLongValue(String key) {
		try {
			return Long.parseLong(getValue(key, 0));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Implementations that keep no schedule labels return an empty map.
	 */
	default Map<String, String> getScheduleLabels(String key) {
		return Collections.emptyMap();
	}

	String getValue(String key);

	String getValue(String key, int index);

	//mutators
	void upsert(String key, String value);

	void upsert(String key, int index, String value);

	boolean validate();

	void resetView();
}
