/*
 * Stand-in for one RBRsolo3 logger (a Gen3 instrument, firmware type 105) reached over TCP/IP, which
 * can't be had here. It answers the commands the program's own code sends to such an instrument:
 * detection (RBRInstrumentDetector, RBRInstrumentDetectionCommandHandler), the Gen3 setup, settings,
 * enable/stop and download of PhysicalSL3/PhysicalL3/PhysicalL2_G/PhysicalL2 through L2CommandHandler,
 * the CALBIN00 download that L2EasyParseDataDownloadThread, EasyParseDownloader and
 * EasyParseProcessRawRSKData (with the logger3 HeaderParser) read, and the RAWBIN00 download that
 * RevGDataDownloadThread, RevGProcessDownload and L2RevGRawProcessor (ProcessRawRSKData) read.
 * Written from those callers.
 */
package com.jalrivio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import com.jalrivio.ruskin.data.CRC16CCITT;

/**
 * One RBRsolo3 T logger on a port of 127.0.0.1. Its measured channel is a plain function of time:
 *
 * <pre>
 * temperature(t) = 10 + 2 sin(2 pi t / 600 s)   [degrees C]   t: UTC seconds since 1970
 * </pre>
 *
 * Commands are lines ended by CR; each is answered by one line ended by CR LF that repeats the
 * command word, as "command [target] key = value, key = value". The settings the program writes
 * ("command [target] key = value, ...") are kept and read back. While logging ("enable" until
 * "disable", within the schedule's start and end times) it takes a sample every sampling period by
 * its clock; "readdata dataset = D, size = S, offset = O" serves S bytes of dataset D (0 events, 1
 * data, 2 the run's header) followed by their CRC16, at the pace of its serial link. An enable logs
 * in the memory format set by "memformat newtype = ..." (calbin00 by default): in rawbin00, dataset
 * 1 is the run's header followed by each sample's raw A2D counts (full scale 2^30), from which
 * channel 1's calibration gives the temperature. "memclear" (or an enable that erases memory)
 * forgets the samples. The fastest of the "sampling availablefastperiods" it is given becomes its
 * user period limit, and "info pn = erase" clears its part number. Other commands get "E0102
 * invalid command".
 * <p>
 * Run: {@code java -cp CLASSES com.jalrivio.standin.LoggerStandIn [PORT [trace]]} (default 2222,
 * the address Instrument &gt; Connect... offers; trace prints each command received), then connect
 * to 127.0.0.1 and that port.
 */
public final class LoggerStandIn {

	/** The default port. */
	public static final int DEFAULT_PORT = 2222;

	/** The measured channel's value at a UTC time in milliseconds. */
	public static final DoubleUnaryOperator TEMPERATURE = ms -> 10 + 2 * Math.sin(2 * Math.PI * (ms / 1000.0) / 600.0);

