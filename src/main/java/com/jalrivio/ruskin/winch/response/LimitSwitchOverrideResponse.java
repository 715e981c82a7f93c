package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from the Winch on a request to either enable or disable
 * the limit switch override
 * 
 */
public class LimitSwitchOverrideResponse extends BaseWinchResponse {
	private boolean isEnabled;
	
	/**
	 * Built without received bytes; the flag alone chooses command 3 (enabled) or 4 (disabled).
	 */
	public LimitSwitchOverrideResponse(boolean isEnabled) {
		super(new byte[26]);
		this.isEnabled = isEnabled;
		
		int cmd = isEnabled ? 3 : 4;
		
		this.command = (byte) cmd;
		// Written to the first byte as well, so isMoveResponse, isPingResponse and equals see the
		// right id.
		this.bytes[0] = (byte) cmd;
	}
	
	public void updateState(WinchState state){
		state.enableDrumLimitSwitchOverride(isEnabled);	
		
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
