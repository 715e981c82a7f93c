package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x19) with the spindle speed
 * 
 */
public class SpindleSpeedResponse extends BaseWinchResponse {

	private final int spindleSpeed;

	/**
	 * The speed is read from bytes 1-2, high byte first.
	 */
	public SpindleSpeedResponse(byte[] buffer) {
		super(buffer);
		// 25 is 0x19, the command code in the class comment.
		this.command = 25;
		this.spindleSpeed = getInt(buffer, 1, 2);
	}

	public int getSpindleSpeed() {
		return spindleSpeed;
	}

	@Override
	public String toString() {
		return String.format("SPINDLE SPEED is %d", spindleSpeed);
	}

	/**
	 * updates the state of the winch from the spindle speed response received from winch
	 * @param state
	 */
	public void updateState(WinchState state) {
		// The cast keeps only the low 16 bits, so a speed above 32767 turns negative.
		state.setSpindleSpeed((short) spindleSpeed);
	}
	
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
