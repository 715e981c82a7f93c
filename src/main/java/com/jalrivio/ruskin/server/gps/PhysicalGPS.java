/*
 * Runs a GPS attached through a transport. A background thread reads $GPGGA lines from the port
 * until none match, parses them, stores the fixes in a new .rsk database file, then pauses ten
 * seconds. The constructor registers this object with the transport, and reads go through a
 * GPSCommandHandler built on the transport's port IO. initialise() replaces any running reader
 * thread. shutdown(), also reached from instrumentLost(), stops the thread and reports the
 * disconnect to the transport.
 */
package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class PhysicalGPS implements IProtocol, InstrumentServerModel {

	private class GPSStreamThread extends Thread {

		private boolean shutdown = false;
		
		private Path filenameAndPath;
		
		@Override
		public void run() {
			
			// A new file is opened each time a reader thread starts, so each call to initialise()
			// begins another file.
			filenameAndPath = Path.of(RBRPreferences.getGpsFilesDirectory(), FilenameUtils.getSuggestedFilename("GPS") + ".rsk");
			NmeaDataWriter writer = new NmeaDataWriter(filenameAndPath);
			List<GpsRegion> data = new ArrayList<>();
			while (!shutdown) {
				data.clear();
				synchronized (commandHandler) {
					boolean moreReadingsAvailable = true;
					try {
						while (moreReadingsAvailable) {
							// An empty match ends the batch. A null from the port throws
							// InstrCommNullReturnException, which also ends it, and the fixes read
							// so far are still written. Sentences the parser rejects come back
							// null and are dropped.
							String response = commandHandler.readValueFromRXBuffer("(\\$?GPGGA.*)\r\n", 10);
							if (!response.isEmpty()) {
								GpsRegion region = GPGGASentenceParser.parseData(response);
								if (region != null) {
									data.add(region);
								}
							} else {
								moreReadingsAvailable = false;
							}

						}
					} catch (InstrCommNullReturnException icnre) {
						// Intentional empty block here
					}
					
					writer.writeFix(data);
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public void shutdown() {
			this.shutdown  = true;
			
		}
	}
	
	private static final Logger LOG = Logger.getLogger(PhysicalGPS.class);
	
	protected ITransport transport;
	private final GPSCommandHandler commandHandler;

	private GPSStreamThread gpsStreamThread;

	
	public PhysicalGPS(ITransport _transport) {
		this.transport = _transport;
		this.transport.setAttachedServer(this);
		this.commandHandler = new GPSCommandHandler(transport.getPortIO());
	}
	
	@Override
	public String getInstrumentName() {
		return "NMEA GPS";
	}

	@Override
	public void initialise() {
		// The thread is started on the UI thread. A running thread has its shutdown flag set
		// and is interrupted before the new thread starts.
		Display.getDefault().asyncExec(() -> {
			// The old thread is signalled but not joined, so it may still finish a batch into its
			// own file while the new thread starts.
			if(gpsStreamThread != null && gpsStreamThread.isAlive()) {
				gpsStreamThread.shutdown();
				gpsStreamThread.interrupt();
			}
			gpsStreamThread = new GPSStreamThread();
			gpsStreamThread.start();	
		});
	}

	@Override
	public void initialize() throws InstrCommException {

	}

	@Override
	public void instrumentFound() throws InstrCommException {
		
	}

	@Override
	public void instrumentLost() {
		shutdown();	
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void shutdown() {
		LOG.info("SHUTDOWN CALLED");
		// Interrupting wakes the reader from its ten-second sleep, so it sees the shutdown flag
		// without waiting the pause out.
		if(gpsStreamThread != null && gpsStreamThread.isAlive()) {
			gpsStreamThread.shutdown();
			gpsStreamThread.interrupt();
		}
		transport.instrumentDisconnected();
	}

	@Override
	public void tearDownUI() {		
	}

}
