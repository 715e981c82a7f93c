/*
 * Lists the sensor choices offered for a simulated instrument and resolves each choice label two
 * ways: to a SensorPack, looked up by part code once at class load, and to a model string. The
 * same string constants key both maps and the ordered option list, so a new choice needs an entry
 * in all three to resolve everywhere.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.factory.product.component.SensorPack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorOptions {
	
	public static final String RBRCODA_TODO = "RBRcoda ODO";
	public static final String RBRCODA_TODO_FAST = "RBRcoda ODO|fast";
	public static final String RBRCODA_TODO_SLOW = "RBRcoda ODO|slow";
	public static final String RBRCODA_CHLA = "RBRcoda chl-a";
	public static final String RBRCODA_TU = "RBRcoda Tu";
	public static final String RBRQUADRANTE_RAD_RAD_RAD_PAR = "RBRquadrante rad.rad.rad.PAR";
	public static final String NONE = "None";
	
	/**
	 * Maps an option label to its sensor pack. NONE maps to null, so a null result means either no
	 * sensor or an unknown label.
	 */
	private static final Map<String, SensorPack> SENSOR_PACK_MAP;
	private static final Map<String, String> SENSOR_MODEL_MAP;
	private static final List<String> SENSOR_LIST;
	
	static {
		SENSOR_PACK_MAP = new HashMap<String, SensorPack>();
		
		SENSOR_PACK_MAP.put(NONE, null);
		SENSOR_PACK_MAP.put(RBRCODA_TODO, SensorPack.get("SDOX71"));
		SENSOR_PACK_MAP.put(RBRCODA_TODO_FAST, SensorPack.get("SDOX73"));
		SENSOR_PACK_MAP.put(RBRCODA_TODO_SLOW, SensorPack.get("SDOX72"));
		SENSOR_PACK_MAP.put(RBRCODA_CHLA, SensorPack.get("SFL71"));
		SENSOR_PACK_MAP.put(RBRCODA_TU, SensorPack.get("STU71"));
		SENSOR_PACK_MAP.put(RBRQUADRANTE_RAD_RAD_RAD_PAR, SensorPack.get("SQRAD71"));

		SENSOR_MODEL_MAP = new HashMap<String, String>();

		// Most model strings echo the option label, but the quadrante choice shortens to just
		// "RBRquadrante". NONE gives an empty string.
		SENSOR_MODEL_MAP.put(NONE, "");
		SENSOR_MODEL_MAP.put(RBRCODA_TODO, "RBRcoda ODO");
		SENSOR_MODEL_MAP.put(RBRCODA_TODO_FAST, "RBRcoda ODO|fast");
		SENSOR_MODEL_MAP.put(RBRCODA_TODO_SLOW, "RBRcoda ODO|slow");
		SENSOR_MODEL_MAP.put(RBRCODA_CHLA, "RBRcoda chl-a");
		SENSOR_MODEL_MAP.put(RBRCODA_TU, "RBRcoda Tu");
		SENSOR_MODEL_MAP.put(RBRQUADRANTE_RAD_RAD_RAD_PAR, "RBRquadrante");		
		
		// Immutable, and fixed in display order with NONE first.
		SENSOR_LIST = List.of(
			NONE,
			RBRCODA_TODO,
			RBRCODA_TODO_FAST,
			RBRCODA_TODO_SLOW,
			RBRCODA_CHLA,
			RBRCODA_TU,
			RBRQUADRANTE_RAD_RAD_RAD_PAR
		);
	}
	
	public static List<String> getOptions() {
		return SENSOR_LIST;
	}
	
	public static Map<String, SensorPack> getOptionsMap() {
		return SENSOR_PACK_MAP;
	}
	
	public static String getSensorModel(String option) {
		return SENSOR_MODEL_MAP.get(option);
	}
	
	/**
	 * Returns null both for NONE and for any label that is not in the map.
	 */
	public static SensorPack getSensorPacksForSelection(String selection) {
		return SENSOR_PACK_MAP.get(selection);
	}
	
	public static boolean isNone(String option) {
		return NONE.equals(option);
	}
	
}
