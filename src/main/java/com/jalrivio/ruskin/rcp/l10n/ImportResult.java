package com.jalrivio.ruskin.rcp.l10n;

import java.util.Collections;
import java.util.List;

/**
 * Outcome of importing translations: how many were inserted and updated, and the keys skipped
 * because their value did not change.
 */
public class ImportResult {

	private final int inserted;
	private final int updated;
	private final List<String> skipped;

	public ImportResult(int inserted, int updated, List<String> skipped) {
		this.inserted = inserted;
		this.updated = updated;
		// This is a read-only view; later changes to the caller's list still show through, and a
		// null list throws NullPointerException.
		this.skipped = Collections.unmodifiableList(skipped);
	}

	public int getInserted() {
		return inserted;
	}

	public int getUpdated() {
		return updated;
	}

	public List<String> getSkipped() {
		return skipped;
	}
}
