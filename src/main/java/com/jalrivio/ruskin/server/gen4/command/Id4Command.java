package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.Id;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Map;

/**
 * Reads identity data with the "id4" command, available on more firmware than Gen4 alone.
 */
public class Id4Command extends Gen4Command {
	
	private static final FirmwareVersion L3_5_SUPPORTED_VERSION = FirmwareVersion.of("2.3.0");

	/**
	 * Returns true if the provided generation/version supports this command:
	 * always on Gen4, and on Gen3.5 from version 2.3.0 onwards.
	 */
	public static boolean isSupported(FirmwareType type, FirmwareVersion version) {
		// Always supported on gen4
		if (type.isGeneration4()) {
			return true;
		} else if (type.isGeneration3_5()) {
			// Version 2.3.0 itself is accepted, so the check is "equal or newer"; earlier Gen3.5
			// firmware is rejected.
			return version.equals(L3_5_SUPPORTED_VERSION) || version.isNewerThan(L3_5_SUPPORTED_VERSION);
		}
		
		return false;
	}

    /**
     * Read the generation 4 connected sensor data.
     *
     * @return the Id instrument object.
     * @throws InstrCommException if communication with the instrument fails.
     */
    public static Id read(CommandTransport transport) throws InstrCommException {
        Map<String, String> parameters = transport.readMapFromLogger("id4", false);
        return Id.get(parameters);
    }

    /**
     * Read the generation 4 connected sensor data.
     *
     * @param timeout Timeout for the query
     * @param attempts Attempts for the query
     * @return the Id instrument object.
     * @throws InstrCommException if communication with the instrument fails.
     */
    public static Id read(CommandTransport transport, int timeout, int attempts) throws InstrCommException {
    	// Same query as read(transport) but with a caller-chosen timeout and number of attempts.
    	Map<String, String> parameters = transport.readMapFromLogger("id4", false, timeout, attempts);
        return Id.get(parameters);
    }

}
