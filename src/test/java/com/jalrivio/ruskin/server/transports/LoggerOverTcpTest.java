package com.jalrivio.ruskin.server.transports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.database.sqlite.EasyParseSQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.events.logger2.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger2.ServerEvent;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.standin.LoggerStandIn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Gen3 logger reached as Instrument > Connect... reaches it (the TCP/IP server with a host and
 * port), here the logger stand-in: connect, enable, stop and download to an RSK whose samples are
 * the stand-in's function at their times.
 */
class LoggerOverTcpTest {

	@TempDir
	Path folder;

	@Test
	void connectEnableStopAndDownload() throws Exception {
		// what the Equinox launcher sets; outside it the product version is not looked up
		System.setProperty("osgi.os", "linux");
		// Set here as well as osgi.os, before the manager is first used.
		System.setProperty(Application.TEST_MODE, "true");
		// The port the logger listens on is read back through port().
		LoggerStandIn logger = new LoggerStandIn(0);
		// Completed with null when initialisation fails, so the serial number check below fails.
		CompletableFuture<IL2ServerModel> connected = new CompletableFuture<>();
		// Registered before the server starts, so this logger's added and finished events are not
		// missed.
		ServerEvent.getListenerManager().addListenerObject(new IServerBroadcastEventListener() {
			private IL2ServerModel added;

			@Override
			public void instrumentAdded(IL2ServerModel instrument, Map<String, Object> hint) {
				// Kept because the finished event carries only the serial number.
				added = instrument;
			}

			@Override
			public void instrumentFinishedInitialisation(String serialNumber, boolean success) {
				connected.complete(success ? added : null);
			}

			@Override
			public void instrumentRemoved(String instrumentSerialNumber) {
			}
		});
		RBRManager.getInstance().startTCPIPServer();
		RBRManager.getInstance().addTCPIPLogger("127.0.0.1", logger.port());
		// Waits at most 60 s; a TimeoutException fails the test.
		IL2ServerModel server = connected.get(60, TimeUnit.SECONDS);
		assertEquals("012345", server.getDescription().getSerialID());

		server.setLoggingEnabled(true);
		assertTrue(server.getInstrumentState().isEnabled());
		// 3.5 s of logging, so the file can hold the three or more samples asserted below.
		Thread.sleep(3500);
		server.setLoggingEnabled(false);
		assertFalse(server.getInstrumentState().isEnabled());

		DownloadProperties properties = new DownloadProperties();
		Path rsk = folder.resolve("012345.rsk");
		properties.setFilePath(rsk.toString());
		// Both the path and the name are given the full path of the file.
		properties.setFileName(rsk.toString());
		properties.setOpenFileWhenFinished(false);
		server.startDownload(properties);
		// Polls every 200 ms while downloading, for at most 150 × 200 ms = 30 s.
		for (int i = 0; i < 150 && server.isDownloading(); i++) {
			Thread.sleep(200);
		}
		assertFalse(server.didDownloadFail());
		int samples = 0;
		// Retries every 200 ms while no rows are found, for up to 50 × 200 ms = 10 s.
		for (int i = 0; i < 50 && samples == 0; i++) {
			Thread.sleep(200);
			try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + rsk);
					ResultSet rows = connection.createStatement().executeQuery("SELECT tstamp, channel01 FROM data")) {
				for (samples = 0; rows.next(); samples++) {
					// Each row must match the logger's temperature function at its own timestamp,
					// within 1e-4.
					assertEquals(LoggerStandIn.TEMPERATURE.applyAsDouble(rows.getLong(1)), rows.getDouble(2), 1e-4);
				}
			}
		}
		assertTrue(samples >= 3, samples + " samples");
		// as the file is opened to be shown: its valves (none) are read with the rest
		RskFile file = EasyParseSQLiteDatasetManager.openExisting(rsk.toString(), rsk.getFileName().toString());
		assertFalse(file.selectValve().hasValve());
		file.close();
		// Stopped last, after the file has been read and closed.
		logger.stop();
	}
}
