package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x1E) with the minimum number of windings
 * kept on the drum
 * 
 */
public class MinimumWindingsResponse extends BaseWinchResponse {

	private final int minimumWindings;

	/**
	 * The number of windings is read from bytes 1-2, high byte first.
	 */
	public MinimumWindingsResponse(byte[] buffer) {
		super(buffer);
		// 30 is 0x1E, the command code in the class comment.
		this.command = 30;
		this.minimumWindings = getInt(buffer, 1, 2);
	}

	public int getMinimumWindings() {
		return minimumWindings;
	}

	@Override
	public String toString() {
		return String.format("MINIMUM WINDINGS is %d", minimumWindings);
	}

	/**
	 * updates the state of the winch from the minimum windings response received from winch
	 * @param state
	 */
	public void updateState(WinchState state) {
		// The cast keeps only the low 16 bits, so a value above 32767 turns negative, e.g. 40000
		// becomes -25536.
		state.setMinimumNumberOfWindings((short) minimumWindings);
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
