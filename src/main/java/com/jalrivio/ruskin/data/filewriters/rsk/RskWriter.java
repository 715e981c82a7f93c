/*
 * Declares the RSK writer operations; progress and thread methods default to no-ops returning 0 or
 * false, while header, preference and data writing must be implemented.
 */
package com.jalrivio.ruskin.data.filewriters.rsk;

import java.io.IOException;

public interface RskWriter {

	default void cancel() {}

	default int getCurrentChunkNumber() {
		return 0;
	}

	default long getTimeRemaining() {
		return 0;
	}

	default boolean isAlive() {
		return false;
	}

	void parseHeaderInfo();

	default void start() {}

	void writeHeaderToDB();

	void writePreferencesToDB();

	void writeToRsk() throws IOException;
}
