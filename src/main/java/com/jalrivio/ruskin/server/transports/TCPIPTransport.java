package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.TCPIPPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentDetector;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Network transport to one host and port; connecting runs on a background ConnectionThread so
 * enable() returns at once.
 */
public class TCPIPTransport extends AbstractTransport {

	/** The Logger for this class. */
	private static final Logger	LOG	= Logger.getLogger(TCPIPTransport.class);

	/**	The Host to connect to */
	protected final String host;

	/** The port on the Host to connect to */
	protected final int port;

	/** The server used to connect to an instrument */
	protected TCPIPSearchThread	searchThread;

	/** The instrument on this port */
	protected InstrumentServerModel	instrument;

	/** The number of times we have attempted to enable this port */
	protected int failedEnableAttempts = 0;
	
	/** ConnectionThread to be used as a part of connecting logic*/
	private ConnectionThread connectionThread;

	/**
	 * Default constructor
	 *
	 * @param host			a target host
	 * @param port			a target port
	 */
	public TCPIPTransport(final String host, final int port) {
		this.host = host;
		this.port = port;
	} // Constructor

	/**
	 * The RF latency preference is looked up by the transport name, "host:port".
	 */
	private void initializeRFLatency() {

		this.getPortIO().setRFLatency(RBRPreferences.getRFLatency(getName()));
		
	}

