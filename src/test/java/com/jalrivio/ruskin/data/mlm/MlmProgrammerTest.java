/*
 * Drives MlmProgrammer through RS232Transport against an in-memory serial port that plays the
 * remote. Bytes the programmer writes are gathered by HemPort's output stream into a line. On each
 * carriage return, command() updates the port's state and may queue a reply. Reply bytes go into a
 * blocking queue that the port's input stream drains. After the run fails, the test reads the
 * serial and hardware ID the port stored.
 */
package com.jalrivio.ruskin.data.mlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.SsmException;
import com.jalrivio.ruskin.server.portio.SerialPort;
import com.jalrivio.ruskin.server.portio.SerialPortDescriptor;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Factory > Program MLM over a serial port whose far end stands in for a HEM remote.
 */
class MlmProgrammerTest {

	/**
	 * A HEM remote: "aaa" enters command mode and ".reset" leaves it; outside command mode, and for any command it
	 * does not know (here everything after the IDs), it answers "unknown command".
	 */
	private static final class HemPort implements SerialPort, SerialPortDescriptor {
		/**
		 * Reply bytes waiting for the host, each held as 0 to 255 so that none can be mistaken for
		 * the -1 that read() returns when nothing arrives.
		 */
		final BlockingQueue<Integer> toHost = new LinkedBlockingQueue<>();
		/**
		 * Characters of the command being received; everything but '\r' is appended, including any
		 * '\n'.
		 */
		final StringBuilder line = new StringBuilder();
		boolean commandMode;
		/**
		 * Last values given by "#ser " and "#hwid " in command mode; they stay null if that
		 * command never arrives.
		 */
		volatile String serial;
		volatile String hardwareId;
		int baud;

		private void answer(String text) {
			// ISO-8859-1 turns each char into one byte, and masking with 0xFF lifts negative bytes
			// into range. For example, byte 0xE9 is -23 as a Java byte and is queued as 233.
			for (byte b : (text + "\r\n").getBytes(StandardCharsets.ISO_8859_1)) {
				toHost.add(b & 0xFF);
			}
		}

		private void command(String command) {
			// A bare '\r' gives an empty line, which queues no reply at all.
			if (command.isEmpty()) {
				return;
			}
			if (command.equals("aaa")) {
				commandMode = true;
			} else if (command.equals(".reset")) {
				commandMode = false;
			} else if (commandMode && command.equals("EE RESET")) {
				answer("resetting all eeprom");
			} else if (commandMode && command.equals("#RBR")) {
				answer("unlocked");
			} else if (commandMode && command.startsWith("#ser ")) {
				// "#ser " is five characters, so "#ser 012345" stores "012345".
				serial = command.substring(5);
				answer("serial number " + serial);
			} else if (commandMode && command.startsWith("#hwid ")) {
				// "#hwid " is six characters, so "#hwid 1" stores "1".
				hardwareId = command.substring(6);
				answer("hw id " + hardwareId);
			} else {
				answer("unknown command");
			}
		}

		@Override
		public SerialPort open(String appName, int timeout) {
			// Returns the same object, so each open sees the same queue, line buffer and command
			// mode.
			return this;
		}

		@Override
		public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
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
				public int read() {
					try {
						// Waits at most 20 ms. On timeout it returns -1, which the reader sees as
						// end of stream rather than blocking.
						Integer b = toHost.poll(20, TimeUnit.MILLISECONDS);
						return b == null ? -1 : b;
					} catch (InterruptedException e) {
						// Restores the interrupt flag that the caught InterruptedException
						// cleared.
						Thread.currentThread().interrupt();
						return -1;
					}
				}
			};
		}

		@Override
		public OutputStream getOutputStream() {
			return new OutputStream() {
				@Override
				public void write(int b) {
					if (b == '\r') {
						command(line.toString());
						line.setLength(0);
					} else {
						line.append((char) (b & 0xFF));
					}
				}
			};
		}

		@Override
		public void close() {
		}

		@Override
		public int getBaudRate() {
			return baud;
		}

		@Override
		public String getName() {
			// Same name the test passes to MlmProgrammer.
			return "ttyHEM0";
		}
	}

	@Test
	void hemRemoteTakesItsIdsInCommandMode() throws Exception {
		HemPort hem = new HemPort();
		RS232Transport transport = new RS232Transport(hem);
		transport.enableTemporaryConnection();
		RBRManager.getInstance().startTCPIPServer();
		RBRManager.getInstance().addTCPIPTransfer(transport);
		try {
			// the remote knows no command after the IDs, so the run ends at the ZTO read
			assertThrows(SsmException.class, new MlmProgrammer("ttyHEM0", "HEM", "012345")::call);
			// Both values are stored only while command mode is on, so these checks also show that
			// "aaa" was sent before the ID commands.
			assertEquals("012345", hem.serial);
			assertEquals("1", hem.hardwareId);
		} finally {
			// Closes the port in finally so it is released even when an assertion fails.
			transport.getPortIO().close();
		}
	}
}
