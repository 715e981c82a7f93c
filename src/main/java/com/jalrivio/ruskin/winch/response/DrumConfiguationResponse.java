package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x0F) with the drum configuration
 * 
 */
public class DrumConfiguationResponse extends BaseWinchResponse {

	private final float width;
	private final float diameter;

	public DrumConfiguationResponse(byte[] buffer) {
		super(buffer);
		this.command = 15;
		// Width is in bytes 1-4 and diameter in 5-8.
		this.width = getFloat(buffer, 1, 4);
		this.diameter = getFloat(buffer, 5, 8);
	}

	public float getWidth() {
		return width;
	}

	public float getDiameter() {
		return diameter;
	}
	/**
	 * updates the state of the winch from the drum configuration response received from winch
	 * @param state
	 * 
	 */
	public void updateState(WinchState state) {
		state.setDrumWidth(this.width);
		// The diameter is cut to an int for the state, e.g. 152.9 is stored as 152.
		state.setDrumDiameter((int) this.diameter);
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
