/*
 * Decides from the command text and the logger's reply whether a command succeeded, and throws
 * InstrCommException for a failed unlock or enable.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

public class CommandResponseMapper {

	public static boolean isResponseSuccess(String commandStr, String response) throws InstrCommException {

		if (commandStr.contains("factory") && (commandStr.contains("reset") || commandStr.contains("save"))) {
			// Factory reset and save succeed only when the reply contains "finished", whatever
			// else it says.
			return response.contains("finished");
		} else if (commandStr.contains("instrument lock state=off") && !response.contains("state=off")) {
			throw new InstrCommException(response, "instrument unlock failed");
		} else if (commandStr.contains("enable")) {
			// For enable commands a disabled state gives a plain false, and an error or any other
			// state throws. Otherwise only an "ERR-" prefix marks failure.
			if (response.contains("state=disabled")) {
				return false;
			}else if (response.startsWith("ERR-") || (response.contains("state=") && !response.contains("state=enabled"))) {
				throw new InstrCommException(response, "instrument enable failed");				
			}
		}
		return !response.startsWith("ERR-");
	}
}
