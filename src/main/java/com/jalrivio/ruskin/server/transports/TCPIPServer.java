package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.portio.IPortIO;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** This is the server for mesuring TCPIP ports and attempting to connect to RBR instruments through them
 *
 */
public class TCPIPServer extends Thread implements PortServer {

	/**
	 * Helper thread that sends a GPIO control command to an MS310 over a separate port-1000
	 * connection, then closes that connection; it runs once per start.
	 */
	private static class MS310SetupThread extends Thread{
		private IPortIO portIO;
		private RBRCommandHandler commandhandler;
		private ITransport transport;
		
		MS310SetupThread(ITransport transporter){
			this.transport = transporter;
		}
		
		@Override
		public void run() {
			try {
				// The port IO is only created once the transport's connection thread has
				// connected, so it is waited for; a transport disabled before then skips the command.
				while((this.portIO = transport.getPortIO()) == null && transport.isEnabled()) {
					Thread.sleep(100);
				}
				if(this.portIO != null) {
					this.commandhandler = new RBRCommandHandler(portIO);
					this.commandhandler.ms310GPIOControl("09", true);
					// Order matters: the command must finish before the port IO is closed and the
					// transport disabled, since both share the same connection.
					commandhandler = null;
					this.portIO.close();
					transport.disable();
					transport = null;
				}
			} catch (final InstrCommException e) {
				TCPIPServer.LOG.error(e.getMessage());
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				if(transport != null) {
					transport.disable();
					transport = null;
				}
			}
		}
		
	}
	
	/** The Logger for this class. */
	private static final Logger LOG = Logger.getLogger(TCPIPServer.class);
	
	/**Object for globally locking the pool of Wi-Fi transports to add
	 */
	private static final Object WIFI_LOCK = new Object();

	public boolean refresh = false;

	/** List of transporters to add */
	Set<URI> toAdd = Collections.synchronizedSet(new HashSet<URI>());

	/** List of MS310 transporters to add */
	Set<URI> msToAdd = Collections.synchronizedSet(new HashSet<URI>());

	/** List of WIFI transporters to add */
	Set<URI> wifiToAdd = Collections.synchronizedSet(new HashSet<URI>());
		
	/** List of transporters to close */
	Set<URI> toRemove = Collections.synchronizedSet(new HashSet<URI>());

	/** List for storing currently active TSeries transporters */
	Set<URI> spcurrent = Collections.synchronizedSet(new HashSet<URI>());

	/** List for storing currently active MS310 transporters */
	Set<URI> mscurrent = Collections.synchronizedSet(new HashSet<URI>());

	/** List for storing currently active Wi-Fi transporters */
	Set<URI> wificurrent = Collections.synchronizedSet(new HashSet<URI>());

	/** MS310SetupThread used to set the instrument's GPIO control before connecting */
	MS310SetupThread ms310SetupThread;
	
	/**Temporary transport for the MS310SetupThread*/
	TCPIPTransport ms310SetupTransport;
	
	/**
	 * Pool of Transports that can be used obtain Instrument Server Sender/receiver
	 */
	private final TransportsPool	transfers	= new TransportsPool();

	/**
	 * Constructor
	 */
	public TCPIPServer() {
		// Daemon thread, so a still-running polling loop never keeps the JVM alive on exit.
		super("TCP Server");
		super.setDaemon(true);
	}
	
