package com.jalrivio.ruskin.server.transports;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** A transport to a local port that accepts connections but never answers. */
class TCPIPTransportTest {

	private static Thread connectionThread(TCPIPTransport transport) throws Exception {
		Field field = TCPIPTransport.class.getDeclaredField("connectionThread");
		field.setAccessible(true);
		return (Thread) field.get(transport);
	}

	@Test
	void disablingDuringTheAvailabilityProbeEndsTheConnectionThread() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			TCPIPTransport transport = new TCPIPTransport("127.0.0.1", server.getLocalPort());
			transport.enable();
			// the probe has connected and is in its half-second pause
			server.accept().close();
			transport.disable();

			Thread thread = connectionThread(transport);
			thread.join(2000);
			assertFalse(thread.isAlive(), "still waiting to connect after disable()");
		}
	}

	@Test
	void aResetWhileConnectingIsNotUndoneByTheConnection() throws Exception {
		System.setProperty("osgi.os", "linux");
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			TCPIPTransport transport = new TCPIPTransport("127.0.0.1", server.getLocalPort()) {
				private boolean reset;

				// read once the port is open, just before the connection thread starts the search
				@Override
				public String getName() {
					if (portIO != null && !reset) {
						reset = true;
						reset();
					}
					return super.getName();
				}
			};
			transport.enable();
			connectionThread(transport).join(5000);
			try {
				assertFalse(transport.isEnabled(), "the reset transport was enabled again");
			} finally {
				transport.shutdown();
			}
		}
	}
}
