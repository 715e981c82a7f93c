/*
 * Stand-in for the calibration service (RBRPreferences.getCalibrationServiceEndpoint, default
 * http://localhost:8888/v1), which can't be had: the laboratory's calibration jobs kept in a folder,
 * to which the TCal download (calibration/service/CalibrationService) uploads an instrument's
 * channels and readings.
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The calls of the program's calibration/service/Connection, below /v1, on the store in
 * calibration/ of the data folder:
 * <ul>
 * <li>calibration/jobs/ID.properties: a job the laboratory ran, with keys instrumentSerial,
 * instrumentId, startTime and endTime (ISO-8601 with offset, e.g. 2026-12-12T10:00:00Z) and status
 * ("complete" once the job is done; the stand-in sets "uploaded" when the readings are in).</li>
 * <li>calibration/jobs/ID.channels.csv and ID.readings.csv: what was uploaded for the job
 * (instrumentId,channelIndex,channelKey,channelName and sampleDateTime,instrumentId,channelIndex,sampleReading).</li>
 * </ul>
 * GET /jobs/complete/instrument/SERIAL lists the complete jobs of an instrument whose readings are
 * not yet uploaded, with the count of channels registered for each; POST /instruments/channels and
 * POST /instruments/readings take lists of channels and readings, each kept under its own job;
 * POST /instruments/INSTRUMENT/readings/status?jobId=ID marks the job uploaded.
 */
final class CalibrationServiceStandIn {

	private static final String COMPLETE = "complete";
	private static final String UPLOADED = "uploaded";

	private final Path jobs;

	CalibrationServiceStandIn(Path dataFolder) {
		this.jobs = dataFolder.resolve("calibration").resolve("jobs");
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("calibration", this::handle));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = Http.subPath(exchange).split("/");
		String method = exchange.getRequestMethod();
		if (method.equals("GET") && path.length == 4 && path[0].equals("jobs") && path[1].equals(COMPLETE) && path[2].equals("instrument")) {
			List<Object> list = new ArrayList<>();
			for (String id : jobIds()) {
				Properties job = job(id);
				if (COMPLETE.equals(job.getProperty("status")) && path[3].equals(job.getProperty("instrumentSerial"))) {
					int instrumentId = Integer.parseInt(job.getProperty("instrumentId"));
					long channels = lines(id, "channels").stream().filter(l -> l.startsWith(instrumentId + ",")).count();
					list.add(Json.object("id", Integer.parseInt(id), "instrumentId", instrumentId, "instrumentChannelCount", channels,
							"startTime", job.getProperty("startTime"), "endTime", job.getProperty("endTime")));
				}
			}
			Http.json(exchange, 200, list);
			return;
		}
		if (method.equals("POST") && path.length == 2 && path[0].equals("instruments") && (path[1].equals("channels") || path[1].equals("readings"))) {
			boolean channels = path[1].equals("channels");
			for (Object item : list(Json.parse(Http.body(exchange)))) {
				@SuppressWarnings("unchecked")
				Map<String, Object> entry = (Map<String, Object>) item;
				String id = String.valueOf((long) Json.number(entry.get("jobId"), 0));
				if (!Files.isRegularFile(jobs.resolve(id + ".properties"))) {
					throw new IllegalArgumentException("No job " + id);
				}
				String instrument = String.valueOf((long) Json.number(entry.get("instrumentId"), 0));
				String index = String.valueOf((long) Json.number(entry.get("channelIndex"), 0));
				append(id, path[1], channels
						? String.join(",", instrument, index, Json.string(entry.get("channelKey")), Json.string(entry.get("channelName")))
						: String.join(",", Json.string(entry.get("sampleDateTime")), instrument, index,
								String.valueOf(Json.number(entry.get("sampleReading"), Double.NaN))));
			}
			Http.send(exchange, 201, null, null);
			return;
		}
		if (method.equals("POST") && path.length == 4 && path[0].equals("instruments") && path[2].equals("readings") && path[3].equals("status")) {
			String id = Http.query(exchange).get("jobId");
			Properties job = id == null ? new Properties() : job(id);
			if (!path[1].equals(job.getProperty("instrumentId"))) {
				Http.error(exchange, 404, "No job " + id + " of instrument " + path[1]);
				return;
			}
			job.setProperty("status", UPLOADED);
			try (Writer out = Files.newBufferedWriter(jobs.resolve(id + ".properties"), StandardCharsets.UTF_8)) {
				job.store(out, null);
			}
			Http.send(exchange, 204, null, null);
			return;
		}
		Http.error(exchange, 404, "No such resource");
	}

	private List<String> jobIds() throws IOException {
		List<String> ids = new ArrayList<>();
		if (Files.isDirectory(jobs)) {
			try (Stream<Path> files = Files.list(jobs)) {
				files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+\\.properties")).sorted()
						.forEach(n -> ids.add(n.substring(0, n.indexOf('.'))));
			}
		}
		return ids;
	}

	private Properties job(String id) throws IOException {
		Properties job = new Properties();
		Path file = jobs.resolve(id + ".properties");
		if (id.matches("\\d+") && Files.isRegularFile(file)) {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				job.load(in);
			}
		}
		return job;
	}

	private List<String> lines(String id, String kind) throws IOException {
		Path file = jobs.resolve(id + "." + kind + ".csv");
		return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
	}

	private void append(String id, String kind, String line) throws IOException {
		Files.writeString(jobs.resolve(id + "." + kind + ".csv"), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	private static List<?> list(Object value) {
		if (!(value instanceof List)) {
			throw new IllegalArgumentException("A JSON list was expected");
		}
		return (List<?>) value;
	}
}
