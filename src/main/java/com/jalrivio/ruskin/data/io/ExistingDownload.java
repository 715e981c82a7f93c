/*
 * An immutable path and sample count whose package-private constructor limits creation to this
 * package.
 */
package com.jalrivio.ruskin.data.io;

public final class ExistingDownload {
	private final String path;
	private final long sampleCount;

	ExistingDownload(String path, long sampleCount) {
		this.path = path;
		this.sampleCount = sampleCount;
	}

	public String getPath() {
		return path;
	}

	public long getSampleCount() {
		return sampleCount;
	}
}
