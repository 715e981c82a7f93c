package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.server.portio.SerialPortDescriptor;
import com.jalrivio.ruskin.server.portio.SerialPortProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The Class SerialServer. Manages the addition and removal of RS232 type serial transports.
 */
public class SerialServer extends Thread implements PortServer {
	/** The Constant log4j Logger */
	private static final Logger LOG = Logger.getLogger(SerialServer.class);

	// 1105 = 0x0451 = Texas Instruments vendor id
	// 48880..48895 = 0xbeb0..0xbebf = TI XDS debug probe product ids; such ports are skipped
	private static final int TI_XDS_VENDOR_ID = 1105;
	private static final int TI_XDS_PRODUCT_ID_FIRST = 48880;
	private static final int TI_XDS_PRODUCT_ID_LAST = 48895;
	/** the TransportsPool that houses transports */
	private final TransportsPool transfers = new TransportsPool();
	/**
	 * Boolean indicating whether we wish to stop the server.
	 */
	private volatile boolean stop = false;

	public SerialServer() {
		super("SerialServer");
		setDaemon(true);
	}

	/**
	 * Keeps a port only if it is not a TI XDS probe and its lower-cased name is a Windows COMn
	 * port, or a tty usbmodem/usbserial device without "bluetooth" or "a103pvuw" in it. Duplicates
	 * collapse because the result is a set.
	 */
	protected Set<SerialPortDescriptor> filterSerialPorts(List<SerialPortDescriptor> portList) {
		return portList.stream()
				.filter(port -> {
					if (isTiXdsDebugProbe(port)) {
						return false;
					}

					String portName = port.getName().toLowerCase(Locale.ROOT);
					// The "^com\d+$" match is applied only on Windows, so a port named "COM3"
					// passes there but is ignored elsewhere unless it meets the tty rule.
					boolean add = RuntimeOptions.isWindows() && Pattern.matches("^com\\d+$", portName);
					add = add || (portName.contains("tty")
							&& (portName.contains("usbmodem") || portName.contains("usbserial"))
							&& !portName.contains("bluetooth")
							&& !portName.contains("a103pvuw"));
					return add;
				})
				.collect(Collectors.toSet());
	}

	private static boolean isTiXdsDebugProbe(SerialPortDescriptor port) {
		// Both product id bounds are inclusive, so 48880 and 48895 are each treated as probes.
		if (port.getUsbVendorId() == TI_XDS_VENDOR_ID && port.getUsbProductId() >= TI_XDS_PRODUCT_ID_FIRST && port.getUsbProductId() <= TI_XDS_PRODUCT_ID_LAST) {
			return true;
		}
		return false;
	}

	/**
	 * Get access to the pool of transports
	 * 
	 * @return TransportsPool structure
	 */
	@Override
	public TransportsPool getTransportsPool() {
		return transfers;
	}

