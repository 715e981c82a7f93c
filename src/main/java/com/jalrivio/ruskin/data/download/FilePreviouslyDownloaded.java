/*
 * Immutable record of how far an earlier download of one dataset part got: the last chunk number
 * and the bytes written. AppendToFile replaces records rather than changing them.
 */
package com.jalrivio.ruskin.data.download;

public class FilePreviouslyDownloaded
{
	private final int lastChunk;
	private final int numBytesPreviouslyDownloaded;

	public FilePreviouslyDownloaded(final int lastChunk, final int numBytesPreviouslyDownloaded)
	{
		this.lastChunk = lastChunk;
		this.numBytesPreviouslyDownloaded = numBytesPreviouslyDownloaded;
	}

	public int getLastChunk()
	{
		return lastChunk;
	}
	public int getNumBytesPreviouslyDownloaded()
	{
		return numBytesPreviouslyDownloaded;
	}
}
