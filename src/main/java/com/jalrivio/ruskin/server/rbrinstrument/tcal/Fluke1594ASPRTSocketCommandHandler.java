/*
 * Reads per-channel temperatures through the base socket handler, replacing the base read with a
 * fetch query whose reply is parsed into Fluke1594AFetchData. Because getTemperature is
 * overridden, the connection test run by the base constructor already goes through this fetch
 * path. Reads run while holding the handler's monitor.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import java.util.Locale;

import org.apache.log4j.Logger;

public class Fluke1594ASPRTSocketCommandHandler extends SPRTSocketCommandHandler{
	private static final Logger LOG = Logger.getLogger(Fluke1594ASPRTSocketCommandHandler.class);
	int defaultChannel = 1;
	public Fluke1594ASPRTSocketCommandHandler(TcalReference.Host host) {
		super(host);
	}
	
	@Override
	public Double getTemperature(int channel) {
		Fluke1594AFetchData data = null;

		synchronized (this) {
			data = readFetch(channel);
		}
		if (data == null) {
			return null;
		}
		return data.getTemperature();
	}
	
	/**
	 * Unlike the base version, this ignores the isConnected flag and depends only on the
	 * failed-read count being under 10.
	 */
	@Override
	public boolean isConnected() {
		if (failedSPRTReadCount < 10)
			return true;
		else
			return false;
	}
	
	/**
	 * Sends FETCH?<channel> with a carriage return, then keeps reading until a line parses as
	 * valid data for that channel or the inherited 1000 ms timeout passes. Null reads and lines
	 * for other channels are dropped.
	 */
	private Fluke1594AFetchData readFetch(int channel ) {
		write(SprtCommands.FETCH.toString() + "?" + channel + CARRIAGE_RETURN);
		long start = System.currentTimeMillis();
		long now = start;
		while ((now - start) < this.timeout) {
			String response = receiver.readRegExp(receiveExpression, timeout);
			now = System.currentTimeMillis();
			if (response == null) {
				continue;
			}
			Fluke1594AFetchData data = new Fluke1594AFetchData(channel, response);
			if (data.isValid()) {
				return data;
			}
		}

		LOG.error(getTraceIdentifier() + "  Failed to receive response for command: " + SprtCommands.FETCH.toString() + "?" + channel);
		return null;
	}
	
	protected Boolean testConnection() {
		Double value = getTemperature(defaultChannel);
		if(value ==null || Double.isNaN(value)){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	protected void transmit(SprtCommands command) {
		String transmitString = new StringBuilder().append(command.toString().toLowerCase(Locale.ROOT))
				.append(CARRIAGE_RETURN).toString();
		write(transmitString);
	}

}
