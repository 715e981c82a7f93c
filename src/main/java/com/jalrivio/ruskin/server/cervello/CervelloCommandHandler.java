/*
 * Sends text commands over a port to a device shell and returns the reply text. Each public method
 * builds a command line and passes it to sendCommand with a timeout of either 1000 or, for batch
 * reads, 5000. sendCommand prefixes "glissando-api ", appends a carriage return, and takes what
 * the port matches before the next prompt, with the prompt text stripped. A closed port yields
 * null silently. A missing reply yields null and also posts a not-connected event.
 */
package com.jalrivio.ruskin.server.cervello;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.winch.CervelloNotConnectedEvent;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.server.portio.IPortIO;

import org.apache.log4j.Logger;

public class CervelloCommandHandler {
    private static final Logger LOG = Logger.getLogger(CervelloCommandHandler.class);

    // Character to send at the end of each command.
    private static final Character CR = '\r';

    private static final int TIMEOUT_DETECTION = 1000;

    private static final int TIMEOUT_BATCH = 5000;

    private static final String SCRIPT_PATH = "glissando-api ";

    // Regular expression to parse response
    private static final String RESPONSE_REGEX = "([\\s\\S]+?)(?=\\r?\\nRBRcervello> )";

    private static final String PROMPT_STRING = "RBRcervello> ";

    protected IPortIO portIO;

    public CervelloCommandHandler(IPortIO portIO) {
        this.portIO = portIO;
    }

    private String sendCommand(String command, int timeout) {
        if (portIO.isClosed()) {
            return null;
        }
        // Purging before sending keeps stale bytes from matching this command's regex. Purging
        // afterwards leaves nothing over for the next command.
        portIO.purgeReceiver();

        LOG.info("SENT: " + command);
        // Group 1 lazily captures everything up to the first line break that is followed by the
        // prompt, e.g. "42\r\nRBRcervello> " yields "42".
        String response = portIO.sendAndReceiveRegExp(SCRIPT_PATH + command + CR, timeout, RESPONSE_REGEX, 1);
        portIO.purgeReceiver();

        if (response == null) {
            LOG.info("RECEIVED: " + response);
            LOG.error("Null return from portIO");
            // Only a missing reply posts this event. A closed port has already returned null above
            // without one.
            EventManager.async(new CervelloNotConnectedEvent(this, "Null return from the cervello."));
            return null;
        }

        // Cleanup response
        response = response.replace(PROMPT_STRING, "");
        LOG.info("RECEIVED: " + response);
        return response;
    }

    public void disassociateInstrument() {
        setSerialNumberCommand("0");
    }

    public String getSerialNumberCommand() {
        return sendCommand("getSerialNumber", TIMEOUT_DETECTION);
    }

    public void setSerialNumberCommand(String serialNumber) {
        String serial = serialNumber;

        // Null or empty input is sent as "0", the same value disassociateInstrument sends.
        if (StringUtils.isNullOrEmpty(serialNumber)) {
            serial = "0";
        }
        sendCommand("setSerialNumber " + serial, TIMEOUT_DETECTION);
    }

    public String getGPSDbEntry(String rowId) {
        return sendCommand("getGPSDbEntry " + rowId, TIMEOUT_DETECTION);
    }

    public String getGPSDbEntries(String startRowId, String endRowId) {
        // This command uses the longer batch timeout because its reply spans a range of rows, not
        // one entry.
        return sendCommand(String.format("getGPSDbEntries %s %s", startRowId, endRowId), TIMEOUT_BATCH);
    }

    public String getGPSDbEntryRange(String timestamp) {
        return sendCommand("getGPSDbEntryRange " + timestamp, TIMEOUT_DETECTION);
    }

    public String detectionCommand() {
        return sendCommand("echo 'cervello'", TIMEOUT_DETECTION);
    }
}
