/*
 * Holds one process-wide set of port servers (serial, TCP/IP, UDP, simulation) and an optional
 * TCal server, and routes transport lookups and changes across them. configureAndStart() creates
 * each server on a background thread, and every other method reaches the servers through their
 * transport pools. Name lookups search every running port server. Enabling and disabling toggle a
 * transport's blacklist flag, and a reset is a disable followed by an enable. Methods that call a
 * server field directly, such as adding TCP/IP hosts or simulated instruments, need that server to
 * have been started first.
 */
package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.MLMDescription;
import com.jalrivio.ruskin.server.cervello.PhysicalCervello;
import com.jalrivio.ruskin.server.common.exceptions.RBRXmlRpcException;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalServer;
import com.jalrivio.ruskin.server.transports.CervelloInstrumentTransport;
import com.jalrivio.ruskin.server.transports.CervelloTransport;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.PortServer;
import com.jalrivio.ruskin.server.transports.SerialServer;
import com.jalrivio.ruskin.server.transports.SimulationServer;
import com.jalrivio.ruskin.server.transports.TCPIPServer;
import com.jalrivio.ruskin.server.transports.TransportsPool;
import com.jalrivio.ruskin.server.transports.UDPServer;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manages the {@link PortServer} instances running to communicate directly with attached instruments.
 *
 */
public class RBRManager {

	private static final Logger LOG = Logger.getLogger(RBRManager.class);

	/**
	 * Eagerly created, and the constructor is private, so getInstance() and the static helpers
	 * always share this one instance.
	 */
	private static final RBRManager INSTANCE = new RBRManager();

	public static RBRManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Each server field stays null until its start method runs, and a failed start can leave it
	 * null or holding a server that did not start.
	 */
	private PortServer serialServer;
	private TCPIPServer tcpipServer;
	private PortServer udpServer;
	private SimulationServer simulationServer;
	private TCalServer tcalServer;

	private RBRManager() {
		
	}

	public void addMSLogger(String ipAddress) {
		tcpipServer.addMSHost(ipAddress);
	}

	public void addSimulatedMLMTransport(HEMDescription mlmDes) {
		simulationServer.addSimulatedMLM(mlmDes);
	}

	/**
	 * Picks the overload by the first matching type in this order, and a description matching none
	 * of them is silently ignored. MLM descriptions are cast to HEMDescription before being passed
	 * on.
	 */
	public void addSimulatedTransport(Description desc) {
		if(desc instanceof AsnDescription) {
			addSimulatedTransport((AsnDescription)desc);
		}else if(desc instanceof Gen4Description) {
			addSimulatedTransport((Gen4Description)desc);
		}else if(desc instanceof L2Description) {
			addSimulatedTransport((L2Description)desc);
		}else if(desc instanceof LoggerDescription) {
			addSimulatedTransport((LoggerDescription)desc);
		}else if(desc instanceof MLMDescription) {
			addSimulatedMLMTransport((HEMDescription)desc);
		}
	}

	public void addSimulatedTransport(Gen4Description desc) {
		simulationServer.addSimulatedInstrument(desc);
	}

	public void addSimulatedTransport(AsnDescription desc) {
		simulationServer.addSimulatedInstrument(desc);
	}

	public void addSimulatedTransport(L2Description desc) {
		simulationServer.addSimulatedInstrument(desc);
	}

	public void addSimulatedTransport(LoggerDescription desc) {
		simulationServer.addSimulatedInstrument(desc);
	}

	public void addTCPIPLogger(String ipAddress, Integer portNumber) {
		tcpipServer.addHost(ipAddress, portNumber);
	}

	public void addWIFILogger(String ipAddress, int port) {
		tcpipServer.addWIFIHost(ipAddress,port);
	}

	public void configureAndStart() {
		// Servers start on a background thread so the caller is not blocked. A serial start failure
		// is logged and the other servers still start. Order matters: if the TCP/IP or UDP start
		// throws, the servers after it in this list are never started, and only the message is logged.
		new Thread(() -> {
			try {
				startSerialServer();
			} catch (RBRXmlRpcException e) {
				LOG.error(e.getMessage());
			}
			try {
				startTCPIPServer();
				startUDPServer();
				startSimulationServer();
				startTCalServer();
			} catch (RBRXmlRpcException e) {
				LOG.error(e.getMessage());
			}
		}, "Port Server Start Thread").start();
	}

	public static void disableTransport(String transportName) {
		INSTANCE.disableTransportByName(transportName);
	}

	public void disableTransportByName(String transportName) {
		// An unknown name returns null from the lookup, so the call does nothing instead of
		// throwing.
		Optional.ofNullable(getTransportByName(transportName))
		.ifPresent(t -> t.setBlackListed(true));
	}

	public static void enableTransport(String transportName) {
		INSTANCE.enableTransportByName(transportName);
	}

	public void enableTransportByName(String transportName) {
		Optional.ofNullable(getTransportByName(transportName))
		.ifPresent(t -> t.setBlackListed(false));
	}

	public SleepStatus getInstrumentSleepStatus() {
		// Returns UNSURE whatever the state of the servers.
		return SleepStatus.UNSURE;
	}

	public void addTCPIPTransfer(ITransport transfer) {
		tcpipServer.addtransfer(transfer);
	}
	
	public CervelloTransport getCervelloTransport() {
		// Looks only in the TCP/IP server's pool, so the TCP/IP server must already exist.
		return tcpipServer.getTransportsPool().getCervelloTransport();
	}

	public PhysicalCervello getCervello() {
		CervelloTransport cervelloTransport = getCervelloTransport();
		// Returns null when the TCP/IP pool has no Cervello transport; otherwise the transport's
		// instrument is cast to PhysicalCervello.
		return cervelloTransport == null ? null : (PhysicalCervello) cervelloTransport.getPhysicalInstrument();
	}

