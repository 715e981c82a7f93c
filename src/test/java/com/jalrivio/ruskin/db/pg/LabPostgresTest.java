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
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
		StringBuilder coefficients = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			coefficients.append(", ").append(0.5 * i);
		}
		sql("docal", "INSERT INTO docal.instrumentcoefficients (id, job, instrument, serialnumber, \"time\", r2, rmse, description, \"user\", status)"
				+ " VALUES (7, 12, 3, '204321', to_timestamp(" + T0 / 1000 + "), 0.9998, 0.21, 'bath run', 'tech', 'ok');"
				+ "INSERT INTO docal.calibrationinstrument VALUES (7, 3" + coefficients + ")");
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

		// The file as Developer > Encrypt/decrypt saves it: the encrypted JSON of one entry a connection.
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
}
