package com.jalrivio.ruskin.common.salesforce;

import java.util.Arrays;

/**
 * Outcome of running a service action; the label is the value stored in Salesforce.
 */
public enum ServiceActionResolution {
	/**
	 * Labels must stay distinct ignoring case, because of() returns the first match in declaration
	 * order.
	 */
	UNKNOWN("Unknown"), COMPLETED("Completed"), FAILED("Failed");

	private final String label;

	ServiceActionResolution(String label) {
		this.label = label;
	}

	/**
	 * The resolution whose label matches, ignoring case; UNKNOWN for null or any other text.
	 */
	public static ServiceActionResolution of(String label) {
		return Arrays.stream(values()).filter(r -> r.label.equalsIgnoreCase(label)).findFirst().orElse(UNKNOWN);
	}

	@Override
	public String toString() {
		// Returns the stored label, so of(r.toString()) gives back r.
		return label;
	}
}
