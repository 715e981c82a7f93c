package com.jalrivio.ruskin.db.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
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
 * The PCAL KW job's reference pressures, read from the KW tank PostgreSQL database
 * (kw_reading) at the endpoint of the settings. The test runs a throw-away PostgreSQL server on
 * loopback when PostgreSQL is installed (apt-get install postgresql) and is skipped otherwise.
 */
class KwTankReferenceDataTest {

	private static final long T0 = 1_700_000_000_000L;

	private static Path dir;
	private static File bin;
	private static boolean asPostgresUser;

	@BeforeAll
	static void startPostgres() throws Exception {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		assumeTrue(versions != null && versions.length > 0, "PostgreSQL is not installed");
		bin = new File(versions[0], "bin");
		asPostgresUser = "root".equals(System.getProperty("user.name"));
		dir = Files.createTempDirectory("kwtank");
		if (asPostgresUser) {
			run("chown", "postgres", dir.toString());
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		pg("initdb", "-D", dir.resolve("data").toString(), "-A", "trust", "-U", "postgres", "--no-sync");
		pg("pg_ctl", "-D", dir.resolve("data").toString(), "-w", "-l", dir.resolve("log").toString(), "-o",
				"-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start");

		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE calibration");
		}
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/calibration", "postgres", "")) {
			c.createStatement().execute("CREATE TABLE kw_reading (time timestamptz, source_id integer, reference_pressure double precision,"
					+ " pressure_1 double precision, pressure_2 double precision, pressure_3 double precision,"
					+ " pressure_4 double precision, pressure_5 double precision)");
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO kw_reading VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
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
		}
		// The tank's endpoint and the "kwtank" entry of the credentials file, as a facility sets them.
		RBRPreferences.setKwPcalDbEndpoint("127.0.0.1:" + port);
		new CredentialFile().add("kwtank", new Credential("postgres", "", null));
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
	void readingsOfATimeWindow() {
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
