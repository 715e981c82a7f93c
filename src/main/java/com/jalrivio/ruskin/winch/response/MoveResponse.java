package com.jalrivio.ruskin.winch.response;

/**
 * This class represents the acknowledgement from Winch Control (0x01) of a move command
 * 
 */
public class MoveResponse extends BaseWinchResponse {

	public MoveResponse(byte[] buffer) {
		super(buffer);
		// 1 is 0x01, the command code in the class comment.
		this.command = 1;
	}

	@Override
	public String toString() {
		return "MOVE acknowledged: " + super.toString();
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
