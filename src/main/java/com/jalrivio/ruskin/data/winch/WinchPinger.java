package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.server.transports.CervelloInstrumentTransport;
import com.jalrivio.ruskin.server.transports.CervelloTransport;
import com.jalrivio.ruskin.winch.CommandFactory;
import com.jalrivio.ruskin.winch.UdpConnection;
import com.jalrivio.ruskin.winch.WinchState;

import org.apache.log4j.Logger;

/**
 * Pings the winch every period so that it keeps reporting its status. Once the winch answers, the
 * search for the Cervello (and through it the associated instrument) is started on the host and
 * port kept in the winch preferences.
 */
public class WinchPinger implements Runnable {

	private static final Logger LOG = Logger.getLogger(WinchPinger.class);

	private final UdpConnection connection;
	private final int periodMillis;
	private final WinchState state;

	/**
	 * Volatile so that a stop() from another thread is seen by the loop at its next check.
	 */
	private volatile boolean running = true;
	private CervelloTransport cervelloTransport;

	/**
	 * @param connection the connection the pings are sent through
	 * @param periodMillis the period between two pings, in milliseconds
	 * @param state the winch state, which tells whether the winch has answered
	 */
	public WinchPinger(UdpConnection connection, int periodMillis, WinchState state) {
		this.connection = connection;
		this.periodMillis = periodMillis;
		this.state = state;
	}

	@Override
	public void run() {
		while (running) {
			connection.sendCommand(CommandFactory.ping());
			// Runs every period once the winch answers. The start method returns at once when a
			// transport already exists, so only one search is created.
			if (state.isConnected()) {
				startCervelloSearchTransport();
			}
			try {
				Thread.sleep(periodMillis);
			} catch (InterruptedException e) {
				// Keeps the interrupt status for the caller and ends the loop, so an interrupt
				// stops pinging as stop() does.
				Thread.currentThread().interrupt();
				running = false;
			}
		}
		LOG.info("Winch pinger stopped");
	}

	/**
	 * Stops pinging; the loop ends after the current period.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Starts the Cervello search once; it goes on until {@link #stopCervelloSearchTransport()}.
	 */
	private synchronized void startCervelloSearchTransport() {
		// Synchronized with stopCervelloSearchTransport, and running is checked so that no search
		// starts once the pinger is stopped.
		if (cervelloTransport != null || !running) {
			return;
		}
		LOG.info(String.format("Searching for the Cervello at %s:%d", WinchPreferences.getCervelloIp(),
				WinchPreferences.getCervelloPort()));
		// The host and port are read when the transport is created. A later change to the
		// preferences is used only after the search is stopped and started again.
		cervelloTransport = new CervelloTransport(WinchPreferences.getCervelloIp(), WinchPreferences.getCervelloPort());
		cervelloTransport.enable();
	}

	/**
	 * Stops the search for the Cervello and closes its transport.
	 */
	public synchronized void stopCervelloSearchTransport() {
		if (cervelloTransport != null) {
			cervelloTransport.close();
			cervelloTransport = null;
		}
	}

	/**
	 * Stops the transport of the instrument attached to the Cervello.
	 */
	public void stopInstrumentSearchTransport() {
		CervelloInstrumentTransport.stop();
	}
}
