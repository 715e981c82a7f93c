package com.jalrivio.ruskin.server.portio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Serial port IO over a port that stands in for the device: commands go out through the transmitter
 * thread, answers come back through the receiver thread, and port failures reach the transport as
 * it expects them.
 */
class SerialPortIOTest {

	/** A serial line whose far end is a device that answers "id" with its identity. */
	private static final class DevicePort implements SerialPort {
		/**
		 * Bytes the device sends to the host, one queue entry per byte, each 0-255.
		 */
		final BlockingQueue<Integer> toHost = new LinkedBlockingQueue<>();
		/**
		 * Collects the host's bytes until "id\r\n" arrives, then queues the reply and starts over.
		 */
		final StringBuilder fromHost = new StringBuilder();
		volatile int baud;
		volatile boolean closed;

		@Override
		public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
			// 300 baud is refused so the failing setBaud path can be exercised.
			if (baudRate == 300) {
				throw new IOException("baud refused");
			}
			baud = baudRate;
		}

		@Override
		public void setFlowControlMode(int flowControlModeNone) {
		}

		@Override
		public void setInputBufferSize(int bufferSizeBytes) {
		}

		@Override
		public void enableReceiveTimeout(int receiveTimeoutMilliseconds) {
		}

		@Override
		public void disableReceiveFraming() {
		}

		@Override
		public InputStream getInputStream() {
			return new InputStream() {
				@Override
				public int read() throws IOException {
					try {
						// semi-blocking like the real port: nothing within the timeout reads as -1
						Integer b = toHost.poll(20, TimeUnit.MILLISECONDS);
						return b == null ? -1 : b;
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			};
		}

		@Override
		public OutputStream getOutputStream() {
			return new OutputStream() {
				@Override
				public void write(int b) {
					// The byte is masked to 0-255, since write receives an int.
					fromHost.append((char) (b & 0xFF));
					if (fromHost.toString().endsWith("id\r\n")) {
						fromHost.setLength(0);
						for (byte c : "id RBRduo3 123456 1.000\r\n".getBytes(StandardCharsets.ISO_8859_1)) {
							toHost.add(c & 0xFF);
						}
					}
				}
			};
		}

		@Override
		public void close() {
			closed = true;
		}

		@Override
		public int getBaudRate() {
			return baud;
		}

		@Override
		public String getName() {
			return "ttyTEST0";
		}
	}

	private static final class Descriptor implements SerialPortDescriptor {
		DevicePort port;
		/**
		 * Counts opens, so the test can see that reopening goes through the descriptor again.
		 */
		int opened;
		boolean inUse;

		@Override
		public String getName() {
			return "ttyTEST0";
		}

		@Override
		public SerialPort open(String appName, int timeout) throws SerialPortInUseException {
			// Stands in for a port that another program holds.
			if (inUse) {
				throw new SerialPortInUseException("Serial device [ttyTEST0] is already in use");
			}
			opened++;
			// Every open creates a fresh port. The port field always holds the latest one, so
			// checks made after a reopen read the new port.
			port = new DevicePort();
			return port;
		}
	}

	@Test
	void deviceAnswersCommandAndBaudFollowsThePort() throws IOException {
		Descriptor descriptor = new Descriptor();
		SerialPortIO portIO = SerialPortIO.openSerialPort(new RS232Transport(descriptor), 9600);
		try {
			assertFalse(portIO.isClosed());
			assertEquals(9600, descriptor.port.getBaudRate());

			String answer = portIO.sendAndReceiveRegExp("id\r\n", 2000, "(id .*)\r\n", 2);
			assertTrue(answer.contains("RBRduo3 123456"), answer);

			portIO.setBaud(19200);
			assertEquals(19200, portIO.getBaud());
			assertEquals(19200, descriptor.port.getBaudRate());

			// a baud the port refuses keeps the old one, so the search thread can try the next
			assertThrows(IOException.class, () -> portIO.setBaud(300));
			assertEquals(19200, portIO.getBaud());

			// the port can be handed to another library and taken back at the same baud
			portIO.closeUnderlyingPort();
			assertTrue(portIO.isClosed());
			assertTrue(descriptor.port.closed);
			portIO.reopenUnderlyingPort();
			// Reopening opens a new port rather than reviving the closed one, and that new port is
			// set to the baud kept from before (19200).
			assertEquals(2, descriptor.opened);
			assertFalse(portIO.isClosed());
			assertEquals(19200, descriptor.port.getBaudRate());
		} finally {
			portIO.close();
		}
		assertTrue(portIO.isClosed());
		// Once the port is closed, changing the baud fails.
		assertThrows(IOException.class, () -> portIO.setBaud(9600));
	}

	@Test
	void secondFrontEndFrameArrivingWithTheFirstIsReadNext() throws IOException {
		Descriptor descriptor = new Descriptor();
		SerialPortIO portIO = SerialPortIO.openSerialPort(new RS232Transport(descriptor));
		try {
			// two frames S [class] [instance] [data] [checksum] E, received in one go
			for (int b : new int[] {'S', 1, 2, 'A', 'B', 0, 'E', 'S', 1, 2, 'C', 'D', 0, 'E'}) {
				// Both frames are queued before the first read, so the second frame's bytes must
				// stay buffered after the first frame is returned.
				descriptor.port.toHost.add(b);
			}
			assertEquals("AB", portIO.readFEPacket(300, false));
			assertEquals("CD", portIO.readFEPacket(300, false));
		} finally {
			portIO.close();
		}
	}

	@Test
	void portHeldByAnotherProgramIsReportedAsInUse() {
		Descriptor descriptor = new Descriptor();
		descriptor.inUse = true;
		// The in-use exception does not arrive by itself; it comes wrapped as the cause of an
		// IOException.
		IOException e = assertThrows(IOException.class,
				() -> SerialPortIO.openSerialPort(new RS232Transport(descriptor)));
		// SerialPortConnectionThread retries only when the cause is the in-use exception
		assertInstanceOf(SerialPortInUseException.class, e.getCause());
	}
}
