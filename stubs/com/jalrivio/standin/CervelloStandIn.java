/*
 * Stand-in for the RBRcervello, the winch controller's computer that keeps the instrument's
 * association and a GPS log (server/cervello: CervelloCommandHandler, at WinchPreferences'
 * Cervello address, default 127.0.0.1:2002), which can't be had. The winch itself, on UDP, has the
 * program's own simulator (winch/sim/WinchSimulator).
 */
package com.jalrivio.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The Cervello's shell over TCP: after the prompt "RBRcervello&gt; " each line (ended by CR)
 * "glissando-api COMMAND ARGS" is answered with its output and the prompt again:
 * <ul>
 * <li>echo 'cervello': cervello</li>
 * <li>getSerialNumber: ssid="RBR N", the serial number of the associated instrument (0: none)</li>
 * <li>setSerialNumber N: associates instrument N (0 disassociates); kept in cervello/serial.txt</li>
 * <li>getGPSDbEntryRange T: "FIRST-LAST", the rows of the GPS log after time T (ms), or "-LAST"
 * when there are none</li>
 * <li>getGPSDbEntry ROW, getGPSDbEntries FIRST LAST: the rows, one a line</li>
 * </ul>
 * The GPS log is cervello/gps.txt of the data folder, one fix a line as
 * "TIME_MS|LATITUDE|LONGITUDE|ALTITUDE|SATELLITES"; rows are numbered from 1.
 */
final class CervelloStandIn {

	private static final String PROMPT = "RBRcervello> ";
	private static final String SCRIPT = "glissando-api ";

	private final Path folder;
	private final ServerSocket server;
	private final Thread acceptor;

	CervelloStandIn(Path dataFolder, int port) throws IOException {
		this.folder = dataFolder.resolve("cervello");
		this.server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(this::accept, "Cervello stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int port() {
		return server.getLocalPort();
	}

	void stop() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread session = new Thread(() -> serve(socket), "Cervello stand-in session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			out.write(PROMPT.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\r' && c != '\n') {
					line.append((char) c);
					continue;
				}
				if (line.length() == 0) {
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				String answer = answer(command);
				System.out.println(LocalTime.now().withNano(0) + " [cervello] " + command + " -> " + answer.replace("\n", " | "));
				out.write((answer + "\r\n" + PROMPT).getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			// the program closed the connection
		}
	}

	private synchronized String answer(String line) throws IOException {
		if (!line.startsWith(SCRIPT)) {
			return "sh: " + line.split(" ")[0] + ": not found";
		}
		String[] args = line.substring(SCRIPT.length()).trim().split("\\s+");
		switch (args[0]) {
		case "echo":
			return line.substring(SCRIPT.length() + "echo".length()).trim().replace("'", "").replace("\"", "");
		case "getSerialNumber":
			return "ssid=\"RBR " + serial() + "\"";
		case "setSerialNumber":
			if (args.length < 2 || !args[1].matches("\\d+")) {
				return "error: a serial number is required";
			}
			Files.createDirectories(folder);
			Files.writeString(folder.resolve("serial.txt"), args[1]);
			return "ok";
		case "getGPSDbEntryRange": {
			if (args.length < 2 || !args[1].matches("-?\\d+")) {
				return "error: a time is required";
			}
			long after = Long.parseLong(args[1]);
			List<String> rows = gps();
			int first = -1;
			for (int i = 0; i < rows.size(); i++) {
				if (time(rows.get(i)) > after) {
					first = i + 1;
					break;
				}
			}
			return first < 0 ? "-" + rows.size() : first + "-" + rows.size();
		}
		case "getGPSDbEntry":
			return rows(args.length > 1 ? args[1] : "", args.length > 1 ? args[1] : "");
		case "getGPSDbEntries":
			return rows(args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "");
		default:
			return "error: unknown command " + args[0];
		}
	}

	private String rows(String from, String to) throws IOException {
		if (!from.matches("\\d+") || !to.matches("\\d+")) {
			return "error: row numbers are required";
		}
		List<String> rows = gps();
		StringBuilder out = new StringBuilder();
		for (int row = Math.max(1, Integer.parseInt(from)); row <= Math.min(rows.size(), Integer.parseInt(to)); row++) {
			if (out.length() > 0) {
				out.append('\n');
			}
			out.append(rows.get(row - 1));
		}
		return out.length() == 0 ? "error: no such rows" : out.toString();
	}

	private String serial() throws IOException {
		Path file = folder.resolve("serial.txt");
		return Files.isRegularFile(file) ? Files.readString(file).trim() : "0";
	}

	private List<String> gps() throws IOException {
		List<String> rows = new ArrayList<>();
		Path file = folder.resolve("gps.txt");
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					rows.add(line.trim());
				}
			}
		}
		return rows;
	}

	private static long time(String row) {
		try {
			return Long.parseLong(row.split("\\|")[0].trim());
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}
}
