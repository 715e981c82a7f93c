package com.jalrivio.ruskin.common.salesforce;

import java.util.Arrays;

/**
 * States of a service action record; the label is the value stored in Salesforce.
 */
public enum ServiceActionState {
	/**
	 * UNKNOWN is both a label and the fallback, so of("unknown") also returns it.
	 */
	DRAFT("Draft"), EFFECTIVE("Effective"), CLOSED("Closed"), UNKNOWN("Unknown");

	private final String label;

	ServiceActionState(String label) {
		this.label = label;
	}

	/**
	 * The state whose label matches, ignoring case; UNKNOWN for null or any other text.
	 */
	public static ServiceActionState of(String label) {
		return Arrays.stream(values()).filter(s -> s.label.equalsIgnoreCase(label)).findFirst().orElse(UNKNOWN);
	}

	@Override
	public String toString() {
		// Returns the stored label, so of(s.toString()) gives back s.
		return label;
	}
}
