/*
 * Base type for extra per-channel data, with a static factory that picks the subclass from a
 * sensor type ID.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;

public class ChannelSpecificData {

	public static ChannelSpecificData get(int sensorTypeId, ByteReader reader) throws ParseException {
		
		ChannelSpecificData channelSpecificData = null;
		
		// Only IDs 2, 3 and 128 produce an object; any other ID returns null without touching
		// reader, so callers must handle null.
		switch(sensorTypeId) {
		case 2:
			channelSpecificData = new SensorData(reader);			
			break;
		case 3:
			channelSpecificData = new GainSwitchingData(reader);
			break;
		case 128:
			channelSpecificData = new FeFreqSettings(reader);
			break;
		default:
			break;
		}
		
		return channelSpecificData;
	}
	
	protected ChannelSpecificData() {
		
	}
}
