package com.jalrivio.ruskin.data.filewriters.rtext;

/**
 * This class returns a string to show the dictionary entry for the RSK Export text file
 *
 */
public class JsonExportDictionary {
	/**
	 * Group lines start at the left margin and sub-key lines get one leading tab. Every line ends
	 * with a newline, e.g. "\tunits - The units of the data values\n".
	 */
	private static String formatLine(IJsonKeyList keyItem, boolean group) {
		String line = "";
		if(!group) {//add a tab to subkey
			line += "\t";
		}
		line += keyItem.getKey() + " - " + keyItem.getDictionaryEntry();
		return line += "\n";
	}
	
	private static String generateDictionary() {
		StringBuilder sb = new StringBuilder();
		
		// Groups follow JsonObjectKeyList declaration order, and each group is followed directly
		// by its own sub-keys.
		for(JsonObjectKeyList group : JsonObjectKeyList.values()) {
			sb.append(formatLine(group, true));
			for(IJsonKeyList subKey : group.getKeys()) {
				sb.append(formatLine(subKey, false));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Get the JSON dictionary file header
	 * 
	 * @return The dictionary as a String, one line per key, laid out as:
	 * "key_1 - Entry
	 * 		subkey_1 - Entry
	 * 		subkey_2 - Entry
	 * ...
	 * key_2 - Entry
	 * 		...
	 */
	public static String getString() {
		return generateDictionary();
	}

}
