/*
 * Adds a map of appendable output files to the download settings. Each key is normalized to end in
 * .rsk, so run1 and run1.rsk name the same entry.
 */
package com.jalrivio.ruskin.data.download;

import java.util.HashMap;
import java.util.Map;

public class Gen4DownloadProperties extends DownloadProperties
{
	private final Map<String, AppendToFile> appendableDatasets = new HashMap<>();

	public Gen4DownloadProperties() {}

	protected Gen4DownloadProperties(final DownloadProperties properties) {
		super(properties);
	}

	/**
	 * A null name gives false here, while getAppendableFile and putAppendableFile throw on a null
	 * name when normalizing it.
	 */
	public boolean containsAppendableFile(final String filename)
	{
		if (filename == null) {
			return false;
		}
		return appendableDatasets.containsKey(getFileNameWithExtension(filename));
	}

	@Override
	public Gen4DownloadProperties copyOf()
	{
		// The base copy goes through the protected copy constructor. The map is copied, but its
		// AppendToFile values are shared.
		final Gen4DownloadProperties properties = new Gen4DownloadProperties(super.copyOf());
		properties.appendableDatasets.putAll(this.appendableDatasets);
		return properties;
	}

	public Map<String, AppendToFile> getAppendableDatasetsMap()
	{
		return appendableDatasets;
	}

	public AppendToFile getAppendableFile(final String filename)
	{
		return appendableDatasets.getOrDefault(getFileNameWithExtension(filename), null);
	}

	public void putAppendableFile(final String filename, final AppendToFile appendToFile)
	{
		appendableDatasets.put(getFileNameWithExtension(filename), appendToFile);
	}

	private String getFileNameWithExtension(final String filename)
	{
		return filename.endsWith(".rsk") ? filename : filename.concat(".rsk");
	}
}
