package com.jalrivio.ruskin.db.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.calibration.odo.Calibration;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.MysqlJobRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ConnectionManager;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.TCalModel;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;
import com.jalrivio.ruskin.ui.views.simulators.TCalSimulator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The laboratory's PostgreSQL databases, made from the shipped schemas (schema/calibration.sql,
 * schema/xcal.sql, schema/docal.sql) in a throw-away server on loopback that asks for passwords, reached with the
 * users of the program's credentials file. Runs when PostgreSQL is installed (apt-get install
 * postgresql) and is skipped otherwise.
 */
class LabPostgresTest {

	/**
	 * Base time in ms. Reading i is at T0 + 1000 * i, so the five readings span T0 to T0 + 4000.
	 */
	private static final long T0 = 1_700_000_000_000L;

	private static Path dir;
	private static File bin;
	private static boolean asPostgresUser;
	private static String url;

	@BeforeAll
	static void startPostgres() throws Exception {
		System.setProperty(Application.TEST_MODE, "true");
		// Uses the first installed version folder. assumeTrue skips the class, rather than failing
		// it, when none is found.
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		assumeTrue(versions != null && versions.length > 0, "PostgreSQL is not installed");
		bin = new File(versions[0], "bin");
		// PostgreSQL's initdb refuses to run as root, so as root the tools run as the postgres
		// user and the folder is handed to it.
		asPostgresUser = "root".equals(System.getProperty("user.name"));
		dir = Files.createTempDirectory("labpg");
		// Superuser password that initdb reads through --pwfile.
		Files.writeString(dir.resolve("pw"), "admin");
		if (asPostgresUser) {
			run("chown", "-R", "postgres", dir.toString());
		}
		int port;
		// A free TCP port is picked and released for the server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		pg("initdb", "-D", dir.resolve("data").toString(), "--auth-local=trust", "--auth-host=scram-sha-256", "-U", "postgres",
				"--pwfile=" + dir.resolve("pw"), "--no-sync");
		// -w waits until the server accepts connections; -k puts its Unix socket in the folder; it
		// listens on loopback only.
		pg("pg_ctl", "-D", dir.resolve("data").toString(), "-w", "-l", dir.resolve("log").toString(), "-o",
				"-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");