	public ITransport getTransportByInstrumentName(String instrumentName) {
		// Returns the first pool that reports the instrument. servers() is a HashSet, so if
		// several pools matched, which one wins is not fixed.
		for(PortServer p : servers()) {
			TransportsPool transportsPool = p.getTransportsPool();
			if(transportsPool.containsInstrument(instrumentName)) {
				return transportsPool.getTransportByName(instrumentName);
			}
		}
		return null;
	}

	/**
	 * Matches on transport name, unlike getTransportByInstrumentName, which matches on instrument
	 * name.
	 */
	public ITransport getTransportByName(String transportName) {
		for(PortServer p : servers()) {
			TransportsPool transportsPool = p.getTransportsPool();
			if(transportsPool.contains(transportName)) {
				return transportsPool.getTransportByName(transportName);
			}
		}
		return null;
	}

	/**
	 * Merges all pools into a set, so a transport object present in two pools appears once.
	 */
	public Set<ITransport> getTransports(){
		Set<ITransport> result = new HashSet<>();
		for(PortServer p : servers()) {
			result.addAll(p.getTransportsPool().getTransports());
		}
		return result;
	}

	public String[] getTransportNames(){
		return getTransports().stream()
				.map(ITransport::getName)
				.toArray(String[]::new);
	}

	public Object[] getTransportsStatus() {
		int i = 0;
		Object[] result = new Object[getTransports().size()];
		for(ITransport t :  getTransports()) {
			// Each row is {name, enabled, status}, where enabled is the inverse of the blacklist
			// flag.
			result[i++] = new Object[]{
					t.getName(),
					!t.isBlacklisted(),
					t.getStatus()
			};
		}
		return result;
	}

	public boolean isCervelloInstrument(String instrumentName) {
		return getTransportByInstrumentName(instrumentName) instanceof CervelloInstrumentTransport;
	}

	/**
	 * Stops at the first pool holding the instrument and returns true; false means no running
	 * server had it.
	 */
	public boolean removeTransportByInstrumentName(String instrumentName) {
		for(PortServer p : servers()) {
			TransportsPool transportsPool = p.getTransportsPool();
			if(transportsPool.containsInstrument(instrumentName)) {
				transportsPool.removeTransport(instrumentName);
				return true;
			}
		}
		return false;
	}

	public static void removeTransport(String transportName) {
		INSTANCE.removeTransportByName(transportName);
	}

	public static void removeTransport(String transportName, boolean disable) {
		INSTANCE.removeTransportByName(transportName, disable);
	}

	public void removeTransportByName(String transportName) {
		// Removal disables the transport by default.
		removeTransportByName(transportName, true);
	}

	/**
	 * Unlike the instrument-name removal, this keeps looping and removes the name from every pool
	 * that contains it.
	 */
	public void removeTransportByName(String transportName, boolean disable) {
		for(PortServer p : servers()) {
			TransportsPool transportsPool = p.getTransportsPool();
			if(transportsPool.contains(transportName)) {
				transportsPool.removeTransport(transportName,disable);
			}
		}
	}

	public static void resetTransport(CommandTransport t) {
		resetTransport(t.getTransportName());
	}

	/**
	 * The disable always comes before the enable, so the transport ends up enabled even if it was
	 * blacklisted before the reset.
	 */
	public static void resetTransport(String transportName) {
		disableTransport(transportName);
		enableTransport(transportName);
	}

	public void shutdown() {
		LOG.info("Shutdown called on RBRManager");
		// Only port servers are stopped here. The TCal server is stopped separately because it is
		// not in servers(), and its failure is logged rather than rethrown.
		for(PortServer p : servers()) {
			p.stopServer();
		}

		try {
			stopTCalServer();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public void startSerialServer() throws RBRXmlRpcException {		
		try {
			// Each call replaces the field with a new server. Any exception, including one from
			// the constructor, is logged and rethrown as a generic ERROR-severity exception.
			serialServer = new SerialServer();
			serialServer.startServer();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR,"Could not start serial server");
		}
	}

	private void startSimulationServer() {
		try {
			simulationServer = new SimulationServer();
			simulationServer.startServer();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	private void startTCalServer() {

		// The TCal server starts only when the runtime option enables it, so tcalServer can stay
		// null.
		if(!RuntimeOptions.isTcalServer()) {
			return;
		}

		try {
			tcalServer = new TCalServer();
			tcalServer.start();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	public void startTCPIPServer() throws RBRXmlRpcException {		
		try {
			tcpipServer = new TCPIPServer(); 
			tcpipServer.startServer();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR,"Could not start TCPIP server");
		}
	}

	private void startUDPServer() throws RBRXmlRpcException  {		
		try {
			// The UDP server receives this manager, so it can call back into it.
			udpServer = new UDPServer(this);
			udpServer.startServer();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			throw new RBRXmlRpcException(RBRXmlRpcException.Severity.ERROR,"Could not start UDP server");
		}

	}

	/**
	 * Builds a fresh set on each call from whichever port servers are non-null. This lets lookups
	 * run safely before startup finishes, and it leaves the TCal server out.
	 */
	private Iterable<PortServer> servers(){
		Set<PortServer> result = new HashSet<>();
		Optional.ofNullable(serialServer).ifPresent(result::add);
		Optional.ofNullable(tcpipServer).ifPresent(result::add);
		Optional.ofNullable(simulationServer).ifPresent(result::add);
		Optional.ofNullable(udpServer).ifPresent(result::add);
		return result;
	}

	private void stopTCalServer() {
		// Skips the stop when the TCal server was never started or its option was off.
		if(tcalServer!=null) {
			tcalServer.stopTCal();
		}
	}

}
