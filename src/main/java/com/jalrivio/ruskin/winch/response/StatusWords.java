/*
 * Maps bit masks of the winch status word to names and lists the names whose mask overlaps a given
 * word. getStatusWords tests each constant in declaration order and keeps its name when the
 * bitwise AND is non-zero.
 */
package com.jalrivio.ruskin.winch.response;

import java.util.ArrayList;
import java.util.List;

public enum StatusWords {
	READY_FOR_SWITCHING_ON                   (0x0000),
	CONTROL_REQUESTED                        (0x0001), // Bit 1
	COMPARISON_SPEED_REACHED                 (0x0002), // Bit 2
	COMPARISON_CURRENT_TORQUE_POWER_REACHED  (0x0004), // Bit 3
	HOLDING_BRAKE_OPEN                       (0x0008), // Bit 4
	ALARM_MOTOR_OVERTEMPERATURE              (0x0010), // Bit 5
	MOTOR_ROTATES_FORWARD                    (0x0020), // Bit 6
	MOTOR_ROTATES_BACKWARDS                  (0x0040), // Bit 7
	THERMAL_POWER_UNIT_OVERLOAD              (0x0080), // Bit 8
	READY_FOR_OPERATION                      (0x0100), // Bit 9
	OPERATION_ENABLED                        (0x0200), //Bit 10
	FAULT_PRESENT                            (0x0400), //Bit 11
	OFF2_INACTIVE                            (0x0800), //Bit 12
	OFF3_INACTIVE                            (0x1000), //Bit 13
	CLOSING_LOOKOUT_ACTIVE                   (0x2000), //Bit 14
	ALARM_ACTIVE                             (0x4000), //Bit 15
	/**
	 * This mask covers bits 15 to 31, so any word with one of those bits set includes this name.
	 */
	SPEED_DEVIATION_WITHIN_TOLERANCE_RANGE   (0xFFFF8000), //Bit 16
	
	;
	
	int bitValue;
	
	StatusWords(int bitValue) {
		this.bitValue = bitValue;
	}
	
	public static List<String> getStatusWords(int statusWord){
		List<String> statusWords = new ArrayList<String>();
		for(StatusWords sw:StatusWords.values()){
			// A constant whose mask is zero can never pass this test. Example: 0x0201 gives
			// CONTROL_REQUESTED then OPERATION_ENABLED.
			if ((statusWord & sw.getBitValue()) != 0){
				statusWords.add(sw.name());
			}
		}	
		return statusWords;
	}
	
	public int getBitValue() {
		return bitValue;
	}
}
