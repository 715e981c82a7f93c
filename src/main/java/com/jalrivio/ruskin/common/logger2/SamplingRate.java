/*
 * Turns a sampling period in milliseconds into display text.
 */
package com.jalrivio.ruskin.common.logger2;

import com.jalrivio.ruskin.common.TimeUtils;

public class SamplingRate{
	private SamplingRate(){
		
	}
	
	public static String formatToString(long samplingPeriodMillis){
        // Periods up to one second give the Hz name of the exactly matching period, e.g. 250 gives
        // "4Hz"; unmatched ones give "1Hz".
        if(samplingPeriodMillis <= 1000){
            return SubSecondPeriod.getName(samplingPeriodMillis);
        }
        else{
            return String.format("%ds",TimeUtils.toSecondsFloor(samplingPeriodMillis));    
        }
	}
}
