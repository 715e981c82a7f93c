/*
 * Keeps a most-recently-used list of file paths in the user preferences node for LoadFileAction's
 * package, under keys "1", "2" and so on, newest first and at most 50 entries.
 */
package com.jalrivio.ruskin.data.actions;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

public class RecentFileUtility {
	
	private static final Logger LOG = Logger.getLogger(RecentFileUtility.class);
	private static final int MAX_MRU_HISTORY_SIZE = 50;
	
	public static void removeMRUNode(Preferences Node) {
		try {
	            Node.removeNode();
		} catch(BackingStoreException e1){
	    		LOG.error(e1.getMessage(), e1);
		}
	}

	public static void updateRecentFiles(String pathname) {
		Preferences pref = Preferences.userNodeForPackage(LoadFileAction.class);
		try {
			String[] fileNodeKeys = pref.keys();
			List<String> uniqueFileNames = new ArrayList<>(MAX_MRU_HISTORY_SIZE);
			uniqueFileNames.add(pathname);
            
			// List files that are now unique
			for(int i=1;i<=fileNodeKeys.length && uniqueFileNames.size() < MAX_MRU_HISTORY_SIZE;i++) {
				// Reads old entries in key order, skipping paths whose file no longer exists and
				// duplicates; e.g. stored 1=A, 2=B with B reopened gives [B, A].
				String path = pref.get(Integer.toString(i), "");
				if (Files.exists(Paths.get(path)) && !uniqueFileNames.contains(path)) {
					uniqueFileNames.add(path);
				}
			}
				
			// Remove old nodes
			for (String key : fileNodeKeys) {
				// Clears every old key so that no stale higher-numbered entry outlives a shorter
				// list.
				pref.remove(key);
			}
				
			// Re-add unique node list
			for (int i=1;i<=uniqueFileNames.size();i++) {
				pref.put(Integer.toString(i), uniqueFileNames.get(i-1));
			}
				
		} catch (BackingStoreException e) {
			
			LOG.error(e.getMessage(), e);
			// On a store failure the whole node is removed, which drops the list.
			removeMRUNode(pref);
			
		}
	}
}
