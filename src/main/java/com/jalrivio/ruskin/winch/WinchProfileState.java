package com.jalrivio.ruskin.winch;

/**
 * The different stages of a profile cycle
 */
public enum WinchProfileState {
	/**
	 * The constants follow cycle order. STOPPED is terminal, and moveToNextState maps it to
	 * itself.
	 */
	STORED, 
	DEPLOY, 
	SOAK, 
	DROP, 
	PARK, 
	HAUL, 
	DOWNLOAD, 
	EMERGE, 
	STEAM, 
	RECOVER, 
	STORE, 
	STOPPED;
	
	public boolean is(WinchProfileState state) {
		return this.equals(state);
	}
}