	/**
	 * Handle new ports. For each new port, create a transport and enable it.
	 * 
	 * @param ports list containing new port names
	 */
	private void handleNewPorts(Set<SerialPortDescriptor> ports) {
		for (SerialPortDescriptor portDescriptor : ports) {
			try {
				LOG.info("**Adding transport: " + portDescriptor.getName());
				// A port whose transport fails to construct or enable is logged and skipped. It is
				// still recorded as current, so it is not retried on later polls.
				RS232Transport transport = new RS232Transport(portDescriptor);
				transport.enable();
				transfers.addTransport(transport);
			} catch (Exception e) {
				LOG.error("Exception occurred during transport setup: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Handle ports which have been removed with this service. By searching the pool for port names and then
	 * removing.
	 * 
	 * @param toRemove list containing the names of ports to be removed
	 */
	private void handleRemovedPorts(Set<SerialPortDescriptor> toRemove) {
		// remove all old ports which are no longer in use
		for (SerialPortDescriptor portDescriptor : toRemove) {
			try {
				// Ports are matched to transports by name. A removed port with no transport in the
				// pool is silently ignored.
				RS232Transport transport =
						(RS232Transport) transfers.getTransportByName(portDescriptor.getName());
				if (transport != null) {
					LOG.error("Port to remove: " + transport.getName());
					// The transport is disabled before it leaves the pool, so no pooled transport
					// is left holding an open port.
					transport.disable();
					transfers.removeTransport(transport);
				}
			} catch (Exception e) {
				LOG.error("Exception occurred during transport setup: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs repeatedly in a loop until the running class is signalled to stop. Gets list of available ports with
	 * {@link #updatePortsList} then adds new ports with {@link #handleNewPorts} and removes ports which are no
	 * longer valid with {@link #handleRemovedPorts}.
	 */
	@Override
	public void run() {
		LOG.info("STARTING....");
		try {
			LOG.debug("Starting continuous refresh mode");
			// Holds the ports seen on earlier polls. It lives across loop iterations so each poll
			// computes only the difference.
			Set<SerialPortDescriptor> ports = new HashSet<>();
			while (!stop) {
				Set<SerialPortDescriptor> toAdd = new HashSet<>();
				Set<SerialPortDescriptor> toRemove = new HashSet<>();
				updatePortsList(ports, toAdd, toRemove);
				handleNewPorts(toAdd);
				handleRemovedPorts(toRemove);
				// Polls once a second. stopServer interrupts this sleep, which exits the loop at
				// once instead of waiting for the next check of stop.
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			LOG.info("Monitoring of serial ports interrupted.");
		} finally {
			// Runs on normal exit, on interrupt and on unexpected exceptions, so every pooled
			// transport is closed. The transports are closed but not removed from the pool.
			for(ITransport transport : transfers.getTransports()) {
				transport.close();
			}
		}
	}

	/**
	 * Starts serial monitoring thread
	 */
	@Override
	public void startServer() {
		this.start();
	}

	/**
	 * Stop the server thread
	 */
	@Override
	public void stopServer() {
		LOG.info("Stop called on SerialServer");
		stop = true;
		interrupt();
		// Joining our own thread would deadlock, so the join is skipped when stop is called from
		// the server thread itself.
		if (Thread.currentThread() != this) {
			try {
				// Waits at most one second. "stopped" may be logged while run is still closing
				// transports.
				this.join(1000);
			} catch (InterruptedException e) {
				LOG.debug(e.getMessage());
				// Restores the caller's interrupt flag after the interrupted join.
				Thread.currentThread().interrupt();
			}
		}
		LOG.info("SerialServer stopped");
	}

	/**
	 * Updates the list of ports we are using.
	 * 
	 * @param spCurrent Set of current ports
	 * @param portsToAdd Set of ports to be added
	 * @param portsToRemove Set of ports to be removed
	 */
	private void updatePortsList(Set<SerialPortDescriptor> spCurrent,
			Set<SerialPortDescriptor> portsToAdd,
			Set<SerialPortDescriptor> portsToRemove) {
		List<SerialPortDescriptor> portList = SerialPortProvider.getEnumerator().getAvailableSerialPorts();
		Set<SerialPortDescriptor> spnew = filterSerialPorts(portList);
		portsToAdd.addAll(spnew);
		// Example: with current {A,B} and new {B,C}, toAdd is {C} and toRemove is {A}.
		portsToAdd.removeAll(spCurrent);
		portsToRemove.addAll(spCurrent);
		portsToRemove.removeAll(spnew);
		// On Linux, ports are never reported as removed. toRemove is always emptied here, so
		// transports stay in the pool after their device disappears.
		if (System.getProperties().get("os.name").equals("Linux")) {
			portsToRemove.removeAll(spCurrent);
		}
		// Current becomes the old set plus additions minus removals, which equals the filtered
		// list except on Linux, where vanished ports stay.
		spCurrent.addAll(portsToAdd);
		spCurrent.removeAll(portsToRemove);
	}
}
