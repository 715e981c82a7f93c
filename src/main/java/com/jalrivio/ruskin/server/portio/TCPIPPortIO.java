/*
 * Wraps a TCP socket as a port I/O channel: the constructor connects to the transport's host and
 * port and hands the socket's streams to an AsyncTransmitter and an AsyncReceiver, which carry all
 * later traffic. The read and transmit methods pass work to those two objects. Most of them do so
 * under one fair reentrant lock, and each first checks that its helper exists and is alive,
 * returning null, zero or nothing otherwise. Caller timeouts are widened by the RF latency and
 * connection overhead set beforehand. The sendAndReceive methods repeat transmit-then-read under
 * the same lock, and close tears down the socket and both helpers, after which every call behaves
 * as on a closed port.
 */
package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.server.transports.TCPIPTransport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

public class TCPIPPortIO implements IPortIO {

	private static final Logger LOG = Logger.getLogger(TCPIPPortIO.class);

	/**
	 * Fair, so waiting threads get the lock in arrival order; being reentrant lets the
	 * sendAndReceive loops hold it across the nested transmit and read calls, which lock it again.
	 */
	private final ReentrantLock tcpPortAccessLock = new ReentrantLock(true);

	private Socket socket;

	private AsyncReceiver asyncReceiver;
	private AsyncTransmitter asyncTransmitter;
	/**
	 * Both values are added to every read timeout and start at zero, so reads use the caller's
	 * timeout unchanged until the setters are called.
	 */
	private int rfLatency = 0;
	private int overheadTimeout = 0;

	public TCPIPPortIO(TCPIPTransport transport) throws IOException {

		try {
			SocketAddress sockAddr = new InetSocketAddress(transport.getHost(), transport.getPort());
			socket = new Socket();
			// Connect waits at most 1000 ms; a host that does not answer in time makes connect
			// throw, which reaches the IOException handler below.
			socket.connect(sockAddr, 1000);

			if (Platform.getOS().contains("win")) {
				// Linger on with a zero timeout makes close discard unsent data and reset the
				// connection instead of waiting; this applies only when the platform OS name
				// contains "win".
				socket.setSoLinger(true, 0);
			}

			asyncTransmitter = new AsyncTransmitter(socket.getOutputStream(),
					transport.getHost() + ":" + Integer.toString(transport.getPort()));
			asyncReceiver = new AsyncReceiver(socket.getInputStream(),
					transport.getHost() + ":" + Integer.toString(transport.getPort()));

		}

		catch (UnknownHostException e) {
			LOG.error(e.getMessage());
			// The socket object may already exist when connect fails to resolve the host, so it is
			// closed before the error is rethrown with the host and port in its message.
			if (socket != null) {
				socket.close();
			}

			IOException ex = new IOException(String.format(Locale.ENGLISH, "TCPIP socket [%s:%d] could not be found",
					transport.getHost(), transport.getPort()), e);
			LOG.trace(ex.getMessage());
			throw ex;
		}

		catch (IOException e) {
			LOG.error(e.getMessage());
			throw e;
		}

	}

	@Override
	public void close() {
		if (socket != null) {
			try {
				// Input and output are shut down before close; an IOException is only logged and
				// the field is still cleared afterwards.
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}

			catch (IOException e) {
				LOG.error(e.getMessage());
			}
			socket = null;
		}

		if (asyncReceiver != null) {
			// Helpers are closed after the socket and set to null, so from then on isClosed
			// returns true and reads return null.
			asyncReceiver.close();
			asyncReceiver = null;
		}

		if (asyncTransmitter != null) {
			asyncTransmitter.close();
			asyncTransmitter = null;
		}
	}

	@Override
	public void drainTransmitter() {
		// Blocks until the transmitter reports its queue empty; returns at once when there is no
		// live transmitter.
		if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
			return;
		asyncTransmitter.waitForEmpty();
	}

	/**
	 * 
	 * @return returns the time the asyncReceiver last successfully received data
	 */
	@Override
	public long getLastHeardFrom() {
		// Zero means there is no live receiver, not a real time.
		if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
			return 0;
		return asyncReceiver.getLastHeardFrom();
	}

	/**
	 * 
	 * @return returns the time the asyncTransmitter last successfully transmitted
	 *         data
	 */
	@Override
	public long getLastSpokenTo() {
		if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
			return 0;
		return asyncTransmitter.getLastSpokenTo();
	}

	private int getTrueTimeout(int originalTimeout) {
		// Example: with timeout 500, setRFLatency(2) and an overhead of 300, a read waits 500 +
		// 2000 + 300 = 2800.
		return originalTimeout + rfLatency + overheadTimeout;
	}

	@Override
	public boolean isClosed() {
		// The port counts as closed when either helper is missing or reports not alive, so a live
		// transmitter alone is not enough.
		if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
			return true;
		if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
			return true;
		return false;
	}

