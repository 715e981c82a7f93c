/*
 * Stand-in for the RBRglissando winch's HTTP (REST) API (data/glissando/GlissandoHttpClient, at the
 * host and port of the connection dialog; this one listens on 127.0.0.1:8089), which can't be had:
 * a simulated winch whose line moves when told to, runs deployments, and records the datasets of
 * the instruments logging on its line.
 */
package com.jalrivio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The calls listed in GlissandoHttpClient, below /api, on one simulated winch:
 * <ul>
 * <li>State "idle" until enabled ("ready"), "deploying" while a deployment runs. Moves (absolute,
 * relative, stop) are taken when ready; the line then pays out or hauls in at the requested speed
 * (or the manual high speed), within the configured speed limits, at the creep speed over the last
 * creep length before home, and never beyond the line's length or back past its end. The home
 * position can be set while idle.</li>
 * <li>Configuration (GET/PATCH /config) and the deployments' programs (GET/PATCH /deployments/ID)
 * are kept in glissando/config.json and glissando/deployments.json of the data folder; the winch's
 * facts (identity) may be given in glissando/identity.json. A deployment runs its stages in
 * sort_index order: move to target_length at target_speed, dwell dwell_time seconds; with "repeat"
 * it repeats repeat_from..repeat_to "iterations" times (or until finished when "continuous").</li>
 * <li>Instruments are added by serial (or found on the line by discovery: the serials listed in
 * glissando/instruments.txt), connected, configured and started logging; while logging, each
 * records a sample of pressure (from the instrument's depth on the line) and temperature every
 * sampling period into a dataset, and each pay-out and haul-in of the line makes a profile.</li>
 * </ul>
 * Refused commands are answered 409 with {"message": why}.
 */
final class GlissandoStandIn {

	private static final long TICK_MS = 50;
	private static final double ATMOSPHERE_DBAR = 10.1325;

	private final Path folder;
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "Glissando stand-in");
		thread.setDaemon(true);
		return thread;
	});

	private final Map<String, Object> identity;
	private final Map<String, Object> config;
	private final TreeMap<Integer, Map<String, Object>> deployments = new TreeMap<>();
	private final Map<Integer, Run> runs = new TreeMap<>();
	private final Map<String, Instrument> instruments = new LinkedHashMap<>();
	private final Map<String, Dataset> datasets = new LinkedHashMap<>();
	private int nextUdi = 1;

	private String state = "idle";
	private double lengthAbs;
	private double homeOffset;
	private boolean homed;
	private double speed;
	private Double targetAbs;
	private double moveSpeed;
	private Run run;
	private long lastTick = System.nanoTime();

	GlissandoStandIn(Path dataFolder) throws IOException {
		this.folder = dataFolder.resolve("glissando");
		this.identity = load("identity.json", Json.object("model", "RBRglissando", "serial", "000001", "part_number", "WXG-0001",
				"drum", Json.object("width", 0.30, "diameter", 0.25, "flange_diameter", 0.45),
				"winder", Json.object("drive_gear", 2.0, "winding_pitch", 0.004, "offset", 0.0, "traverse_speed", 0.01, "spooler_factor", 1.0),
				"max_speeds", Json.object("haul_in", 2.0, "pay_out", 2.0)));
		this.config = load("config.json", Json.object(
				"creep_speed", Json.object("speed", 0.2, "length", 2.0),
				"line_config", Json.object("length", 200.0, "diameter", 0.004),
				"line_offset", 0.0,
				"manual_speeds", Json.object("in_high", 1.0, "in_low", 0.3, "out_high", 1.0, "out_low", 0.3, "acceleration", 0.5, "deceleration", 0.5),
				"speed_limits", Json.object("haul_in", 1.5, "pay_out", 1.5),
				"spooler_offset", 0.0,
				"passive_spooling", false,
				"minimum_windings", 3L));
		Map<String, Object> stored = load("deployments.json", null);
		if (stored != null && stored.get("results") instanceof List) {
			for (Object d : (List<?>) stored.get("results")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> deployment = (Map<String, Object>) d;
				deployments.put((int) Json.number(deployment.get("id"), deployments.size() + 1), deployment);
			}
		}
		// the winch has its program slots, empty until programmed
		for (int id = 1; deployments.size() < 4; id++) {
			deployments.putIfAbsent(id, Json.object("id", (long) id, "name", "Deployment " + id, "repeat", false, "continuous", false,
					"iterations", 1L, "repeat_from", null, "repeat_from_index", null, "repeat_to", null, "repeat_to_index", null,
					"stages", new ArrayList<>()));
		}
		ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	void install(HttpServer server, String path) {
		server.createContext(path, Http.logged("glissando", this::handle));
	}

	void stop() {
		ticker.shutdownNow();
	}

	// ------------------------------------------------------------------------------------------
	// requests
	// ------------------------------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		String[] p = Http.subPath(exchange).split("/");
		String method = exchange.getRequestMethod();
		String body = Http.body(exchange);
		String route = method + " " + String.join("/", p);
		synchronized (this) {
			tick();
			if (route.equals("GET identity")) {
				Http.json(exchange, 200, identity);
			} else if (route.equals("GET state")) {
				Http.json(exchange, 200, stateJson(false));
			} else if (route.equals("GET state/details")) {
				Http.json(exchange, 200, stateJson(true));
			} else if (route.equals("POST state/enable")) {
				if (!state.equals("idle") && !state.equals("ready")) {
					Http.error(exchange, 409, "The winch can't be enabled while " + state);
					return;
				}
				state = "ready";
				Http.json(exchange, 200, stateJson(false));
			} else if (route.equals("POST state/disable")) {
				if (run != null) {
					Http.error(exchange, 409, "A deployment is running; abort it first");
					return;
				}
				halt();
				state = "idle";
				Http.json(exchange, 200, stateJson(false));
			} else if (route.equals("GET config")) {
				Http.json(exchange, 200, config);
			} else if (route.equals("PATCH config")) {
				patchConfig(exchange, Json.parseObject(body));
			} else if (route.equals("POST move/absolute") || route.equals("POST move/relative")) {
				move(exchange, Json.parseObject(body), route.endsWith("relative"));
			} else if (route.equals("POST move/stop")) {
				halt();
				Http.send(exchange, 204, null, null);
			} else if (route.equals("POST home")) {
				if (!state.equals("idle") || speed != 0) {
					Http.error(exchange, 409, "The home position can only be set while the winch is idle");
					return;
				}
				homeOffset = lengthAbs;
				homed = true;
				Http.send(exchange, 204, null, null);
			} else if (p[0].equals("deployments")) {
				deployments(exchange, method, p, body);
			} else if (p[0].equals("instruments")) {
				instruments(exchange, method, p, body);
			} else if (p[0].equals("datasets")) {
				datasets(exchange, method, p);
			} else {
				Http.error(exchange, 404, "No such call: " + route);
			}
		}
	}

	private void patchConfig(HttpExchange exchange, Map<String, Object> patch) throws IOException {
		Map<String, Object> updated = Json.parseObject(Json.write(config));
		merge(updated, patch);
		Map<?, ?> limits = (Map<?, ?>) updated.get("speed_limits");
		Map<?, ?> max = (Map<?, ?>) identity.get("max_speeds");
		for (String direction : new String[] { "haul_in", "pay_out" }) {
			double limit = Json.number(limits.get(direction), 0);
			if (limit <= 0 || limit > Json.number(max.get(direction), Double.MAX_VALUE)) {
				Http.error(exchange, 409, "The " + direction + " speed limit must be above 0 and at most " + max.get(direction) + " m/s");
				return;
			}
		}
		if (Json.number(((Map<?, ?>) updated.get("line_config")).get("length"), 0) <= 0) {
			Http.error(exchange, 409, "The line length must be above 0");
			return;
		}
		config.clear();
		config.putAll(updated);
		save("config.json", config);
		Http.json(exchange, 200, config);
	}

	private void move(HttpExchange exchange, Map<String, Object> request, boolean relative) throws IOException {
		if (!state.equals("ready") || run != null) {
			Http.error(exchange, 409, "The winch must be enabled, with no deployment running, to move");
			return;
		}
		if (!request.containsKey("length")) {
			Http.error(exchange, 400, "length is required");
			return;
		}
		double length = Json.number(request.get("length"), 0);
		double target = relative ? lengthAbs + length : homeOffset + length;
		Double requested = request.get("speed") == null ? null : Math.abs(Json.number(request.get("speed"), 0));
		startMove(target, requested);
		Http.send(exchange, 204, null, null);
	}

	private void deployments(HttpExchange exchange, String method, String[] p, String body) throws IOException {
		if (p.length == 1 && method.equals("GET")) {
			Http.json(exchange, 200, Json.object("results", new ArrayList<>(deployments.values())));
			return;
		}
		Integer id = p.length > 1 ? parseInt(p[1]) : null;
		Map<String, Object> deployment = id == null ? null : deployments.get(id);
		if (deployment == null) {
			Http.error(exchange, 404, "No deployment " + (p.length > 1 ? p[1] : ""));
			return;
		}
		if (p.length == 2 && method.equals("GET")) {
			Http.json(exchange, 200, deployment);
		} else if (p.length == 2 && method.equals("PATCH")) {
			if (run != null && run.id == id) {
				Http.error(exchange, 409, "The deployment is running");
				return;
			}
			Map<String, Object> patch = Json.parseObject(body);
			patch.remove("id");
			deployment.putAll(patch);
			List<Object> stages = new ArrayList<>(stages(deployment));
			stages.sort(Comparator.comparingDouble(s -> Json.number(((Map<?, ?>) s).get("sort_index"), 0)));
			deployment.put("stages", stages);
			save("deployments.json", Json.object("results", new ArrayList<>(deployments.values())));
			Http.json(exchange, 200, deployment);
		} else if (p.length == 3 && method.equals("GET") && p[2].equals("state")) {
			Run r = runs.get(id);
			Http.json(exchange, 200, r != null ? r.json() : Json.object("id", (long) id, "started_at", null, "stopped_at", null,
					"paused", false, "finishing", false, "current_stage", null, "iteration", 0L));
		} else if (p.length == 3 && method.equals("POST")) {
			deploymentAction(exchange, id, deployment, p[2]);
		} else {
			Http.error(exchange, 404, "No such call");
		}
	}

	private void deploymentAction(HttpExchange exchange, int id, Map<String, Object> deployment, String action) throws IOException {
		boolean thisRun = run != null && run.id == id;
		switch (action) {
		case "start":
			if (!state.equals("ready") || run != null || speed != 0) {
				Http.error(exchange, 409, "The winch must be enabled and still, with no deployment running, to start one");
				return;
			}
			List<Map<String, Object>> stages = stages(deployment);
			if (stages.isEmpty()) {
				Http.error(exchange, 409, "The deployment has no stages");
				return;
			}
			run = new Run(id, deployment, stages);
			runs.put(id, run);
			state = "deploying";
			enterStage(0);
			break;
		case "abort":
			if (!thisRun) {
				Http.error(exchange, 409, "The deployment is not running");
				return;
			}
			endRun();
			break;
		case "finish":
			if (!thisRun) {
				Http.error(exchange, 409, "The deployment is not running");
				return;
			}
			run.finishing = true;
			break;
		case "pause":
			if (!thisRun || run.paused) {
				Http.error(exchange, 409, "The deployment is not running");
				return;
			}
			run.paused = true;
			run.pausedTarget = targetAbs;
			halt();
			break;
		case "resume":
			if (!thisRun || !run.paused) {
				Http.error(exchange, 409, "The deployment is not paused");
				return;
			}
			run.paused = false;
			if (run.pausedTarget != null) {
				startMove(run.pausedTarget, run.stageSpeed);
			}
			break;
		default:
			Http.error(exchange, 404, "No deployment action " + action);
			return;
		}
		Http.json(exchange, 200, runs.get(id).json());
	}

	private void instruments(HttpExchange exchange, String method, String[] p, String body) throws IOException {
		if (p.length == 1 && method.equals("GET")) {
			Http.json(exchange, 200, instrumentList());
			return;
		}
		if (p.length == 2 && p[1].equals("discover") && method.equals("POST")) {
			Path cabled = folder.resolve("instruments.txt");
			if (Files.isRegularFile(cabled)) {
				for (String line : Files.readAllLines(cabled)) {
					String serial = line.trim();
					if (!serial.isEmpty() && !serial.startsWith("#")) {
						instruments.computeIfAbsent(serial, Instrument::new).lastSeen = Instant.now();
					}
				}
			}
			Http.json(exchange, 200, instrumentList());
			return;
		}
		if (p.length == 1 && method.equals("POST")) {
			String serial = Json.string(Json.parseObject(body).get("serial"));
			if (serial == null || serial.isBlank()) {
				Http.error(exchange, 400, "serial is required");
				return;
			}
			if (instruments.containsKey(serial)) {
				Http.error(exchange, 409, "Instrument " + serial + " is already added");
				return;
			}
			Instrument added = new Instrument(serial);
			instruments.put(serial, added);
			Http.json(exchange, 201, added.json());
			return;
		}
		Instrument instrument = p.length > 1 ? instruments.get(p[1]) : null;
		if (instrument == null) {
			Http.error(exchange, 404, "No instrument " + (p.length > 1 ? p[1] : ""));
			return;
		}
		String route = method + (p.length > 2 ? " " + String.join("/", Arrays.copyOfRange(p, 2, p.length)) : "");
		switch (route) {
		case "DELETE":
			if (instrument.state.equals("logging")) {
				Http.error(exchange, 409, "Stop logging first");
				return;
			}
			instruments.remove(instrument.serial);
			Http.send(exchange, 204, null, null);
			return;
		case "GET":
			Http.json(exchange, 200, instrument.json());
			return;
		case "POST connect":
			if (instrument.state.equals("disconnected")) {
				instrument.state = "connected";
			}
			instrument.lastSeen = Instant.now();
			Http.json(exchange, 200, instrument.json());
			return;
		case "GET config":
			Http.json(exchange, 200, instrument.configJson());
			return;
		case "PATCH config":
			Object sampling = Json.parseObject(body).get("sampling");
			if (sampling instanceof Map) {
				Map<?, ?> s = (Map<?, ?>) sampling;
				if (s.containsKey("period")) {
					long period = (long) Json.number(s.get("period"), -1);
					if (period <= 0) {
						Http.error(exchange, 400, "The sampling period must be a positive number of milliseconds");
						return;
					}
					if (instrument.state.equals("logging")) {
						Http.error(exchange, 409, "Stop logging before changing the sampling");
						return;
					}
					instrument.period = period;
				}
				if (s.containsKey("mode")) {
					instrument.mode = Json.string(s.get("mode"));
				}
			}
			Http.json(exchange, 200, instrument.configJson());
			return;
		case "POST logging/start":
			if (!instrument.state.equals("connected")) {
				Http.error(exchange, 409, "The instrument must be connected, and not logging, to start");
				return;
			}
			instrument.state = "logging";
			instrument.dataset = new Dataset(Integer.toString(nextUdi++), instrument);
			datasets.put(instrument.dataset.udi, instrument.dataset);
			Http.json(exchange, 200, instrument.json());
			return;
		case "POST logging/stop":
			if (!instrument.state.equals("logging")) {
				Http.error(exchange, 409, "The instrument is not logging");
				return;
			}
			instrument.state = "connected";
			instrument.dataset.closeProfile();
			instrument.dataset = null;
			Http.json(exchange, 200, instrument.json());
			return;
		default:
			Http.error(exchange, 404, "No such call");
		}
	}

	private void datasets(HttpExchange exchange, String method, String[] p) throws IOException {
		if (p.length == 1 && method.equals("GET")) {
			List<Object> results = new ArrayList<>();
			for (Dataset d : datasets.values()) {
				results.add(d.json());
			}
			Http.json(exchange, 200, Json.object("results", results));
			return;
		}
		Dataset dataset = p.length > 1 ? datasets.get(p[1]) : null;
		if (dataset == null) {
			Http.error(exchange, 404, "No dataset " + (p.length > 1 ? p[1] : ""));
			return;
		}
		if (p.length == 2 && method.equals("DELETE")) {
			if (dataset.instrument.dataset == dataset) {
				Http.error(exchange, 409, "The dataset is being recorded");
				return;
			}
			datasets.remove(dataset.udi);
			Http.send(exchange, 204, null, null);
		} else if (p.length == 3 && method.equals("GET") && p[2].equals("header")) {
			Http.json(exchange, 200, dataset.header());
		} else if (p.length == 3 && method.equals("GET") && p[2].equals("samples")) {
			Map<String, String> query = Http.query(exchange);
			int offset = (int) Json.number(query.get("offset"), 0);
			int count = (int) Json.number(query.get("count"), Integer.MAX_VALUE);
			Http.send(exchange, 200, "application/octet-stream", dataset.bytes(offset, offset + (long) count - 1));
		} else if ((p.length == 4 || p.length == 5) && method.equals("GET") && p[2].equals("profiles")) {
			Integer n = parseInt(p[3]);
			if (n == null || n < 1 || n > dataset.profiles.size()) {
				Http.error(exchange, 404, "No profile " + p[3]);
				return;
			}
			int[] profile = dataset.profiles.get(n - 1);
			String part = p.length == 5 ? p[4] : "";
			long from = part.equals("upcast") ? profile[1] : profile[0];
			long to = part.equals("downcast") ? profile[1] : profile[2];
			if (!part.isEmpty() && !part.equals("upcast") && !part.equals("downcast")) {
				Http.error(exchange, 404, "No profile part " + part);
				return;
			}
			Http.send(exchange, 200, "application/octet-stream", dataset.bytes(from, to));
		} else {
			Http.error(exchange, 404, "No such call");
		}
	}

	// ------------------------------------------------------------------------------------------
	// the simulated winch
	// ------------------------------------------------------------------------------------------

	private synchronized void tick() {
		long now = System.nanoTime();
		double dt = (now - lastTick) / 1e9;
		lastTick = now;
		if (targetAbs != null) {
			double remaining = targetAbs - lengthAbs;
			double direction = Math.signum(remaining);
			double v = direction * allowedSpeed(direction);
			if (Math.abs(remaining) <= Math.abs(v * dt) || v == 0) {
				lengthAbs = targetAbs;
				halt();
				arrived();
			} else {
				lengthAbs += v * dt;
				speed = v;
			}
			double lineLength = maxLength();
			if (lengthAbs > lineLength || lengthAbs < 0) {
				lengthAbs = Math.max(0, Math.min(lineLength, lengthAbs));
				halt();
				arrived();
			}
		}
		if (run != null && !run.paused && run.dwellUntil != 0 && now >= run.dwellUntil) {
			nextStage();
		}
		long millis = System.currentTimeMillis();
		for (Instrument instrument : instruments.values()) {
			if (instrument.dataset != null && millis - instrument.lastSample >= instrument.period) {
				instrument.lastSample = millis;
				instrument.lastSeen = Instant.ofEpochMilli(millis);
				double depth = Math.max(0, lengthAbs - homeOffset);
				instrument.dataset.add(millis, (float) (ATMOSPHERE_DBAR + depth), (float) Math.max(2.0, 18.0 - 0.1 * depth), speed);
			}
		}
	}

	private double allowedSpeed(double direction) {
		Map<?, ?> limits = (Map<?, ?>) config.get("speed_limits");
		Map<?, ?> manual = (Map<?, ?>) config.get("manual_speeds");
		boolean payOut = direction > 0;
		double limit = Json.number(limits.get(payOut ? "pay_out" : "haul_in"), 1);
		double v = Math.min(limit, moveSpeed > 0 ? moveSpeed : Json.number(manual.get(payOut ? "out_high" : "in_high"), 1));
		Map<?, ?> creep = (Map<?, ?>) config.get("creep_speed");
		if (!payOut && lengthAbs - homeOffset <= Json.number(creep.get("length"), 0)) {
			v = Math.min(v, Json.number(creep.get("speed"), v));
		}
		return v;
	}

	private double maxLength() {
		return Json.number(((Map<?, ?>) config.get("line_config")).get("length"), 0) - Json.number(config.get("line_offset"), 0);
	}

	private void startMove(double target, Double requestedSpeed) {
		targetAbs = Math.max(0, Math.min(maxLength(), target));
		moveSpeed = requestedSpeed == null ? 0 : requestedSpeed;
	}

	private void halt() {
		targetAbs = null;
		speed = 0;
	}

	private void arrived() {
		if (run != null && !run.paused && run.dwellUntil == 0) {
			double dwell = Json.number(run.stages.get(run.stage).get("dwell_time"), 0);
			run.dwellUntil = System.nanoTime() + Math.max(1, (long) (dwell * 1e9));
		}
	}

	private void enterStage(int index) {
		run.stage = index;
		run.stageEntered = System.nanoTime();
		run.dwellUntil = 0;
		Map<String, Object> stage = run.stages.get(index);
		run.stageSpeed = stage.get("target_speed") == null ? null : Math.abs(Json.number(stage.get("target_speed"), 0));
		startMove(homeOffset + Json.number(stage.get("target_length"), 0), run.stageSpeed);
	}

	private void nextStage() {
		int next = run.stage + 1;
		Map<String, Object> d = run.deployment;
		if (Boolean.TRUE.equals(d.get("repeat")) && !run.finishing && run.stage == stageIndex(d, "repeat_to", run.stages.size() - 1)
				&& (Boolean.TRUE.equals(d.get("continuous")) || run.iteration < Json.number(d.get("iterations"), 1))) {
			run.iteration++;
			next = stageIndex(d, "repeat_from", 0);
		}
		if (next >= run.stages.size()) {
			endRun();
		} else {
			enterStage(next);
		}
	}

	/** The position, in the ordered stages, of the stage a repeat bound names by sort index or name. */
	private int stageIndex(Map<String, Object> deployment, String bound, int fallback) {
		Object index = deployment.get(bound + "_index");
		Object name = deployment.get(bound);
		for (int i = 0; i < run.stages.size(); i++) {
			Map<String, Object> stage = run.stages.get(i);
			if (index != null ? Json.number(stage.get("sort_index"), -1) == Json.number(index, -2)
					: name != null && name.equals(stage.get("name"))) {
				return i;
			}
		}
		return fallback;
	}

	private void endRun() {
		halt();
		run.stopped = Instant.now();
		run = null;
		state = "ready";
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> stages(Map<String, Object> deployment) {
		List<Map<String, Object>> stages = new ArrayList<>();
		if (deployment.get("stages") instanceof List) {
			for (Object s : (List<Object>) deployment.get("stages")) {
				if (s instanceof Map) {
					stages.add((Map<String, Object>) s);
				}
			}
		}
		stages.sort(Comparator.comparingDouble(s -> Json.number(s.get("sort_index"), 0)));
		return stages;
	}

	private Map<String, Object> stateJson(boolean details) {
		double length = lengthAbs - homeOffset;
		Map<String, Object> json = Json.object("state", state, "error", new ArrayList<>());
		if (run != null) {
			json.put("deployment", Json.object("id", (long) run.id, "stage", run.stages.get(run.stage).get("name"),
					"time_in_stage", (System.nanoTime() - run.stageEntered) / 1e9));
		}
		json.put("sheave", Json.object("speed", speed, "temperature", 20.0, "bell_mouth", homed && Math.abs(length) < 0.05,
				"error_codes", new ArrayList<>()));
		json.put("line", Json.object("length", length, "length_abs", lengthAbs, "homed", homed, "entanglement", false));
		if (details) {
			double diameter = Json.number(((Map<?, ?>) identity.get("drum")).get("diameter"), 0.25);
			double turns = lengthAbs / (Math.PI * diameter);
			double pitch = Json.number(((Map<?, ?>) identity.get("winder")).get("winding_pitch"), 0.004);
			double width = Json.number(((Map<?, ?>) identity.get("drum")).get("width"), 0.3);
			double layerTurns = Math.max(1, Math.floor(width / pitch));
			double inLayer = turns % layerTurns;
			boolean outward = ((long) (turns / layerTurns)) % 2 == 0;
			json.put("control", Json.object("source", "pc"));
			json.put("drum", Json.object("speed", speed / (Math.PI * diameter) * 60, "position", lengthAbs, "turns", turns,
					"position_raw", (long) (turns * 4096), "temperature", 20.0, "torque", Math.abs(speed) * 10, "error_codes", new ArrayList<>()));
			json.put("winder", Json.object("position", (outward ? inLayer : layerTurns - inLayer) * pitch,
					"direction", speed > 0 ? "out" : speed < 0 ? "in" : "stopped",
					"left_limit", lengthAbs >= maxLength(), "right_limit", lengthAbs <= 0, "winding_limit_override", false,
					"error_codes", new ArrayList<>()));
		}
		return json;
	}

	private Map<String, Object> instrumentList() {
		List<Object> results = new ArrayList<>();
		for (Instrument i : instruments.values()) {
			results.add(i.json());
		}
		return Json.object("results", results);
	}

	private Map<String, Object> load(String name, Map<String, Object> fallback) throws IOException {
		Path file = folder.resolve(name);
		if (Files.isRegularFile(file)) {
			return Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
		}
		return fallback;
	}

	private void save(String name, Object value) throws IOException {
		Files.createDirectories(folder);
		Files.writeString(folder.resolve(name), Json.write(value), StandardCharsets.UTF_8);
	}

	private static Integer parseInt(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> patch) {
		for (Map.Entry<String, Object> entry : patch.entrySet()) {
			Object current = into.get(entry.getKey());
			if (current instanceof Map && entry.getValue() instanceof Map) {
				merge((Map<String, Object>) current, (Map<String, Object>) entry.getValue());
			} else if (entry.getValue() != null) {
				into.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** A deployment being (or last) run. */
	private static final class Run {
		final int id;
		final Map<String, Object> deployment;
		final List<Map<String, Object>> stages;
		final Instant started = Instant.now();
		Instant stopped;
		int stage;
		int iteration = 1;
		boolean paused;
		boolean finishing;
		long stageEntered;
		long dwellUntil;
		Double stageSpeed;
		Double pausedTarget;

		Run(int id, Map<String, Object> deployment, List<Map<String, Object>> stages) {
			this.id = id;
			this.deployment = deployment;
			this.stages = stages;
		}

		Map<String, Object> json() {
			return Json.object("id", (long) id, "started_at", started.toString(), "stopped_at", stopped == null ? null : stopped.toString(),
					"paused", paused, "finishing", finishing, "current_stage", stopped == null ? stages.get(stage).get("name") : null,
					"iteration", (long) iteration);
		}
	}

	/** An instrument on the winch's line. */
	private static final class Instrument {
		final String serial;
		String state = "disconnected";
		Instant lastSeen = Instant.now();
		long period = 1000;
		String mode = "continuous";
		Dataset dataset;
		long lastSample;

		Instrument(String serial) {
			this.serial = serial;
		}

		Map<String, Object> json() {
			return Json.object("serial", serial, "state", state, "last_seen_at", lastSeen.toString());
		}

		Map<String, Object> configJson() {
			return Json.object("sampling", Json.object("period", period, "mode", mode), "settings", Json.object("castdetection", "off"));
		}
	}

	/** The samples an instrument recorded in one logging session, with its profiles. */
	private static final class Dataset {
		private static final int POINT = 8 + 2 * 4;

		final String udi;
		final Instrument instrument;
		final long period;
		final Instant created = Instant.now();
		Instant updated = created;
		final ByteArrayOutputStream samples = new ByteArrayOutputStream();
		int count;
		/** closed profiles: first sample, turning sample, last sample */
		final List<int[]> profiles = new ArrayList<>();
		int profileStart = -1;
		int profileTurn = -1;

		Dataset(String udi, Instrument instrument) {
			this.udi = udi;
			this.instrument = instrument;
			this.period = instrument.period;
		}

		void add(long time, float pressure, float temperature, double lineSpeed) {
			ByteBuffer point = ByteBuffer.allocate(POINT).order(ByteOrder.LITTLE_ENDIAN);
			point.putLong(time).putFloat(pressure).putFloat(temperature);
			samples.writeBytes(point.array());
			int index = count++;
			updated = Instant.ofEpochMilli(time);
			if (lineSpeed > 0 && profileStart < 0) {
				profileStart = index;
			} else if (lineSpeed < 0 && profileStart >= 0 && profileTurn < 0) {
				profileTurn = index;
			} else if (lineSpeed == 0 && profileTurn >= 0) {
				closeProfile();
			}
		}

		void closeProfile() {
			if (profileStart >= 0 && profileTurn >= 0) {
				profiles.add(new int[] { profileStart, profileTurn, count - 1 });
			}
			profileStart = -1;
			profileTurn = -1;
		}

		byte[] bytes(long from, long to) {
			long first = Math.max(0, from);
			long last = Math.min(count - 1L, to);
			if (last < first) {
				return new byte[0];
			}
			byte[] all = samples.toByteArray();
			return Arrays.copyOfRange(all, (int) first * POINT, (int) (last + 1) * POINT);
		}

		Map<String, Object> json() {
			return Json.object("udi", udi, "dataset_label", instrument.serial + "_" + udi, "instrument", instrument.json(),
					"profile_count", (long) profiles.size(), "sample_count", (long) count, "created_at", created.toString(),
					"updated_at", updated.toString());
		}

		Map<String, Object> header() {
			return Json.object("udi", udi, "instrument", instrument.json(), "sampling_period", period / 1000.0, "channels",
					List.of(Json.object("type", "pres24", "units", "dbar", "label", "Pressure"),
							Json.object("type", "temp14", "units", "\u00b0C", "label", "Temperature")));
		}
	}
}
