/*
 * Reads static field values as strings through reflection.
 */
package com.jalrivio.ruskin.common.utils;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public final class ReflectUtils {
	
	private static final Logger LOG = Logger.getLogger(ReflectUtils.class);
	
	private ReflectUtils() {
	
	}

	@SuppressWarnings("nls")
	public static String getStringValue(Field field) {
		try {
			// Passing null as the instance reads a static field; on an access or argument failure
			// it logs and returns an empty string.
			return field.get(null).toString();
		} catch (IllegalArgumentException | IllegalAccessException e) {
			LOG.error(String.format("Failed to read value for field: %s. Reason: %s", field.getName(), e.getMessage()));
		}
		return "";
	}
}