	private static final String MODEL = "RBRsolo3";
	private static final String SERIAL = "012345";
	private static final String VERSION = "1.069";
	private static final int FWTYPE = 105;
	private static final int REVISION = 1069;
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT);
	private static final int MEMORY = 8 * 1024 * 1024;
	private static final long MIN_LOGGER_TIME = LocalDateTime.of(2000, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli();

	/** Settings by "command" or "command target", each an ordered key/value map. */
	private final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
	private final ServerSocket server;
	private final Thread acceptor;
	/** Logger clock minus the machine's UTC clock, in ms. */
	private long clockOffset;
	/** Logger times of the run: its first sample (-1: none), and when stopped (or Long.MAX_VALUE). */
	private long enabledAt = -1, stoppedAt = Long.MAX_VALUE;
	private boolean logging;
	/** Whether the run logs in rawbin00 (else calbin00), fixed when enabled. */
	private boolean raw;
	/** Whether each command received is printed. */
	private boolean trace;
	/**
	 * The run's header (dataset 2; in rawbin00 the start of dataset 1), sampling period (ms) and
	 * channel count, fixed when enabled.
	 */
	private byte[] header = new byte[0];
	private int samplePeriod = 1000, channelCount = 1;
	/** The size, next offset and dataset of the last "readdata" transfer. */
	private int transferSize = 1024, transferNext, transferDataset = -1;

	public LoggerStandIn(int port) throws IOException {
		defaults();
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::accept, "Logger stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** The state a new instrument leaves the factory with. */
	private void defaults() {
		put("id", "model", MODEL, "version", VERSION, "serial", SERIAL, "fwtype", Integer.toString(FWTYPE));
		put("hwrev", "pcb", "C", "cpu", "5438A", "bsl", "B");
		put("info", "pn", "n/a", "fwlock", "off");
		put("link", "type", "serial");
		put("serial", "baudrate", "9600", "mode", "uart", "availablebaudrates", "9600|19200|115200",
				"availablemodes", "uart");
		put("confirmation", "state", "on");
		put("prompt", "state", "on");
		put("channels", "count", "1", "on", "1", "latency", "250", "readtime", "40");
		put("channel 1", "type", "temp18", "module", "1", "status", "0", "latency", "250", "readtime", "40",
				"equation", "tmp", "userunits", "C", "gain", "none", "availablegains", "none", "derived", "off");
		put("calibration 1", "datetime", "20250101000000", "c0", "0.0035", "c1", "-0.00025", "c2", "2.5e-06",
				"c3", "-6.0e-08");
		put("settings", "fetchpoweroffdelay", "8000", "sensorpoweralwayson", "off", "castdetection", "off",
				"inputtimeout", "10000", "temperature", "15.0", "pressure", "10.1325", "atmosphere", "10.1325",
				"density", "1.0281", "salinity", "35.0", "avgsoundspeed", "0.0", "speccondtempco", "0.0191");
		put("memformat", "type", "calbin00", "newtype", "calbin00", "availabletypes", "rawbin00|calbin00");
		put("meminfo", "type", "winbond", "size", Integer.toString(MEMORY), "used", "0", "remaining",
				Integer.toString(MEMORY));
		put("power", "source", "internal", "int", "3.60", "ext", "n/a", "reg", "n/a", "pn", "n/a");
		put("powerinternal", "batterytype", "lisocl2", "used", "0.0000", "cellcount", "1");
		put("sampling", "mode", "continuous", "period", "1000", "userperiodlimit", "1000",
				"availablefastperiods", "none", "channelmask", "1");
		put("deployment", "starttime", "20000101000000", "endtime", "20991231235959", "status", "disabled");
		put("clock", "datetime", "", "offsetfromutc", "0.00");
		put("outputformat", "type", "caltext01", "availabletypes", "caltext01");
		put("streamserial", "state", "off");
		put("permit", "command", "none");
		put("lock", "state", "on");
	}

	private void put(String command, String... keyValues) {
		Map<String, String> map = settings.computeIfAbsent(command, c -> new LinkedHashMap<>());
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
	}

	/** Each connection is served on its own thread, so a new one is answered while an old one is open. */
	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> {
					try (socket) {
						serve(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
						// connection closed
					}
				}, "Logger stand-in connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// the server socket is closed
			}
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\r' || b == '\n') {
				String command = line.toString(StandardCharsets.ISO_8859_1).trim();
				line.reset();
				if (!command.isEmpty()) {
					byte[] reply;
					synchronized (this) {
						reply = answer(command);
					}
					if (trace) {
						System.out.println("> " + command);
					}
					send(out, reply, command.startsWith("readdata"));
				}
			} else {
				line.write(b);
			}
		}
	}

	/**
	 * Writes a reply; a data transfer goes at the pace of the logger's serial link (baudrate / 10
	 * bytes a second), as through a serial-to-network bridge.
	 */
	private void send(OutputStream out, byte[] reply, boolean paced) throws IOException {
		int baud;
		synchronized (this) {
			baud = Integer.parseInt(settings.get("serial").get("baudrate"));
		}
		int slice = paced ? Math.max(1, baud / 1000) : reply.length;
		for (int at = 0; at < reply.length; at += slice) {
			out.write(reply, at, Math.min(slice, reply.length - at));
			out.flush();
			if (paced) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException(e);
				}
			}
		}
	}

	private static byte[] text(String reply) {
		return (reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The reply to one command line. */
	private byte[] answer(String line) {
		String[] words = line.split("\\s+");
		String command = words[0].toLowerCase(Locale.ROOT);
		String rest = line.substring(words[0].length()).trim();
		long now = loggerNow();
		put("clock", "datetime", format(now));
		put("deployment", "status", status(now));
		long used = header.length + dataBytes(now);
		put("meminfo", "used", Long.toString(used), "remaining", Long.toString(MEMORY - used));
		switch (command) {
		case "a":
			return text("RBR " + MODEL + " " + VERSION + " " + SERIAL);
		case "#svn":
			return text("SVN $Rev: " + REVISION + " $");
		case "clock":
			if (rest.contains("datetime")) {
				String reply = keyValues(command, rest);
				clockOffset = parse(settings.get("clock").get("datetime")) - System.currentTimeMillis();
				return text(reply);
			}
			return text(keyValues(command, rest));
		case "meminfo":
			if (words.length == 3 && words[1].equals("dataset")) {
				int dataset = Integer.parseInt(words[2]);
				return text("meminfo dataset = " + dataset + ", used = " + datasetSize(dataset, now));
			}
			return text(keyValues(command, rest));
		case "enable":
			String reply = keyValues(command, rest);
			if ("true".equals(settings.get("enable").get("erasememory"))) {
				erase();
			}
			put("memformat", "type", settings.get("memformat").get("newtype").toLowerCase(Locale.ROOT));
			enable(System.currentTimeMillis());
			return text(reply + ", status = " + status(loggerNow()));
		case "verify":
			// the state an enable would give with the configuration held
			return text("verify status = " + (now < start() ? "pending" : now > end() ? "finished" : "logging"));
		case "disable":
		case "stop":
			if (logging) {
				logging = false;
				stoppedAt = now;
			}
			return text(command + " status = " + status(now));
		case "channel":
			if (words.length == 3 && words[1].equals("discover")) {
				// the front-end module at that address, if one of the channels is on it
				String module = words[2].equals(settings.get("channel 1").get("module")) ? " A = " + words[2]
						+ ", T = SOLO-tmpB, F = 1.000, H = 1" : "";
				return text("channel discover " + words[2] + module);
			}
			if (words.length > 4 && words[2].equals("status")) {
				// the status is held as bits: 1 hidden, 16 switched off by the user
				Map<String, String> channel = settings.get("channel " + words[1]);
				int bits = Integer.parseInt(channel.get("status"));
				String state = words[4].toLowerCase(Locale.ROOT);
				bits = state.equals("on") ? bits & ~16 : state.equals("off") ? bits | 16
						: state.equals("hidden") ? bits | 1 : state.equals("visible") ? bits & ~1 : bits;
				channel.put("status", Integer.toString(bits));
				return text(reply("channel " + words[1], List.of("status")));
			}
			return text(keyValues(command, rest));
		case "memclear":
			erase();
			return text("memclear");
		case "readdata":
			return readData(rest, now);
		case "sampling":
			reply = keyValues(command, rest);
			if (rest.contains("availablefastperiods =")) {
				// the fastest period offered becomes the user's limit; "0" offers none (the limit
				// is then written on its own)
				String periods = settings.get("sampling").get("availablefastperiods");
				if (periods.equals("0")) {
					put("sampling", "availablefastperiods", "none");
				} else {
					put("sampling", "userperiodlimit", Integer.toString(
							Arrays.stream(periods.split("\\|")).mapToInt(Integer::parseInt).min().getAsInt()));
				}
			}
			return text(reply);
		case "info":
			reply = keyValues(command, rest);
			if ("erase".equals(settings.get("info").get("pn"))) {
				// "pn = erase" clears the part number
				put("info", "pn", "n/a");
			}
			return text(reply);
		case "lock":
			put("lock", "state", rest.equalsIgnoreCase("on") ? "on" : "off");
			return text("lock state = " + settings.get("lock").get("state"));
		default:
			return text(keyValues(command, rest));
		}
	}

	/** The logger's clock, in ms of its local time (UTC + its offset from UTC). */
	private long loggerNow() {
		return System.currentTimeMillis() + clockOffset;
	}

	private double offsetHours() {
		return Double.parseDouble(settings.get("clock").get("offsetfromutc"));
	}

	private static String format(long ms) {
		return CLOCK.format(LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC));
	}

	private static long parse(String text) {
		return LocalDateTime.parse(text, CLOCK).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private long start() {
		return parse(settings.get("deployment").get("starttime"));
	}

	private long end() {
		return parse(settings.get("deployment").get("endtime"));
	}

	private int period() {
		return Integer.parseInt(settings.get("sampling").get("period"));
	}

	private String status(long now) {
		if (logging) {
			return now < start() ? "pending" : now > end() ? "finished" : "logging";
		}
		return enabledAt < 0 ? "disabled" : now > end() ? "finished" : "stopped";
	}

	/** Starts a logging run with the configuration held now: its header is written first. */
	private void enable(long hostNow) {
		logging = true;
		stoppedAt = Long.MAX_VALUE;
		raw = settings.get("memformat").get("type").equals("rawbin00");
		enabledAt = Math.max(hostNow + clockOffset, start());
		// the first sample falls on a whole second
		enabledAt = enabledAt - Math.floorMod(enabledAt, 1000) + 1000;
		header = header(enabledAt);
		samplePeriod = period();
		channelCount = Integer.parseInt(settings.get("channels").get("count"));
	}

	private void erase() {
		header = new byte[0];
		enabledAt = -1;
		logging = false;
	}

	/** Number of samples taken by the logger time {@code now}. */
	private long samples(long now) {
		if (enabledAt < 0) {
			return 0;
		}
		long last = Math.min(Math.min(now, stoppedAt), end());
		return last < enabledAt ? 0 : (last - enabledAt) / samplePeriod + 1;
	}

	private long dataBytes(long now) {
		return samples(now) * ((raw ? 0 : 8) + 4L * channelCount);
	}

	/**
	 * Bytes held in dataset 0 (events: none kept), 1 (samples, in rawbin00 after the header) or 2
	 * (the calbin00 header) at logger time {@code now}.
	 */
	private long datasetSize(int dataset, long now) {
		return dataset == 1 ? (raw ? header.length : 0) + dataBytes(now) : dataset == 2 && !raw ? header.length : 0;
	}

	/**
	 * {@code size} bytes of dataset 1 or 2 from {@code offset}; a calbin00 sample is its time then
	 * its readings, a rawbin00 sample its counts, after the header.
	 */
	private byte[] dataset(int dataset, int offset, int size) {
		int lead = raw ? header.length : 0;
		if (dataset == 2 || offset + size <= lead) {
			return Arrays.copyOfRange(header, offset, offset + size);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes(Arrays.copyOfRange(header, Math.min(offset, lead), lead));
		int from = Math.max(offset - lead, 0), to = offset + size - lead;
		int record = (raw ? 0 : 8) + 4 * channelCount;
		int first = from / record, last = (to - 1) / record;
		ByteBuffer data = ByteBuffer.allocate((last - first + 1) * record).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = first; i <= last; i++) {
			long time = enabledAt + (long) i * samplePeriod;
			double temperature = TEMPERATURE.applyAsDouble(time - offsetHours() * 3600000);
			if (raw) {
				data.putInt(counts(temperature));
			} else {
				data.putLong(time).putFloat((float) temperature);
			}
		}
		bytes.writeBytes(Arrays.copyOfRange(data.array(), from - first * record, to - first * record));
		return bytes.toByteArray();
	}

	/**
	 * The A2D counts (full scale 2^30) of a temperature: the ratio r for which channel 1's
	 * calibration, 1 / sum(c_i ln(1/r - 1)^i) - 273.15, gives it (the sum falls as the log grows).
	 * The low 3 bits, the range code, are 0.
	 */
	private int counts(double temperature) {
		Map<String, String> calibration = settings.get("calibration 1");
		double low = -20, high = 20;
		for (int step = 0; step < 60; step++) {
			double log = (low + high) / 2, sum = 0;
			for (int i = 0; calibration.containsKey("c" + i); i++) {
				sum += Float.parseFloat(calibration.get("c" + i)) * Math.pow(log, i);
			}
			if (sum > 1 / (temperature + 273.15)) {
				low = log;
			} else {
				high = log;
			}
		}
		return (int) Math.round((1 << 30) / (Math.exp(low) + 1)) & ~7;
	}

	/**
	 * "readdata dataset = D[, size = S, offset = O]": S bytes of dataset D from O, followed by their
	 * CRC16 (CCITT, high byte first); without size and offset the transfer goes on after the last one.
	 */
	private byte[] readData(String rest, long now) {
		Map<String, String> request = new LinkedHashMap<>();
		for (String part : rest.split(",")) {
			String[] kv = part.split("=", 2);
			if (kv.length == 2) {
				request.put(kv[0].trim(), kv[1].trim());
			}
		}
		int dataset = Integer.parseInt(request.getOrDefault("dataset", "1"));
		if (request.containsKey("size")) {
			transferSize = Integer.parseInt(request.get("size"));
		}
		int offset = request.containsKey("offset") ? Integer.parseInt(request.get("offset"))
				: dataset == transferDataset ? transferNext : 0;
		transferDataset = dataset;
		long length = datasetSize(dataset, now);
		if (offset >= length) {
			return text("E0301 no data at offset " + offset);
		}
		int size = (int) Math.min(transferSize, length - offset);
		transferNext = offset + size;
		byte[] chunk = dataset(dataset, offset, size);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.writeBytes(text("readdata dataset = " + dataset + ", size = " + size + ", offset = " + offset));
		reply.writeBytes(CRC16CCITT.addCRC(chunk));
		return reply.toByteArray();
	}

	/**
	 * The deployment header (dataset 2) of a run starting at {@code first}: little-endian sections of
	 * type (1 byte), length (2 bytes, the whole section) and body, as the logger3 HeaderParser reads.
	 */
	private byte[] header(long first) {
		Section logger = new Section(2);
		logger.i(FWTYPE).i(Math.round(Float.parseFloat(VERSION) * 1000)).i(Integer.parseInt(SERIAL)).s(MODEL, 16);
		String pn = settings.get("info").get("pn");
		logger.h(pn.length()).s(pn, pn.length()).h(0).s("", 4).i(1);
		Section deployment = new Section(3);
		deployment.i(raw ? 0 : 1).t(loggerNow()).t(first).t(end()).i(period()).i(0).i(0).i(0).i(0);
		deployment.i(0).i(0).f(0).i(0).i(0);
		for (int regime = 0; regime < 3; regime++) {
			deployment.h(0).h(0).i(0);
		}
		deployment.f(0).f((float) offsetHours()).i(0).i(0).i(0).i(0).f(0).f(0).i(0).i(0);
		deployment.f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0);
		Map<String, String> set = settings.get("settings");
		for (String key : new String[] {"speccondtempco", "temperature", "pressure", "atmosphere", "density", "salinity",
				"avgsoundspeed", "instrumentheight"}) {
			deployment.f(Float.parseFloat(set.getOrDefault(key, "0")));
		}
		Section nonDeployment = new Section(4);
		nonDeployment.i(Integer.parseInt(settings.get("serial").get("baudrate"))).i(0).i(0).i(0).i(0).i(0).i(0)
				.i(Integer.parseInt(set.get("fetchpoweroffdelay")));
		int count = Integer.parseInt(settings.get("channels").get("count"));
		Section channels = new Section(5);
		channels.b(count);
		List<byte[]> bodies = new ArrayList<>();
		int at = 3 + 1 + 2 * count;
		for (int i = 1; i <= count; i++) {
			Map<String, String> channel = settings.get("channel " + i);
			Map<String, String> calibration = settings.get("calibration " + i);
			Section body = new Section(-1);
			body.s(channel.get("type"), 6).s(channel.getOrDefault("label", ""), 32).s(channel.get("type"), 32).i(1000)
					.h(Integer.parseInt(channel.get("status")));
			body.t(parse(calibration.get("datetime")));
			List<String> coefficients = new ArrayList<>();
			for (String key : calibration.keySet()) {
				if (key.matches("[cxn]\\d+")) {
					coefficients.add(calibration.get(key));
				}
			}
			body.b(coefficients.size());
			coefficients.forEach(c -> body.f(Float.parseFloat(c)));
			body.h(0);
			channels.h(at);
			at += body.size();
			bodies.add(body.bytes());
		}
		bodies.forEach(channels::raw);
		Section metadata = new Section(1);
		int length = 9 + logger.size() + deployment.size() + nonDeployment.size() + channels.size();
		metadata.i(2003).h(length);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (Section section : new Section[] {metadata, logger, deployment, nonDeployment, channels}) {
			all.writeBytes(section.bytes());
		}
		return all.toByteArray();
	}

	/** A header section (or, with type -1, a plain run of fields), little-endian. */
	private static final class Section {
		private final int type;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		Section(int type) {
			this.type = type;
		}

		Section b(int value) {
			body.write(value);
			return this;
		}

		Section h(int value) {
			return b(value).b(value >> 8);
		}

		Section i(int value) {
			return h(value).h(value >> 16);
		}

		Section f(float value) {
			return i(Float.floatToIntBits(value));
		}

		/** A logger time: seconds since 2000-01-01. */
		Section t(long ms) {
			return i((int) ((ms - MIN_LOGGER_TIME) / 1000));
		}

		/** A fixed-width text field, padded with zeros. */
		Section s(String text, int width) {
			byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), width);
			body.writeBytes(bytes);
			return this;
		}

		void raw(byte[] bytes) {
			body.writeBytes(bytes);
		}

		int size() {
			return body.size() + (type < 0 ? 0 : 3);
		}

		byte[] bytes() {
			if (type < 0) {
				return body.toByteArray();
			}
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(type);
			all.write(size());
			all.write(size() >> 8);
			all.writeBytes(body.toByteArray());
			return all.toByteArray();
		}
	}

	/**
	 * Reads or writes settings: "cmd", "cmd key", "cmd target", "cmd target key" read;
	 * "cmd [target] key = value, ..." writes. The reply repeats the command with the values held.
	 */
	private String keyValues(String command, String rest) {
		if (rest.contains("=")) {
			String target = "";
			Map<String, String> written = new LinkedHashMap<>();
			for (String part : rest.split(",")) {
				String[] kv = part.split("=", 2);
				String[] keyWords = kv[0].trim().split("\\s+");
				if (written.isEmpty() && keyWords.length > 1) {
					target = String.join(" ", Arrays.copyOf(keyWords, keyWords.length - 1));
				}
				written.put(keyWords[keyWords.length - 1], kv.length > 1 ? kv[1].trim() : "");
			}
			String name = target.isEmpty() ? command : command + " " + target;
			settings.computeIfAbsent(name, c -> new LinkedHashMap<>()).putAll(written);
			return reply(name, written.keySet());
		}
		String name = rest.isEmpty() ? command : command + " " + rest;
		if (settings.containsKey(name)) {
			return reply(name, settings.get(name).keySet());
		}
		int space = rest.lastIndexOf(' ');
		String parent = space < 0 ? command : command + " " + rest.substring(0, space);
		String key = rest.substring(space + 1);
		if (settings.containsKey(parent) && settings.get(parent).containsKey(key)) {
			return reply(parent, List.of(key));
		}
		return "E0102 invalid command '" + command.replace("#", "") + "'";
	}

	private String reply(String name, Iterable<String> keys) {
		Map<String, String> map = settings.getOrDefault(name, Map.of());
		List<String> parts = new ArrayList<>();
		for (String key : keys) {
			parts.add(key + " = " + map.get(key));
		}
		return name + " " + String.join(", ", parts);
	}

	/** {@code LoggerStandIn [PORT [trace]]} runs the logger until the process is stopped. */
	public static void main(String[] args) throws IOException, InterruptedException {
		LoggerStandIn logger = new LoggerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		logger.trace = args.length > 1 && args[1].equals("trace");
		System.out.println("RBRsolo3 " + SERIAL + " stand-in on 127.0.0.1:" + logger.port());
		Thread.currentThread().join();
	}
}