	/**
	 * Queue a host and port. The run method will create a transport for it,
	 * put it into the transports pool and attempt to connect.
	 *
	 * @param host the host
	 * @param port the port
	 */
	public void addHost(final String host, final Integer port) {
		try{
			// The "http" scheme only carries host and port in a URI; the URI is the set key, so
			// queuing the same host and port twice yields one entry.
			final URI uri	= new URI("http", null, host, port, "", null, null);
		this.toAdd.add(uri);
		}catch(final URISyntaxException e){
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * Add a MSHost to the list of addresses to connect to
	 * @param host
	 */
	public void addMSHost(final String host) {
		try{
			// MS310 hosts are always queued on port 23; the GPIO setup connection uses port 1000
			// instead.
			final URI uri	= new URI("http", null, host, 23, "", null, null);
		this.msToAdd.add(uri);
		}catch(final URISyntaxException e){
			LOG.error(e.getMessage());
		}
	}
	
	public void addtransfer(ITransport transfer){
		this.transfers.addTransport(transfer);
	}

	/**
	 * Add a WIFIHost to the list of addresses to connect to
	 *
	 * @param host
	 */
	public synchronized void addWIFIHost(final String host, final int port) {		
		try{
			final URI uri = new URI("http", null, host, port, "", null, null);
			
			// Held so the run loop, which iterates wifiToAdd under the same lock, does not see the
			// set change mid-iteration.
			synchronized(WIFI_LOCK){
				wifiToAdd.add(uri);
			}
			// Log the local network interfaces and their addresses
			try {
				final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

				for (final NetworkInterface netint : Collections.list(nets)) {
					displayInterfaceInformation(netint);
				}
			} catch (final Exception e) {
				LOG.error(e.getMessage());
			}
		}catch(final URISyntaxException e){
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * Logs the interface names and every address bound to the interface at INFO level.
	 */
	private void displayInterfaceInformation(final NetworkInterface netint) throws SocketException {
		LOG.info("Display name: " + netint.getDisplayName());
		LOG.info("Name: " + netint.getName());
		final Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
		for (final InetAddress inetAddress : Collections.list(inetAddresses)) {
		LOG.info("InetAddress: " + inetAddress);
		}
	}

	/**
	 * Getter for the transports
	 * @return TransportsPool instance
	 */
	@Override
	public TransportsPool getTransportsPool() {
		return this.transfers;
	}

	/** Thread entry point - <br>
	 * Every second, create transports for queued hosts and re-check the active ones
	 */
	@Override
	public void run(){
		LOG.info("STARTING...");
			
		try {
			while(true){
				if(this.isInterrupted()){
					return;
				}
				// Iterates a copy because hosts are removed from toAdd inside the loop and addHost
				// may add concurrently.
				final Set<URI> pendingHosts;
				synchronized(toAdd){
					pendingHosts = new HashSet<>(toAdd);
				}
				for (final URI host: pendingHosts){
					LOG.debug("**Adding transport: " + host);
					final TCPIPTransport transport = new TCPIPTransport(host.getHost(), host.getPort());
					transfers.addTransport(transport);
					if(transport.isBlacklisted() == false){
						transport.enable();
						// enable() only starts a background connection thread, so right after it
						// isEnabled() is normally still true; this branch fires only if the
						// transport was disabled in between.
						if(transport.isEnabled() == false){
							transport.setStatus(TransportEnum.UNABLETOCONNECT);
							// MessageDialog must run on the SWT UI thread, so it is posted with
							// asyncExec rather than shown from this thread.
							PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
								PlatformUI.getWorkbench().getDisplay();
								MessageDialog.openInformation(
										Display.getDefault().getActiveShell(),
										Messages.TCPIPTransport_CONNECTION_FAILED_DIALOG_TITLE,
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE + " " + host);
							});
							// Blacklisting makes the status loop below skip this host instead of
							// retrying every second.
							transport.setBlackListed(true);
						}
					}else{
						LOG.debug("Transport is blacklisted - not enabling");
					}
					toAdd.remove(host);
					spcurrent.add(host);
				}
				
				try {
					synchronized(WIFI_LOCK){
						// Removes from the set it is iterating, which throws
						// ConcurrentModificationException after the first host; remaining hosts
						// wait for the next one-second pass.
						for (final URI host: wifiToAdd){
							LOG.debug("**Adding transport: " + host);
							final WIFITransport transport = new WIFITransport(host.getHost(), host.getPort());
							transfers.addTransport(transport);
							if(transport.isBlacklisted() == false){
								transport.enable();
							}else{
								LOG.debug("Transport is blacklisted - not enabling");
							}
							wifiToAdd.remove(host);

							wificurrent.add(host);
						}
					}
				} catch (final ConcurrentModificationException e) {}
					
				final Set<URI> pendingMSHosts;
				synchronized(msToAdd){
					pendingMSHosts = new HashSet<>(msToAdd);
				}
				for (final URI host: pendingMSHosts){
					LOG.debug("**Adding transport: " + host);
					// Port 1000 is the MS310 setup connection, separate from the data port in the
					// URI.
					ms310SetupTransport = new TCPIPTransport(host.getHost(), 1000);
					ms310SetupTransport.enable();
					// The setup thread is started only when the setup transport reports enabled;
					// the data transport below is created either way.
					if(ms310SetupTransport.isEnabled()) {
						ms310SetupThread = new MS310SetupThread(ms310SetupTransport);
						ms310SetupThread.start();
					}
					
					final TCPIPTransport transport = new TCPIPTransport(host.getHost(), host.getPort());
					transfers.addTransport(transport);
					if(transport.isBlacklisted() == false){
						transport.enable();
						if(transport.isEnabled() == false){
							transport.setStatus(TransportEnum.UNABLETOCONNECT);
							PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
								PlatformUI.getWorkbench().getDisplay();
								MessageDialog.openInformation(
										Display.getDefault().getActiveShell(),
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_TITLE,
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE + " " + host);
							});
							transport.setBlackListed(true);
						}
					}else{
						LOG.debug("Transport is blacklisted - not enabling");
					}
					msToAdd.remove(host);
					mscurrent.add(host);
				}
				
				/*Check for changes in the status of the various types of transporters*/
				/* For each active TSeries instrument servers */
				for(final URI host : this.spcurrent){
					// Lookup uses "host:port", the same string TCPIPTransport.getName() builds, so
					// the cast assumes a TCPIPTransport for this host is still in the pool.
					final TCPIPTransport transport = (TCPIPTransport) this.transfers
							.getTransportByName(host.getHost() + ":" + host.getPort());
					
					//Check if still active - if not then activate
					if(transport.isBlacklisted()){
						if(transport.isEnabled()){
							LOG.debug("Port blacklisted: " + transport.getName() + " - interrupting");
							transport.disable();

						}else{
							LOG.debug("Port already deactivated: " + transport.getName());
						}
						continue;
					}
					// A non-blacklisted transport that is no longer enabled gets one reconnect
					// attempt per pass.
					if(transport.isEnabled() == false){
						LOG.debug("Attempting to re-open port previously in use: " + transport.getName());
						transport.enable();
						if(transport.isEnabled() == false){
							transport.setStatus(TransportEnum.UNABLETOCONNECT);
							PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
								PlatformUI.getWorkbench().getDisplay();
								MessageDialog.openInformation(
										Display.getDefault().getActiveShell(),
										Messages.TCPIPTransport_CONNECTION_FAILED_DIALOG_TITLE,
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE + " " + host);
							});
							
							transport.setBlackListed(true);
						}
						
					}
				}
				
				/*Check for changes in the status of the various types of transporters*/
				/* For each active MS310 instrument servers */
				for(final URI host : this.mscurrent){
					final TCPIPTransport transport = (TCPIPTransport) this.transfers
							.getTransportByName(host.getHost() + ":" + host.getPort());
					
					//Check if still active - if not then activate
					if(transport.isBlacklisted()){
						if(transport.isEnabled()){
							LOG.debug("Port blacklisted: " + transport.getName() + " - interrupting");
							transport.disable();

						}
						continue;
					}
					if(transport.isEnabled() == false){
						LOG.debug("Attempting to re-open port previously in use: " + transport.getName());
						
						// On every MS310 reconnect the GPIO setup is sent again before the data
						// port is re-enabled.
						ms310SetupTransport = new TCPIPTransport(host.getHost(), 1000);
						ms310SetupTransport.enable();
						ms310SetupThread = new MS310SetupThread(ms310SetupTransport);
						ms310SetupThread.start();
						
						transport.enable();
						if(transport.isEnabled() == false){
							transport.setStatus(TransportEnum.UNABLETOCONNECT);
							PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
								PlatformUI.getWorkbench().getDisplay();
								MessageDialog.openInformation(
										Display.getDefault().getActiveShell(),
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_TITLE,
										Messages.TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE + " " + host);
							});
							
							transport.setBlackListed(true);
						}
						
					}
				}
				
				/* For each active Wi-Fi instrument servers */
				for(final URI host : this.wificurrent){
					final TCPIPTransport transport = (TCPIPTransport) this.transfers
							.getTransportByName(host.getHost() + ":" + host.getPort());

					// Wi-Fi lookups may miss, so a null transport is skipped rather than
					// dereferenced.
					if(transport == null) {
						continue;
					}
					//Check if still active - if not then activate
					if(transport.isBlacklisted()){
						if(transport.isEnabled()){
							LOG.debug("Port blacklisted: " + transport.getName() + " - interrupting");
							transport.disable();

						}else{
							LOG.debug("Port already deactivated");
						}
						continue;
					}
					if(transport.isEnabled() == false){
						LOG.debug("Attempting to re-open port previously in use: " + transport.getName());
						transport.enable();
						if(transport.isEnabled() == false){
						}
					}
				}
				
				/*Then close our resources for those modules that are no longer present*/
				for(final URI host : this.toRemove){
					final TCPIPTransport transport = (TCPIPTransport) this.transfers
							.getTransportByName(host.getHost() + ":" + host.getPort());
					LOG.debug("toremove: " +transport.getName());

					transport.disable();
					transfers.removeTransport(transport);
				}
				// Sets the one-second polling period; an interrupt during the sleep ends the loop
				// through the catch below.
				Thread.sleep(1000);
			}

		}catch(final InterruptedException e) {
			LOG.debug(e.getMessage());
			// Restores the interrupt flag that the InterruptedException cleared, so callers can
			// still see it.
			Thread.currentThread().interrupt();
		}
		
	}

	/** {@inheritDoc} */
	@Override
	public void startServer() {
		this.start();

	}

	/** {@inheritDoc} */
	@Override
	public void stopServer() {
		LOG.info("Stop called on TCPIP Server");
		// Interrupts first so the loop exits at its next check or sleep, then disables every
		// pooled transport.
		this.interrupt();
		for(final ITransport transporter: transfers.getTransports()){
			transporter.disable();
		}
		// Joining itself would wait on its own end, so the join is skipped when called from the
		// server thread.
		if(Thread.currentThread() != this) {
			try {
				// Waits at most one second; the daemon thread may still be running when this
				// returns.
				this.join(1000);
			} catch (final InterruptedException e) {
				LOG.debug(e.getMessage());
				Thread.currentThread().interrupt();
			}
		}
		LOG.info("TCPIP Server stopped");

	}

}
