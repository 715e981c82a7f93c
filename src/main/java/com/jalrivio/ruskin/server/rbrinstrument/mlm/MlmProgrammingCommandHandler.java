/*
 * Drives an SSM's programming interface over a port by sending text commands and checking the
 * replies for expected substrings. Most command methods go through sendAndRecieveCommandResponse,
 * which retries the exchange, turns empty or unknown-command replies into exceptions, and for some
 * commands first calls unlock. A single ssmUnlocked flag mirrors the device's programming lock:
 * unlock and lock set it from the replies, while eeReset and reset clear it. Every public method
 * is synchronized on the handler, so exchanges on the shared port do not interleave, and unlock
 * can be re-entered from inside the retry loop.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class MlmProgrammingCommandHandler extends RBRCommandHandler {
    /**
     * Local record of whether the last lock or unlock reply showed the device unlocked; it starts
     * false, so the first command that needs the lock off always sends the unlock request.
     */
    private boolean ssmUnlocked = false;
    private static final Logger LOG = Logger.getLogger(MlmProgrammingCommandHandler.class);

    /**
     * Pattern for one reply line ending in CR LF; sendAndReceiveRegExp is given group index 1 with
     * it.
     */
    private static final String RECIEVE_EXPRESSION = "(.*)\r\n";
    /**
     * Three 0x01 bytes decoded as ISO-8859-1, so each byte becomes exactly one char; this string
     * is sent with no CR appended.
     */
    private static final String COMMAND_MODE_COMMAND = new String(new byte[]{0x01, 0x01, 0x01}, StandardCharsets.ISO_8859_1);
    private static final String COMMAND_MODE_RESPONSE = "command mode";

    private static final String DATE_SET_COMMAND = "t %s";

    private static final String EE_RESET_COMMAND = "EE RESET";

    private static final String EE_RESET_RESPONSE = "resetting all eeprom";



    private static final String HARDWARE_ID_COMMAND = "#hwid %d";
    private static final String HARDWARE_ID_RESPONSE = "hw id";

    private static final String INFO_COMMAND = "info";
    private static final String INFO_RESPONSE = "SSM-1000";

    private static final String LOCK_COMMAND = "#RBR";
    private static final String LOCK_RESPONSE = "now locked";

    private static final String MEMORY_TEST_COMMAND = "mem t";
    private static final String MEMORY_TEST_RESPONSE = "fram test successful";

    private static final String RESET_COMMAND = ".reset";

    private static final String SERIAL_COMMAND = "#ser %s";
    private static final String SERIAL_RESPONSE = "serial number";


    private static final String UNLOCK_RESPONSE = "unlocked";

    // voltage
    private static final String VOLTAGE_COMMAND = "bv";
    private static final String VOLTAGE_REPSONSE = "battery voltage";


    private static final String ZTO_COMMAND = "EE ZTO";
    private static final String ZTO_RESPONSE = "sleep timeout (10ms) ZTO:";

    protected static final String UNKNOWN_COMMAND = "unknown command";

    //******Command Methods**********

    public MlmProgrammingCommandHandler(IPortIO portIO) {
        super(portIO);
    }

    public synchronized void eeReset() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        sendAndRecieveCommandResponse(EE_RESET_COMMAND + CR, EE_RESET_RESPONSE, 2000, false);
        // Cleared after the reset so the next command that needs the lock off sends the unlock
        // request again instead of trusting the old state.
        this.ssmUnlocked = false;
    }

    public synchronized void enterCommandModeHEM() {
        wakeup();
        // Sent without waiting for or checking any reply, unlike enterCommandModeSSM.
        portIO.transmit("aaa"+CR);
    }

    // the command mode command is made of non-printing CTRL+A characters, so log a readable form instead
    private String getAsciiSafeCommand(String command) {
        if (command.contains(COMMAND_MODE_COMMAND)) {
            return "CTRL+A CTRL+A CTRL+A";
        } else {
            return command.trim();
        }
    }

    public synchronized void enterCommandModeSSM() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        this.wakeup();
        sendAndRecieveCommandResponse(COMMAND_MODE_COMMAND, COMMAND_MODE_RESPONSE, 2000, false);
    }

    public synchronized String getInfo() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        return sendAndRecieveCommandResponse(INFO_COMMAND + CR, INFO_RESPONSE, 1500, true);
    }

    public synchronized String getMemoryTestResults() {
        // Only reads; call performMemoryTest first, then this waits on the port for text matching
        // the success message, with a 2000 timeout.
        return this.portIO.readRegExp(MEMORY_TEST_RESPONSE, 2000);
    }

    //Does a self test on the runtime memory.
    //  return response: nothing
    public synchronized void performMemoryTest() {
        LOG.info("TX: " + MEMORY_TEST_COMMAND);
        portIO.transmit(MEMORY_TEST_COMMAND + CR);
    }

    public synchronized String getVoltage() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        return sendAndRecieveCommandResponse(VOLTAGE_COMMAND + CR, VOLTAGE_REPSONSE, 1500, false);
    }

    public synchronized double getZToSeconds() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String response = sendAndRecieveCommandResponse(ZTO_COMMAND + CR, ZTO_RESPONSE, 1500, false);

        // Example: the reply 'sleep timeout (10ms) ZTO: 250' leaves ' 250' once the prefix is
        // removed; parseDouble ignores the surrounding whitespace, giving 250 ten-millisecond
        // units, and 250 / 100 = 2.5 seconds.
        return (Double.parseDouble(response.replace(ZTO_RESPONSE, "")) / 100.0);
    }

    // lock the ssm from programming
    public synchronized boolean lock() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if (!ssmUnlocked) {
            return true;// Already locked
        }

        // unlock sends the same #RBR command, so the reply text decides which state the device
        // reports.
        String response = sendAndRecieveCommandResponse(LOCK_COMMAND + CR, LOCK_RESPONSE, 1500, false);

        // If the reply lacks 'now locked' the flag stays true, false is returned, and a later lock
        // call will send the command again.
        ssmUnlocked = !response.contains(LOCK_RESPONSE);
        return !ssmUnlocked;
    }

    //issues a soft-reset to the SSM
    public synchronized void reset() {
        LOG.info("TX: " + RESET_COMMAND);
        portIO.transmit(RESET_COMMAND + CR);
        this.ssmUnlocked = false;
    }

    private synchronized String sendAndRecieveCommandResponse(String command, String expectedResponse, int timeout, boolean requiresLockOff) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String retVal = null;

        LOG.info(getAsciiSafeCommand(command));

        long commandStart = System.currentTimeMillis();
        int attempt = 0;
        // The check uses >, so up to 11 exchanges (attempt 0 through 10) run before the loop gives
        // up.
        final int LIMIT = 10;

        while (retVal == null || retVal.isEmpty() || !retVal.contains(expectedResponse)) {

            if (attempt > LIMIT) {
                break;
            }

            // unlock runs its own exchange through this method with requiresLockOff false, so it
            // cannot recurse further; a failed unlock still uses up an attempt and leaves retVal
            // as it was, so eleven failed unlocks with no earlier reply end in
            // InstrCommNullReturnException.
            if (requiresLockOff && !unlock()) {
                attempt++;
                continue;
            }

            // The same timeout and pattern are passed on every attempt.
            retVal = portIO.sendAndReceiveRegExp(command, timeout, RECIEVE_EXPRESSION, 1);

            if (retVal.contains(UNKNOWN_COMMAND) && command.equals(COMMAND_MODE_COMMAND)) {
                // an unknown command reply to the command mode command is treated as entering command mode
                return COMMAND_MODE_RESPONSE;
            }

            attempt++;
        }


        // After the loop, a non-empty reply is returned even if it never contained
        // expectedResponse, unless it is exactly the unknown-command text.
        if (retVal == null || retVal.isEmpty()) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the '" + getAsciiSafeCommand(command) + "' command");
        } else if (retVal.equals(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException(String.format("Command %s received an UNKNOWN COMMAND response.", command));
        }

        LOG.info(retVal);
        // Logs how many attempts were counted and how many milliseconds the whole exchange took.
        LOG.info(String.format("%nDEBUG - Command: %s%nAttempt #: %d%nTime: %d", getAsciiSafeCommand(command), attempt, (System.currentTimeMillis()-commandStart)));
        return retVal;
    }

    //set the date
    public synchronized String setDate(long dateInMillis) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String date = TimeUtils.formatInstantForAsciiDataWriterTimestamp(dateInMillis);

        // The formatted timestamp follows 't ', and each attempt uses a timeout of 50.
        return sendAndRecieveCommandResponse(String.format(DATE_SET_COMMAND, date) + CR, RECIEVE_EXPRESSION, 50, false);
    }

    public synchronized String setHardwareId(int hardwareID) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String comm = String.format(HARDWARE_ID_COMMAND, hardwareID);
        // Passing true makes the exchange unlock the device first whenever ssmUnlocked is false.
        return sendAndRecieveCommandResponse(comm + CR, HARDWARE_ID_RESPONSE, 1500, true);
    }

    //sets the serial ID. eg String serialID = "199";
    public synchronized String setSerialID(String serialID) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        String comm = String.format(SERIAL_COMMAND, serialID);
        return sendAndRecieveCommandResponse(comm + CR, SERIAL_RESPONSE, 1500, true);
    }

    //unlock the ssm from programming
    public synchronized boolean unlock() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if (ssmUnlocked) {
            return true;// Already unlocked
        }

        String retVal = sendAndRecieveCommandResponse(LOCK_COMMAND + CR, UNLOCK_RESPONSE, 1500, false);
        // Any exception from the exchange propagates and leaves ssmUnlocked unchanged.
        this.ssmUnlocked = retVal.contains(UNLOCK_RESPONSE);
        return ssmUnlocked;
    }

    // Wakes up the runtime code by sending a bare carriage return.
    public synchronized boolean wakeup() {

        portIO.transmit("" + CR);
        return true;
    }

}
