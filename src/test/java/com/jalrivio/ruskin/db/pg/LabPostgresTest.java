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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The laboratory's PostgreSQL databases, made from the shipped schemas (schema/calibration.sql,
 * schema/xcal.sql, schema/docal.sql) in a throw-away server on loopback that asks for passwords, reached with the
 * users of the program's credentials file. Runs when PostgreSQL is installed (apt-get install
 * postgresql) and is skipped otherwise.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class LabPostgresTest {

	private static final long T0 = 1_700_000_000_000L;

	private static Path dir;
	private static File bin;
	private static boolean asPostgresUser;
	private static String url;

	@BeforeAll
	static void startPostgres() throws Exception {
		System.setProperty(Application.TEST_MODE, "true");
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		assumeTrue(versions != null && versions.length > 0, "PostgreSQL is not installed");
		bin = new File(versions[0], "bin");
		asPostgresUser = "root".equals(System.getProperty("user.name"));
		dir = Files.createTempDirectory("labpg");
		Files.writeString(dir.resolve("pw"), "admin");
		if (asPostgresUser) {
			run("chown", "-R", "postgres", dir.toString());
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		pg("initdb", "-D", dir.resolve("data").toString(), "--auth-local=trust", "--auth-host=scram-sha-256", "-U", "postgres",
				"--pwfile=" + dir.resolve("pw"), "--no-sync");
		pg("pg_ctl", "-D", dir.resolve("data").toString(), "-w", "-l", dir.resolve("log").toString(), "-o",
				"-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");

		url = "jdbc:postgresql://127.0.0.1:" + port + "/";
		sql("postgres", "CREATE DATABASE calibration; CREATE DATABASE xcal; CREATE DATABASE docal; CREATE USER lab PASSWORD 'lab-secret'");
		for (String db : new String[] { "calibration", "xcal", "docal" }) {
			sql(db, new String(LabPostgresTest.class.getResourceAsStream("/schema/" + db + ".sql").readAllBytes(), StandardCharsets.UTF_8)
					+ "; GRANT ALL ON ALL TABLES IN SCHEMA public TO lab; GRANT ALL ON ALL SEQUENCES IN SCHEMA public TO lab");
		}
		try (Connection c = DriverManager.getConnection(url + "calibration", "postgres", "admin");
				PreparedStatement insert = c.prepareStatement("INSERT INTO kw_reading VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (int i = 0; i < 5; i++) {
				insert.setTimestamp(1, new Timestamp(T0 + 1000L * i));
				insert.setInt(2, 1 + i % 2);
				insert.setDouble(3, 10.0 + i);
				for (int p = 1; p <= 5; p++) {
					insert.setDouble(3 + p, 100 * p + i);
				}
				insert.executeUpdate();
			}
		}
		// calibration 7 of instrument 3 (serial 204321) in job 12, with coefficients c0..c23 = 0.5 * i
		try (Connection c = DriverManager.getConnection(url + "docal", "postgres", "admin");
				PreparedStatement calibration = c.prepareStatement("INSERT INTO docal.instrumentcoefficients (id, job, instrument,"
						+ " serialnumber, \"time\", r2, rmse, description, \"user\", status) VALUES (7, 12, 3, '204321', ?, 0.9998, 0.21,"
						+ " 'bath run', 'tech', 'ok')");
				PreparedStatement coefficients = c.prepareStatement("INSERT INTO docal.calibrationinstrument VALUES (7, 3"
						+ ", ?".repeat(24) + ")")) {
			calibration.setTimestamp(1, new Timestamp(T0));
			calibration.executeUpdate();
			for (int i = 0; i < 24; i++) {
				coefficients.setDouble(i + 1, 0.5 * i);
			}
			coefficients.executeUpdate();
		}
		// The endpoints as a facility sets them; the credentials file is not there yet.
		RBRPreferences.setDoCalDbEndpoint("127.0.0.1:" + port);
		RBRPreferences.setKwPcalDbEndpoint("127.0.0.1:" + port);
		RBRPreferences.setString("xcalPgDbEndpoint", "127.0.0.1:" + port);
		RBRPreferences.setCredentialsFile(dir.resolve("ruskin.credentials").toString());
	}

	private static void sql(String db, String statements) throws Exception {
		try (Connection c = DriverManager.getConnection(url + db, "postgres", "admin"); Statement s = c.createStatement()) {
			for (String statement : statements.split(";")) {
				s.execute(statement);
			}
		}
	}

	@AfterAll
	static void stopPostgres() throws Exception {
		if (dir != null) {
			pg("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "stop");
			try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
				files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void pg(String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		if (asPostgresUser) {
			command.addAll(List.of("runuser", "-u", "postgres", "--"));
		}
		command.add(new File(bin, tool).getPath());
		command.addAll(List.of(args));
		run(command.toArray(new String[0]));
	}

	private static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("cmd.log").toFile()).start();
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + Files.readString(dir.resolve("cmd.log")));
		}
	}

	@Test
	void credentialsFileUsersReachTheDatabases() throws Exception {
		ReferenceSample sample = new ReferenceSample(new BathRecord(1, "Bath1", "B1", "127.0.0.1", 1, true), null,
				new ThermometerRecord(1, "SPRT1", "S1", "127.0.0.1", 1, 1, true), null);
		// Without the credentials file the server refuses the empty user.
		assertEquals(XcalDbManager.NO_JOB, XcalDbManager.insertJobRecord(sample));

		// The file as Developer > Encode or Decode File saves it: the encrypted JSON of one entry a connection.
		Files.writeString(Path.of(RBRPreferences.getCredentialsFile()), Security.encrypt("{\"kwtank\":{\"username\":\"lab\","
				+ "\"password\":\"lab-secret\"},\"xcal\":{\"username\":\"lab\",\"password\":\"lab-secret\"}}"));
		assertNotEquals(XcalDbManager.NO_JOB, XcalDbManager.insertJobRecord(sample));

		// The PCAL KW job's reference pressures of a time window.
		List<ReferenceData> data = PgDbManager.getData(T0 + 1000, T0 + 4000);
		assertEquals(3, data.size());
		assertEquals(T0 + 1000, data.get(0).getTstamp());
		assertEquals(11.0, data.get(0).getValue(), 0);
		assertEquals(2, data.get(0).getSourceId());

		Map<Integer, List<ReferenceData>> series = PgDbManager.getDataMap(T0, T0 + 5000);
		assertEquals(5, series.get(4).size());
		assertEquals(402.0, series.get(4).get(2).getValue(), 0);
	}

	@Test
	void docalCalibrationsOfASerialAndTheCoefficientsTheOdoViewerStores() {
		new CredentialFile().add("docal", new Credential("postgres", "admin", null));
		assertTrue(com.jalrivio.ruskin.calibration.odo.PgDbManager.getCalibration("999999").isEmpty());
		List<Calibration> calibrations = com.jalrivio.ruskin.calibration.odo.PgDbManager.getCalibration("204321");
		assertEquals(1, calibrations.size());
		Calibration calibration = calibrations.get(0);
		assertEquals(7, calibration.getCalibration());
		assertEquals(12, calibration.getJob());
		assertEquals(0.9998, calibration.getR2(), 0);
		assertEquals("tech", calibration.getUser());
		assertEquals(1_700_000_000_000L, calibration.getRunAt());

		// the viewer's channel: the simulated coda ODO's channel with equation deri_o2_poly
		L2RuskinChannel oxygen = Arrays.stream(new L2D_Optode().getChannels())
				.filter(c -> "deri_o2_poly".equals(c.getCalibration().getEquation())).findFirst().orElseThrow();
		assertEquals("", oxygen.getSensor().getParameters().get("foilbatch"));
		double[] stored = calibration.getCoefficientArray(oxygen.getCalibration().getCoreCoefficients().length);
		assertEquals(24, stored.length);
		assertEquals(11.5, stored[23], 0);
	}

	@Test
	void tcalServerScheduleMirrorsItsReadingsIntoXcal() throws Exception {
		new CredentialFile().add("xcal", new Credential("lab", "lab-secret", null));
		// xCal's devices: the bath with its temperature and set point, the thermometer with its temperature
		sql("xcal", "INSERT INTO device (name) VALUES ('Bath1'), ('SPRT1');"
				+ "INSERT INTO device_channel (device_id, name) VALUES (1, 'TEMPERATURE'), (1, 'SETPOINT'), (2, 'TEMPERATURE')");
		int bathPort = device(Map.of("T", "20.0", "SET", "-5.0", "PO", "10", "F1", "1", "F2", "1", "F3", "0", "F4", "0"));
		BathRecord bath = new BathRecord(1, "Bath1", "B1", "127.0.0.1", bathPort, true);
		ThermometerRecord sprt = new ThermometerRecord(1, "SPRT1", "S1", "127.0.0.1", device(Map.of()), 1, true);
		ConnectionManager.updateBathConnections(List.of(bath));
		ConnectionManager.updateThermometerConnections(List.of(sprt));
		TCalModel model = new TCalModel(bath, sprt, new MysqlJobRecord(1, 1, 1, T0, 0, true));
		try (Connection c = DriverManager.getConnection(url + "xcal", "postgres", "admin"); Statement s = c.createStatement()) {
			// The schedule (its first plateau at -5 °C) writes the readings; the first complete sample after it ends
			// closes the job.
			model.startSchedule();
			await(s, "SELECT count(*) FROM reading_reference");
			model.stopSchedule();
			await(s, "SELECT count(*) FROM job WHERE status = 'COMPLETED'");
			ResultSet job = s.executeQuery("SELECT * FROM job WHERE status = 'COMPLETED'");
			assertTrue(job.next());
			assertEquals(1, job.getInt("controller_device_id"));
			assertEquals("TEMPERATURE", job.getString("job_type"));
			PreparedStatement byJob = c.prepareStatement("SELECT d.name, dc.name, min(value), max(value) FROM reading_reference r"
					+ " JOIN device_channel dc ON dc.id = r.channel_id JOIN device d ON d.id = dc.device_id WHERE job_id = ?"
					+ " GROUP BY d.name, dc.name ORDER BY d.name, dc.name");
			byJob.setInt(1, job.getInt("id"));
			ResultSet readings = byJob.executeQuery();
			for (String expected : new String[] { "Bath1 SETPOINT -5.0", "Bath1 TEMPERATURE 20.0", "SPRT1 TEMPERATURE 20.005" }) {
				assertTrue(readings.next());
				assertEquals(expected, readings.getString(1) + " " + readings.getString(2) + " " + readings.getDouble(3));
				assertEquals(readings.getDouble(3), readings.getDouble(4), 0);
			}
		} finally {
			model.killThreads();
			ConnectionManager.terminateAllConnections();
		}
	}

	/** Waits up to 30 s for the query's count to be above 0. */
	private static void await(Statement s, String count) throws Exception {
		for (int i = 0; i < 60; i++) {
			try (ResultSet r = s.executeQuery(count)) {
				if (r.next() && r.getInt(1) > 0) {
					return;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("none after 30 s: " + count);
	}

	/**
	 * A bath or thermometer on loopback that answers as the TCal simulator does: a query ("T") with "t: " and its
	 * value, "TC(1)" with "1: 20.005C", anything else with an empty line; a write ("F4 = 1") sets the value.
	 */
	private static int device(Map<String, String> initial) throws IOException {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Map<String, String> values = new ConcurrentHashMap<>(initial);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
					for (String line; (line = in.readLine()) != null; out.flush()) {
						String[] write = line.split("=");
						if (write.length == 2) {
							values.put(write[0].trim(), write[1].trim());
						} else {
							out.write((line.startsWith("TC(") ? line.charAt(3) + ": 20.005C"
									: values.containsKey(line) ? line.toLowerCase(Locale.ROOT) + ": " + values.get(line) : "") + "\r\n");
						}
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}
}
