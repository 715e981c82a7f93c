/*
 * Turns a sampling schedule into a short display string of its sampling rates. The public parse
 * picks a private overload by the schedule's runtime type. A continuous schedule yields one
 * formatted period, and a regimes schedule yields one per regime.
 */
package com.jalrivio.ruskin.common.parser;

import com.jalrivio.ruskin.common.logger2.SamplingRate;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.ArrayList;
import java.util.List;

public class SamplingRateParser {
	
	/**
	 * A null schedule or any other schedule type fails both instanceof checks and gets the
	 * placeholder "-".
	 */
	public static String parse(SamplingSchedule schedule){
		if(schedule instanceof ContinuousSamplingSchedule){
			return parse((ContinuousSamplingSchedule) schedule);
		} else if(schedule instanceof RegimesSamplingSchedule){
			return parse((RegimesSamplingSchedule) schedule);
		}
		
		return "-";
	}
	
	private static String parse(ContinuousSamplingSchedule schedule) {
		return SamplingRate.formatToString(schedule.getSamplingPeriod());
	}

	private static String parse(RegimesSamplingSchedule schedule){
		// A schedule with no regimes also gets "-", so the join below never sees an empty list.
		if(schedule.getCount().intValue() == 0){
			return "-";
		}

		List<String> samplingPeriodNames = new ArrayList<>();
		
		// Reads only the first getCount() periods, so the period list must hold at least that many
		// entries; three regimes give "p1/p2/p3".
		for(int i = 0 ; i < schedule.getCount().intValue() ; i++){
			samplingPeriodNames.add(
				SamplingRate.formatToString(
					schedule.getSamplingPeriods().get(i)
				)
			);
		}
		
		return String.join("/", samplingPeriodNames);
	}

	private SamplingRateParser() {}
}
