package com.jalrivio.ruskin.data.gen4;

/**
 * Values of the status field of a Gen4 Logger dataset.
 */
public enum DatasetStatus {

	/**
	 * Matched by name in valueOfIgnoreCase, so renaming a constant changes which input strings are
	 * accepted.
	 */
	PENDING,
	OPEN,
	CLOSED;

	/**
	 * Convenience method to return a given status based on the caller upper or
	 * lower case input.
	 *
	 * @param value The status value to query
	 *
	 * @return The {@code DatasetStatus} matching the input, or {@code null} if
	 *         {@code value} does not match any {@code DatasetStatus}
	 */
	public static DatasetStatus valueOfIgnoreCase(String value) {
		// Case-insensitive match on the constant name. For example, "open" and "OPEN" both give
		// OPEN.
		for (DatasetStatus status : values()) {
			if (status.name().equalsIgnoreCase(value)) {
				return status;
			}
		}
		// Returns null rather than throwing. A null input also ends here, since
		// equalsIgnoreCase(null) is false.
		return null;
	}

	/**
	 * Convenience method to check if this status has a closed state.
	 *
	 * @return True if in the closed state
	 */
	public boolean isClosed() {
		return this.equals(CLOSED);
	}

	/**
	 * Convenience method to check if this status has a open state.
	 *
	 * @return True if in the open state
	 */
	public boolean isOpen() {
		return this.equals(OPEN);
	}

	/**
	 * Convenience method to check if this status has a pending state.
	 *
	 * @return True if in the pending state
	 */
	public boolean isPending() {
		return this.equals(PENDING);
	}
}
