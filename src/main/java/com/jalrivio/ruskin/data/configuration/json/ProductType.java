/*
 * Product kinds parsed from text, with UNKNOWN as the value for any string that names none of the
 * others.
 */
package com.jalrivio.ruskin.data.configuration.json;

import java.util.Locale;

public enum ProductType {
	STANDALONE, LOGGER, UNKNOWN;

	public static ProductType get(String typeString) {
		for (ProductType type : values()) {
			// The match ignores case under Locale.ROOT, so "Logger" gives LOGGER; a null
			// typeString throws NullPointerException.
			if (type.name().toLowerCase(Locale.ROOT).equals(typeString.toLowerCase(Locale.ROOT))) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
