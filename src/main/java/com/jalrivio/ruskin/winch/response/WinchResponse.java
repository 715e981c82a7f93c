package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchError;
import com.jalrivio.ruskin.winch.WinchState;

/**
 * Common interface for responses received from the winch
 */
public interface WinchResponse {
	// returns the bytes received from the winch
	byte[] getBytes();
	
	/**
	 * The base response always returns false here and null from getError.
	 */
	public boolean isError();
	boolean     isMoveResponse();		

	boolean isPingResponse();

	public WinchError getError();

	/**
	 * Each response type writes its own fields to the state; the base type only logs.
	 */
	void updateState(WinchState state);
}
