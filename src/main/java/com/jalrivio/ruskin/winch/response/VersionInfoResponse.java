/*
 * Decodes four version numbers from two-byte payload fields and stores them as shorts in the
 * WinchState.
 */
package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from Winch Control (0x0E) for version info
 * 
 */
public class VersionInfoResponse extends BaseWinchResponse {

	private final int type;
	private final int winchVersion;
	private final int protocolVersion;
	private final int softwareVersion;

	public VersionInfoResponse(byte[] buffer) {
		super(buffer);
		// Only the field is set; byte 0 is left as received.
		this.command = 14;
		// Type, winch, protocol and software versions are read from bytes 1-2, 3-4, 5-6 and 7-8.
		this.type = getInt(buffer, 1, 2);
		this.winchVersion = getInt(buffer, 3, 4);
		this.protocolVersion = getInt(buffer, 5, 6);
		this.softwareVersion = getInt(buffer, 7, 8);
	}

	public int getType() {
		return type;
	}

	public int getWinchVersion() {
		return winchVersion;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}

	public void updateState(WinchState state) {
		// The short casts keep the low 16 bits, so a value above 32767 is stored as a negative
		// number.
		state.setWinchType((short) this.type);
		state.setWinchVersion((short) this.winchVersion);
		state.setProtocolVersion((short) this.protocolVersion);
		state.setSoftwareVersion((short) this.softwareVersion);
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
