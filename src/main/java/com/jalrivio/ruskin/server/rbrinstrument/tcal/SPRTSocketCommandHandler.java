/*
 * Reads temperatures from a reference over a TCP socket with text commands that end in a carriage
 * return; the fetch-based handler extends it. The constructor connects, wraps the streams in an
 * asynchronous transmitter and receiver, and tests the link by reading channel 1. A read sends
 * only the lowercase command name, takes the first reply line that starts with the channel number,
 * and reduces that line to its numeric part.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.server.portio.AsyncReceiver;
import com.jalrivio.ruskin.server.portio.AsyncTransmitter;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SPRTSocketCommandHandler implements ISPRTReference{
	private static final Logger LOG = Logger.getLogger(SPRTSocketCommandHandler.class);
	protected static final char CARRIAGE_RETURN = '\r';
	/**
	 * Milliseconds; both the overall read deadline and the wait for each line, and subclasses use
	 * it too.
	 */
	protected int timeout = 1000;
	protected String receiveExpression = "(.*)" + CARRIAGE_RETURN;
	protected String commandResponseSeperator = ":";
	
	protected TcalReference.Host host;
	protected Socket socket = null;
	protected AsyncTransmitter transmitter = null;
	protected AsyncReceiver receiver;
	protected int failedSPRTReadCount = 0;
	protected boolean isConnected = false;
	
	/**
	 * Channel queried by testConnection; the base method reads this field even when a subclass
	 * declares its own.
	 */
	protected int defaultChannel = 1;

	public SPRTSocketCommandHandler(TcalReference.Host host) {
		this.host = host;

		makeConnection();
	}

	/**
	 * A reply such as "1: 23.4567 C" becomes "23.4567": spaces are removed, text through the first
	 * colon is dropped if there is a colon, then everything but digits, dots and minus signs is
	 * removed.
	 */
	private String cleanUpResponse(SprtCommands command, String response) {
		// remove any spaces that might've slipped in
		response = response.replaceAll(" ", "");

		response = response.substring(response.indexOf(commandResponseSeperator) + 1);

		// remove any text leftover from commands (say F0 being added)
		response = response.replaceAll("[^\\d.-]", "");

		return response;
	}

	@Override
	public void close() {
		// Nothing to close if the connection never opened, since socket is then null.
		if (socket == null) {
			return;
		}
		// After a failed connection test, makeConnection calls this with the socket, receiver and
		// transmitter all set.
		try {
			socket.close();
			receiver.close();
			transmitter.close();
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}
	
	private String getName() {
		return new StringBuilder().append(host.getIP()).append(":").append(host.getPort()).toString();
	}
	
	@Override
	public Double getTemperature(int channel ) {
		Double temperature = null;
		String response = null;
		// The lock spans the send and the reply loop, so concurrent callers cannot take each
		// other's lines.
		synchronized (this) {
			// A reply that cleaned down to text that is not a number yields null.
			response = read(SprtCommands.TEM, channel);
		}
		if (response != null) {
			try {
				temperature = Double.parseDouble(response);
			} catch (NumberFormatException e) {
				LOG.error(getTraceIdentifier() + "  Unreadable temperature response: " + response);
			}
		}
		return temperature;
	}
	
	protected String getTraceIdentifier() {
		return new StringBuilder().append("[").append(getName()).append("]").toString();
	}

	@Override
	public boolean isConnected() {
		// True only after a successful connection test and while fewer than 10 reads have failed.
		if (isConnected && failedSPRTReadCount < 10)
			return true;
		else
			return false;
	}

	/**
	 * testConnection calls the overridable getTemperature, so a subclass override runs here inside
	 * the base constructor, before the subclass's own field initializers.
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
			LOG.debug("Couldn't get I/O connection to: " + host.getIP());
			LOG.debug(e.getMessage());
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
	 * channel is not sent; it only decides which reply line is accepted. Because the deadline is
	 * checked before each wait, a call can last close to twice 1000 ms before it returns null.
	 */
	private String read(SprtCommands command, int channel ) {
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
		} while (response == null || !validResponse(command, channel, response));

		return cleanUpResponse(command, response);
	}
	
	private Boolean testConnection() {
		if (getTemperature(defaultChannel) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Protected so that subclasses can change how a command is put on the wire.
	 */
	protected void transmit(SprtCommands command) {
		String transmitString = new StringBuilder().append(command.toString().toLowerCase(Locale.ROOT))
				.append(CARRIAGE_RETURN).toString();
		write(transmitString);
	}

	protected boolean validResponse(SprtCommands command, Integer channel, String response) {
		// remove any spaces that might've slipped in
		response = response.replaceAll(" ", "");
		// Spaces are removed first, so for channel 1 a line " 1: 23.4" passes while "2:23.4" is
		// skipped.
		return response.toLowerCase(Locale.ROOT).startsWith(channel.toString().toLowerCase(Locale.ROOT));
	}

	protected void write(String command) {
		try {
			// An interrupt is logged and not rethrown; read then waits for a reply as if the
			// command had been queued.
			transmitter.transmit(command);
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
		}
	}

}
