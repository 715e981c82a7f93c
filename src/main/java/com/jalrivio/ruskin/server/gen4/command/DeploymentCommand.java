/*
 * Reads and writes the logger's "deployment" settings: start time, gate condition, simulation flag
 * and instrument status. read() converts the raw map into a Deployment and falls back to a default
 * for each key the logger omits. write() sends the start time and gate together. writeStartTime
 * and writeGate each send one field and ignore the transport's result.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeploymentCommand extends Gen4Command {
	public static Deployment read(CommandTransport transport, double offsetFromUTC) throws InstrCommException {
		Map<String, String> map = transport.readMapFromLogger("deployment", false);

		// Defaults used when the reply lacks a key: start time 0, no gate, simulation off, unknown
		// status.
		long startTime = 0;
		GateCondition gate = GateCondition.NONE;
		boolean channelSimulation = false;
		InstrumentState status = Gen4InstrumentState.UNKNOWN;

		if (map.containsKey("starttime")) {
			// Parses the logger's timestamp and converts it to epoch time using the caller's UTC
			// offset.
			startTime = TimeUtils.loggerToEpoch(
					TimeUtils.parseInstantFromLogger2(map.get("starttime")),
					offsetFromUTC);
		}
		if (map.containsKey("gate")) {
			gate = GateCondition.stringToMode(map.get("gate"));
		}
		if (map.containsKey("simulation")) {
			// Only the exact string "on" enables simulation; any other value, including "ON",
			// counts as off.
			channelSimulation = "on".equals(map.get("simulation"));
		}
		if (map.containsKey("status")) {
			status = Gen4InstrumentState.getState(map.get("status"));
		}

		return new Deployment(startTime, gate, channelSimulation, status);
	}

	public static InstrumentState readStatus(CommandTransport transport) throws InstrCommException {
		String state = transport.readFromLogger("deployment", List.of("status"), false);
		return Gen4InstrumentState.getState(state);
	}

	public static boolean write(CommandTransport transport, long startTime,
			GateCondition gate, double offsetFromUtc,
			boolean expectResponse) throws InstrCommException {
		// A LinkedHashMap keeps the order in which the parameters are inserted, so starttime is
		// sent before gate.
		Map<String, String> map = new LinkedHashMap<>();
		// Formats with the UTC offset through the Gen4 formatter, whereas writeStartTime uses the
		// Logger2 formatter without an offset.
		map.put("starttime", TimeUtils.formatInstantForGen4Instrument(startTime, offsetFromUtc));
		map.put("gate", gate.toLoggerString());

		return transport.writeToLogger("deployment", map, expectResponse, false);
	}

	public static void writeStartTime(CommandTransport transport, long startTime, boolean expectResponse)
			throws InstrCommException {
		// The boolean returned by the transport is discarded, so the caller cannot see whether the
		// write succeeded.
		transport.writeToLogger(
				"deployment",
				Map.of("starttime", TimeUtils.formatInstantForLogger2(startTime)),
				expectResponse, false);
	}

	public static void writeGate(CommandTransport transport, GateCondition gate, boolean expectResponse)
			throws InstrCommException {
		transport.writeToLogger(
				"deployment",
				Map.of("gate", gate.toLoggerString()),
				expectResponse, false);
	}
}
