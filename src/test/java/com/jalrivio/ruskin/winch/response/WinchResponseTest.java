package com.jalrivio.ruskin.winch.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.WinchState;
import com.jalrivio.ruskin.winch.sim.WinchSimulator;

import org.junit.jupiter.api.Test;

/**
 * The simulated winch answers commands with datagrams that the program's response classes decode
 * into the winch state.
 */
class WinchResponseTest {

	/** A command carrying a 16-bit value in bytes 1-2, as the winch reads it. */
	private static ControlCommand shortCommand(byte id, int value) {
		// Commands are 26 bytes, with the id in byte 0.
		byte[] bytes = new byte[26];
		bytes[0] = id;
		// The value goes high byte first: 300 gives bytes 0x01 and 0x2C.
		bytes[1] = (byte) (value >> 8);
		bytes[2] = (byte) value;
		return new ControlCommand(bytes);
	}

	private static WinchResponse answer(WinchSimulator simulator, ControlCommand command) {
		return BaseWinchResponse.fromDatagram(simulator.acceptCommand(command).getData());
	}

	@Test
	void simulatedWinchReportsWindingsSpindleSpeedAndMoves() {
		WinchSimulator simulator = new WinchSimulator(0);
		try {
			WinchState state = new WinchState();

			// The set command's answer is ignored; only the following get answer is decoded and
			// checked.
			simulator.acceptCommand(shortCommand(ControlCommand.SET_MINIMUM_WINDINGS, 12));
			WinchResponse windings = answer(simulator, new ControlCommand(ControlCommand.GET_MINIMUM_WINDINGS));
			assertInstanceOf(MinimumWindingsResponse.class, windings);
			assertEquals(12, ((MinimumWindingsResponse) windings).getMinimumWindings());
			windings.updateState(state);
			assertEquals(12, state.getMinimumNumberOfWindings());

			simulator.acceptCommand(shortCommand(ControlCommand.SET_SPINDLE_SPEED, 300));
			WinchResponse speed = answer(simulator, new ControlCommand(ControlCommand.GET_SPINDLE_SPEED));
			assertInstanceOf(SpindleSpeedResponse.class, speed);
			speed.updateState(state);
			assertEquals(300, state.getSpindleSpeed());

			// MOVE must decode as a move response and not as a ping.
			WinchResponse move = answer(simulator, new ControlCommand(ControlCommand.MOVE, 0F));
			assertInstanceOf(MoveResponse.class, move);
			assertTrue(move.isMoveResponse());
			assertFalse(move.isPingResponse());
		} finally {
			// Stop runs even when an assertion fails, so the simulator does not outlive the test.
			simulator.stop();
		}
	}
}
