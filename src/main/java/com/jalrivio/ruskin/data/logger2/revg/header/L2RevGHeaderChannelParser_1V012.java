/*
 * Reads the sensor block stored with each channel and attaches a sensor to that channel.
 * parseSensor reads a two-byte block size at the shared channelDetailsPointer, copies that many
 * bytes and decodes them into key/value records with parseSensorDetails. A measured BPR channel
 * gets its sensor from parseParosFEDetails on the raw bytes. A derived BPR pressure or temperature
 * channel gets one from parseFreqDetails, which uses the "serial" record.
 */
package com.jalrivio.ruskin.data.logger2.revg.header;

import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.HashMap;

public class L2RevGHeaderChannelParser_1V012 extends L2RevGHeaderChannelParser_1V004 {

	private static final String SERIAL_KEY = "serial";

	public L2RevGHeaderChannelParser_1V012(byte[] section) {
		super(section);
	}

	/**
	 * Returns null for a null map or for one without "serial". Otherwise the sensor index is the
	 * integer before the first colon of the channel key's string, so "4:x" gives 4; a non-numeric
	 * prefix throws NumberFormatException.
	 */
	protected L2FreqParosSensor parseFreqDetails(HashMap<String,String> map, L2RuskinChannel channel){

		L2FreqParosSensor sensor = null;

		if (map == null){
			return sensor;
		}
		if (map.containsKey(SERIAL_KEY)){			
			sensor = new L2FreqParosSensor(map.get(SERIAL_KEY),Integer.parseInt(channel.getKey().toString().split(":")[0]));
			sensor.setCalibration(channel.getCalibration());
		}
		return sensor;
	}

	@Override
	protected void parseSensor(byte[] channelDetails, L2RuskinChannel channel) {
		
		// The pointer moves past the 2 size bytes and then past every block byte, so the next
		// channel starts right after this block; a zero size consumes only the size bytes.
		Integer feStructureSize = this.byteToParameter(channelDetails, channelDetailsPointer, 2).intValue();
		channelDetailsPointer += 2;

		if (feStructureSize == 0) {
			channel.setSensor(null);
			return;
		}

		byte[] feModuleDetails = new byte[feStructureSize];
		for (int j = 0; j < feStructureSize; j++) {
			feModuleDetails[j] = channelDetails[channelDetailsPointer];
			channelDetailsPointer++;
		}

		HashMap<String,String> map = parseSensorDetails(feModuleDetails,0);
		
		if (channel.isBPRChannel() && !channel.isDerived()) {
			channel.setSensor(this.parseParosFEDetails(feModuleDetails, channel));
		} else if (channel.isDerivedBPRPressureChannel() || channel.isDerivedBPRTemperatureChannel()){
			// A derived channel whose block held no records, or a record type other than 2, keeps
			// whatever sensor it already had.
			if (map == null || map.isEmpty()){
				return;
			}
			channel.setSensor(this.parseFreqDetails(map, channel));
		}
	}

	protected HashMap<String,String> parseSensorDetails(byte[] table, int tablePointer){	
		
		HashMap<String,String> map = new HashMap<String,String>();
		// parsing always starts at the beginning of the table
		tablePointer = 0;
				
		// Each record is a type byte that must be 2 (any other value nulls the whole result),
		// three skipped bytes, then a null-terminated key and a null-terminated value, each
		// padded; a repeated key keeps its last value.
		while(tablePointer < table.length){
			int typeOfInfo = table[tablePointer++];
			if (typeOfInfo != 2){
				return null;
			}
			tablePointer++; /*skip length*/ 
			tablePointer += 2;
	
			StringBuilder key = new StringBuilder();
			StringBuilder value = new StringBuilder();
			
			while(table[tablePointer] != 0){
				key.append((char) table[tablePointer++]);
			}
			tablePointer++; //skip null terminator
			// Example: a pointer at 6 moves to 8, while one already at 8 moves on to 12.
			tablePointer += 4 - (tablePointer %4); //pad for word alignment
					
			while(table[tablePointer] != 0){
					value.append((char) table[tablePointer++]);
			}
			tablePointer++; //skip null terminator
			tablePointer += 4 - (tablePointer %4);
			
			map.put(key.toString(), value.toString());
		}
		return map;
	}
}
