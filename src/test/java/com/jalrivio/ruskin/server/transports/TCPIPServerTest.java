/*
 * Starts the server's private MS310SetupThread, created by reflection, over a TCP transport to a
 * loopback server socket, and checks that "P09=1" followed by CR LF arrives once the transport
 * connects. The server socket accepts twice. The first connection is closed at once, and the
 * second is read until the text appears, the peer closes or a read times out.
 */
package com.jalrivio.ruskin.server.transports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The MS310 setup thread, started right after its setup transport is enabled, as the server starts it. */
class TCPIPServerTest {

	@Test
	void theMS310SetupCommandIsSentOnceTheSetupTransportConnects() throws Exception {
		// Fixes the osgi.os system property to linux for the rest of this JVM; it is not restored.
		System.setProperty("osgi.os", "linux");
		// Port 0 lets the system pick a free port, and the transport is pointed at it through
		// getLocalPort.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Each accept waits five seconds at most, so a thread that never connects ends the
			// test instead of hanging it.
			server.setSoTimeout(5000);
			TCPIPTransport transport = new TCPIPTransport("127.0.0.1", server.getLocalPort());
			transport.enable();
			Class<?> setup = Class.forName(TCPIPServer.class.getName() + "$MS310SetupThread");
			Constructor<?> constructor = setup.getDeclaredConstructor(ITransport.class);
			constructor.setAccessible(true);
			((Thread) constructor.newInstance(transport)).start();

			// the availability probe, then the connection itself
			server.accept().close();
			StringBuilder received = new StringBuilder();
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(3000);
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[256];
				// Reads until "P09=1" appears or read returns -1 at end of stream; text split
				// across reads is joined first, and the final check also needs the CR LF after it.
				for (int n; !received.toString().contains("P09=1") && (n = in.read(buffer)) > 0;) {
					received.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				}
			} catch (SocketTimeoutException e) {
				// nothing more was sent
			} finally {
				// Shut down in finally so the transport's threads stop even when reading fails.
				transport.shutdown();
			}
			assertTrue(received.toString().contains("P09=1\r\n"), "sent: " + received);
		}
	}
}
