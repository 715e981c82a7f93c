package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x1F) with the cable offset
 */
public class CableOffsetResponse extends BaseWinchResponse {

	private final float offset;

	
	/**
	 * The offset is read from bytes 1-4, directly after the command byte.
	 */
	public CableOffsetResponse(byte[] buffer) {
		super(buffer);
		this.command = 31;
		this.offset = getFloat(buffer, 1, 4);
	}

	public float getOffset() {
		return offset;
	}

	public String toString() {
		// The offset is divided by 1000 for display, e.g. 2500 prints as 2.500 m.
		return String.format("CABLE OFFSET is %.3f m", this.offset / 1000.0f);
	}

	/**
	 * updates the state of the winch from the cable offset response received from winch
	 * @param state
	 * 
	 */
	public void updateState(WinchState state) {
		// The state gets the raw value, not the divided one shown in the text form.
		state.setCableOffset(offset);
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
