package com.jalrivio.ruskin.data.winch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.winch.WinchState;

import org.junit.jupiter.api.Test;

/**
 * Winch replies are applied to the winch state on the handler's own thread.
 */
public class ResponseHandlerTest {

	@Test
	public void pingReplyUpdatesTheState() throws InterruptedException {
		// The reply a winch at 12.5 m paying out at 0.5 m/s under PC control sends to a ping.
		WinchState winch = new WinchState();
		winch.setControlledBy(1);
		winch.setPosition(12.5f);
		winch.setVelocity(-0.5f);

		WinchState state = new WinchState();
		ResponseHandler handler = new ResponseHandler(state, null);
		// Replies are applied on the handler's thread, so the test polls the state instead of
		// reading it right away.
		handler.start();
		try {
			handler.handle(winch.getPingResponse());
			long deadline = System.currentTimeMillis() + 5000;
			// Waits on the position because it comes from the reply; the state's initial value is
			// not 12.5.
			while (state.getPosition() != 12.5f && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertTrue(state.isConnected());
			assertEquals(12.5f, state.getPosition());
			// The reply's -0.5 m/s reads back as 0.5: the state keeps the speed without its sign.
			assertEquals(0.5f, state.getVelocity());
			assertTrue(state.isPcControlled());
			assertFalse(state.getLimitSwitchRight());
		} finally {
			// Shut down in finally so the handler thread stops even when an assertion fails.
			handler.shutdown();
		}
	}
}