	/**
	 * Disable the port
	 */
	@Override
	public void disable() {
		LOG.error("Disabling transport");
		if (connectionThread != null) {
			connectionThread.interrupt();
		}
		// Unlike reset(), disabling blacklists the transport so the server's polling loop stops
		// re-enabling it.
		setBlackListed(true);
		isEnabled = false;
		setStatus(TransportEnum.DISABLED);
		stopSearch();
		if(instrument != null){
			instrument.instrumentLost();
			instrument = null;
		}
		
		if(portIO != null) {
			portIO.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void enable() {
		// Flags are set before the connection exists; isEnabled is reset to false later if
		// connecting fails.
		isEnabled = true;
		setStatus(TransportEnum.ENABLED);
		setBlackListed(false);
		
		// Closes any previous port IO so a re-enable does not leave the old socket open.
		if(portIO != null) {
			portIO.close();
		}
		
		connectionThread = new ConnectionThread(this);
		connectionThread.start();
	}

	/**
	 * Getter for the host field
	 * @return
	 * 				the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the last time the port heard from the instrument
	 */
	@Override
	public long getLastHeardFrom() {
		return portIO.getLastHeardFrom();
	}

	/**
	 * @return the last time the port spoke to the instrument
	 */
	@Override
	public long getLastSpokenTo() {
		return portIO.getLastSpokenTo();
	}


	/**
	 * Getter for the name of the transport. This is the combination of the host
	 * and the port
	 */
	@Override
	public String getName() {
		// This "host:port" form is the key TCPIPServer and TransportsPool use to find the
		// transport.
		return host + ":" + port;
	} // getName()

	/**
	 * Getter for the port
	 * @return
	 * 				the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Return the portio for this transporter
	 */
	@Override
	public IPortIO getPortIO() {
		return portIO;
	}

	/**
	 * An instrument has been connected on this port. Initialise the instrument
	 * and change the status of this transport.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void instrumentConnected(final IProtocol instrument) {
		instrument.initialise();
		setStatus(TransportEnum.CONNECTED, instrument.getInstrumentName());
	}

	/**
	 * An instrument was disconnected from this transport
	 */
	@Override
	public void instrumentDisconnected() {
		instrument = null;
		setStatus(TransportEnum.ENABLED);
	}

	/**
	 * Return the isBlacklisted flag
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isBlacklisted() {
		return isBlacklisted;
	} // isBlacklisted()

	/**
	 * @return true if an instrument is attached and the port is open
	 */
	@Override
	public boolean isConnected() {
		if (instrument != null && portIO != null && !portIO.isClosed()) {
			return true;
		}else {
			return false;
		}
		
	} // isConnected()

	/** @return true if this is a physical connected via a network. In this parent class there
	 * is no real port - it is virtual, but as far as it goes it is connected via a network */
	@Override
	public boolean isConnectedViaNetwork() {
		return true;
	}

	/**
	 * Read a succesfully connected instrument names.<br>
	 * @param rtnString - the string returned by the instrument. This will contain
	 * the instrument name as well as its serialId
	 * @return boolean true if it was possible to get name details from the returned string
	 */
	@Override
	public boolean readInstrumentNameDetails(final String rtnString) {
		if(searchThread == null) {
			LOG.error("searchThread was not active");
			return false;
		}
		return searchThread.readInstrumentNameDetails(rtnString);
	}

	/**
	 * Stops the search and closes the port without blacklisting the transport
	 */
	public void reset() {
		LOG.error("resetting transport");
		isEnabled = false;
		if(instrument != null){
			instrument.instrumentLost();
			instrument = null;
		}
		setStatus(TransportEnum.DISABLED);
		stopSearch();
		if(portIO != null) {
			portIO.close();
		}
	}

	/**
	 * Set the instrument
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void setAttachedServer(final InstrumentServerModel instrument) {
		this.instrument = instrument;
	}

	/**
	 * Set the isBlackListed flag
	 */
	@Override
	public final void setBlackListed(final boolean value) {
		isBlacklisted = value;
	}

	/** Blacklists the transport, stops the search and closes the port */
	public void shutdown() {
		LOG.error("Shutting down transport");
		setBlackListed(true);
		isEnabled = false;
		setStatus(TransportEnum.DISABLED);
		stopSearch();
		if(portIO != null) {
			portIO.close();
		}
	}

	/** To be called when an attempt to enable this transport has been made */
	protected void startSearch() {

		// Guards against starting a search after disable() or reset() ran while the connection
		// thread was still connecting.
		if(isEnabled == false) {
			return;
		}
		searchThread = new TCPIPSearchThread(this, new RBRInstrumentDetector(this));
		searchThread.start();

	}
	
	/**
	 * Probes reachability by opening and closing a plain socket, then pausing half a second before
	 * the real connection is made.
	 */
	private boolean isPortAvailable() {
		try (final Socket socket = new Socket(this.getHost(), this.getPort())) {
			socket.close();
			Thread.sleep(500);
			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			// Keeps the interrupt from disable() so the wait loop ends instead of retrying.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Interrupts the SearchThread and waits up to a second for it to end.
	 */
	private void stopSearch() {

		try {
			if (searchThread != null && searchThread.isAlive()) {
				searchThread.interruptSearchThread();
				// Waits at most one second; the search thread may still be alive afterwards.
				searchThread.join(1000);
			}
		} catch (final InterruptedException e) {
			LOG.error(e.getMessage());
		}

	}

	/* (non-Javadoc)
	 * @see com.jalrivio.ruskin.server.common.transports.ITransport#supportsVariableBaud()
	 */
	@Override
	public boolean supportsVariableBaud() {
		return false;
	}
	
	private class ConnectionThread extends Thread {
		
		public ConnectionThread(final TCPIPTransport transporter) {
			super(String.format("TCPIPTransportConnectionThread[%s]", transporter.getName()));
		}
		
		@Override
		public void run() {
			waitForAvailableConnection();
			connect();
		}
		
		private void waitForAvailableConnection() {
			// Retries every five seconds with no limit; only an interrupt, such as from disable(),
			// ends the wait.
			while (!isPortAvailable()) {
				try {
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Waiting for the TCPIP connection to be available... "));
					}
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// Falls through to connect() even after an interrupt; the interrupted sleep
					// there then ends it without connecting.
					return;
				}
			}
		}
		
		private void connect() {
			try {
				Thread.sleep(100);
				portIO = new TCPIPPortIO(TCPIPTransport.this);
				initializeRFLatency();
				startSearch();
				failedEnableAttempts = 0;
			} catch (final IOException e) {
				failedEnableAttempts++;
				LOG.error(TCPIPTransport.this.getStatus());
				// Up to 5 attempts in total, retried at once by recursion; "Host is down" gives up
				// on the first failure and disables the transport.
				if (failedEnableAttempts < 5 && !e.getMessage().contains("Host is down")) {
					connect();
				} else {
					disable();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} 
		} //connect
	}
	  
	
}
