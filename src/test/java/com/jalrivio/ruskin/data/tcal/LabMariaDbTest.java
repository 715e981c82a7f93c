package com.jalrivio.ruskin.data.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.actions.RskTestFiles;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.database.TranslationDatabaseWriter;
import com.jalrivio.ruskin.data.database.TranslationHelper;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The laboratory's MariaDB databases, made from the shipped schemas (schema/tcal.sql, pcal.sql,
 * translations.sql) in a throw-away server on loopback, reached with the users of the program's
 * credentials file, and used through the jobs' own database code. Runs when MariaDB is installed
 * (apt-get install mariadb-server) and is skipped otherwise.
 */
class LabMariaDbTest {

	/**
	 * The base time in ms; all readings and regions are offsets from it.
	 */
	private static final long T0 = 1_700_000_000_000L;

	private static Path dir;
	private static Process server;
	private static String url;

	@BeforeAll
	static void startMariaDb() throws Exception {
		// An assumption failing in @BeforeAll skips every test of the class instead of failing it.
		assumeTrue(new File("/usr/sbin/mariadbd").canExecute(), "MariaDB is not installed");
		dir = Files.createTempDirectory("labmariadb");
		String user = System.getProperty("user.name");
		int port;
		// Port 0 picks a free port; the socket is closed again so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// --no-defaults ignores any system option file, so the server runs only on these options;
		// the install must exit with 0.
		assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=" + user,
				"--auth-root-authentication-method=normal", "--skip-test-db").redirectErrorStream(true)
				.redirectOutput(dir.resolve("install.log").toFile()).start().waitFor());
		// Listens on loopback only, with its socket file in the temporary directory rather than
		// the system's.
		server = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + dir.resolve("data"), "--socket=" + dir.resolve("sock"),
				"--port=" + port, "--bind-address=127.0.0.1", "--skip-name-resolve", "--user=" + user).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
		// No database in the URL; sql and insert append the name.
		url = "jdbc:mysql://127.0.0.1:" + port + "/";
		// Waits at most 100 * 200 ms = 20 s for root to connect; if it never does, the statements
		// below fail.
		for (int i = 0; !ready() && i < 100; i++) {
			Thread.sleep(200);
		}
		for (String db : new String[] { "tcal", "pcal", "translations" }) {
			sql("", "CREATE DATABASE " + db + "; GRANT ALL ON " + db + ".* TO 'lab'@'127.0.0.1' IDENTIFIED BY 'lab-secret'");
			// sql splits on ';', so a schema file must hold no ';' inside a statement, such as in
			// a string or trigger body.
			sql(db, new String(LabMariaDbTest.class.getResourceAsStream("/schema/" + db + ".sql").readAllBytes(), StandardCharsets.UTF_8));
		}
		// The laboratory's set-up: a bath and its thermometer, a logger the download registered, a
		// plugin and page of messages.
		insert("tcal", "INSERT INTO baths (name, active) VALUES (?, ?)", new Object[] { "Bath1", true });
		insert("tcal", "INSERT INTO sprts (name, active) VALUES (?, ?)", new Object[] { "SPRT1", true });
		// Serial 99099 is the logger the tcal tests calibrate.
		insert("tcal", "INSERT INTO logger (serialNumber, name, firmware) VALUES (?, ?, ?)", new Object[] { 99099, "RBRsolo T", "1.100" });
		insert("tcal", "INSERT INTO channel VALUES (?, ?, ?)", new Object[] { 1, 1, ChannelKeyEnum.TEMPERATURE.getKey() });
		insert("translations", "INSERT INTO plugin (name) VALUES (?)", new Object[] { "rcp" });
		insert("translations", "INSERT INTO page (name) VALUES (?)", new Object[] { "messages" });

		// Both jobs point at this server's port.
		RBRPreferences.setTcalDbEndpoint("127.0.0.1:" + port);
		RBRPreferences.setPcalDbEndpoint("127.0.0.1:" + port);
		Path credentials = dir.resolve("ruskin.credentials");
		// The credentials file is written encrypted and gives the lab user for tcal, pcal and
		// translation.
		Files.writeString(credentials, Security.encrypt("{\"tcal\":{\"username\":\"lab\",\"password\":\"lab-secret\"},"
				+ "\"pcal\":{\"username\":\"lab\",\"password\":\"lab-secret\"},\"translation\":{\"username\":\"lab\",\"password\":\"lab-secret\"}}"));
		RBRPreferences.setCredentialsFile(credentials.toString());
	}

	private static boolean ready() {
		// Any failure to connect counts as not ready yet.
		try (Connection c = DriverManager.getConnection(url, "root", "")) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void sql(String db, String statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url + db, "root", ""); Statement s = c.createStatement()) {
			// Blank pieces, such as after the last ';', are skipped.
			for (String statement : statements.split(";")) {
				if (!statement.isBlank()) {
					s.execute(statement);
				}
			}
		}
	}

	/** Runs one statement with its values bound, once for each row. */
	private static void insert(String db, String statement, Object[]... rows) throws Exception {
		try (Connection c = DriverManager.getConnection(url + db, "root", ""); PreparedStatement s = c.prepareStatement(statement)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					// JDBC parameters count from 1.
					s.setObject(i + 1, row[i]);
				}
				// All rows go in one batch.
				s.addBatch();
			}
			s.executeBatch();
		}
	}

	/** A region of the Mensor's (source 4) log, from and to seconds after T0, in the logger time the pcal database keeps. */
	private static Object[] region(String type, int from, int to) {
		// Source 4, the region type, and its start and end in logger time.
		return new Object[] { 4, type, logger(T0 + 1000L * from), logger(T0 + 1000L * to) };
	}

	private static long logger(long time) {
		// The local zone's offset at that instant is added; readings below are converted the same
		// way, so regions and readings line up.
		return time + TimeUtils.getTimeZoneOffsetInMillis(time);
	}

	@AfterAll
	static void stopMariaDb() throws Exception {
		// Null when the set-up was skipped or stopped early.
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
		if (dir != null) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order deletes files before their directories, which must be empty to be
				// deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	void tcalCalibrationIsWrittenAndReadBack() {
		DatabaseWriter writer = new DatabaseWriter();
		List<Object[]> temperatures = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// Ten readings one second apart, from T0 to T0 + 9000.
			temperatures.add(new Object[] { T0 + 1000L * i, 20.0, 20.001 + i * 1e-4, 20.01 });
		}
		assertEquals(true, writer.writeBathReading("Bath1", "SPRT1", temperatures));
		// The readings make one immersion.
		int[] immersions = writer.createImmersions(99099, "Bath1", T0, T0 + 9000);
		assertEquals(1, immersions.length);

		TcalMarker marker = new TcalMarker(20.0015);
		marker.setImmersionID(immersions[0]);
		// The marker runs from 2 s to 7 s, inside the immersion.
		marker.setStartTime(T0 + 2000);
		marker.setDuration(5000);
		marker.setLoggerAverage(0.5);
		TcalCalibration calibration = new TcalCalibration();
		calibration.setMarkers(List.of(marker));
		calibration.setCoefficients(new double[] { 3.5e-3, -2.5e-4, 2.6e-6, -7.9e-8 });
		calibration.setTstamp(T0 + 60_000);
		// The marker is stored first, so it has its id before the calibration listing it is
		// written.
		marker.setId(writer.createMarker(marker));
		Integer id = writer.createCalibration(calibration);

		List<TcalCalibration> found = writer.getCalibrations(99099);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getID());
		// A delta of 0: the coefficients must come back exactly.
		assertEquals(-2.5e-4, found.get(0).getCoefficients()[1], 0);
		assertEquals("Bath1", found.get(0).getImmersion().getBathName());
		assertEquals(0.5, found.get(0).getMarkers().get(0).getLoggerAverage(), 0);
	}

	@Test
	void markerLeadsBackToItsImmersion() {
		DatabaseWriter writer = new DatabaseWriter();
		// Five minutes after T0, clear of the other tests' readings in the shared database.
		long start = T0 + 300_000;
		List<Object[]> temperatures = List.of(new Object[] { start, 10.0, 10.001, 10.01 },
				new Object[] { start + 9000, 10.0, 10.002, 10.01 });
		assertEquals(true, writer.writeBathReading("Bath1", "SPRT1", temperatures));
		int[] immersions = writer.createImmersions(99099, "Bath1", start, start + 9000);
		assertEquals(1, immersions.length);

		TcalMarker marker = new TcalMarker(10.0015);
		marker.setImmersionID(immersions[0]);
		marker.setStartTime(start + 2000);
		marker.setDuration(5000);
		// The id createMarker returns must lead back to the immersion it was given.
		assertEquals(immersions[0], writer.getImmersionID(writer.createMarker(marker)));
	}

	@Test
	void bathReadingsKeepTheirMilliseconds() {
		DatabaseWriter writer = new DatabaseWriter();
		// Readings at .250 and .750 s; times cut or rounded to seconds would fail the checks
		// below.
		List<Object[]> temperatures = List.of(new Object[] { T0 + 100_250L, 5.0, 5.001, 5.002 },
				new Object[] { T0 + 102_750L, 5.0, 5.003, 5.004 });
		assertEquals(true, writer.writeBathReading("Bath1", "SPRT1", temperatures));

		// The window from 100 to 103 s holds both readings.
		IRuskinChannel sprt = writer.retrieveBathData(T0 + 100_000, T0 + 103_000, "Bath1").getMeasuredChannel(0);
		assertEquals(2, sprt.getItemCount());
		assertEquals(T0 + 100_250L, sprt.getX(0).longValue());
		assertEquals(T0 + 102_750L, sprt.getX(1).longValue());
	}

	@Test
	void pcalTakesItsMensorAndBarometerReadings(@TempDir Path folder) throws Exception {
		// A PCal file of four plateaux, 40 to 10 dbar over the atmosphere for 20 s each from 10 s, then the pipe off;
		// the Mensor (source 4) reads the applied pressure, with its regions, the PCal barometer (source 7) 10.1234 dbar.
		IntToDoubleFunction applied = i -> i >= 10 && i < 90 ? 40 - 10 * ((i - 10) / 20) : 0;
		Path file = RskTestFiles.write(folder.resolve("pcal.rsk"), DBType.PCAL, i -> 10.1325 + applied.applyAsDouble(i));
		insert("pcal", "INSERT INTO calsources (sourceID, name, model, isReferenceBarometer) VALUES (?, ?, ?, ?)",
				new Object[] { 4, "mensor_612676", "CPC6000", false }, new Object[] { 7, "mensor_barometer_900001", "CPG2500", true });
		// Each STABLE region starts 5 s into its plateau and ends with it; PIPEOFF and PATM come
		// after the pressure is released.
		insert("pcal", "INSERT INTO calregions VALUES (?, ?, ?, ?)", region("CONTROL", 10, 90), region("STABLE", 15, 29),
				region("STABLE", 35, 49), region("STABLE", 55, 69), region("STABLE", 75, 89), region("PIPEOFF", 92, 102),
				region("PATM", 105, 115));
		List<Object[]> readings = new ArrayList<>();
		for (int i = 0; i < RskTestFiles.SAMPLES; i++) {
			// Both sources are stored in logger time, as the regions are.
			readings.add(new Object[] { logger(T0 + 1000L * i), 4, 10.1234 + applied.applyAsDouble(i) });
			readings.add(new Object[] { logger(T0 + 1000L * i), 7, 10.1234 });
		}
		insert("pcal", "INSERT INTO caldata VALUES (?, ?, ?)", readings.toArray(new Object[0][]));
		// The barometer id must match source 7 above.
		RBRPreferences.setPcalBarometerId(7);

		// Opening it runs the PCal initialisation, which copies the readings into the file under its sources (a
		// failing one waits on its error dialog)
		RSKDBReader reader = new RSKDBReader(file.toFile());
		// The timeout is preemptive, so a waiting error dialog fails the test instead of hanging
		// it.
		assertTimeoutPreemptively(Duration.ofSeconds(30), reader::readData);
		PCalModel model = ((RSKDataset) reader.getDataset()).getPCalCalibrationPageInformation();
		PCalDataPoint[] points = model.getAllWarmRegionPoints();
		// Four STABLE plateaux and the PATM region.
		assertEquals(5, points.length);
		for (int k = 0; k < 4; k++) {
			// The Mensor's 10.1234 plus 40, 30, 20 and 10 gives 50.1234, 40.1234, 30.1234 and
			// 20.1234.
			assertEquals(50.1234 - 10 * k, points[k].getReferencePressureInDbar(), 1e-9);
		}
		assertTrue(points[4].isPressureAtmRegion());
		assertEquals(10.1234, model.getPatmWarm(), 1e-9);
	}

	@Test
	void translationsImportedAndExported() {
		// The plugin and page rows were made in the set-up.
		int plugin = TranslationDatabaseWriter.getPluginID("rcp");
		int page = TranslationDatabaseWriter.getPageID("messages");
		TranslationDatabaseWriter.insertKeys(List.of(new TranslationHelper("Save", "Save", "en", plugin, page)));
		TranslationDatabaseWriter.updateTranslations(List.of(new TranslationHelper("Save", "Enregistrer", "fr", plugin, page)), "fr");
		// The French text must replace the key's entry for fr and be read back under the same key.
		assertEquals("Enregistrer", TranslationDatabaseWriter.getTranslations("fr", plugin, page).get("Save"));
	}
}
