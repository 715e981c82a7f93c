package com.jalrivio.ruskin.common.instrument;

/**
 * Something identified by an instrument serial number; a {@code SerialEvent} is for the instrument
 * whose serial ID it carries.
 */
public interface SerialIdentifiable {

	/**
	 * No format or non-null rule is imposed here; implementations decide both.
	 */
	String getSerialID();
}
