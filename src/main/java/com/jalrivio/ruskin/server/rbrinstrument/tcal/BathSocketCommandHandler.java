/*
 * Drives a temperature bath over a TCP socket using text commands that end in a carriage return.
 * The constructor opens the socket, wraps its streams in an asynchronous transmitter and receiver,
 * and proves the link by reading the temperature. Queries send the lowercase command name, read
 * lines until one starts with that name, and reduce it to its numeric part. Setters send "NAME =
 * value" and do not wait for a reply. Each exchange runs while holding the handler's monitor, so
 * concurrent callers cannot consume each other's reply lines.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.server.portio.AsyncReceiver;
import com.jalrivio.ruskin.server.portio.AsyncTransmitter;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class BathSocketCommandHandler implements IBathReference {
	private static final Logger LOG = Logger.getLogger(BathSocketCommandHandler.class);
	private static final char CARRIAGE_RETURN = '\r';
	protected String receiveExpression = "(.*)" + CARRIAGE_RETURN;

	private AsyncReceiver receiver;
	private AsyncTransmitter transmitter;

	private final String commandResponseSeperator = ":";
	private final TcalReference.Host host;

	private Socket socket = null;

	/**
	 * isConnected treats 10 or more failed reads as a lost connection.
	 */
	protected int failedBathReadCount = 0;
	/**
	 * Milliseconds; used both as the overall deadline in read and as the wait for each line.
	 */
	private final int timeout = 2000;
	private boolean isConnected = false;

	/**
	 * Connects and tests the bath before returning; failures are logged rather than thrown, which
	 * leaves isConnected false.
	 */
	public BathSocketCommandHandler(TcalReference.Host host) {
		this.host = host;

		makeConnection();
	}

	/**
	 * Turns a reply such as "T: 25.013 C" into "25.013": spaces go, then the text through the
	 * first colon, then every character other than digits, dots and minus signs. With no colon,
	 * indexOf gives -1, so the whole reply is kept.
	 */
	private String cleanUpResponse(HartBathCommands command, String response) {
		// remove any spaces that might've slipped in
		response = response.replaceAll(" ", "");

		response = response.substring(response.indexOf(commandResponseSeperator) + 1);

		// remove any text leftover from commands (say F0 being added)
		response = response.replaceAll("[^\\d.-]", "");

		return response;
	}

	/**
	 * Closes whatever parts of the connection were opened; does nothing if the connection never opened.
	 */
	@Override
	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
			if (receiver != null) {
				receiver.close();
			}
			if (transmitter != null) {
				transmitter.close();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void enableBackPressure(Boolean enable) {
		synchronized (this) {
			// enable must be non-null because it is unboxed; this sends "F4 = 1" or "F4 = 0".
			writeBath(HartBathCommands.F4, enable ? "1" : "0");
		}
	}

	@Override
	public void enableCooler(Boolean enable) {
		synchronized (this) {
			writeBath(HartBathCommands.F2, enable ? "1" : "0");
		}
	}

	@Override
	public Integer getAutoSamplingRate() {
		// Returns null when no matching reply arrives in time; a cleaned reply that is not a whole
		// number throws NumberFormatException to the caller.
		Integer autoSamplingRate = null;
		String response = null;
		synchronized (this) {
			// The lock covers the whole request and reply; parsing happens after it is released.
			response = read(HartBathCommands.SA);
		}
		if (response != null) {
			autoSamplingRate = Integer.parseInt(response);
		}
		return autoSamplingRate;
	}

	/**
	 * Yields "ip:port", which labels the transmitter, the receiver and the log lines.
	 */
	private String getName() {
		return new StringBuilder().append(host.getIP()).append(":").append(host.getPort()).toString();
	}

	@Override
	public Double getSetPoint() {
		Double setPoint = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.SET);
		}
		if (response != null) {
			setPoint = Double.parseDouble(response);
		}
		return setPoint;
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public Double getTemperature() {
		Double temperature = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.T);
		}
		if (response != null) {
			// Unlike the integer queries, an unparsable reply here is logged and gives null, which
			// also makes testConnection fail.
			try {
				temperature = Double.parseDouble(response);
			} catch (NumberFormatException e) {
				LOG.error(getTraceIdentifier() + "  Unreadable temperature response: " + response);
			}
		}
		return temperature;
	}

	private String getTraceIdentifier() {
		return new StringBuilder().append("[").append(getName()).append("]").toString();
	}

	@Override
	public Boolean isBackPressureEnabled() {
		Boolean isEnabled = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.F4);
		}
		if (response != null) {
			// Only a value of exactly 1 counts as enabled; 0 or any other integer gives false.
			isEnabled = Integer.parseInt(response) == 1;
		}
		return isEnabled;
	}

	@Override
	public boolean isConnected() {
		if (isConnected && failedBathReadCount < 10)
			return true;
		else
			return false;
	}

	@Override
	public Boolean isCoolerEnabled() {
		Boolean isCoolerEnabled = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.F2);
		}
		if (response != null) {
			isCoolerEnabled = Integer.parseInt(response) == 1;
		}
		return isCoolerEnabled;
	}

	@Override
	public Boolean isExpansionValveOpen() {
		Boolean isOpen = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.F3);
		}
		if (response != null) {
			isOpen = Integer.parseInt(response) == 1;
		}
		return isOpen;
	}

	@Override
	public Boolean isHeaterHigh() {
		Boolean isHeaterHigh = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.F1);
		}
		if (response != null) {
			isHeaterHigh = Integer.parseInt(response) == 1;
		}
		return isHeaterHigh;
	}

	/**
	 * The transmitter and receiver need the socket's streams, and testConnection needs both of
	 * them to run a temperature query.
	 */
	private void makeConnection() {
		try {
			//Make the connection
			socket = new Socket(host.getIP(), host.getPort());
			transmitter = new AsyncTransmitter(socket.getOutputStream(), getName());
			receiver = new AsyncReceiver(socket.getInputStream(), getName());

			//Now test the connection.
			isConnected = testConnection();
			if (!isConnected) {
				close();
			}

		} catch (UnknownHostException e) {
			LOG.debug("Don't know about host: " + host.getIP());
		} catch (IOException e) {
			// Undoes whatever was opened and resets all three fields to null.
			LOG.debug("Couldn't get I/O connection to: " + host.getIP());
			if (socket != null) {
				try {
					socket.close();
					if (transmitter != null) {
						transmitter.close();
					}
					if (receiver != null) {
						receiver.close();
					}
				} catch (IOException e1) {
					LOG.debug(e1.getMessage());
				}

			}
			socket = null;
			transmitter = null;
			receiver = null;
		}
	}

	/**
	 * Sends the query, then discards lines that are null or do not start with the command name
	 * until one matches. The deadline is checked only before each wait of up to timeout, so a call
	 * can last nearly twice 2000 ms before it returns null.
	 */
	private String read(HartBathCommands command) {
		transmit(command);
		long start = System.currentTimeMillis();
		long now = start;
		String response;
		do {
			if ((now - start) >= this.timeout) {
				LOG.error(getTraceIdentifier() + "  Failed to receive response for command: " + command.toString());
				return null;
			}
			response = receiver.readRegExp(receiveExpression, timeout);
			now = System.currentTimeMillis();
		} while (response == null || !validResponse(command, response));

		return cleanUpResponse(command, response);
	}

	@Override
	public Integer retrieveDutyCycleFromBath() {
		Integer dutyCycle = null;
		String response = null;
		synchronized (this) {
			response = read(HartBathCommands.PO);
		}
		if (response != null) {
			dutyCycle = Integer.parseInt(response);
		}
		return dutyCycle;
	}

	@Override
	public void setExpansionValveHigh(Boolean high) {
		synchronized (this) {
			writeBath(HartBathCommands.F3, high ? "1" : "0");
		}
	}

	@Override
	public void setHeaterHigh(Boolean high) {
		synchronized (this) {
			writeBath(HartBathCommands.F1, high ? "1" : "0");
		}
	}

	@Override
	public void setSetPoint(Double setPoint) {
		synchronized (this) {
			// setPoint must be non-null; a value of 25.0 is sent as "SET = 25.0".
			writeBath(HartBathCommands.SET, setPoint.toString());
		}
	}

	private Boolean testConnection() {
		if (getTemperature() == null) {
			return false;
		} else {
			return true;
		}
	}

	private void transmit(HartBathCommands command) {
		// Queries use the lowercase bare name, so SA becomes "sa\r"; writeBath sends the name as
		// declared, followed by " = value".
		String transmitString = new StringBuilder().append(command.toString().toLowerCase(Locale.ROOT))
				.append(CARRIAGE_RETURN).toString();
		write(transmitString);
	}

	private boolean validResponse(HartBathCommands command, String response) {
		// remove any spaces that might've slipped in
		response = response.replaceAll(" ", "");
		// Case-insensitive prefix check after removing spaces: "t : 25.0" is accepted for T, and a
		// leftover "set:..." line is skipped.
		return response.toLowerCase(Locale.ROOT).startsWith(command.toString().toLowerCase(Locale.ROOT));
	}

	private void write(String command) {
		try {
			// An interrupt is logged and not rethrown, so callers go on as if the command was
			// queued.
			transmitter.transmit(command);
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
		}
	}

	private void writeBath(HartBathCommands command, String parameter) {
		String transmitString = new StringBuilder().append(command.toString()).append(" = ").append(parameter)
				.append(CARRIAGE_RETURN).toString();
		write(transmitString);
		LOG.info(getTraceIdentifier() + " SENT: " + transmitString);
	}
}
