/*
 * Holds the resume state of an existing output file for an incremental download: its name, path
 * and size. Per dataset type and schedule label, it also keeps the last chunk and the byte count
 * already written. Lookups by type and label return 0 when nothing was recorded, and setDownloaded
 * replaces the record for a pair.
 */
package com.jalrivio.ruskin.data.download;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AppendToFile
{
	private final String file;
	private final int fileDataSize;
	private final String path;
	/**
	 * Keyed by dataset type, then schedule label. A null label is a legal key in the inner HashMap
	 * and is the one used when no schedule applies.
	 */
	private final Map<DownloadDatasetType,Map<String,FilePreviouslyDownloaded>> downloadedChunkInfo = new HashMap<>();

	/**
	 * Takes the name and path from the Path, leaves the data size at 0 and records the counts
	 * under the null label.
	 */
	public AppendToFile(final Path path, final int lastChunk, final int numBytesPreviouslyDownloaded,
			final DownloadDatasetType type)
	{
		this.file = path.getFileName().toString();
		this.path = path.toString();
		fileDataSize = 0;
		downloadedChunkInfo.computeIfAbsent(type, v -> new HashMap<>()).put(null, new FilePreviouslyDownloaded(lastChunk, numBytesPreviouslyDownloaded));
	}

	/**
	 * Records the counts under the given schedule label, which may be null like the path
	 * constructor's.
	 */
	public AppendToFile(final String file, final String path, final int fileDataSize,
			final int lastChunk, final int numBytesPreviouslyDownloaded,
			final DownloadDatasetType type, final String scheduleLabel)
	{
		this.file = file;
		this.path = path;
		this.fileDataSize = fileDataSize;
		downloadedChunkInfo.computeIfAbsent(type, v -> new HashMap<>()).put(scheduleLabel, new FilePreviouslyDownloaded(lastChunk, numBytesPreviouslyDownloaded));
	}

	public String getFile()
	{
		return file;
	}

	public int getFileDataSize()
	{
		return fileDataSize;
	}

	/**
	 * A missing type and a missing label both give 0, so an unrecorded pair cannot be told apart
	 * from one recorded as 0.
	 */
	public int getLastChunk(final DownloadDatasetType type, final String scheduleLabel)
	{
		if (!downloadedChunkInfo.containsKey(type)) {
			return 0;
		}
		if (!downloadedChunkInfo.get(type).containsKey(scheduleLabel)) {
			return 0;
		}
		return downloadedChunkInfo.get(type).get(scheduleLabel).getLastChunk();
	}

	public int getNumBytesPreviouslyDownloaded(final DownloadDatasetType type, final String scheduleLabel)
	{
		if (!downloadedChunkInfo.containsKey(type) || !downloadedChunkInfo.get(type).containsKey(scheduleLabel)) {
			return 0;
		}
		return downloadedChunkInfo.get(type).get(scheduleLabel).getNumBytesPreviouslyDownloaded();
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Stores under the null label, the same key used by the path constructor and the
	 * single-argument lookups in DownloadProperties.
	 */
	public void setDownloaded(final int lastChunk, final int numBytesPreviouslyDownloaded, final DownloadDatasetType type) {
		setDownloaded(lastChunk, numBytesPreviouslyDownloaded, type, null);
	}

	/**
	 * Overwrites any earlier record for the same type and label.
	 */
	public void setDownloaded(final int lastChunk, final int numBytesPreviouslyDownloaded, final DownloadDatasetType type, final String scheduleLabel) {
		downloadedChunkInfo.computeIfAbsent(type, v -> new HashMap<>()).put(scheduleLabel, new FilePreviouslyDownloaded(lastChunk, numBytesPreviouslyDownloaded));
	}
}
