package com.jalrivio.ruskin.data;

/**
 * Command identifier strings used to look up handlers by id.
 */
public interface ICommandIds
{
	/**
	 * <p>Load Json File String</p>
	 */
	public static final String CMD_LOAD_FILE = "com.jalrivio.ruskin.data.loadFile";
}
