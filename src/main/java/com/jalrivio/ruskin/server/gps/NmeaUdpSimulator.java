/*
 * Generates $GPGGA sentences and sends them once a second over UDP to a port on localhost. run()
 * only starts a named thread for the inner UdpServer. That server opens a socket on a free local
 * port and loops while isRunning holds, and each pass moves the position, formats a sentence with
 * the current UTC time and sends it. The sent bytes also go to an attached dialog, and stop()
 * clears isRunning and closes that dialog.
 */
package com.jalrivio.ruskin.server.gps;

import com.jalrivio.ruskin.ui.dialogs.NmeaSimulatorDialog;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.Gps;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class NmeaUdpSimulator implements Gps, Runnable{

	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss.SSS");

	public class UdpServer implements Runnable
	{

		private int port;
		private DatagramSocket socket;

		public UdpServer(int port)
		{
			this.port = port;
			try {
				localhost = InetAddress.getByName("localhost");
			} catch (UnknownHostException e) {
				throw new RuntimeException("Cannot create localhost address", e);
			}
		}

		@Override
		public void run() {
			isRunning = true;
			try {
				// Port 0 binds any free local port; only the destination port has to match the
				// listener.
				socket = new DatagramSocket(0);
			} catch (SocketException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			} 

			while(isRunning) {
				try {
					simulate(socket);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void simulate(DatagramSocket socket) throws InterruptedException 
		{
			sendCurrent();
			Thread.sleep(1000);
		}

		private void sendCurrent() {
			byte [] data = getData();
			DatagramPacket packet = new DatagramPacket(data, data.length, localhost, port);
			try {
				socket.send(packet);
				if(dialog != null) {
					dialog.receive(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private byte[] getData()
		{
			move();
			
			// Split on commas this gives 15 fields, which passes GPGGASentenceParser's 13-field
			// check. Latitude is always marked N and longitude W, so the parser makes the
			// longitude negative.
			return String.format("$GPGGA,%s,%s,N,%s,W,1,08,1.6,1577.9,M,-20.7,M,,0000*5F", getNmeaTime(), getLatitude(), getLongitude()).getBytes(StandardCharsets.UTF_8);
		}

	}

	public InetAddress localhost;

	public boolean isRunning;

	/**
	 * Both values are in packed NMEA degrees-and-minutes form. 4520.955042 parses as 45 +
	 * 20.955042/60 = 45.349251 degrees, and 7555.248924 parses as 75.920815, which the W turns
	 * negative.
	 */
	private double latitude = 4520.955042;
	private double longitude = 7555.248924;

	private int port;


	private NmeaSimulatorDialog dialog;

	public NmeaUdpSimulator(int port) {
		this.port = port;
	}

	public String getLongitude() {
		return String.format(Locale.ROOT, "%f", longitude);
	}

	public String getLatitude() {
		return String.format(Locale.ROOT, "%f",latitude);
	}
	
	public String getNmeaTime()
	{
		// Formatted as HHmmss.SSS, e.g. 134502.123, which the parser splits at the dot into whole
		// seconds and 123 ms.
		LocalDateTime time = LocalDateTime.now(ZoneId.of("UTC"));
		return time.format(TIME_FORMATTER);
	}

	private int moveNumber = 1;
	private int last = 1;
	private int current = 1;

	private int latDirection = 1;
	private int lonDirection = 1;

	/**
	 * The steps are added to the packed values, so latitude moves 0.001 minutes and longitude 0.05
	 * minutes per call. Both directions flip when moveNumber reaches current minus last, and last
	 * and current step through Fibonacci numbers. Flips fall on calls 1, 2, 3, 4, 6, 10 and 17, so
	 * the zig-zag legs keep growing. Each call also prints to standard output.
	 */
	private void move() {
		double lonMoveSize = 0.05;
		double latMoveSize = 0.001;
		
		moveNumber ++;
		if (moveNumber + last >= current) {
			int temp = last;
			last = current;
			current = temp + last;
			moveNumber = 1;
			latDirection *= -1;
			lonDirection *= -1;
			System.out.print("Cur=" + current + " Last=" + last);
		}
		latitude += latDirection * latMoveSize;
		longitude += lonDirection * lonMoveSize;

		System.out.print("Lat=" + latitude + " Lon=" + longitude);
	}

	@Override
	public void run() {
		Thread udpServerThread = new Thread(new UdpServer(port), String.format("NMEA GPS Simulator [%d]", port));
		udpServerThread.start();
		
	}

	@Override
	public int getPort() {
		return port;
	}

	public void setConsumer(NmeaSimulatorDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * The server thread sees the cleared flag after its current one-second sleep ends, and then
	 * stops sending.
	 */
	public void stop() {
		isRunning = false;
		if(dialog != null) {
			dialog.close();
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

}
