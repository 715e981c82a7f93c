package com.jalrivio.ruskin.server.gps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An NMEA GPS on UDP, here the program's own simulator on loopback: the listener writes each fix to a
 * new GPS file in the GPS folder of the settings.
 */
class NmeaUdpListenerTest {

	@TempDir
	Path folder;

	@Test
	void fixesFromTheSimulatedGpsAreWrittenToAGpsFile() throws Exception {
		// The listener writes to the folder named in the preferences, so the folder is set before
		// the listener is created.
		RBRPreferences.setString("gpsFilesDirectory", folder.toString());
		int port;
		// Port 0 asks the OS for a free port. The probe socket is closed again so the listener can
		// bind that port.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		NmeaUdpListener listener = new NmeaUdpListener(port);
		NmeaUdpSimulator simulator = new NmeaUdpSimulator(port);
		listener.setSimulator(simulator);
		// With the listener and simulator set up, and before any sentence is sent, a GPS already
		// counts as connected.
		assertTrue(GpsManager.hasConnectedGps());
		simulator.run();
		// This gives the listener about 2.5 s to receive and write fixes before it is stopped.
		Thread.sleep(2500);
		listener.stop();

		List<Path> files;
		try (Stream<Path> list = Files.list(folder)) {
			files = list.filter(p -> p.toString().endsWith(".rsk")).toList();
		}
		// All fixes of the session go into a single GPS file.
		assertEquals(1, files.size());
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + files.get(0));
				Statement statement = connection.createStatement();
				ResultSet fixes = statement.executeQuery("SELECT latitude, longitude FROM regionGeoData")) {
			assertTrue(fixes.next());
			// the simulator starts near 45°20.955' N 75°55.249' W and moves a little each second
			assertEquals(45.35, fixes.getDouble(1), 0.01);
			assertEquals(-75.92, fixes.getDouble(2), 0.01);
		}
		// the fix's time of day (hhmmss.sss, UTC) is the time it was sent
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + files.get(0));
				Statement statement = connection.createStatement();
				ResultSet times = statement.executeQuery("SELECT MAX(tstamp1) FROM region")) {
			assertTrue(times.next());
			// The fix carries only a time of day, so the stored time can be off from now by whole
			// days. floorMod folds the difference into [-12 h, +12 h). Example: a raw difference
			// of 2000 − 86,400,000 ms folds to 2000.
			long day = 24 * 3600 * 1000L;
			long skew = Math.floorMod(times.getLong(1) - System.currentTimeMillis() + day / 2, day) - day / 2;
			assertTrue(Math.abs(skew) < 5000, "fix time off by " + skew + " ms");
		}
	}
}
