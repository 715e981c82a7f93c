package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Collections;

/**
 * Reads the instrument's help text.
 */
public class HelpCommand extends Gen4Command {
	
	/**
	 * Read instrument help text.
	 *
	 * @return a text string containing the help of a given instrument.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static String read(CommandTransport transport) throws InstrCommException {
		// The help text spans several lines, so the multi-line read is used instead of a key/value
		// map.
		return transport.readMultiLinesFromLogger("help", Collections.emptyList(), Collections.emptyMap());
	}

}
