/*
 * Decodes a cable length and a cable diameter from the payload and copies both into the
 * WinchState.
 */
package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x06)
 * 
 */
public class CableLengthDiameterResponse extends BaseWinchResponse {

	private final float length;
	private final float diameter;

	public CableLengthDiameterResponse(byte[] buffer) {
		super(buffer);
		// Only the field is set; byte 0 keeps the id that was received.
		this.command = 6;
		// The length comes from bytes 1 to 4 and the diameter from bytes 5 to 8.
		this.length = getFloat(buffer, 1, 4);
		this.diameter = getFloat(buffer, 5, 8);
	}

	public float getLength() {
		return length;
	}

	public float getDiameter() {
		return diameter;
	}

	public void updateState(WinchState state) {
		state.setCableLength(this.length);
		state.setCableDiameter(this.diameter);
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
