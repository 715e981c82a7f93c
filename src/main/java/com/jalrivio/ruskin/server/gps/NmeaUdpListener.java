/*
 * Receives NMEA position sentences as UDP datagrams on one port, parses each one and saves the fix
 * to a new .rsk database file. The constructor opens the socket and registers the server in
 * GpsManager, then opens the writer, then starts a named thread that runs the inner UdpServer's
 * receive loop. That loop shares the outer socket, writer and isRunning flag. stop() clears the
 * flag, unregisters the port, stops any attached simulator and interrupts the thread, and the loop
 * closes the socket once it exits.
 */
package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class NmeaUdpListener {

	private static final Logger LOG = Logger.getLogger(NmeaUdpListener.class);

	public class UdpServer implements Runnable {

		private int port;

		public UdpServer(int port) {
			this.port = port;
			try {
				// If binding fails, for example when the port is already bound, the user sees an
				// error dialog. The RuntimeException then aborts the outer constructor before any
				// database file is opened.
				NmeaUdpListener.this.socket = new DatagramSocket(port);
				GpsManager.addGps(port, this);
				
			} catch (SocketException e) {
				String[] dialogButtonLabels = { Messages.ConnectedGpsDevicesHandler_Dismiss };
				new MessageDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						"GPS connection error", null, e.getMessage(), MessageDialog.ERROR, dialogButtonLabels,
						0).open();
				throw new RuntimeException(e.getMessage());
			}
		}
		
		@Override
		public void run() {
			isRunning = true;
			// 82 bytes is the longest NMEA sentence; the extra bytes of a longer datagram are
			// dropped.
			byte[] buf = new byte[82];
			while (isRunning) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.setSoTimeout(60000);
					socket.receive(packet);
					// Only the received bytes are copied, because the reused buffer can still hold
					// the tail of a longer earlier datagram.
					writer.writeFix(getGpsRegion(Arrays.copyOf(packet.getData(), packet.getLength())));
				} catch (SocketTimeoutException e) {
					// Timeout only lets the loop re-check isRunning
				} catch (SocketException e) {
					// Socket errors do not end the loop; only the log level depends on whether the
					// socket is closed.
					if(socket.isClosed()) {
						LOG.info(String.format("%s socket closed.", getClass().getName()));
					}
					else {
						LOG.error(e.getMessage(), e);
					}
				} catch (Exception e) {
					// Any other exception ends the loop, after which the socket is closed.
					e.printStackTrace();
					isRunning = false;
				}
			}
			LOG.info(String.format("NMEA GPS UDP server on port %d - socket closed.", port));
			socket.close();
		}

		private GpsRegion getGpsRegion(byte[] data) {
			return GPGGASentenceParser.parseData(new String(data, StandardCharsets.UTF_8));
		}
		
		/**
		 * The loop sees the cleared flag only after receive returns or times out, so the socket
		 * may close up to a minute after this call.
		 */
		public void stop() {
			if(simulator.isPresent()) {
				simulator.get().stop();
			}
			LOG.info(String.format("NMEA GPS UDP server on port %d - shutting down", port));
			GpsManager.removeGps(port);
			isRunning = false;
			if(Objects.nonNull(listenerThread)) {
				listenerThread.interrupt();
			}
		}

	}

	private DatagramSocket socket;

	private boolean isRunning;
	private NmeaDataWriter writer;
	private Thread listenerThread;
	private NmeaUdpListener.UdpServer udpServer;
	
	private Optional<NmeaUdpSimulator> simulator = Optional.empty();

	public NmeaUdpListener(int port) {
		udpServer = new UdpServer(port);

		// Each listener writes to a new file in the GPS files directory, named from the suggested
		// "GPS" filename plus .rsk.
		Path filenameAndPath = Path.of(RBRPreferences.getGpsFilesDirectory(), FilenameUtils.getSuggestedFilename("GPS") + ".rsk");
	
		writer = new NmeaDataWriter(filenameAndPath);
		LOG.info(String.format("Opened NMEA file writer on %s", filenameAndPath.toString()));
		
		// The thread starts only after writer is set, because run() uses writer for the first
		// datagram.
		listenerThread = new Thread(udpServer, String.format("NMEA GPS UDP Server [%d]", port));

		listenerThread.start();
	}
	
	public void stop() {
		udpServer.stop();
	}
	
	/**
	 * A simulator set here is stopped together with this listener by stop().
	 */
	public void setSimulator(NmeaUdpSimulator simulator) {
		this.simulator = Optional.of(simulator);
	}

}
