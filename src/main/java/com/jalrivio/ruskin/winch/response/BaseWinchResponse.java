/*
 * Turns raw 26-byte winch datagrams into response objects and builds such datagrams for outgoing
 * use. fromDatagram reads byte 0 and picks the subclass whose constructor decodes the payload. The
 * subclass's updateState then copies the decoded values into a WinchState. The byte array from
 * Datagram is shared state: byte 0 holds the command id, the payload follows, and getData writes a
 * checksum into byte 25 before handing out a copy.
 */
package com.jalrivio.ruskin.winch.response;

import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.Datagram;
import com.jalrivio.ruskin.winch.WinchError;
import com.jalrivio.ruskin.winch.WinchState;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BaseWinchResponse extends Datagram implements WinchResponse {
	private static final Logger LOG = Logger.getLogger(BaseWinchResponse.class);

	protected byte command = 0;

	public BaseWinchResponse(byte command, float lowUpSpd, float lowDownSpd) {
		// The building constructors allocate 26 bytes, so byte 25 is free for the checksum that
		// getData writes.
		super(new byte[26]);
		setCommandId(command);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// The payload starts after the command id, and each put moves the buffer position forward,
		// so the two speeds are written back to back.
		bb.position(1);

		bb.put(getBytes(lowUpSpd));
		bb.put(getBytes(lowDownSpd));
	}
	
	/**
	 * Builds the response from the raw datagram bytes; the first byte is taken as the command id.
	 * 
	 * @param datagram the raw datagram bytes received from the winch.
	 */
	public BaseWinchResponse(byte[] datagram) {
		super(datagram);
		this.command = datagram[0];
	}
	
	public BaseWinchResponse(byte command) {
		super(new byte[26]);
		setCommandId(command);
	}
	
	public BaseWinchResponse(byte command, float spd1, float spd2, float spd3, float spd4) {
		super(new byte[26]);
		setCommandId(command);
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.position(1);

		bb.put(getBytes(spd1));
		bb.put(getBytes(spd2));
		bb.put(getBytes(spd3));
		bb.put(getBytes(spd4));
	}

	private void setCommandId(byte id) {
		// Keeps the field and byte 0 in step; subclasses that assign command directly change only
		// the field, not byte 0.
		this.bytes[0]=this.command = id;
	}

	/**
	 * Creates the matching response type for the command id in the first byte.
	 */
	public static WinchResponse fromDatagram(byte[] bytes) {
		BaseWinchResponse msg;

		// An empty array throws here, because the id is read before any length check.
		byte id = bytes[0];

		if (id == ControlCommand.PING) msg = new PingResponse(bytes);
		else
		switch (id) {
		// Override replies are rebuilt from the command id alone, so the rest of the received
		// datagram is not kept.
		case ControlCommand.ENABLE_LIMIT_SWITCH_OVERRIDE:   msg = new LimitSwitchOverrideResponse(true);
		break;
		case ControlCommand.DISABLE_LIMIT_SWITCH_OVERRIDE:  msg = new LimitSwitchOverrideResponse(false); 
		break;
		
		case ControlCommand.MOVE:  msg = new MoveResponse(bytes); break;
		
		case ControlCommand.GET_MANUAL_SPEEDS		    : msg = new ManualSpeedsResponse(bytes); break;
		case ControlCommand.GET_SPINDLE_SPEED           : msg = new SpindleSpeedResponse(bytes); break;
		case ControlCommand.GET_CABLE_LENGTH_DIAMETER           : msg = new CableLengthDiameterResponse(bytes); break;
		case ControlCommand.GET_DRUM_CONFIGURATION             : msg = new DrumConfiguationResponse(bytes); break;
		case ControlCommand.GET_VERSION_INFO            : msg = new VersionInfoResponse(bytes); break;

		case ControlCommand.GET_CABLE_OFFSET            : msg = new CableOffsetResponse(bytes); break;

		case ControlCommand.GET_MINIMUM_WINDINGS            : msg = new MinimumWindingsResponse(bytes); break;
		case ControlCommand.GET_CREEP_SPEED_AND_DISTANCE    : msg = new CreepSpeedAndDistanceResponse(bytes); break;

		default:
			// An unknown id still yields a response, whose updateState only logs it.
			msg = new BaseWinchResponse(bytes);
		}

		return msg;
	}
	

	/** 
	 * Returns a copy of the datagram with the checksum written to the last byte.
	 */
	public byte[] getData () {
		// Clearing byte 25 first keeps the old checksum out of the sum, so repeated calls give the
		// same byte; the stored buffer itself is changed, and only the returned array is a copy.
		bytes[25] = 0;
		bytes[25] = checksum(bytes);

		return bytes.clone(); // defensive copy
	}

	/**
	 * Returns a hex array representation of the response
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Goes through getData, so printing a response also writes the checksum into its stored
		// bytes.
		for (byte b: getData()) sb.append(String.format("%02X ", b));
		
		return sb.toString();
	}

	@Override
	public boolean isError() {
		return false;
	}
	
	@Override
	public boolean isMoveResponse() {
		// Tests byte 0 of the buffer, not the command field.
		if (1 == this.bytes[0])
			return true;
		
		return false;
	}

	@Override
	public boolean isPingResponse() {
		if (0==this.bytes[0])
			return true;
		return false;
	}


	@Override
	public WinchError getError() {
		return null;
	}
	
	/**
	 * No change for base class messages.
	 * 
	 * @param state the <code>WinchState</code> to update.
	 */
	public void updateState(WinchState state) {
		LOG.info("Handling base class WinchResponse: " + toString());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		
		boolean bln = false;
		
		// Any two responses with equal bytes are equal, whatever their subclass, which matches
		// hashCode below.
		if (obj instanceof BaseWinchResponse) {
			BaseWinchResponse aObj = (BaseWinchResponse)obj;
			bln = Arrays.equals(this.getBytes(), aObj.getBytes());
		}
		
		return bln;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.getBytes());
	}
}
