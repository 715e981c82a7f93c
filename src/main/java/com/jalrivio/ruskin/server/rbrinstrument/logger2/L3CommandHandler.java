/*
 * Overrides the L2 command handler to check instrument responses for warning and error codes and
 * to send permit and readdata commands. parseForErrors rejects a null response, then checks for
 * warnings before errors, so a response with both raises the warning. Error codes are split into a
 * two-digit group and an exception number that getExceptionForError turns into an exception.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class L3CommandHandler extends L2CommandHandler {
	private static final Logger LOG = Logger.getLogger(L3CommandHandler.class);

	public L3CommandHandler(IPortIO portIO) {
		super(portIO);
	}

	@Override
	public void parseForErrors(String attempted, String response) throws InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException,
			InstrCommNullReturnException, InstrCommConfigurationException, InstrumentWarning {
		// A null reply purges the receive buffer and sets the failed flag before throwing.
		if (response == null) {
			LOG.error("NULL RETURN");
			purgeRX();
			failed = true;
			throw new InstrCommNullReturnException(" null return");
		}

		parseWarning(response);
		parseError(response);
	}

	private void parseWarning(String response) throws InstrumentWarning {
		Pattern pattern = Pattern.compile(getWarningCodePrefix() + getErrorWarnCodeSuffixRegex());
		Matcher m = pattern.matcher(response);
		if (!m.find()) {
			return;
		}
		LOG.error("    RESPONSE: " + response);
		String errorCode = m.group(0);
		// The warning message is whatever text follows the matched code in the response.
		String message = response.substring(response.indexOf(errorCode) + errorCode.length());
		throw new InstrumentWarning(errorCode, message);
	}

	@Override
	public synchronized String permitCommand(String command, boolean expectResponse)
			throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException,
			InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

		String transmitString = "permit command = " + command;
		// When no reply is expected nothing is read back, and the lowercased command is returned
		// instead.
		if (!expectResponse) {
			sendCommand(transmitString);
			return command.toLowerCase(Locale.ENGLISH);
		} else {
			LOG.info(transmitString);
			// Sends the permit command, then pulls the value out of the reply with
			// parseValueFromResponse.
			String strResponse = sendAndReceiveRegExpRBR(transmitString, "permit", TIMEOUT_GENERAL, "(.*)\r\n", 2);
			return parseValueFromResponse(transmitString, strResponse);
		}
	}

	@Override
	public synchronized Map<String, String> readDataMap(Map<String, String> map, String expression,
			int timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException,
			InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

		// Builds the readdata command from the map entries and parses the reply into key/value
		// pairs.
		String transmitString = getCommandString("readdata", null, map);
		String strResponse = sendAndReceiveRegExpRBR(transmitString, "readdata", TIMEOUT_GENERAL, "(.*)\r\n", 2);
		return parseKeyValuesFromResponse(transmitString, strResponse);

	}

	protected String getWarningCodePrefix() {
		return "W";
	}

	protected void parseError(String response) throws InstrCommSystemException, InstrCommCommandException,
			InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {

		String regexPrefix = getErrorCodePrefix();
		Pattern pattern = Pattern.compile(getErrorCodePrefix() + getErrorWarnCodeSuffixRegex());
		Matcher m = pattern.matcher(response);
		if (!m.find()) {
			return;
		}
		LOG.error("     RESPONSE: " + response);
		String errorCode = m.group(0).trim();

		// The two digits right after the prefix form the group and the rest forms the exception
		// number. If the matched code were the prefix followed by 0102, group would be 1 and
		// exception 2.
		int group = Integer.parseInt(errorCode.substring(regexPrefix.length(), regexPrefix.length() + 2));
		int exception = Integer.parseInt(errorCode.substring(regexPrefix.length() + 2));
		String message = response.substring(response.indexOf(errorCode) + errorCode.length());
		// Converts the group and exception number into the matching instrument exception.
		getExceptionForError(errorCode, group, exception, message);
	}

}
