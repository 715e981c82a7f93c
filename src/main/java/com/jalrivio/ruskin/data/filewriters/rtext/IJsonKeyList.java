/*
 * Declares getters for a key string and a dictionary entry string.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

public interface IJsonKeyList {

	public String getDictionaryEntry();
	public String getKey();
	
}
