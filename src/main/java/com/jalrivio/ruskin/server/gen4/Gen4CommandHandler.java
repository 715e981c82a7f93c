/*
 * Talks to the logger through text commands of the form "command key1 key2 name=value", built by
 * getCommandString. Every sending method goes through sendAndReceiveRegExpRBR, which picks a
 * timeout and attempt count, locks portIO, retries failed commands and cleans up the reply.
 * Replies are then parsed as space-separated or comma-separated key=value pairs. Error replies
 * such as "ERR-" followed by three digits and a space are split into a group digit, an exception
 * number and a message by parseError. The failed flag and enteredBSL are shared state that change
 * how the next send starts.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L3CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class is used to abstract the communication with the logger.
 */
public class Gen4CommandHandler extends L3CommandHandler {

    public Gen4CommandHandler(IPortIO portIO) {
        super(portIO);
    }

    @Override
    public String getCommandString(final String command, final List<String> keys, final Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder(command);

        if (keys != null && !keys.isEmpty()) {
            keys.stream().forEach(k -> sb.append(" ").append(k));
        }

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append(String.format("%s%s%s%s", " ", entry.getKey(), "=", entry.getValue()));
        }

        String commandString = sb.toString();

        LOG.info(commandString);

        return commandString;
    }

    @Override
    public Map<String, String> parseKeyValuesFromResponse(final String trigger, String response, final boolean quiet) {
        if (StringUtilities.isNullOrEmpty(response)) {
            LOG.info("Response is null or empty ...");
            return Collections.emptyMap();
        }

        if (response.contains(",")) { // legacy comma-separated format
            return parseLegacyKeyValuesFromResponse(trigger, response, quiet);
        }

        if (!quiet) {
            LOG.info(" RESPONSE: " + response);
        }

        Map<String, String> map = new HashMap<>();
        String[] responses = response.split(" ");

        for (String r : responses) {
            String[] keyValue = r.trim().split("=");

            if (keyValue.length > 1) {
                map.put(keyValue[0], keyValue[1]);
            }
        }

        return map;
    }

    /**
     * Example: "id serial=123, mode=x" gives {serial=123, mode=x}. When a key holds several words,
     * only the second word is kept as the key, and keys and values are trimmed.
     */
    public Map<String, String> parseLegacyKeyValuesFromResponse(final String trigger, String response, final boolean quiet) {

        if (StringUtilities.isNullOrEmpty(response)) {
            LOG.info("Response is null or empty ...");
            return Collections.emptyMap();
        }

        if (!quiet) {
            LOG.info(" RESPONSE: " + response);
        }

        Map<String, String> map = new HashMap<>();
        String[] responses = response.split(",");

        for (String r : responses) {
            String[] keyValue = r.trim().split("=");

            if (keyValue.length > 1) {
                if (keyValue[0].trim().contains(" ")) {
                    keyValue[0] = keyValue[0].trim().split(" ")[1];
                }
                map.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }

        return map;
    }

    @Override
    public String parseValueFromResponse(final String trigger, final String response) {
        LOG.info("    RESPONSE: " + response);

        String[] responses = response.split("=");

        if (responses.length < 2 || !response.contains(trigger)) {
            return response;
        }
        return responses[1];
    }

    @Override
    public synchronized String readResponseFromLongRunningOperation(final String commandStr, final String command, final String expression)
            throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException,
            InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // Long-running operations use TIMEMOUT_LONG with two attempts.
        return sendAndReceiveRegExpRBR(commandStr, command, TIMEMOUT_LONG, expression, 2);
    }

    @Override
    public synchronized String readValueFromLogger(final String commandStr, final String command, final String expression)
            throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException,
            InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // "poll" gets TIMEMOUT_LONG here, and every other command gets the inherited
        // TIMEOUT_GENERAL.
        int timeout = command.equals("poll") ? TIMEMOUT_LONG : TIMEOUT_GENERAL;

        return sendAndReceiveRegExpRBR(commandStr, command, timeout, expression, 2);
    }

    public synchronized String readValueFromLogger(final String commandStr, final String command, final String expression, final int timeout,
            final int attempts) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException,
            InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        return sendAndReceiveRegExpRBR(commandStr, command, timeout, expression, attempts);
    }

    @Override
    protected String getErrorCodePrefix() {
        return "ERR-";
    }

    @Override
    protected String getErrorWarnCodeSuffixRegex() {
        // Joined with a prefix, this gives "ERR-\d\d\d ", so the three digits must be followed by
        // a space to match.
        return "\\d\\d\\d ";
    }

    @Override
    protected String getWarningCodePrefix() {
        return "WRN-";
    }

    @Override
    protected void parseError(final String response) throws InstrCommSystemException, InstrCommCommandException,
            InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException {
        String regexPrefix = getErrorCodePrefix();
        Pattern pattern = Pattern.compile(getErrorCodePrefix() + getErrorWarnCodeSuffixRegex());
        Matcher m = pattern.matcher(response);

        if (!m.find()) {
            return;
        }

        LOG.error("     RESPONSE: " + response);

        final String errorCode = m.group(0).trim();

        final int group = Integer.parseInt(errorCode.substring(regexPrefix.length(), regexPrefix.length() + 1));
        final int exception = Integer.parseInt(errorCode.substring(regexPrefix.length() + 1));
        final String message = response.substring(response.indexOf(errorCode) + errorCode.length());

        getExceptionForError(errorCode, group, exception, message);
    }

    /**
     * Erasing memory waits 35000 against 5000 for the other operations, in whatever unit portIO
     * uses.
     */
    private int TIMEOUT_ERASE_MEMORY = 35000;
    private int TIMEMOUT_POLL = 5000;
    private int TIMEMOUT_LONG = 5000;
    /**
     * A reply equal to this, ignoring case, means readMapFromLogger returns an empty map.
     */
    private static final String NONE = "none";

    @Override
    public synchronized String eraseMemory(final String command, final String expression) throws InstrCommNullReturnException,
            InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException,
            InstrCommConfigurationException, InstrumentWarning {
        LOG.info(command);
        // The caller supplies the full command text. "memclear" is only the label used for the
        // poll check and ERR-102 matching, and only one attempt is made.
        return sendAndReceiveRegExpRBR(command, "memclear", TIMEOUT_ERASE_MEMORY, expression, 1);
    }

    @Override
    public synchronized String lockCommands(final boolean expectResponse) throws InstrCommNullReturnException, InstrCommSystemException,
            InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // Without expectResponse the command is sent with no wait, and null is returned.
        String command = getCommandString("lock", Collections.emptyList(), Map.of("state", "on"));

        if (!expectResponse) {
            sendCommand(command);
            return null;
        } else {
            return sendAndReceiveRegExpRBR(command, "lock", TIMEOUT_GENERAL, "(.*)\r\n", 2);
        }
    }

    @Override
    protected boolean isValidCommandResponse(final String command, final String response) {
        if (super.isValidCommandResponse(command, response)) {
            return true;
        } else if (command.startsWith("parameters") && RelativeFloatingPointToleranceValidator.validate(command, response)) {
            return true;
        }

        return false;
    }

    @Override
    public synchronized Map<String, String> readMapFromLogger(final String command, final String key, final String receiveExpression)
            throws InstrCommException {

        // command is already a full command string here, and key serves as the command label.
        final String response = readValueFromLogger(command, key, receiveExpression);

        if (!NONE.equalsIgnoreCase(response)) {
            return parseKeyValuesFromResponse(command, response);
        }

        return Map.of();
    }

    @Override
    public synchronized String readValueFromLogger(final String command, final Map<String, String> parameters, final String expression)
            throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException,
            InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        String commandStr = getCommandString(command, null, parameters);
        // In this overload "poll" uses TIMEMOUT_POLL, and the command has no bare keys, only
        // name=value pairs.
        int timeout = command.equals("poll") ? TIMEMOUT_POLL : TIMEOUT_GENERAL;
        return sendAndReceiveRegExpRBR(commandStr, command, timeout, expression, 2);
    }

    @Override
    public synchronized String readValueFromLogger(final String command, final String key, final String value, final String expression)
            throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException,
            InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // Sends "command key value" and returns the text after the first " = ", so "rate = 12"
        // gives "12". A reply without " = " makes the split index fail.
        final String commandString = getCommandString(command, List.of(key, value), Collections.emptyMap());

        final String response = sendAndReceiveRegExpRBR(commandString, command, TIMEOUT_GENERAL, expression, 2);
        LOG.info(response);
        return response.split(" = ")[1];
    }

    @Override
    public String sendAndReceiveRegExpRBR(final String commandString, final String command, final int timeout, final String regexp,
            final int numberOfAttempts) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException,
            InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // Both checks throw before the port is touched.
        if (enteredBSL) {
            throw new InstrCommNullReturnException("The logger is in BSL mode now");
        }

        if (portIO.isClosed()) {
            throw new InstrCommNullReturnException("Command " + commandString + ": port closed");
        }

        String response = null;
        int attempts = 0;

        // Locking portIO keeps the whole exchange, including retries, from interleaving with other
        // users of the same port.
        synchronized (portIO) {
            // After an earlier failure, a bare CR and a receiver purge discard leftover bytes
            // before this command is sent.
            if (failed) {
                sendCommand(CR + "");
                portIO.purgeReceiver();
                failed = false;
            }

            while (attempts++ < numberOfAttempts) {
                try {
                    response = portIO.sendAndReceiveRegExp(commandString + CR, timeout, regexp, numberOfAttempts);
                    // parseForErrors may throw InstrCommCommandException, which the catch below
                    // turns into a retry or a rethrow.
                    parseForErrors(commandString, response);

                    // A poll reply is kept whole, and other replies have stream data stripped.
                    if (!command.equals("poll")) { // POLL IS SPECIAL
                        response = stripOffStreamDataFromResponse(commandString, response, command, timeout);
                    }
                    break;
                } catch (InstrCommCommandException e) {
                    String[] error = e.getError().split("\n");
                    switch (e.getCode()) {
                    case "ERR-102":
                        // An ERR-102 whose last error line quotes this command, such as "'lock'",
                        // is rethrown at once. Any other ERR-102 falls through into the retry
                        // logic below.
                        if (error[error.length - 1].toLowerCase(Locale.ENGLISH).contains("'" + command + "'")) {
                            throw e; // error names the command itself - no retry
                        }
                    default:
                        // Example: with 2 attempts, the first failure logs "(1/2)" and retries,
                        // and the second logs "(2/2)" and rethrows.
                        if (attempts < numberOfAttempts) {
                            LOG.error(String.format("Command failed .... retrying (%d/%d)", attempts, numberOfAttempts));
                            LOG.info(commandString);
                        } else {
                            LOG.error(String.format("Command failed. Reached max number of attempts (%d/%d)", attempts, numberOfAttempts));
                            throw e;
                        }
                    }
                }
            }
        }

        // response stays null only when the port returned null without an error being raised.
        if (response == null) {
            // Retry with one attempt fewer if the logger was heard from within the last 5 seconds.
            if (portIO.getLastHeardFrom() > System.currentTimeMillis() - 5000 && numberOfAttempts - 1 > 0) {
                // Each recursive call lowers the count, so a call with 2 attempts recurses at most
                // once, and a call with 1 never recurses.
                return sendAndReceiveRegExpRBR(commandString, command, timeout, regexp, numberOfAttempts - 1);
            }

            throw new InstrCommNullReturnException("Command " + commandString + ": null return");
        } else {
            return cleanUpResponse(response);
        }
    }

    @Override
    public synchronized boolean setFactoryState(String key) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException,
            InstrCommMemoryException, InstrCommConfigurationException, InstrCommNullReturnException, InstrumentWarning {

        // Sends "factory key" with one attempt, and reports success only when the reply contains
        // "finished".
        String command = getCommandString("factory", List.of(key), Collections.emptyMap());
        String response = sendAndReceiveRegExpRBR(command, "factory", TIMEOUT_GENERAL, "(.*)\r\n", 1);

        return response.contains("finished");
    }

    @Override
    public synchronized String unlockCommands(final long key, final boolean expectResponse) throws InstrCommNullReturnException,
            InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException,
            InstrCommConfigurationException, InstrumentWarning {

        // Sends "lock state=off code=<key>". Map.of leaves the order of the two pairs unspecified.
        String command = getCommandString("lock", null, Map.of("state", "off", "code", String.valueOf(key)));

        if (!expectResponse) {
            sendCommand(command);
            return null;
        } else {
            return sendAndReceiveRegExpRBR(command, "lock", TIMEOUT_GENERAL, "(.*)\r\n", 2);
        }
    }

    @Override
    public synchronized boolean writeMulipleValuesToLogger(final String command, final List<String> keys, final Map<String, String> parameters,
            final boolean expectResponse) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException,
            InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

        // Returns true whenever no exception is thrown. With expectResponse, the reply first
        // passes the error checks in sendAndReceiveRegExpRBR.
        String commandStr = getCommandString(command, keys, parameters);

        if (!expectResponse) {
            sendCommand(commandStr);
            return true;
        } else {
            String strResponse = sendAndReceiveRegExpRBR(commandStr, command, TIMEOUT_GENERAL, "(.*)\r\n", 2);
            parseKeyValuesFromResponse(command, strResponse);
            return true;
        }
    }

    private final static Logger LOG = Logger.getLogger(Gen4CommandHandler.class);

}
