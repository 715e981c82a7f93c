/*
 * Opens a socket command handler to one reference device during construction. Bath devices get a
 * bath handler, and SPRT devices get a handler chosen by host. The result is cached in
 * isConnected. An IOException is logged and leaves the flag false instead of propagating, so
 * callers should check isConnected() before using getConnection().
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.server.rbrinstrument.tcal.TcalReference.BathReference;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Create a specific connection instance by using of IReferenceConnection
 */
public class TcalReferenceConnection {

	private static final Logger LOG = Logger.getLogger(TcalReferenceConnection.class);

	IReferenceConnection connection;
	ITcalReferenceDevice reference;
	/**
	 * Set only once, by connect() during construction, so it does not track later changes in the
	 * handler's state.
	 */
	private boolean isConnected = false;

	public TcalReferenceConnection(ITcalReferenceDevice reference) {
		this.reference = reference;
		connect();
	}

	public void close(){
		connection.close();
	}

	private void connect() {
		try {
			// Any device that is not a BathReference is treated as an SPRT, including other
			// ITcalReferenceDevice implementations.
			if (reference instanceof BathReference) {
				isConnected = connectToBath();
			} else {
				isConnected = connectToSPRT();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}

	private boolean connectToBath() throws IOException {
		connection = new BathSocketCommandHandler(reference.getHost());
		return isConnected(connection);
	}

	private boolean connectToSPRT() throws IOException {

		// Only the host on port 5025 gets its own handler type. Every other host, such as SPRT1's
		// port, falls back to the generic SPRT handler.
		switch(reference.getHost()) {
			case FLUKE_1594A_5025: {
				connection = new Fluke1594ASPRTSocketCommandHandler(reference.getHost());
				break;
			}
			default: {
				connection = new SPRTSocketCommandHandler(reference.getHost());
				break;
			}
		}

		return  isConnected(connection);
	}

	public IReferenceConnection getConnection() {
		return connection;
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * An IOException from the handler goes up to connect(), which logs it and leaves the cached
	 * flag false.
	 */
	private boolean isConnected(IReferenceConnection connection) throws IOException {
		if (connection == null) {
			return false;
		} else {
			return connection.isConnected();
		}
	}
}
