/*
 * Sends single-letter and "!"-prefixed commands to an instrument over an IPortIO port and returns
 * the replies as strings or char arrays. Most query commands go through sendAndReceiveRegExpRBR or
 * sendAndReceiveFixedLengthRBR. Each of these first calls checkForWakeup, then does the port
 * exchange, then calls checkResultsForErrorReturns, which turns a null, unknown-command or busy
 * reply into an exception. Setter commands only transmit and read nothing back. Several methods
 * call portIO directly and skip both the wakeup and the error checks. The wakeupfirst and
 * fetchTimeout fields are shared state changed through unsynchronized setters, while most command
 * methods are synchronized on the handler instance.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.ICommandHandler;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommChecksumFailureException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InternalBusCommandSet;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Each command_X method builds a command string, picks a timeout and attempt count, and says how
 * the reply ends: by a regular expression whose group ends in a three-letter tag plus CR LF, or by
 * a fixed byte count.
 */
public class RBRCommandHandler implements ICommandHandler {
    private static final Logger LOG = Logger.getLogger(RBRCommandHandler.class);

    //Generic Timeouts
    protected static final int TIMEOUT_A = 500,
            EXTRA_TIMEOUT = 250;
    //Specific Timeouts
    protected static final int TIMEOUT_FRONTEND = 100,
            TIMEOUT_SHORT = 50,
            TIMEOUT_MEDIUM = 1500,
            TIMEOUT_LONG = 2000,
            TIMEOUT_VERYLONG = 5000;
    /**
     * ASCII acknowledge character, sent to confirm a reply and to request the next block of a
     * multi-block read.
     */
    public static final Character ACK = (char) 6;
    /**
     * ASCII negative-acknowledge character, transmitted as-is by send_NACK_put.
     */
    public static final Character NAK = (char) 21;
    /**
     * Carriage return and line feed, used to end MLM and GPIO commands and matched as the line end
     * in reply patterns.
     */
    public static final Character CR = (char) 13;
    public static final Character LF = (char) 10;

    /**
     * When true, every command sent through the RBR send helpers is preceded by an attempt to wake
     * the logger.
     */
    protected boolean wakeupfirst = false;
    /**
     * Timeout for the F00 fetch commands; setFetchTimeout can only raise it, so it never drops
     * below 5000 ms.
     */
    protected int fetchTimeout = TIMEOUT_VERYLONG;

    protected int msPerByte;

    /**
     * The only channel to the instrument; every method here reads or writes through it.
     */
    protected IPortIO portIO;

    public RBRCommandHandler(IPortIO portIO) {
        this.portIO = portIO;
    }

    /**
     * For the command "A" itself, this only purges the receiver. command_A routes back through
     * sendAndReceiveRegExpRBR and this method, so sending another A here would recurse without
     * end. An empty command does nothing. Any other command triggers command_A with 3 attempts and
     * a 100 ms pause, and exceptions from that wakeup propagate to the caller.
     */
    public void checkForWakeup(String command) throws InstrCommIOException, InstrCommNullReturnException, InstrCommNoAnswerException, InstrCommUnknownCommandException, InstrCommBusyException {
        if (wakeupfirst) {
            if (command.equals("A")) {
                portIO.purgeReceiver();
                LOG.warn("Clearing buffer");
            } else if (command.length() > 0) {
                try {
                    LOG.warn("Trying to wakeup logger first!");
                    command_A(3);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            }
        }
    }

    /**
     * Throws the matching exception when the instrument's reply is missing,
     * reports an unknown command or reports that it is busy.
     */
    public void checkResultsForErrorReturns(String command, String results) throws InstrCommNullReturnException, InstrCommUnknownCommandException, InstrCommBusyException {
        if (results == null) {
            throw new InstrCommNullReturnException("Command " + command + ": null return");
        } else if (results.toLowerCase(Locale.CANADA).contains(" ? unknown command")) {
            throw new InstrCommUnknownCommandException("Command " + command + ": Unknown command");
        } else if (results.toLowerCase(Locale.CANADA).contains("busy")) {
            throw new InstrCommBusyException("Command " + command + ": Instrument busy");
        }
    }

    /**
     * Sends "A" and waits up to 500 ms per attempt for a line starting with "RBR ". This is also
     * the wakeup call used by checkForWakeup.
     */
    public synchronized String command_A(final Integer attempts) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        String strResponse = null;
        strResponse = this.sendAndReceiveRegExpRBR("A", TIMEOUT_A, "(RBR .*)\r\n", attempts);
        return strResponse;
    }

