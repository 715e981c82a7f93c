/*
 * Names the three dataset block kinds with lowercase labels and fixes the meta, data, events
 * ordering.
 */
package com.jalrivio.ruskin.data.download;

import java.util.Arrays;
import java.util.List;

public enum DatasetBlockType
{
	DATA("data"), EVENTS("events"),META("meta");
	
	
	private String blockType;

	
	private DatasetBlockType(final String blockType)
	{
		this.blockType = blockType;
	}
	
	
	/**
	 * Matches the constant name ignoring case, not its label, and returns null when none matches.
	 */
	public DatasetBlockType get(final String blockType)
	{
		for(final DatasetBlockType type : values())
		{
			if(type.name().equalsIgnoreCase(blockType))
			{
				return type;
			}
		}
		return null;
	}
	
	
	public String getBlockType()
	{
		return blockType;
	}
	
	
	public static List<DatasetBlockType> getStandardDatasetOder()
	{
		return Arrays.asList(META, DATA, EVENTS);
	}
	
}
