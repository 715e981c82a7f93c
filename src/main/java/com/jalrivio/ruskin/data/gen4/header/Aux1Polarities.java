/*
 * Decodes three polarity bits from one integer bitmask into booleans at construction, then reports
 * them either as raw booleans or mapped onto the ActiveState and SleepState enums.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;

/**
 * Represents the single bitmask.
 */
public class Aux1Polarities {
	private final static int ACTIVE_STATE_BIT = 0;
	private final static int SLEEP_STATE_BIT = 1;
	private final static int TRISTATE_BIT = 2;
	
	private final boolean isActiveStateHigh;
	private final boolean isSleepStateHigh;
	private final boolean isSleepStateTristate;
	
	/**
	 * Reads bit positions 0, 1 and 2 through ByteUtils; no other bit of bitFields is looked at.
	 */
	public Aux1Polarities(int bitFields) throws ParseException {
		isActiveStateHigh = ByteUtils.getBitAsBoolean(bitFields, ACTIVE_STATE_BIT);
		isSleepStateHigh = ByteUtils.getBitAsBoolean(bitFields, SLEEP_STATE_BIT);
		isSleepStateTristate = ByteUtils.getBitAsBoolean(bitFields, TRISTATE_BIT);
	}

	public boolean isActiveStateHigh() {
		return isActiveStateHigh;
	}

	public boolean isSleepStateHigh() {
		return isSleepStateHigh;
	}

	public boolean isSleepStateTristate() {
		return isSleepStateTristate;
	}
	
	/**
	 * Only a two-way mapping: the active state has no tristate option, unlike the sleep state.
	 */
	public com.jalrivio.ruskin.data.logger2.revg.ActiveState getActiveState() {
		return isActiveStateHigh ? com.jalrivio.ruskin.data.logger2.revg.ActiveState.HIGH : com.jalrivio.ruskin.data.logger2.revg.ActiveState.LOW;
	}

	/**
	 * Tristate takes precedence: with both the tristate and the high bit set the result is
	 * TRISTATE and the high bit is disregarded; only when tristate is clear does the high bit
	 * choose HIGH or LOW.
	 */
	public com.jalrivio.ruskin.data.logger2.revg.SleepState getSleepState() {
		if (isSleepStateTristate)
			return SleepState.TRISTATE;
		return isSleepStateHigh ? SleepState.HIGH : SleepState.LOW;
	}
}
