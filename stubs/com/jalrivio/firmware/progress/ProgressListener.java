/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.progress;

import java.util.Optional;

/**
 * Told how far a firmware update has got.
 */
@FunctionalInterface
public interface ProgressListener {

	/**
	 * @param progress the fraction done, 0 to 1
	 * @param stage the stage under way ("Erase", "Write", "Verify", "Reset" ...), if known
	 */
	void updateProgress(double progress, Optional<String> stage);
}
