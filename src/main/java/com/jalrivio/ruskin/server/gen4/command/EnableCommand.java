/*
 * Sends an EnableLogger's parameters as a key/value map to the logger's "enable" command and
 * returns the transport's result.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.EnableLogger;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

public class EnableCommand extends Gen4Command {
	public static boolean write(CommandTransport transport, EnableLogger enable,
			boolean expectResponse) throws InstrCommException {
		return transport.writeToLogger("enable", enable.toMap(), expectResponse, false);
	}
}
