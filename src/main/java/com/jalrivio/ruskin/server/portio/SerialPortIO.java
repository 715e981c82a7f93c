package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Port IO over a serial port (jSerialComm through {@link SerialPortDescriptor}). Reading and
 * writing run on an {@link AsyncReceiver} and an {@link AsyncTransmitter}, like
 * {@link TCPIPPortIO}; the port is opened at 8 data bits, 1 stop bit, no parity and no flow
 * control.
 */
public class SerialPortIO implements IPortIO {

	private static final Logger LOG = Logger.getLogger(SerialPortIO.class);

	private static final String APP_NAME = "Ruskin";
	private static final int OPEN_TIMEOUT = 2000;
	/**
	 * Receive timeout on the port itself; the timeouts passed to the read methods are separate and
	 * go through getTrueTimeout.
	 */
	private static final int RECEIVE_TIMEOUT = 50;
	private static final int DEFAULT_BAUD = 115200;

	/**
	 * Fair, so waiting threads get the port in arrival order. It must stay reentrant: the
	 * sendAndReceive methods hold it while calling transmit and the read methods, which lock it
	 * again, and close() locks it around closeUnderlyingPort().
	 */
	private final ReentrantLock serialPortAccessLock = new ReentrantLock(true);

	private final RS232Transport transport;
	private final SerialPortDescriptor portDescriptor;

	/**
	 * These four are replaced under the lock, but the unlocked status methods also read them.
	 */
	private SerialPort serialPort;
	private DeviceNode deviceNode;
	private AsyncReceiver asyncReceiver;
	private AsyncTransmitter asyncTransmitter;
	/**
	 * Volatile because getBaud() reads it without the lock.
	 */
	private volatile int baud;
	/**
	 * Both are added to every read timeout; 0 until set.
	 */
	private int rfLatency = 0;
	private int overheadTimeout = 0;

	/**
	 * Leaves the port unopened; only the factories call it, and they open the port straight away.
	 */
	private SerialPortIO(RS232Transport transport, int baud) {
		this.transport = transport;
		this.portDescriptor = transport.getPortDescriptor();
		this.baud = baud;
	}

	/**
	 * Opens the transport's serial port at the default baud (115200).
	 */
	public static SerialPortIO openSerialPort(RS232Transport transport) throws IOException {
		return openSerialPort(transport, DEFAULT_BAUD);
	}

	/**
	 * Opens the transport's serial port at the given baud. A port held by another program fails
	 * with an IOException whose cause is a {@link SerialPortInUseException}.
	 */
	public static SerialPortIO openSerialPort(RS232Transport transport, int baud) throws IOException {
		SerialPortIO portIO = new SerialPortIO(transport, baud);
		// If opening throws, the half-built object is dropped and never returned.
		portIO.openUnderlyingPort();
		return portIO;
	}

