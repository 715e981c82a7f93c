/*
 * Wraps the logger's "device" command: listing attached devices, reading each device's parameters,
 * discovering devices, entering passthrough mode, relabelling, and writing per-device timing
 * values. The list read first fetches the pipe-delimited label list and then issues one further
 * read per label, so a list of N devices costs N+1 round trips. Each timing writer sends a single
 * key, with its integer converted to a string, under "device <label>".
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Device;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeviceCommand extends Gen4Command {
	public static List<Device> read(CommandTransport transport) throws InstrCommException {
		Map<String, String> map = transport.readMapFromLogger("device", false);

		// A missing "list" key or the "none" sentinel both mean no devices and yield an immutable
		// empty list.
		String devices = map.get("list");
		if (devices == null || "none".equals(devices)) {
			return Collections.emptyList();
		}

		List<Device> result = new ArrayList<>();
		for (String label : pipeDelimitedStringToList(devices)) {
			// One additional logger read per label. An InstrCommException on any of them aborts
			// the whole list read.
			result.add(read(transport, label));
		}

		return result;
	}

	public static Device read(CommandTransport transport, String label) throws InstrCommException {
		// Passes true as the final flag, unlike the dataset and deployment readers. The raw map is
		// logged at info level before the Device is built from it.
		Map<String, String> map = transport.readMapFromLogger("device", List.of(label), true);
		Logger.getLogger(DeviceCommand.class).info("Gen4 device '" + label + "' raw response = " + map);
		return new Device(label, map);
	}

	public static List<String> discover(CommandTransport transport) throws InstrCommException {
		// Uses the long-running-operation read, because discovery is issued as a separate
		// operation rather than as a plain read. The labels come from the pipe-delimited "found"
		// field.
		Map<String, String> map = transport.readMapFromLongRunningOperation("device", List.of("discover"), true);
		return pipeDelimitedStringToList(map.get("found"));
	}

	public static boolean enterPassthroughMode(CommandTransport transport, String deviceLabel) throws InstrCommException {
		// Sends "device passthrough <label>" and expects a response.
		return transport.writeToLogger("device", List.of("passthrough", deviceLabel), true, true);
	}

	public static boolean relabel(CommandTransport transport, String label, String newLabel,
			boolean expectResponse) throws InstrCommException {
		// Sends the new label as a parameter of the existing label's device entry.
		return transport.writeToLogger(
				"device",
				List.of(label),
				Map.of("label", newLabel),
				expectResponse, true);
	}

	public static boolean writePowerUpTime(CommandTransport transport, String deviceLabel, int value,
			boolean expectResponse) throws InstrCommException {
		// The value is sent as its decimal string, for example 500 becomes "500". No range check
		// is made here.
		return transport.writeToLogger(
				"device",
				List.of(deviceLabel),
				Map.of("poweruptime", String.valueOf(value)),
				expectResponse, true);
	}

	public static boolean writeCooldownTime(CommandTransport transport, String deviceLabel, int value,
			boolean expectResponse) throws InstrCommException {
		return transport.writeToLogger(
				"device",
				List.of(deviceLabel),
				Map.of("cooldowntime", String.valueOf(value)),
				expectResponse, true);
	}

	public static boolean writePowerDownTime(CommandTransport transport, String deviceLabel, int value,
			boolean expectResponse) throws InstrCommException {
		return transport.writeToLogger(
				"device",
				List.of(deviceLabel),
				Map.of("powerdowntime", String.valueOf(value)),
				expectResponse, true);
	}

	public static boolean writeInrushOffsetTime(CommandTransport transport, String deviceLabel,
			int value, boolean expectResponse) throws InstrCommException {
		return transport.writeToLogger(
				"device",
				List.of(deviceLabel),
				Map.of("inrushoffsettime", String.valueOf(value)),
				expectResponse, true);
	}
}
