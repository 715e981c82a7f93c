/*
 * Holds two fixed lookup tables that a static block fills once when the class loads. One maps
 * start-character option names to bit positions, such as Auto-Run to bit 17. The other lists
 * advanced feature names as keys that all map to null, so only whether a key is present carries
 * information.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import java.util.HashMap;
import java.util.Hashtable;

public class RBRTables {

	public static final Hashtable<String, Integer> STARTCHAR_BITPATTERN = new Hashtable<String, Integer>();

	public static final HashMap<String, Object> ADVANCED_INSTR_FEATURES;

	static {
		STARTCHAR_BITPATTERN.put("Power-Always-On", 31);
		STARTCHAR_BITPATTERN.put("6Hz-Profiling-Mode", 30);
		STARTCHAR_BITPATTERN.put("Sampling-LED", 20);
		STARTCHAR_BITPATTERN.put("Engineering-Units-Output", 19);
		STARTCHAR_BITPATTERN.put("Auto-Run", 17);
		STARTCHAR_BITPATTERN.put("Inhibit-Data-Storage", 16);

		ADVANCED_INSTR_FEATURES = new HashMap<String, Object>();
		// HashMap accepts null values, which is why these entries can be stored; a Hashtable would
		// throw here.
		ADVANCED_INSTR_FEATURES.put("Averaging", null);
		ADVANCED_INSTR_FEATURES.put("Thresholding", null);
		ADVANCED_INSTR_FEATURES.put("Hysteresis", null);
		ADVANCED_INSTR_FEATURES.put("6Hz-Profiling", null);
		ADVANCED_INSTR_FEATURES.put("High-Rate-Sampling", null);
		ADVANCED_INSTR_FEATURES.put("Waves", null);
		ADVANCED_INSTR_FEATURES.put("Engineering units", null);
		ADVANCED_INSTR_FEATURES.put("Sampling-LED", null);
		ADVANCED_INSTR_FEATURES.put("External-Serial-Connector", null);
		ADVANCED_INSTR_FEATURES.put("External-Power-Connector", null);
	}
}