	/**
	 * Runs under the lock so no read or write sees the fields half set. Once the port is open, any
	 * IOException stops the workers and closes the port again, so nothing keeps the operating
	 * system's port after a failed open.
	 */
	private void openUnderlyingPort() throws IOException {
		serialPortAccessLock.lock();
		try {
			SerialPort port;
			try {
				port = portDescriptor.open(APP_NAME, OPEN_TIMEOUT);
			} catch (SerialPortInUseException e) {
				throw new IOException(e.getMessage(), e);
			}
			try {
				// Same framing as setBaud(); keep the two in step.
				port.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				port.enableReceiveTimeout(RECEIVE_TIMEOUT);
				port.disableReceiveFraming();
				// serialPort is set before the workers exist, so the catch below must clear it
				// again.
				serialPort = port;
				// The identity of the device file is captured at open, so a replug is noticed.
				deviceNode = DeviceNode.of(portDescriptor.getSystemPortPath());
				// The transmitter is made first; if the receiver's constructor throws,
				// stopWorkers() still stops the transmitter.
				asyncTransmitter = new AsyncTransmitter(this, port.getOutputStream(), getPortName());
				asyncReceiver = new AsyncReceiver(this, port.getInputStream(), getPortName());
			} catch (IOException e) {
				LOG.error(e.getMessage());
				// Workers are stopped before the port is closed, since they are detached first and
				// must not close it themselves.
				stopWorkers();
				port.close();
				serialPort = null;
				throw e;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	/**
	 * Stops the receiver and transmitter after detaching them, so they do not close this port as
	 * they end.
	 */
	private void stopWorkers() {
		if (asyncReceiver != null) {
			asyncReceiver.detach();
			asyncReceiver.close();
			asyncReceiver = null;
		}
		if (asyncTransmitter != null) {
			asyncTransmitter.detach();
			asyncTransmitter.close();
			asyncTransmitter = null;
		}
	}

	/**
	 * Releases the operating system's port (e.g. for a Modbus connection on the same port) while
	 * keeping this object; {@link #reopenUnderlyingPort()} takes it back.
	 */
	public void closeUnderlyingPort() {
		serialPortAccessLock.lock();
		try {
			// Both steps check for null, so calling this on a port that is already closed does
			// nothing.
			stopWorkers();
			if (serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	/**
	 * Opens the operating system's port again at the current baud.
	 */
	public void reopenUnderlyingPort() throws IOException {
		// The lock is released between the two calls, so another thread can run in between; it
		// finds no workers, and its reads return null while its writes do nothing.
		closeUnderlyingPort();
		// Uses the stored baud, so a baud set by setBaud() survives the reopen.
		openUnderlyingPort();
	}

	/**
	 * Drops and re-opens the serial port, for a port that stopped responding.
	 */
	public void reopen() throws IOException {
		LOG.info("Re-opening serial port " + getPortName());
		reopenUnderlyingPort();
	}

	/**
	 * @return true when the device file behind the port was re-created since it was opened
	 */
	public boolean isDeviceReplaced() {
		final DeviceNode node = deviceNode;
		return node != null && node.isReplaced();
	}

	/**
	 * Called by the receiver when the device behind the port was replaced: the port is opened
	 * again on the new device, or closed when that fails.
	 */
	public void reconnectReplacedDevice() {
		LOG.info("Device on serial port " + getPortName() + " was replaced; reconnecting");
		try {
			reopenUnderlyingPort();
		} catch (IOException e) {
			LOG.error("Failed to reconnect serial port " + getPortName() + ": " + e.getMessage());
			close();
		}
	}

	public ITransport getTransport() {
		return transport;
	}

	public String getPortName() {
		return portDescriptor.getName();
	}

	public int getBaud() {
		return baud;
	}

	/**
	 * Changes the baud of the open port; a closed port or a baud the port refuses throws.
	 */
	public void setBaud(int baud) throws IOException {
		serialPortAccessLock.lock();
		try {
			// this.baud changes only after the port accepts the new value; if the port refuses,
			// the old baud stays and a later reopen uses it.
			if (serialPort == null) {
				throw new IOException("Serial port " + getPortName() + " is not open");
			}
			serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			this.baud = baud;
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public void close() {
		serialPortAccessLock.lock();
		try {
			closeUnderlyingPort();
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public void drainTransmitter() {
		// Copied once into a local so the null check and the call see the same object, even if
		// closeUnderlyingPort() clears the field meanwhile.
		final AsyncTransmitter transmitter = asyncTransmitter;
		if ((transmitter == null) || (!transmitter.isAlive()))
			return;
		transmitter.waitForEmpty();
	}

	@Override
	public long getLastHeardFrom() {
		final AsyncReceiver receiver = asyncReceiver;
		// 0 also means the port is closed, so a caller cannot tell a closed port from one that was
		// never heard from.
		if ((receiver == null) || (!receiver.isAlive()))
			return 0;
		return receiver.getLastHeardFrom();
	}

	@Override
	public long getLastSpokenTo() {
		final AsyncTransmitter transmitter = asyncTransmitter;
		if ((transmitter == null) || (!transmitter.isAlive()))
			return 0;
		return transmitter.getLastSpokenTo();
	}

	/**
	 * Every read timeout is stretched by the RF latency and the connection overhead.
	 */
	private int getTrueTimeout(int originalTimeout) {
		// Example: timeout 1000, setRFLatency(2) and an overhead of 500 give 1000 + 2000 + 500 =
		// 3500.
		return originalTimeout + rfLatency + overheadTimeout;
	}

	@Override
	public boolean isClosed() {
		final AsyncTransmitter transmitter = asyncTransmitter;
		final AsyncReceiver receiver = asyncReceiver;
		// Closed as soon as either worker has stopped.
		if ((transmitter == null) || (!transmitter.isAlive()))
			return true;
		if ((receiver == null) || (!receiver.isAlive()))
			return true;
		return false;
	}

	@Override
	public void purgeReceiver() {
		final AsyncReceiver receiver = asyncReceiver;
		if ((receiver == null) || (!receiver.isAlive())) {
			return;
		}
		receiver.clear();
	}

	@Override
	public String readFEPacket(int timeout, boolean debug) {
		// The lock is held for the whole wait, so a long timeout blocks every transmit and every
		// other read on this port.
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}
			return asyncReceiver.readFEPacket(getTrueTimeout(timeout));
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	/**
	 * Used only by the sendAndReceiveFixedLength loops, which already hold the lock.
	 */
	private String readFixedLength(int numberOfBytes, int timeout) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}
			return asyncReceiver.readFixedLength(numberOfBytes, getTrueTimeout(timeout));
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public String readFixedLength(int numberOfBytes, int timeout, boolean quiet) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixedLength(numberOfBytes, getTrueTimeout(timeout), quiet);
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public byte[] readFixedLengthByteArray(String patternstring1, String patternstring2, int numberOfBytes, int timeout) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixLengthByteArrayForRegExp(patternstring1, patternstring2, numberOfBytes,
					getTrueTimeout(timeout));
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public char[] readFixedLengthCharArray(int numberOfBytes, int timeout, boolean quiet) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readFixedLengthCharArray(numberOfBytes, getTrueTimeout(timeout), quiet);
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public String readRegExp(String patternstring, int timeout) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive())) {
				return null;
			}
			return asyncReceiver.readRegExp(patternstring, getTrueTimeout(timeout));
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public String readReceiveBuffer(String patternstring) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			// No timeout here, so the RF latency and overhead do not apply.
			return asyncReceiver.readReceiveBuffer(patternstring);
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public String[] readRegExps(String patternstring, int timeout) {
		serialPortAccessLock.lock();
		try {
			if ((asyncReceiver == null) || (!asyncReceiver.isAlive()))
				return null;
			return asyncReceiver.readRegExps(patternstring, getTrueTimeout(timeout));
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public String sendAndReceiveFixedLength(String command, int timeout, int numberOfBytes, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		// The lock spans every attempt, so no other thread's command can get between a command and
		// its reply.
		serialPortAccessLock.lock();
		try {
			// Retries while the reply is null, empty or "Busy". With 3 attempts and "Busy" every
			// time, the command is sent three times and "Busy" is returned. With 0 or fewer
			// attempts nothing is sent and null is returned.
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy"))) {
				// On a closed port this sends nothing and the read returns null, so every attempt
				// is used up and null is returned.
				transmit(command);
				results = readFixedLength(numberOfBytes, timeout);
				attempts++;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
		return results;
	}

	/**
	 * Binary form: sends the raw bytes, e.g. a Modbus frame, and reads a fixed-length answer.
	 */
	public String sendAndReceiveFixedLength(byte[] command, int timeout, int numberOfBytes, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		serialPortAccessLock.lock();
		try {
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy"))) {
				transmit(command);
				results = readFixedLength(numberOfBytes, timeout);
				attempts++;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
		return results;
	}

	@Override
	public String sendAndReceiveRegExp(String command, int timeout, String regexp, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		serialPortAccessLock.lock();
		try {
			// Unlike the fixed-length form, this also retries on "unknown command".
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy")
					|| results.equals("unknown command"))) {
				transmit(command);
				results = readRegExp(regexp, timeout);
				attempts++;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
		return results;
	}

	@Override
	public String sendAndReceiveRegExp(byte[] command, int timeout, String regexp, int numberOfAttempts) {
		String results = null;
		int attempts = 0;
		serialPortAccessLock.lock();
		try {
			while ((attempts < numberOfAttempts) && ((results == null) || results.isEmpty() || results.equals("Busy")
					|| results.equals("unknown command"))) {
				transmit(command);
				results = readRegExp(regexp, timeout);
				attempts++;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
		return results;
	}

	@Override
	public String[] sendAndReceiveRegExps(String command, int timeout, String regexp, int numberOfAttempts) {
		String[] results = null;
		int attempts = 0;
		serialPortAccessLock.lock();
		try {
			// Retries only on a null or empty array; the contents of the matches are not checked.
			while ((attempts < numberOfAttempts) && ((results == null) || results.length == 0)) {
				transmit(command);
				results = readRegExps(regexp, timeout);
				attempts++;
			}
		} finally {
			serialPortAccessLock.unlock();
		}
		return results;
	}

	@Override
	public void setRFLatency(int latency) {
		// Latency is given in seconds and stored in milliseconds.
		this.rfLatency = (latency * 1000);
	}

	@Override
	public void transmit(byte[] bytearray) {
		serialPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
				return;
			asyncTransmitter.transmit(bytearray);
		} catch (InterruptedException e) {
			LOG.warn("Transmit interrupted");
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public void transmit(char[] bytearray) {
		serialPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
				return;
			asyncTransmitter.transmit(bytearray);
		} catch (InterruptedException e) {
			LOG.warn("Transmit interrupted");
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public void transmit(String str) {
		// Checked before locking, so a null string throws without waiting for the port.
		if (str == null) {
			throw new NullPointerException("Null str");
		}
		serialPortAccessLock.lock();
		try {
			if ((asyncTransmitter == null) || (!asyncTransmitter.isAlive()))
				return;
			asyncTransmitter.transmit(str);
		} catch (InterruptedException e) {
			LOG.warn("Transmit interrupted");
		} finally {
			serialPortAccessLock.unlock();
		}
	}

	@Override
	public void setDefaultConnectionOverheadTimeout(int timeout) {
		// Replaces any earlier value and is used as given, with no scaling, unlike the RF latency.
		overheadTimeout = timeout;
	}
}
