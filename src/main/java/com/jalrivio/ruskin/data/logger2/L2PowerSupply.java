/*
 * Looks up a power-supply part number's internal and external voltages and its capacity, and maps
 * a capacity back to a part number. Two static tables are filled once when the class loads and are
 * only read afterwards; "none" has voltages of 0 and no capacity.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.L2Power.Capacity;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class L2PowerSupply {
	public static final String PART_12I_12E = "12i12e";
	public static final String PART_12I_24E = "12i24e";
	public static final String PART_24I_12E = "24i12e";
	public static final String PART_24I_24E = "24i24e";
	public static final String NONE = "none";

	
	/**
	 * The four selectable part numbers; NONE is not among them.
	 */
	private static String[]options ={PART_12I_12E,PART_12I_24E,PART_24I_12E,PART_24I_24E};
	/**
	 * Each value is {internal, external} in volts.
	 */
	private static Map<String, Integer[]> voltageMap = new HashMap<String, Integer[]>();
	private static Map<String, Capacity> capacityMap = new HashMap<String, Capacity>();
	
	static {
		
		voltageMap.put(PART_12I_12E, new Integer[] {12,12});
		voltageMap.put(PART_12I_24E, new Integer[] {12,24});
		voltageMap.put(PART_24I_12E, new Integer[] {24,12});
		voltageMap.put(PART_24I_24E, new Integer[] {24,24});
		voltageMap.put(NONE, new Integer[] {0,0});
		
		capacityMap.put(PART_12I_12E,Capacity.cap24WH);
		capacityMap.put(PART_12I_24E,Capacity.cap24WH);
		capacityMap.put(PART_24I_12E,Capacity.cap48WH);
		capacityMap.put(PART_24I_24E,Capacity.cap48WH);
	}
	
	public static String get(Capacity capacity){
		// Returns the first part number with the given capacity in HashMap iteration order. Two
		// part numbers share each capacity in the table, so insertion order does not decide which
		// one comes back. No match gives NONE.
		for ( Entry<String, Capacity> entry : capacityMap.entrySet()) {
			if(entry.getValue().equals(capacity)) {
				return entry.getKey();
			}
		}
		return NONE;
	}
	
	public  static Capacity getCapacity(String partNumber){
		return capacityMap.get(partNumber);
	}
	
	public static int getExternalVoltage(String partNumber){
		
			// Unknown or null part numbers fall back to the NONE entry, so the result is 0. Index
			// 1 is external, so "24i12e" gives 12.
			Integer[] values = voltageMap.getOrDefault(partNumber, voltageMap.get(NONE));
			return values[1];
	}
	
	public static int getInternalVoltage(String partNumber){
		Integer[] values = voltageMap.getOrDefault(partNumber, voltageMap.get(NONE));
		return values[0]; 

	}
	public static String[] getOptions(){
		
		return options;
	}
	public static PowerProfileMap getSleepProile(String powerSupply){
		return ModuleTypeDetails.getL3PSUPowerProfile(powerSupply);
	}
	public static boolean hasPowerSupply(String partNumber){
		return !partNumber.equals(NONE);
	}
}
