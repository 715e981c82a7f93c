/*
 * Decodes a ping reply's two flag bytes, status word, velocity, positions and rotation count at
 * fixed offsets. updateState records the time the reply was handled, marks the winch connected and
 * pushes the flags, motion values and status word into the WinchState.
 */
package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * This class represents a response from the Winch to a Ping message (0x00)
 * 
 */
public class PingResponse extends BaseWinchResponse {
	private final byte  flag1;
	private final byte  flag2;
	private final int   statusWords;
	private final float velocity;
	private final int   spindlePosition;
	private final float position;
	private final int spindleOffset;
	private final float numberOfRotationsOnDrum;
	

	public PingResponse(byte[] buffer) {
		super(buffer);
		
		// Byte 1 is stored as the status flags and byte 2 as the error flags in updateState.
		this.flag1 = buffer[1];
		this.flag2 = buffer[2];
		
		this.statusWords       = getInt  (buffer, 3, 4);
		this.velocity          = getFloat(buffer, 5, 8);
		this.spindlePosition   = getInt  (buffer, 9, 12);
		this.position          = getFloat(buffer, 13, 16);
		// The spindle offset takes bytes 17 to 18, and the rotation count is read from bytes 21 to
		// 24.
		this.spindleOffset     = getInt   (buffer, 17, 18);
		this.numberOfRotationsOnDrum = getFloat(buffer, 21, 24);
	}
	
	public PingResponse(byte command, float lowUpSpd, int highUpSpd) {
		// The int speed widens to float to match the base constructor, which writes both values
		// from byte 1 on; the fields below are then read back from that built buffer.
		super(command, lowUpSpd, highUpSpd);

		this.flag1 = bytes[1];
		this.flag2 = bytes[2];
		
		this.statusWords       = getInt  (bytes, 3, 4);
		this.velocity          = getFloat(bytes, 5, 8);
		this.spindlePosition   = getInt  (bytes, 9, 12);
		this.position          = getFloat  (bytes, 13, 16);
		this.spindleOffset     = getInt (bytes, 17, 18);
		this.numberOfRotationsOnDrum = getFloat(bytes, 21, 24);
		
	}
	
	public byte getFlag1() {
		return flag1;
	}

	public byte getFlag2() {
		return flag2;
	}

	public float getNumberOfRotationsOnDrum() {
		return numberOfRotationsOnDrum;
	}

	public float getPosition() {
		return position;
	}
	
	public int getStatusWords() {
		return statusWords;
	}

	public int getSpindleOffset() {
		return spindleOffset;
	}

	public int   getSpindlePosition() { return spindlePosition; }
	public float getVelocity()        { return velocity;        }
	
	
	
	/**
	 * updates the state of the winch from the response from the ping response received from winch
	 * @param state
	 * 
	 */
	public void updateState(WinchState state) {
		// Uses local wall-clock time at handling, not a time carried in the datagram.
		state.setLastPingResponse(System.currentTimeMillis());
		state.setConnected(true);
		state.setStatusFlags(this.flag1);
		state.setErrorFlags(this.flag2);
		state.setVelocity(this.velocity);
		state.setPosition(this.position);
		// The state's spooler offset is given the spindle position from bytes 9 to 12.
		state.setSpoolerOffset(this.spindlePosition);
		state.setStatusWords(this.statusWords);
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
