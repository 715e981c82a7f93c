package com.jalrivio.ruskin.db.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.ThermometerRecord;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.server.rbrinstrument.tcal.ReferenceSample;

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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The laboratory's PostgreSQL databases, made from the shipped schemas (schema/calibration.sql,
 * schema/xcal.sql) in a throw-away server on loopback that asks for passwords, reached with the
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
		sql("postgres", "CREATE DATABASE calibration; CREATE DATABASE xcal; CREATE USER lab PASSWORD 'lab-secret'");
		for (String db : new String[] { "calibration", "xcal" }) {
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
		// The endpoints as a facility sets them; the credentials file is not there yet.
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
}