		url = "jdbc:postgresql://127.0.0.1:" + port + "/";
		sql("postgres", "CREATE DATABASE calibration; CREATE DATABASE xcal; CREATE DATABASE docal; CREATE USER lab PASSWORD 'lab-secret'");
		for (String db : new String[] { "calibration", "xcal", "docal" }) {
			// Each shipped schema, then grants to the lab user that the credentials file names.
			sql(db, new String(LabPostgresTest.class.getResourceAsStream("/schema/" + db + ".sql").readAllBytes(), StandardCharsets.UTF_8)
					+ "; GRANT ALL ON ALL TABLES IN SCHEMA public TO lab; GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO lab");
		}
		Object[][] readings = new Object[5][];
		for (int i = 0; i < 5; i++) {
			// Source ids alternate 1, 2, 1, 2, 1. For i = 1: time T0 + 1000, source 2, first value
			// 11.0, and the other columns 101 through 501.
			readings[i] = new Object[] { new Timestamp(T0 + 1000L * i), 1 + i % 2, 10.0 + i, 100.0 + i, 200.0 + i, 300.0 + i, 400.0 + i, 500.0 + i };
		}
		insert("calibration", "INSERT INTO kw_reading VALUES (?, ?, ?, ?, ?, ?, ?, ?)", readings);
		// calibration 7 of instrument 3 (serial 204321) in job 12, with coefficients c0..c23 = 0.5 * i
		insert("docal", "INSERT INTO docal.instrumentcoefficients VALUES (?" + ", ?".repeat(9) + ")",
				new Object[] { 7, 12, 3, "204321", new Timestamp(T0), 0.9998, 0.21, "bath run", "tech", "ok" });
		// 26 placeholders: calibration 7, instrument 3, then 24 coefficients 0.5 * i, ending at
		// 0.5 * 23 = 11.5.
		insert("docal", "INSERT INTO docal.calibrationinstrument VALUES (?" + ", ?".repeat(25) + ")",
				Stream.concat(Stream.of(7, 3), IntStream.range(0, 24).mapToObj(i -> 0.5 * i)).toArray());
		// The endpoints as a facility sets them, and no credentials file.
		RBRPreferences.setDoCalDbEndpoint("127.0.0.1:" + port);
		RBRPreferences.setKwPcalDbEndpoint("127.0.0.1:" + port);
		RBRPreferences.setString("xcalPgDbEndpoint", "127.0.0.1:" + port);
		// The file does not exist, so no credentials are found.
		RBRPreferences.setCredentialsFile(dir.resolve("none").toString());
	}

	private static void sql(String db, String statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url + db, "postgres", "admin"); Statement s = c.createStatement()) {
			// Each statement is sent on its own, because PostgreSQL will not run CREATE DATABASE
			// inside the implicit transaction of a multi-statement string. A ";" inside a literal
			// or function body is split as well.
			for (String statement : statements.split(";")) {
				s.execute(statement);
			}
		}
	}

	/** Runs one statement with its values bound, once for each row. */
	private static void insert(String db, String statement, Object[]... rows) throws Exception {
		try (Connection c = DriverManager.getConnection(url + db, "postgres", "admin"); PreparedStatement s = c.prepareStatement(statement)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					s.setObject(i + 1, row[i]);
				}
				s.addBatch();
			}
			// All rows go to the server as one batch.
			s.executeBatch();
		}
	}

	@AfterAll
	static void stopPostgres() throws Exception {
		if (dir != null) {
			// Immediate stop skips a clean shutdown. Deleting in reverse order removes files
			// before their folders, so each folder is empty when it is deleted.
			pg("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "stop");
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void pg(String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		if (asPostgresUser) {
			// runuser is used only when the test runs as root.
			command.addAll(List.of("runuser", "-u", "postgres", "--"));
		}
		command.add(new File(bin, tool).getPath());
		command.addAll(List.of(args));
		run(command.toArray(new String[0]));
	}

	private static void run(String... command) throws IOException, InterruptedException {
		// Output goes to cmd.log, which is overwritten on each run; on a non-zero exit its text is
		// put in the exception.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("cmd.log").toFile()).start();
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + Files.readString(dir.resolve("cmd.log")));
		}
	}

	@Test
	void credentialsFileUsersReachTheDatabases() throws Exception {
		ReferenceSample sample = new ReferenceSample(new BathRecord(1, "Bath1", "B1", "127.0.0.1", 1, true), null,
				new ThermometerRecord(1, "SPRT1", "S1", "127.0.0.1", 1, 1, true), null);
		// Without its entry (another test may have added one) the server refuses the empty user.
		new CredentialFile().add("xcal", null);
		// Without credentials the insert gives NO_JOB instead of throwing.
		assertEquals(XcalDbManager.NO_JOB, XcalDbManager.insertJobRecord(sample));

		// The file as Developer > Encode or Decode File saves it: the encrypted JSON of one entry a connection.
		Path file = dir.resolve("ruskin.credentials");
		RBRPreferences.setCredentialsFile(file.toString());
		// Entries are keyed by connection name, kwtank and xcal, and both log in as lab.
		Files.writeString(file, Security.encrypt("{\"kwtank\":{\"username\":\"lab\","
				+ "\"password\":\"lab-secret\"},\"xcal\":{\"username\":\"lab\",\"password\":\"lab-secret\"}}"));
		// A job id other than NO_JOB shows the lab user reached xcal.
		assertNotEquals(XcalDbManager.NO_JOB, XcalDbManager.insertJobRecord(sample));

		// The PCAL KW job's reference pressures of a time window.
		List<ReferenceData> data = PgDbManager.getData(T0 + 1000, T0 + 4000);
		assertEquals(3, data.size());
		assertEquals(T0 + 1000, data.get(0).getTstamp());
		assertEquals(11.0, data.get(0).getValue(), 0);
		assertEquals(2, data.get(0).getSourceId());

		// Key 4 holds the 400 + i column for all five readings, so its entry at index 2 is 402.0.
		Map<Integer, List<ReferenceData>> series = PgDbManager.getDataMap(T0, T0 + 5000);
		assertEquals(5, series.get(4).size());
		assertEquals(402.0, series.get(4).get(2).getValue(), 0);
	}

	@Test
	void docalCalibrationsOfASerialAndTheCoefficientsTheOdoViewerStores() {
		// docal is reached as the superuser.
		new CredentialFile().add("docal", new Credential("postgres", "admin", null));
		// An unknown serial gives an empty list.
		assertTrue(com.jalrivio.ruskin.calibration.odo.PgDbManager.getCalibration("999999").isEmpty());
		List<Calibration> calibrations = com.jalrivio.ruskin.calibration.odo.PgDbManager.getCalibration("204321");
		assertEquals(1, calibrations.size());
		Calibration calibration = calibrations.get(0);
		assertEquals(7, calibration.getCalibration());
		assertEquals(12, calibration.getJob());
		assertEquals(0.9998, calibration.getR2(), 0);
		assertEquals("tech", calibration.getUser());
		assertEquals(T0, calibration.getRunAt());

		// the viewer's channel: the simulated coda ODO's channel with equation deri_o2_poly
		L2RuskinChannel oxygen = Arrays.stream(new L2D_Optode().getChannels())
				.filter(c -> "deri_o2_poly".equals(c.getCalibration().getEquation())).findFirst().orElseThrow();
		assertEquals("", oxygen.getSensor().getParameters().get("foilbatch"));
		// Asks for as many coefficients as the channel has core coefficients: 24, c0 to c23, so
		// stored[23] is 0.5 * 23 = 11.5.
		double[] stored = calibration.getCoefficientArray(oxygen.getCalibration().getCoreCoefficients().length);
		assertEquals(24, stored.length);
		assertEquals(11.5, stored[23], 0);
	}

	@Test
	void tcalServerScheduleMirrorsItsReadingsIntoXcal() throws Exception {
		new CredentialFile().add("xcal", new Credential("lab", "lab-secret", null));
		// xCal's devices: the bath with its temperature and set point, the thermometer with its temperature
		insert("xcal", "INSERT INTO device (name) VALUES (?)", new Object[] { "Bath1" }, new Object[] { "SPRT1" });
		insert("xcal", "INSERT INTO device_channel (device_id, name) VALUES (?, ?)", new Object[] { 1, "TEMPERATURE" },
				new Object[] { 1, "SETPOINT" }, new Object[] { 2, "TEMPERATURE" });
		// The program's TCal simulator on the bath's and the thermometer's ports, the thermometer apart from the bath
		TCalSimulator simulator = new TCalSimulator();
		// Private fields are set through reflection; the thermometer session reports
		// currentSPRTTemp, which is checked at the end.
		field("display").set(simulator, Display.getDefault());
		field("currentSPRTTemp").set(simulator, 24.93);
		BathRecord bath = new BathRecord(1, "Bath1", "B1", "127.0.0.1", serve(simulator, "doBathSimulation"), true);
		ThermometerRecord sprt = new ThermometerRecord(1, "SPRT1", "S1", "127.0.0.1", serve(simulator, "doSprtSimulation"), 1, true);
		// The connection manager gets the bath and thermometer before the model is built on them.
		ConnectionManager.updateBathConnections(List.of(bath));
		ConnectionManager.updateThermometerConnections(List.of(sprt));
		TCalModel model = new TCalModel(bath, sprt, new MysqlJobRecord(1, 1, 1, T0, 0, true));
		try (Connection c = DriverManager.getConnection(url + "xcal", "postgres", "admin")) {
			// The schedule sends its first plateau's set point to the bath and writes readings until one has it; the
			// first complete sample after it ends closes the job.
			model.startSchedule();
			PreparedStatement reached = c.prepareStatement("SELECT * FROM reading_reference WHERE value = ?");
			// Waits for a reading equal to the first plateau's set point.
			reached.setDouble(1, model.getSchedule().getCurrentSetPoint());
			await(reached);
			model.stopSchedule();
			PreparedStatement completed = c.prepareStatement("SELECT * FROM job WHERE status = ?");
			completed.setString(1, "COMPLETED");
			// After the stop, waits for the job to be marked COMPLETED.
			ResultSet job = await(completed);
			assertEquals(1, job.getInt("controller_device_id"));
			assertEquals("TEMPERATURE", job.getString("job_type"));
			// The job's last readings of the bath's temperature and set point and the thermometer's: the simulator's
			PreparedStatement last = c.prepareStatement("SELECT DISTINCT ON (channel_id) value FROM reading_reference WHERE job_id = ?"
					+ " ORDER BY channel_id, time DESC");
			last.setInt(1, job.getInt("id"));
			ResultSet readings = last.executeQuery();
			for (String value : new String[] { "currentBathTemp", "currentSetPoint", "currentSPRTTemp" }) {
				assertTrue(readings.next());
				assertEquals(field(value).get(simulator), readings.getDouble(1));
			}
		} finally {
			// Threads and connections are ended even when an assertion fails.
			model.killThreads();
			ConnectionManager.terminateAllConnections();
		}
	}

	/** Waits up to 30 s for the query's first row. */
	private static ResultSet await(PreparedStatement query) throws Exception {
		// 60 tries 500 ms apart is 30 s; the sleep runs after each miss.
		for (int i = 0; i < 60; i++, Thread.sleep(500)) {
			ResultSet row = query.executeQuery();
			if (row.next()) {
				return row;
			}
		}
		throw new AssertionError("none after 30 s: " + query);
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = TCalSimulator.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Serves the simulator's session, doBathSimulation or doSprtSimulation, to each client of a new loopback port. */
	private static int serve(TCalSimulator simulator, String session) throws Exception {
		// Port 0 gives a free port; the backlog is 1 and it listens on loopback only.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Each session is an inner class, TCalSimulator$<session>, whose constructor takes the
		// simulator and the client socket.
		Constructor<?> constructor = Class.forName(TCalSimulator.class.getName() + "$" + session).getDeclaredConstructor(TCalSimulator.class,
				Socket.class);
		constructor.setAccessible(true);
		Thread thread = new Thread(() -> {
			try {
				// One client at a time: the next accept waits until the current session's run
				// returns.
				while (true) {
					((Runnable) constructor.newInstance(simulator, listener.accept())).run();
				}
			} catch (Exception e) {
				// A failed accept or session ends the serving thread.
				throw new IllegalStateException(e);
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM running after the tests.
		thread.setDaemon(true);
		thread.start();
		return listener.getLocalPort();
	}
}
