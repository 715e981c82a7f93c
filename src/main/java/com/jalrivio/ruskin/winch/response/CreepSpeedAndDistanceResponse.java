package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.WinchState;

/**
 * Response for command 0x22 retrieving the current creep speed parameters set in the winch.
 * 
 */
public class CreepSpeedAndDistanceResponse extends BaseWinchResponse {

	private final float distance;
	private final float speed;

	public CreepSpeedAndDistanceResponse(byte[] buffer) {
		super(buffer);
		this.command = 34;
		// Distance is in bytes 1-4 and speed in 5-8; this order is the reverse of the state
		// setter's arguments.
		this.distance = getFloat(buffer, 1, 4);
		this.speed	  = getFloat(buffer, 5, 8);
	}

	public float getDistance() {
		return distance;
	}

	public float getSpeed() {
		return speed;
	}

	@Override
	public String toString() {
		return String.format("CREEP SPEED %.2f m/s at %.2f m", speed, distance);
	}

	/**
	 * Updates the state of the winch when it receives a response
	 * @param state	
	 */
	public void updateState(WinchState state) {
		// The setter takes speed first and distance second, the reverse of the datagram order.
		state.setCreepSpeedDistance(speed, distance);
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
