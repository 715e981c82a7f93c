package com.jalrivio.ruskin.data.dataset;

/**
 * Interface to provide a map from instrument keys to IChannelType.
 */
public interface IChannelMap 
{
	/**
	 * Returns the channel type registered for the given instrument key.
	 */
	IChannelType get(String key);

}