	@Override
	public void purgeReceiver() {
		if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
			return;
		}
		asyncReceiver.clear();
	}

	@Override
	public String readFEPacket(int timeout, boolean debug) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}

			return asyncReceiver.readFEPacket(getTrueTimeout(timeout));
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	/**
	 * Used by sendAndReceiveFixedLength; unlike the public overload it passes no quiet flag to the
	 * receiver.
	 */
	private String readFixedLength(int numberOfBytes, int timeout) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}

			return asyncReceiver.readFixedLength(numberOfBytes, getTrueTimeout(timeout));
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public String readFixedLength(int numberOfBytes, int timeout, boolean quiet) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixedLength(numberOfBytes, getTrueTimeout(timeout), quiet);
		} finally {
			tcpPortAccessLock.unlock();
		}

	}

	@Override
	public byte[] readFixedLengthByteArray(String patternstring1, String patternstring2, int numberOfBytes, int timeout) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixLengthByteArrayForRegExp(patternstring1, patternstring2, numberOfBytes,
					getTrueTimeout(timeout));
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public char[] readFixedLengthCharArray(int numberOfBytes, int timeout, boolean quiet) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixedLengthCharArray(numberOfBytes, getTrueTimeout(timeout), quiet);
		} finally {
			tcpPortAccessLock.unlock();
		}

	}

	@Override
	public String readRegExp(String patternstring, int timeout) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}
			return asyncReceiver.readRegExp(patternstring, getTrueTimeout(timeout));
		} finally {
			tcpPortAccessLock.unlock();
		}

	}

	@Override
	public String readReceiveBuffer(String patternstring) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			// No timeout is involved here, so neither latency nor overhead is added; the pattern
			// goes straight to the receiver's buffer read.
			return asyncReceiver.readReceiveBuffer(patternstring);
		} finally {
			tcpPortAccessLock.unlock();
		}

	}

	@Override
	public String[] readRegExps(String patternstring, int timeout) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readRegExps(patternstring, getTrueTimeout(timeout));
		} finally {
			tcpPortAccessLock.unlock();
		}

	}

	@Override
	public String sendAndReceiveFixedLength(String command, int timeout, int numberOfBytes, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		tcpPortAccessLock.lock();
		try {
			// Resends while the reply is null, empty or exactly "Busy": with 3 attempts and
			// replies null, "Busy", "OK" it transmits three times and returns "OK". With 0
			// attempts nothing is sent and null is returned; if every attempt fails, the last
			// reply is returned.
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy"))) {
				transmit(command);
				results = readFixedLength(numberOfBytes, timeout);
				attempts++;
			}
		} finally {
			tcpPortAccessLock.unlock();
		}

		return results;
	}

	@Override
	public String sendAndReceiveRegExp(String command, int timeout, String regexp, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		tcpPortAccessLock.lock();
		try {
			// Same rule as the fixed-length form, except a reply of exactly "unknown command" also
			// triggers a resend.
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy")
					|| results.equals("unknown command"))) {
				transmit(command);
				results = readRegExp(regexp, timeout);
				attempts++;
			}
		} finally {
			tcpPortAccessLock.unlock();
		}

		return results;
	}

	@Override
	public String sendAndReceiveRegExp(byte[] command, int timeout, String regexp, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		tcpPortAccessLock.lock();
		try {
			// The counter is incremented inside the condition, so with 2 attempts the checks run
			// at 0 and 1 and stop at 2: two sends, the same as the String overload.
			while ((attempts++ < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy")
					|| results.equals("unknown command"))) {
				transmit(command);
				results = readRegExp(regexp, timeout);
			}
		} finally {
			tcpPortAccessLock.unlock();
		}

		return results;
	}

	@Override
	public String[] sendAndReceiveRegExps(String command, int timeout, String regexp, int numberOfAttempts) {
		String[] results = null;
		int attempts = 0;
		tcpPortAccessLock.lock();
		try {
			// Retries only on a null or empty array; no reply text is compared here.
			while ((attempts < numberOfAttempts) && ((results == null) || results.length == 0)) {
				transmit(command);
				results = readRegExps(regexp, timeout);
				attempts++;
			}
		} finally {
			tcpPortAccessLock.unlock();
		}

		return results;
	}

	@Override
	public void setRFLatency(int latency) {
		// Latency 2 becomes 2000 added to each read timeout; a new call replaces the earlier value
		// rather than adding to it.
		this.rfLatency = (latency * 1000);
	}

	@Override
	public void transmit(byte[] bytearray) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
				return;
			asyncTransmitter.transmit(bytearray);
		} catch (InterruptedException e) {
			// The interrupt is only printed to standard error, and the method returns normally to
			// its caller.
			System.err.println("Transmit interrupted");
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public void transmit(char[] bytearray) {
		tcpPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive())) {
				return;
			}
			asyncTransmitter.transmit(bytearray);
		} catch (InterruptedException e) {
			System.err.println("Transmit interrupted");
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public void transmit(String str) {
		// Null is rejected before the lock is taken; the array overloads pass their argument on
		// without this check.
		if (str == null) {
			throw new NullPointerException("Null str");
		}

		tcpPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive())) {
				return;
			}
			asyncTransmitter.transmit(str);
		} catch (InterruptedException e) {
			System.err.println("Transmit interrupted");
		} finally {
			tcpPortAccessLock.unlock();
		}
	}

	@Override
	public void setDefaultConnectionOverheadTimeout(int timeout) {
		// Stored as given, unlike the RF latency, and added to every later read timeout.
		overheadTimeout = timeout;
	}

}
