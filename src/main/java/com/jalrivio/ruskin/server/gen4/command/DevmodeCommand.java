/*
 * Switches the logger's development mode on or off by writing "state=on" or "state=off" to
 * "devmode", always expecting a response.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

public class DevmodeCommand extends Gen4Command {
	public static boolean enable(CommandTransport transport) throws InstrCommException {
		return transport.writeToLogger("devmode", Map.of("state", "on"), true, true);
	}

	public static boolean disable(CommandTransport transport) throws InstrCommException {
		return transport.writeToLogger("devmode", Map.of("state", "off"), true, true);
	}
}
