/*
 * Decodes four manual speeds and copies them into the matching WinchState setters.
 */
package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x0C)
 * 
 */
public class ManualSpeedsResponse extends BaseWinchResponse {

	private final float lowUp;
	private final float lowDown;
	private final float highUp;
	private final float highDown;

	public ManualSpeedsResponse(byte[] buffer) {
		super(buffer);
		// Sets the field only; byte 0 of the buffer still holds the received id.
		this.command = 12;
		
		// The speeds sit in consecutive 4-byte slots after the command id: low up, low down, high
		// up, high down, covering bytes 1 to 16.
		this.lowUp		= getFloat(buffer, 1,  4);
		this.lowDown	= getFloat(buffer, 5,  8);
		this.highUp		= getFloat(buffer, 9,  12);
		this.highDown	= getFloat(buffer, 13, 16);
	}

	public float getLowUp() {
		return lowUp;
	}

	public float getLowDown() {
		return lowDown;
	}

	public float getHighUp() {
		return highUp;
	}

	public float getHighDown() {
		return highDown;
	}

	public void updateState(WinchState state) {
		state.setLowSpeedUp(this.lowUp);
		state.setLowSpeedDown(this.lowDown);
		state.setHighSpeedUp(this.highUp);
		state.setHighSpeedDown(this.highDown);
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