    /**
     * Variant for a port that needs a line ending: a lone CR is sent first to rouse the device.
     */
    public synchronized String command_A_MLM(final Integer attempts) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        String strResponse = null;
        String command = String.valueOf(CR);
        this.portIO.transmit(command);
        try {
            Thread.sleep(TIMEOUT_A);
        } catch (InterruptedException e) {
        }

        // Discards whatever the lone CR produced, so the following regex match sees only the reply
        // to "A"+CR.
        this.portIO.purgeReceiver();

        try {
            Thread.sleep(TIMEOUT_SHORT);
        } catch (InterruptedException e) {
        }

        // "A"+CR is not equal to "A", so when wakeupfirst is set, checkForWakeup sends a plain A
        // before this command.
        strResponse = this.sendAndReceiveRegExpRBR("A" + CR, TIMEOUT_A, "(RBR .*)\r\n", attempts);
        return strResponse;
    }

    public synchronized String command_B() throws InstrCommException {
        // Expects exactly 12 characters before the CTD tag, with two attempts of up to 2000 ms
        // each.
        return this.sendAndReceiveRegExpRBR("B", TIMEOUT_LONG, "(.{12}CTD\r\n)", 2);
    }

    public synchronized String command_C() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("C", TIMEOUT_MEDIUM, "(.{6}CSP\r\n)", 2);
    }

    public synchronized String command_D() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("D", TIMEOUT_MEDIUM, "(.{12}CST\r\n)", 2);
    }

    public synchronized String command_E() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("E", TIMEOUT_MEDIUM, "(.{12}CET\r\n)", 2);
    }

    public synchronized String command_F00_engineering() throws InstrCommException, InstrNotCalibratedException {
        // The pattern accepts either a TIM...FET reading or the not-calibrated text, so an
        // uncalibrated unit returns promptly instead of timing out.
        String value = this.sendAndReceiveRegExpRBR("F00", fetchTimeout, "(TIM .* FET| Not calibrated FET)\r\n", 2);
        //An uncalibrated instrument answers with this text instead of a reading
        if (value.equalsIgnoreCase(" Not calibrated FET")) {
            throw new InstrNotCalibratedException();
        }
        return value;
    }

    public synchronized char[] command_F00_raw(final Integer numchannels) throws InstrCommException {
        // Reply length is a 13-byte fixed part plus 3 bytes per channel; for example, 4 channels
        // gives 13 + 12 = 25 bytes, read in one attempt.
        final Integer numbytes = 13 + numchannels * 3;
        String results = this.sendAndReceiveFixedLengthRBR("F00", fetchTimeout, numbytes, 1);
        return results.toCharArray();
    }

    public synchronized String command_G() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("G", TIMEOUT_MEDIUM, "(.{8}CDP\r\n)", 2);
    }


    public synchronized char[] command_I(final String start,
                                         final String end,
                                         final Integer numBytes,
                                         final Integer timeout) throws InstrCommException {
        char[] resultArray = null;
        // Calls the port directly, so no wakeup or error-reply checks apply; the end argument
        // precedes the start argument in the command.
        String results = this.portIO.sendAndReceiveFixedLength("I" + end + start, timeout, numBytes, 2);
        resultArray = results.toCharArray();
        return resultArray;
    }

    /**
     * Get calibration parameters
     */
    public synchronized String command_I0(final String arg) throws InstrCommException {
        // The argument is echoed after the CAP tag in the expected reply; for example, arg "3"
        // sends "!03" and waits for 8 characters followed by "CAP3\r\n". The argument is inserted
        // into the pattern unescaped.
        return this.sendAndReceiveRegExpRBR("!0" + arg, TIMEOUT_LONG, "(.{8}CAP" + arg + "\r\n)", 2);

    }

    public synchronized String[] command_I0_ALL(final String arg) throws InstrCommException {

        String[] resultsArray = null;
        // The argument is sent as the whole command, with no "!0" prefix, and every CR LF
        // terminated line is collected within 4000 ms; this bypasses the wakeup and error checks.
        resultsArray = this.portIO.sendAndReceiveRegExps(arg, 2 * TIMEOUT_LONG, "(.*)\r\n", 1);
        return resultsArray;
    }

    public synchronized void command_I1(final String arg) throws InstrCommIOException {
        // Fire-and-forget setters like this one only transmit; no reply is read, so nothing
        // confirms that the instrument accepted the value.
        this.portIO.transmit("!1" + arg);
    }

    public synchronized String command_I2() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!2", 2 * TIMEOUT_MEDIUM, "(.{8}STC\r\n)", 2);
    }

    public synchronized void command_I3(final String arg) throws InstrCommIOException {
        // Waits only 100 ms for a "Busy" reply. A null or empty match means the front end is free,
        // and any match throws.
        final String result = this.portIO.sendAndReceiveRegExp("!3" + arg, TIMEOUT_FRONTEND, "(Busy)", 1);
        if (result != null && !result.isEmpty()) {
            throw new InstrCommIOException("Unable to open Front end comms: Instrument busy");
        }
    }

    public synchronized void command_I4(final String freq) throws InstrCommException {
        this.portIO.transmit("!4" + freq);
    }

    public synchronized String command_I5() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!5", TIMEOUT_MEDIUM, "(.{2}RAT\r\n)", 2);
    }

    public synchronized void command_I6(String lenWaveBurst, String samPeriod) throws InstrCommException {
        this.portIO.transmit("!6" + lenWaveBurst + samPeriod);
    }

    public synchronized String command_I7() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!7", TIMEOUT_MEDIUM, "(.{10}WAV\r\n)", 2);
    }


    public synchronized void command_I9() throws InstrCommIOException {
        this.portIO.transmit("!9");
    }

    public synchronized void command_IA(String THparm) throws InstrCommIOException {
        this.portIO.transmit("!A" + THparm);
    }

    public synchronized void command_IB(String BaudRate) throws InstrCommIOException {
        this.portIO.transmit("!B" + BaudRate);
    }

    public synchronized String command_ID() throws InstrCommException {
        // Allows three medium timeouts, 4500 ms per attempt, for the BAT reply.
        return this.sendAndReceiveRegExpRBR("!D", 3 * TIMEOUT_MEDIUM, "(.{2}BAT\r\n)", 2);
    }

    public synchronized void command_IE(String newBaudRate) throws InstrCommException {
        // The new rate string is transmitted as-is; the port's own rate is not changed here.
        this.portIO.transmit("!E" + newBaudRate);
        //Give the instrument time to settle before the next command
        try {
            // An interrupt cuts the pause short and is printed, not rethrown, so the caller
            // carries on.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void command_IH(String newhysteresisSampleRate) throws InstrCommException {
        this.portIO.transmit("!H" + newhysteresisSampleRate);
    }

    public synchronized void command_IK(String sp) throws InstrCommException {
        this.portIO.transmit("!K" + sp);
    }

    public synchronized String command_IL() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!L", TIMEOUT_MEDIUM, "(.{16}THR\r\n)", 2);
    }

    public synchronized String command_IM() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!M", 2 * TIMEOUT_MEDIUM, "(.{2}BAU\r\n)", 2);
    }

    public synchronized String command_IO() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!O", 3 * TIMEOUT_MEDIUM, "(.{4}HYS\r\n)", 2);
    }

    public synchronized String command_IP() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!P", 3 * TIMEOUT_MEDIUM, "(.{6}PSP\r\n)", 2);
    }

    public synchronized void command_IR() throws InstrCommIOException {
        this.portIO.transmit("!R");
    }

    public synchronized void command_IS() throws InstrCommIOException {
        this.portIO.transmit("!S");
    }

    public synchronized String command_IW() throws InstrCommNullReturnException, InstrCommNoAnswerException, InstrCommUnknownCommandException, InstrCommBusyException, InstrCommIOException {
        return this.sendAndReceiveRegExpRBR("!W", 3 * TIMEOUT_MEDIUM, "(.{4}WIN\r\n)", 2);
    }

    public synchronized void command_IX03(final String channel) throws InstrCommException {
        String command = "!X03";
        command += channel;
        this.portIO.transmit(command);
    }

    public synchronized String[] command_IX04(final String channel) throws InstrCommException {
        return this.portIO.sendAndReceiveRegExps("!X04" + channel, TIMEOUT_MEDIUM, "(.*)\r\n", 1);
    }

    public synchronized void command_IY(final String height) throws InstrCommException {
        this.portIO.transmit("!Y" + height);
    }

    public synchronized String command_IZ() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("!Z", TIMEOUT_LONG, "(.{16}LHT\r\n)", 2);
    }

    public synchronized void command_J(final String date) throws InstrCommIOException {
        this.portIO.transmit("J" + date);
    }

    public synchronized void command_K(final String samplingperiod) throws InstrCommIOException {
        this.portIO.transmit("K" + samplingperiod);
    }

    public synchronized void command_L(final String date) throws InstrCommIOException {
        this.portIO.transmit("L" + date);
    }

    public synchronized void command_M(final String date) throws InstrCommIOException {
        this.portIO.transmit("M" + date);
    }

    public synchronized void command_N() throws InstrCommIOException {
        // Sends "!U01N" first, waits for the transmitter to empty, pauses 200 ms, then sends "N"
        // on its own.
        this.portIO.transmit("!U01N");
        try {
            this.portIO.drainTransmitter();
            Thread.sleep(TIMEOUT_FRONTEND * 2);
        } catch (InterruptedException e) {
        }
        // Sent even if the pause above was interrupted.
        this.portIO.transmit("N");
    }

    public synchronized String command_P() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("P", TIMEOUT_MEDIUM, "(Logger started in mode .*\r\n)", 2);
    }

    /**
     * Getting readings buffer.
     */
    public synchronized String command_R(final String arg) throws InstrCommException {
        // The 7-byte header carries the payload length as two hex characters at positions 5 and 6;
        // for example, "1A" gives 26 payload bytes.
        String rtnstr = this.sendAndReceiveFixedLengthRBR("R" + arg, 2 * TIMEOUT_MEDIUM, 7, 2);
        final String str = rtnstr.substring(5, 7);
        final int len = (int) RBRUtilities.hexToInt(str, str.length());
        int u = len / 16;
        StringBuilder sb = new StringBuilder();
        // The loop reads full 16-byte blocks and then any remainder; e.g.
        // len 0x25 (37) reads 16, 16, then 5 bytes. When len is a multiple of 16 no zero-byte
        // pass is made.
        for (int x = 0; x <= u && x * 16 < len; x++) {
            int numBytes = (x == u) ? (len - (x * 16)) : 16;
            // Each ACK asks the instrument for the next block of the payload.
            rtnstr = this.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK + "", 2 * TIMEOUT_MEDIUM, numBytes, 2);
            sb.append(rtnstr);
        }
        // The checksum covers exactly the first len characters of the gathered payload.
        if (!RBRUtilities.checksum_check_A5(sb.toString().substring(0, len))) {
            LOG.error("**CMD R Checksum failed " + arg);
            LOG.error("should handle this more gracefully");
            if (System.getProperty("os.name").equals("Linux")) {
                //On Linux the data is returned despite the failed checksum
                LOG.error("awful problem on linux, please sam fixme!");
                return sb.toString();
            } else {
                return null;
            }
        } else {
            // ACK is sent only after a good checksum, confirming receipt to the instrument.
            this.send_ACK_OK_put();
            return sb.toString();
        }
    }

    /**
     * Getting readings buffer.
     */
    public synchronized char[] command_R_CharArray(final String arg) throws InstrCommException {

        //read back the header with length byte and then proceed to block read the rest
        final String tableString = this.sendAndReceiveFixedLengthRBR("R" + arg, 2 * TIMEOUT_LONG, 7, 2);
        char[] table = null;
        if (tableString == null) {
            throw new InstrCommException("R" + arg + " returns NULL length.");
        } else {
            table = tableString.toCharArray();

            LOG.debug("R" + arg + " received: " + new String(table));
            if (table != null) {
                //get the length byte and convert it to an "int"
                final int len = Character.getNumericValue(table[5]) << 4
                        | Character.getNumericValue(table[6]);
                // The pending header is acknowledged before throwing, and no payload blocks are
                // requested.
                if (len <= 0) {
                    this.send_ACK_OK_put();
                    LOG.debug("R" + arg + " returns NULL length. R" + arg + " not supported?! RX:" + new String(table));
                    throw new InstrCommNullReturnException("R" + arg + " returns NULL length. R" + arg + " not supported?! RX:" + new String(table));
                }
                int u = len / 16;
                // The header is dropped, and the array is reused to hold only the payload.
                table = new char[len];
                //Loop through a block resp from the instrument and append data to table buffer.
                for (int x = 0; x <= u; x++) {
                    // Skips the empty last pass when len is a multiple of 16; for example, len 32
                    // gives u = 2, and at x = 2 the remainder is 0.
                    if ((len - (x * 16)) != 0) {
                        char[] part;
                        int numBytes = (x == u) ? (len - (x * 16)) : 16;
                        part = this.sendAndReceiveFixedLengthRBR(RBRCommandHandler.ACK + "", 2 * TIMEOUT_MEDIUM, numBytes, 2).toCharArray();
                        for (int y = 0; y < part.length; y++) {
                            // Block x lands at offset x*16, so blocks fill the table in request
                            // order.
                            table[y + (x * 16)] = part[y];
                        }
                    }
                }

                // The ACK is sent before the checksum test, so the instrument is acknowledged even
                // when the checksum exception follows.
                this.send_ACK_OK_put();
                if (!RBRUtilities.checksum_check(table)) {
                    throw new InstrCommChecksumFailureException("Checksum Error during R command R" + arg);
                }
            }
        }
        return table;
    }

    public synchronized String command_S(final String itemNo, final String len) throws InstrCommException {
        // Item number and length are joined into one command, and the reply is a single byte.
        return this.sendAndReceiveFixedLengthRBR("S" + itemNo + len, 2 * TIMEOUT_MEDIUM, 1, 2);
    }

    public synchronized String command_T() throws InstrCommException {
        // Stale bytes are purged first so the status pattern cannot match leftover input.
        portIO.purgeReceiver();
        return this.sendAndReceiveRegExpRBR("T", TIMEOUT_MEDIUM, "(Logger status .*\r\n)", 2);
    }

    public synchronized String command_U(final String Byte_Count, final String channel, int receiveBytes) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        LOG.debug("command_U: U" + channel + Byte_Count);
        // The channel is placed before the byte count in the command, the reverse of the parameter
        // order, and the caller chooses the reply length.
        return this.sendAndReceiveFixedLengthRBR("U" + channel + Byte_Count, TIMEOUT_LONG, receiveBytes, 2);
    }

    public synchronized String command_V(final String his_index, final String channel) throws InstrCommException {
        //Drain anything left in the receive buffer
        String temp = " ";
        // Reads one byte at a time with a 500 ms timeout until a read returns null, so each call
        // spends at least 500 ms draining before V is sent.
        while (temp != null) {
            temp = portIO.readFixedLength(1, 500, true);
            if (temp != null) {
                LOG.trace("Pulled out  ....   " + temp);
            } else {
                LOG.trace("buffer empty ");
            }
        }
        // The reply is a fixed 9 bytes, with up to 4500 ms per attempt.
        return this.sendAndReceiveFixedLengthRBR("V" + his_index + channel, 3 * TIMEOUT_MEDIUM, 9, 2);
    }

    public synchronized void command_W(final String BurstPeriod) throws InstrCommIOException {
        this.portIO.transmit("W" + BurstPeriod);
    }

    public synchronized String command_X() throws InstrCommException {
        return this.sendAndReceiveRegExpRBR("X", TIMEOUT_MEDIUM, "(.{4}BST\r\n)", 2);
    }

    public synchronized String genericCommand(final byte[] byteArray, final int trials, final int timeout, final int numRecBytes) throws InstrCommException {
        // The parameter order (trials, then timeout) differs from the helper's order (timeout,
        // then attempts), so the arguments are reordered here.
        return this.sendAndReceiveFixedLengthRBR(byteArray, timeout, numRecBytes, trials);
    }

    /**
     * Sends the given characters as bytes and reads a fixed-length reply.
     */
    public synchronized String genericCommand(final char[] charArray, final int trials, final int timeout, final int numRecBytes) throws InstrCommException {
        byte[] byteArray = new byte[charArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            // The cast keeps the low 8 bits of each char, so chars 0 to 255 round-trip through the
            // ISO-8859-1 decoding in the helper; a char above 255 loses its high bits.
            byteArray[i] = (byte) charArray[i];
        }
        return this.sendAndReceiveFixedLengthRBR(byteArray, timeout, numRecBytes, trials);

    }

    /**
     * Sends the given command and reads a reply matching the regular expression.
     */
    public synchronized String genericCommand(String command, int trials, int timeout, String regexp) {
        // Goes straight to the port: no wakeup, no error-reply checks and no checked exceptions,
        // and a null reply is returned as null.
        return portIO.sendAndReceiveRegExp(command, timeout, regexp, trials);
    }

    /**
     * Get the last line of a multi-line string, terminated with \r\n
     *
     * @param rawstring
     * @return
     */
    public final String getLastLine(String rawstring) {
        // Splits on CR and LF separately and drops trailing empty strings; for example,
        // "a\r\nb\r\n" splits to ["a", "", "b"], and the method returns "b\r\n". Text with no
        // inner line break, such as "x\r\n", splits to one element and comes back unchanged.
        final String[] multiplelines = rawstring.split("[\r\n]");
        if (multiplelines.length > 1) {
            return multiplelines[multiplelines.length - 1] + "\r\n";
        }
        return rawstring;
    }


    public boolean getWakeupFirst() {
        return wakeupfirst;
    }


    /**
     * Send command to for feedback on the internal bus for a specific module
     *
     * @return - String from instrument
     */
    public String internalBusCommand_SendModuleInfo(Integer moduleAddr) {

        // The frame is three bytes: bus header, module address truncated to a byte, and the
        // send-info code. The reply must be 18 bytes within 100 ms, in a single attempt.
        byte[] cmndString = {InternalBusCommandSet.HEADER.getByteVal(), moduleAddr.byteValue(), InternalBusCommandSet.CMND_SEND_INFO.getByteVal()};
        String response = null;
        try {
            response = sendAndReceiveFixedLengthRBR(cmndString, 100, 18, 1);
            return response;
        } catch (InstrCommException e) {
            // Any communication failure, including a null reply, is reported as a null return
            // value instead of an exception.
            return null;
        }

    }

    /**
     * This method is not synchronized, unlike the command methods, and uses its own ASCII
     * "P<nn>=<0|1>" CR LF format.
     */
    public void ms310GPIOControl(String gpio, boolean enable) throws InstrCommException {
        this.portIO.purgeReceiver();
        // Left-pads the pin number to two digits; for example, "5" with enable true becomes
        // "P05=1\r\n".
        while (gpio.length() < 2) {
            gpio = "0" + gpio;
        }

        String command = "P" + gpio + "=" + (enable ? "1" : "0") + CR + LF;
        // Waits 2000 ms for one CR LF terminated line, in a single attempt.
        String response = this.portIO.sendAndReceiveRegExp(command, 2000, "(.*)\r\n", 1);
        if (response == null) {
            throw new InstrCommException("No response from pump control");
        }
        if (response.contains("Syntax Error")) {
            throw new InstrCommUnknownCommandException("Command " + command + " is not formatted correctly");
        }
    }


    public synchronized String send_ACK_OK_get() throws InstrCommException {
        // Sends ACK and expects a 16-byte block in reply, in one attempt.
        return this.sendAndReceiveFixedLengthRBR(ACK.toString(), 2 * TIMEOUT_MEDIUM, 16, 1);
    }

    public synchronized void send_ACK_OK_put() throws InstrCommIOException {
        this.portIO.transmit(ACK.toString());
    }

    public synchronized String send_ACK_OK_singlecharacter() throws InstrCommException {
        // Same exchange as above, but the reply is a single byte.
        return this.sendAndReceiveFixedLengthRBR(ACK.toString(), 2 * TIMEOUT_MEDIUM, 1, 1);
    }

    public synchronized void send_NACK_put() throws InstrCommIOException {
        this.portIO.transmit(NAK.toString());
    }

    public String sendAndReceiveFixedLengthRBR(final byte[] command,
                                               final Integer timeout,
                                               final Integer numberOfBytes,
                                               final Integer numberOfAttempts) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        // ISO-8859-1 maps each byte 0 to 255 to the char with the same value, so raw bytes reach
        // the String-based sender unaltered.
        return this.sendAndReceiveFixedLengthRBR(new String(command, StandardCharsets.ISO_8859_1), timeout,
                numberOfBytes, numberOfAttempts);
    }

    public String sendAndReceiveFixedLengthRBR(final String command,
                                               final Integer timeout,
                                               final Integer numberOfBytes,
                                               final Integer numberOfAttempts) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        // Wakeup runs before the exchange and error checks run after it, so a busy or unknown
        // reply surfaces as an exception and never as data.
        this.checkForWakeup(command);
        final String results = this.portIO.sendAndReceiveFixedLength(command, timeout, numberOfBytes,
                numberOfAttempts);
        this.checkResultsForErrorReturns(command, results);
        return results;
    }

    public String sendAndReceiveRegExpRBR(final String command, final Integer timeout, final String regexp,
                                          final Integer numberOfAttempts) throws InstrCommIOException,
            InstrCommNullReturnException, InstrCommNoAnswerException,
            InstrCommUnknownCommandException, InstrCommBusyException {
        this.checkForWakeup(command);
        // Same sequence as the fixed-length sender, but the reply ends where the pattern matches
        // instead of after a byte count.
        final String results = this.portIO.sendAndReceiveRegExp(command, timeout, regexp, numberOfAttempts);
        this.checkResultsForErrorReturns(command, results);
        return results;
    }

    public void setFetchTimeout(Integer timeout) {
        // Only a larger value is accepted, so the fetch timeout can grow but not shrink; for
        // example, setting 3000 leaves it at 5000.
        if (timeout > fetchTimeout)
            fetchTimeout = timeout;
    }

    public void setWakeupFirst(Boolean wakeupfirst_) {
        // Unboxing the Boolean means a null argument throws NullPointerException.
        wakeupfirst = wakeupfirst_;
    }

}
