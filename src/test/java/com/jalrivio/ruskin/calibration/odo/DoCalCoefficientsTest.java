package com.jalrivio.ruskin.calibration.odo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.secure.Credential;
import com.jalrivio.ruskin.secure.CredentialFile;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ODO calibration viewer's calibrations, read from a throw-away PostgreSQL server loaded with
 * the shipped docal schema (skipped where PostgreSQL is not installed), and the coefficients it
 * stores into a simulated coda ODO's oxygen channel (equation deri_o2_poly).
 */
class DoCalCoefficientsTest {

	private static Path dir;
	private static File bin;
	private static boolean asPostgresUser;

	@BeforeAll
	static void startPostgres() throws Exception {
		System.setProperty(Application.TEST_MODE, "true");
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		assumeTrue(versions != null && versions.length > 0, "PostgreSQL is not installed");
		bin = new File(versions[0], "bin");
		asPostgresUser = "root".equals(System.getProperty("user.name"));
		dir = Files.createTempDirectory("docal");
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
		String url = "jdbc:postgresql://127.0.0.1:" + port + "/";
		try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", "")) {
			c.createStatement().execute("CREATE DATABASE docal");
		}
		try (Connection c = DriverManager.getConnection(url + "docal", "postgres", "");
				InputStream schema = DoCalCoefficientsTest.class.getResourceAsStream("/sql/docal.sql")) {
			c.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
			// calibration 7 of instrument 3 (serial 204321) in job 12, with coefficients c0..c23 = 0.5 * i
			try (PreparedStatement ic = c.prepareStatement("INSERT INTO docal.instrumentcoefficients"
					+ " (id, job, instrument, serialnumber, \"time\", r2, rmse, description, \"user\", status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				Object[] row = { 7, 12, 3, "204321", new Timestamp(1_700_000_000_000L), 0.9998, 0.21, "bath run", "tech", "ok" };
				for (int i = 0; i < row.length; i++) {
					ic.setObject(i + 1, row[i]);
				}
				ic.executeUpdate();
			}
			StringBuilder sql = new StringBuilder("INSERT INTO docal.calibrationinstrument VALUES (?, ?");
			for (int i = 0; i < 24; i++) {
				sql.append(", ?");
			}
			try (PreparedStatement ci = c.prepareStatement(sql.append(")").toString())) {
				ci.setInt(1, 7);
				ci.setInt(2, 3);
				for (int i = 0; i < 24; i++) {
					ci.setDouble(3 + i, 0.5 * i);
				}
				ci.executeUpdate();
			}
		}
		RBRPreferences.setDoCalDbEndpoint("127.0.0.1:" + port);
		new CredentialFile().add("docal", new Credential("postgres", "", null));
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

	private static void run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("cmd.log").toFile()).start();
		assertEquals(0, process.waitFor(), () -> String.join(" ", command) + " failed");
	}

	@Test
	void calibrationsOfASerialAndTheCoefficientsTheViewerStores() {
		assertTrue(PgDbManager.getCalibration("999999").isEmpty());
		List<Calibration> calibrations = PgDbManager.getCalibration("204321");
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
