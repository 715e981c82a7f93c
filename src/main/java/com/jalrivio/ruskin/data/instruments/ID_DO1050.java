/*
 * Describes a single-channel DO-1050 by starting from the generic instrument's values and
 * overriding model, channels, autoranging rows and calibration history.
 */
package com.jalrivio.ruskin.data.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_DO1050 extends LoggerDescription{

	private final String[] channels = {ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()};
	public ID_DO1050(){
		LoggerDescription id = new CreateGenericInstrument();
		// Adopts the generic instance's map, so every key not overridden below keeps its generic
		// value.
		map=id.map;
		store(LoggerDescriptionKey.MODEL,"DO-1050");
		store(LoggerDescriptionKey.CHANNELS, channels);
		
		store(LoggerDescriptionKey.AUTORANGINGINFO,new Integer[][]{{3,0,0}});
		Object[] history = generateGeneralCalibrationHistory(channels,3);
		store(LoggerDescriptionKey.CALIBRATIONHISTORY,history);
	}
}
