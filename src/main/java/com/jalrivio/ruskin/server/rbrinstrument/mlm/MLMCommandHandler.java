/*
 * Drives a serially attached unit through short text commands, each public method building one
 * command line and reading back its reply. Most of them go through sendAndReceiveRegExp, which
 * appends CR, hands a timeout, a reply pattern and an attempt count to the port, and turns an
 * empty reply or one containing "unknown command" into an exception. Getter overloads parse the
 * captured reply into ints, booleans (1 means true), seconds or string arrays, while setter
 * overloads range-check or clamp their arguments before formatting them. Several main-unit
 * commands and the dot-prefixed commands sent by the command_MLM_SSM_ methods first need an unlock
 * exchange. The result of that exchange is cached in HEM_UNLOCKED and SSM_UNLOCKED until a reset,
 * an X K or a granted X clears it. Many methods are synchronized on the handler, so a synchronized
 * command and its reply finish before another synchronized one starts.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Extends RBRCommandHandler, from which the portIO channel and the CR terminator used throughout
 * are inherited.
 */
public class MLMCommandHandler extends RBRCommandHandler {
    private static final Logger LOG = Logger.getLogger(MLMCommandHandler.class);

    /**
     * Time budgets in milliseconds. TIMEOUT_POLL bounds the silence between PNOW data lines,
     * TIMEOUT_DISCOVERY each DISC line wait and the EE HWF reply, and TIMEOUT_CONNECTION each X
     * attempt.
     */
    protected static final int TIMEOUT_POLL = 40000;            //40 seconds
    protected static final int TIMEOUT_DISCOVERY = 45000;            //45 seconds
    protected static final int TIMEOUT_CONNECTION = 6000;            //6 seconds
    /**
     * Matched as a substring of the reply, not as a whole line, so any reply that includes these
     * words counts as rejected.
     */
    protected static final String UNKNOWN_COMMAND = "unknown command";

    /**
     * Cached result of unlockSSMCommands; while it is true the ".#RBR" exchange is skipped. It is
     * cleared by a granted command_MLM_X, command_MLM_XK, command_MLM_SSM_EE_RESET and
     * command_MLM_SSM_RESET.
     */
    private boolean SSM_UNLOCKED = false;
    /**
     * Last state sent with ".EE DEN". It starts false, so a request to disable before any enable
     * sends nothing, and command_MLM_X resets it to false on each granted channel.
     */
    private boolean SSM_DIAGNOSTICS_ENABLED = false;

    /**
     * Same role as SSM_UNLOCKED for the "#RBR" exchange in unlockCommands; cleared by
     * command_MLM_EE_RESET and command_MLM_RESET.
     */
    private boolean HEM_UNLOCKED = false;
    /**
     * Last state sent with "EE DEN"; only command_MLM_DEN reads or writes it.
     */
    private boolean HEM_DIAGNOSTICS_ENABLED = false;

    /**
     * Passes the port to the superclass and sets nothing else up. Both unlock flags start false,
     * so the first command that needs unlocking sends the unlock string.
     */
    public MLMCommandHandler(IPortIO portIO) throws IOException {
        super(portIO);
    }

    /**
     * Shared request path for most commands. Callers treat the returned string as the text
     * captured by the pattern's group; several parse it straight into an int.
     */
    private String sendAndReceiveRegExp(final String command, final int timeout, final String receiveString, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        LOG.info(command);
        String response = portIO.sendAndReceiveRegExp(command + CR, timeout, receiveString, attempts);
        if (response == null || response.isEmpty()){
            throw new InstrCommNullReturnException("Did not receive anything back in response to the '" + command + "' command");
        }
        LOG.info("    RESPONSE: " + response);

        // Checked after the empty check and after logging, so a rejected reply still appears in
        // the log.
        if (response.contains(UNKNOWN_COMMAND)){
            throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the '" + command + "' command");
        }

        return response;
    }

    /**
     * The capture group includes "RBR ", so the returned text starts with it rather than having it
     * stripped.
     */
    public synchronized String command_MLM_A(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "A";
        return sendAndReceiveRegExp(command, 1500, "(RBR .*)\r\n", attempts);
    }

    /**
     * The text after ": " must be a plain integer, or Integer.parseInt throws
     * NumberFormatException.
     */
    public synchronized int command_MLM_BAUD(final int attempts) throws InstrCommUnknownCommandException, InstrCommNullReturnException {
        final String response = sendAndReceiveRegExp("EE BAUD", 1500, ": (.*)\r\n", attempts);

        return Integer.parseInt(response);
    }

    /**
     * Requires portIO to be a SerialPortIO, since any other port type makes the cast throw
     * ClassCastException. The multiplier comes from BaudUtility for the port's current rate.
     */
    private int getWaitTimeMultiplierFromBuad(){
        return BaudUtility.getResponseTimeMultiplier( ((SerialPortIO) portIO).getBaud() );
    }

    /**
     * Takes the larger of the two values, so a caller can lengthen the wait but never shorten it
     * below what the current rate needs. For example, suggested 1 with a rate-based 3 gives 3.
     */
    private int adjustWaitTimeMultiplierForBuad(final int suggetedMultiplier){
        int multiplierFromBaud = getWaitTimeMultiplierFromBuad();
        return suggetedMultiplier > multiplierFromBaud ? suggetedMultiplier : multiplierFromBaud;
    }

    /**
     * Plain sleep used as a settle delay. An interrupt is logged and swallowed, which ends the
     * wait early without restoring the thread's interrupt status.
     */
    private void waitForBaudChangeToComplete(final long waitTime){
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e2) {
            LOG.error(e2.getMessage() );
        }
    }

    /**
     * Changes the link rate on both ends, in a fixed order. The command goes out at the old rate,
     * the handler sleeps while the unit switches, then the local port switches, and only then is
     * the confirmation read at the new rate.
     */
    public synchronized void command_MLM_BAUD(final int baudrate, final int suggestedWaitTimeMultiplier, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, IOException {

        int multiplier = adjustWaitTimeMultiplierForBuad(suggestedWaitTimeMultiplier);

        final String command = "EE BAUD " + baudrate;

        LOG.info(command);
        // Sent with transmit alone, so no reply is awaited at the old rate; the reply is read only
        // after the local rate changes below.
        portIO.transmit(command + CR);

        final int responseTimeout = 1500;

        // Sleeps 1500 ms times the multiplier before the local port is switched to baudrate; for
        // example, a multiplier of 3 gives 4500 ms.
        waitForBaudChangeToComplete(responseTimeout * multiplier);

        // Set a new buad
        ((SerialPortIO)portIO).setBaud(baudrate);

        // Read whatever is in the return buffer
        final String response = portIO.readRegExp(": (.*)\r\n", responseTimeout);

        // A confirmation containing "unknown command" means the unit refused the rate, and that
        // becomes an exception.
        if(response != null && !response.isEmpty()) {
            if (response.contains(UNKNOWN_COMMAND)) {
                throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'EE BAUD' command");
            }
        } else {
            // With no confirmation, this queries EE BAUD at the new rate with two attempts. The
            // value is discarded, but an empty or rejected reply still throws, so a link that does
            // not answer at the new rate surfaces as an exception.
            command_MLM_BAUD(2);
        }

        // Logs the confirmation, which is null or empty when the fallback query ran.
        LOG.info(response);
    }

    /**
     * Unlocks the main unit first, and a failed unlock is reported as
     * InstrCommNullReturnException. The reply is then read with two attempts and discarded.
     */
    public void command_MLM_BERLEN(String berSize) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        final String command = "EE BERLEN " + berSize;
        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n" , 2);
    }

    /**
     * Sets the same length on both ends before the test. The main-unit BERLEN goes out under the
     * main unlock and the SSM BERLEN under the SSM unlock, and only then is BERTX sent.
     */
    public String command_MLM_BERT(String berSize) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        command_MLM_BERLEN(berSize);

        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        command_MLM_SSM_BERLEN(berSize);
        final String command =  "BERTX ";

        // One attempt with a 300000 ms (five minute) timeout, the longest wait in the class; the
        // text after ": " is returned.
        return sendAndReceiveRegExp(command, 300000, ": (.*)\r\n", 1);
    }


    /**
     * The pattern stops before the trailing "V", so the returned text is only what lies between ":
     * " and that V.
     */
    public synchronized String command_MLM_BV(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "BV";
        return sendAndReceiveRegExp(command, 1500, ": (.*)V\r\n", attempts);
    }


    /**
     * Skips the exchange when the cached HEM_DIAGNOSTICS_ENABLED already equals enable, so a
     * repeated call sends nothing.
     */
    public synchronized void command_MLM_DEN(final boolean enable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {

        if(HEM_DIAGNOSTICS_ENABLED == enable){
            LOG.warn("Diagnostics are already set as specified: " + (enable ? "1" : "0") );
            return;
        }

        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }

        final String command = "EE DEN " + (enable ? "1" : "0");

        // Any reply line is accepted; only an empty or rejected reply fails.
        sendAndReceiveRegExp(command, 1500, "(.*)\r\n" , attempts);

        // Updated only after a reply arrived, so an exception above leaves the cached state
        // unchanged.
        HEM_DIAGNOSTICS_ENABLED = enable;
    }


    /**
     * Runs a discovery scan and collects six-character entries, one per tab-indented line. It
     * stops when a line containing "complete" arrives or a read returns nothing.
     */
    public synchronized String[] command_MLM_DISC(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final ArrayList<String> ssmList = new ArrayList<>();

        final String command =  "DISC";
        // This first tab-indented line only confirms that the scan started and is not added to the
        // result.
        String response = sendAndReceiveRegExp(command, 1500, "\t(.*)\r\n" , attempts);

        final int timeout = TIMEOUT_DISCOVERY;

        String[] channels;

        // Each pass waits up to TIMEOUT_DISCOVERY (45 s) for the next line, so a scan lasts as
        // long as lines keep arriving within that gap.
        while(response != null){
            response = portIO.readRegExp("\t(.*)\r\n" , timeout);

            LOG.info("    RESPONSE: " + response);

            // If we got nothing, stop and return what was found so far
            if(response == null){
                // continue leaves response null, so the while condition fails and the loop ends
                // with the entries gathered so far.
                continue;
            }

            // Six characters is also the length command_MLM_X requires of a channel. Lines of any
            // other length that lack "complete" are skipped.
            if(response.length() == 6){
                ssmList.add(response);
            }else if(response.contains("complete")){
                break;
            }
        }

        // Copies the list in arrival order; a scan that found nothing yields a zero-length array.
        channels = new String[ssmList.size()];

        for(int j = 0; j < channels.length; j++){
            channels[j] = ssmList.get(j);
        }
        return channels;
    }


    /**
     * Waits up to 10 s with one attempt and accepts any reply line.
     */
    public synchronized void command_MLM_EE_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE RESET";
        sendAndReceiveRegExp(command, 10000, "(.*)\r\n" , 1);
        // Cleared so that the next command needing the main unlock resends "#RBR".
        HEM_UNLOCKED = false;
    }


    public synchronized boolean command_MLM_exitPassthrough(final char esc)throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        // The empty strings force string concatenation, since esc + esc alone would add the two
        // char codes as ints. For esc '+' the command is "+++", and the helper appends CR.
        final String command = esc + "" + esc + "" + esc;

        final String response = sendAndReceiveRegExp(command, 500, "(.*)\r\n" , 1);

        // True only when the reply mentions "command mode"; any other non-empty reply gives false.
        return (response.contains("command mode"));
    }


    /**
     * Requires the main unlock and returns the text after ": ".
     */
    public String command_MLM_G(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        final String command = "G";
        return sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    /**
     * Sends 1 or 0 with no unlock; the reply is discarded.
     */
    public void command_MLM_HWF(final boolean enable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        final String command =  "EE HWF " + (enable ? "1" : "0");

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public boolean command_MLM_HWF(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        final String command =  "EE HWF";
        // Waits up to TIMEOUT_DISCOVERY (45 s) instead of the usual 1500 ms.
        final String response = sendAndReceiveRegExp(command, TIMEOUT_DISCOVERY, ": (.*)\r\n", attempts);

        // Only 1 gives true; any other integer gives false, and non-numeric text throws
        // NumberFormatException.
        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    /**
     * Builds three map entries from the single line after "#". For example, "123456, HW rev.B, FW
     * rev.1.2 x" gives serialID "123456", hwVersion "B" and fwVersion "1.2". Fewer than three
     * comma-separated parts, or a second part without its "HW rev." marker, throws
     * ArrayIndexOutOfBoundsException.
     */
    public HashMap<String, String> command_MLM_INFO(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        final String command = "INFO";

        final String response = sendAndReceiveRegExp(command, 1500, "#(.*)\r\n" , attempts);

        final HashMap<String, String> map = new HashMap<>();

        final String[] responses = response.split(", ");
        map.put("serialID", responses[0]);
        final String[] hwVersion = responses[1].split("HW rev.");
        map.put("hwVersion", hwVersion[1]);
        final String temp = responses[2].replace("FW rev.","");
        final String[] fwVersion = temp.split(" ");
        map.put("fwVersion", fwVersion[0] );

        return map;
    }


    /**
     * Returns the text after ": " unchanged.
     */
    public synchronized String command_MLM_LID(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "LID";

        return sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    /**
     * Sends 1 or 0; the reply is discarded once received.
     */
    public synchronized void command_MLM_LIDEN(final boolean loggerIdRetrievalEnable, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE LIDEN " + (loggerIdRetrievalEnable ? "1" : "0");

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    /**
     * Uses the same 1-means-true parse as the other boolean getters, and non-numeric replies throw
     * NumberFormatException.
     */
    public synchronized boolean command_MLM_LIDEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE LIDEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized String command_MLM_LIDG(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "LID G";

        return sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    /**
     * The reply is read but not returned; only its arrival and content checks matter.
     */
    public synchronized void command_MLM_LIDR(final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "LID R";

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    /**
     * Converts seconds to hundredths. The cast truncates channelTimeout*1000 to whole
     * milliseconds, and integer division by 10 then drops the last digit, so 1.5 gives 150 and
     * 0.257 gives 25. The accepted range is 25 to 65535, which is 0.25 s to 655.35 s.
     */
    public synchronized void command_MLM_MDOCDUR(final double channelTimeout, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final int channelTimeoutTensOfMs = (int)(channelTimeout * 1000.0) / 10;
        if(channelTimeoutTensOfMs > 65535){
            throw  new RBRIllegalArgumentException("channelTimeout " + channelTimeout + " is bigger than 655.350s");
        }
        if(channelTimeoutTensOfMs < 25){
            throw  new RBRIllegalArgumentException("channelTimeout " + channelTimeout + " is less than 0.250s");
        }

        final String command = "EE MDOCDUR " + channelTimeoutTensOfMs;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    /**
     * Reverse of the setter: the reply is in tens of milliseconds, so "150" gives 150*10/1000 =
     * 1.5 s.
     */
    public synchronized double command_MLM_MDOCDUR(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String response = sendAndReceiveRegExp("EE MDOCDUR" + CR, 1500, ": (.*)\r\n", attempts);
        if(response == null || response.isEmpty()){
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'EE MDOCDUR' command");
        }
        if(response.contains(UNKNOWN_COMMAND)){
            throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'EE MDOCDUR' command");
        }

        final double sampleDurationSeconds = (Double.parseDouble(response) * 10.0) / 1000.0;
        return sampleDurationSeconds;
    }

    public synchronized int command_MLM_MDRTRY(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE MDRTRY";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        return Integer.parseInt(response);
    }

    /**
     * Clamps rather than rejects, so 7 becomes 5 and -2 becomes 0.
     */
    public synchronized void command_MLM_MDRTRY(int retryCount, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {

        retryCount = Math.max(0, Math.min(5,retryCount));

        final String command = "EE MDRTRY " + retryCount;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    /**
     * Requires the main unlock; one attempt, and any reply line is accepted.
     */
    public synchronized void command_MLM_MS_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }

        final String command = "MS RESET";
        sendAndReceiveRegExp(command, 1500 ,"(.*)\r\n", 1);
    }


    /**
     * Same flow as command_MLM_MS_RESET, with "MS2 r " as the command text.
     */
    public synchronized void command_MLM_MS2_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

        if( !unlockCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }

        final String command = "MS2 r ";
        sendAndReceiveRegExp(command, 1500 ,"(.*)\r\n", 1);
    }



    public synchronized int command_MLM_PADD(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PADD";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // The reply must be a plain integer or Integer.parseInt throws.
        return Integer.parseInt(response);
    }


    /**
     * %02d pads to at least two digits, so 5 is sent as "EE PADD 05" while 123 stays "123".
     */
    public synchronized void command_MLM_PADD(final int pollAddress, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE PADD " + String.format("%02d", pollAddress);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    /**
     * Splits the comma list, strips every "x" and upper-cases each part, so "x0d,x0a" gives
     * {"0D","0A"}. Locale.ENGLISH keeps the case mapping independent of the host's default locale.
     */
    public synchronized String[] command_MLM_PCMD(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PCMD";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        String[] chars = response.split(",");

        for(int i = 0; i < chars.length; i++){
            chars[i] = chars[i].replace("x", "").toUpperCase(Locale.ENGLISH);
        }

        return chars;
    }


    /**
     * Each item gets a leading space after "s", so {"0D","0A"} gives "EE PCMD s 0D 0A", and an
     * empty array sends "EE PCMD s".
     */
    public synchronized void command_MLM_PCMD(final String[] sequence, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final StringBuilder sequenceBuilder = new StringBuilder();
        for (String item : sequence) {
            sequenceBuilder.append(" ").append(item);
        }

        final String command = "EE PCMD s" + sequenceBuilder.toString();

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public int command_MLM_PDEL(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PDEL";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Converts tens of milliseconds to whole seconds with integer division, so "150" gives
        // 1500/1000 = 1 and the fraction is lost.
        return  ((Integer.parseInt(response) * 10) / 1000);
    }


    /**
     * delay is in whole seconds and is scaled to tens of milliseconds, so 5 gives 500. The range
     * 50 to 3000 therefore accepts delays 1 to 30, and 0 becomes 0 and is rejected.
     */
    public void command_MLM_PDEL(final int delay, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final int pollLatencyTensOfMs = (delay * 1000) / 10;
        if(pollLatencyTensOfMs > 3000){
            throw  new RBRIllegalArgumentException("channelTimeout " + delay + " is bigger than 30s");
        }
        if(pollLatencyTensOfMs < 50){
            throw  new RBRIllegalArgumentException("channelTimeout " + delay + " is less than 0.5s");
        }

        final String command =  "EE PDEL " + pollLatencyTensOfMs;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_PDISP(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PDISP";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Only 1 gives true.
        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    /**
     * Sends 1 or 0; the reply is discarded.
     */
    public synchronized void command_MLM_PEN(final boolean pollEnable, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PEN " + (pollEnable ? "1" : "0");

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_PEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command =  "EE PEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized int command_MLM_PINT(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PINT";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Returned as received, with no unit conversion.
        return Integer.parseInt(response) ;
    }


    /**
     * Checked without conversion, and the accepted range is 5 to 65535 inclusive.
     */
    public synchronized void command_MLM_PINT(final int pollIntervalTime, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        if(pollIntervalTime > 65535){
            throw  new RBRIllegalArgumentException("channelTimeout " + pollIntervalTime + " is bigger than 65535 minutes");
        }
        if(pollIntervalTime < 5){
            throw  new RBRIllegalArgumentException("channelTimeout " + pollIntervalTime + " is less than 5 minutes");
        }

        final String command = "EE PINT " + pollIntervalTime;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    /**
     * Triggers a poll and gathers data lines until a "poll complete" line, returning each line
     * ending in CRLF.
     */
    public String[] command_MLM_PNOW(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        final String command = "PNOW";
        // The reply must contain "poll requested" to match the pattern; an empty reply throws
        // before any data is read.
        String response = sendAndReceiveRegExp(command + CR, 1500, "(poll requested)\r\n", attempts );

        LOG.info(response);

        final ArrayList<String> responses = new ArrayList<>();
        boolean foundEnd = false;

        long start = System.currentTimeMillis();
        // start is reset whenever a line arrives, so TIMEOUT_POLL (40 s) bounds the silence
        // between lines rather than the whole poll.
        while( System.currentTimeMillis() - start < TIMEOUT_POLL && !foundEnd ) {
            // Can yield several lines at once. A null result means nothing arrived in time, and
            // the loop rechecks the clock.
            final String[] lines = portIO.readRegExps("(.*\r\n)", TIMEOUT_POLL);

            if( lines != null ) {
                for( final String line : lines ) {
                    LOG.info(line);
                    start = System.currentTimeMillis();
                    // The end marker itself is not returned, and break also drops any lines that
                    // came after it in the same batch.
                    if (line.contains("poll complete")) {
                        foundEnd = true;
                        break;
                    }
                    responses.add( line );
                }
            }
        }

        // A poll without data lines returns a single placeholder line instead of an empty array,
        // so callers always get at least one element.
        if( responses.isEmpty() ) {
            final String[] lines = new String[]{"No data retrieved"};
            return lines;
        }

        final String[] lines = new String[responses.size()];
        for (int i =0; i < responses.size(); i++) {
            lines[i] = responses.get(i);
            // Appends CRLF only when it is missing, so lines that already end in it are not
            // doubled.
            if( !lines[i].contains("\r\n") ) {
                lines[i] += "\r\n";
            }
        }

        return lines;
    }

    /**
     * Produces the flag text sent by the EE setters: true gives "1" and false gives "0".
     */
    public String booleanToString( final boolean enable ) {
        return enable ? "1" : "0";
    }


    public synchronized void command_MLM_PSLPEN(final boolean pollSleepEnable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PSLPEN " + booleanToString(pollSleepEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized boolean command_MLM_PSLPEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PSLPEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized String command_MLM_PWUPCHAR(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PWUPCHAR";

        // The "x" before the capture is left out of the result, and the rest is upper-cased, so ":
        // x0d" returns "0D".
        final String response = sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts);
        return response.toUpperCase(Locale.ENGLISH);
    }

    /**
     * The character text is sent as given, with no formatting or check, and the echo is discarded.
     */
    public synchronized void command_MLM_PWUPCHAR(final String pollWakeupCharacter, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE PWUPCHAR " + pollWakeupCharacter;

        sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts);
    }


    public synchronized void command_MLM_PWUPEN(final boolean pollWakeupCharacterEnable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PWUPEN " + booleanToString(pollWakeupCharacterEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized boolean command_MLM_PWUPEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command =  "EE PWUPEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }

    /**
     * Transmits "reset" without reading a reply, then clears HEM_UNLOCKED so the next command
     * needing the main unlock unlocks again.
     */
    public synchronized void command_MLM_RESET(){
        LOG.info("TX: reset");
        portIO.transmit("reset" + CR);
        HEM_UNLOCKED = false;
    }


    /**
     * Reads every reply line at once. The first line is only checked for "unknown command", and
     * the remaining lines hold comma-separated entries.
     */
    public synchronized String[] command_MLM_SSM(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        String[] response = null;

        final ArrayList<String> ssmList = new ArrayList<>();

        // Uses the multi-line read, so each reply line becomes one array element. The null and
        // unknown checks below apply the helper's rules to this path.
        response = portIO.sendAndReceiveRegExps("SSM" + CR, 1500, "(.*)\r\n", attempts);
        if (response == null || response.length == 0 ) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'SSM' command");
        }

        if(response[0].contains(UNKNOWN_COMMAND)){
            throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'SSM' command");
        }

        // Each line loses its tabs and is split on ", ", so lines {"hdr", "\tA, B", "\tC"} give
        // {"A","B","C"}.
        if (response.length > 1) {
            for (int i = 1; i < response.length; i++) {
                String serialNumberString = (response[i]).replace("\t", "");

                String[] serialNumbers = serialNumberString.split(", ");

                for (String serialNumber : serialNumbers) {
                    ssmList.add(serialNumber);
                }
            }
        }

        // If we didn't find any active SSMs return nothing
        if(ssmList.size() == 0){
            return new String[0];
        }

        final String[] channels = new String[ssmList.size()];
        for(int j = 0; j < channels.length; j++){
            channels[j] = ssmList.get(j);
        }

        return channels;
    }


    /**
     * Like the main-unit setter but without the settle delay or the local rate change, so the port
     * stays at its current rate and the confirmation is read there within 1500 ms.
     */
    public synchronized void command_MLM_SSM_BAUD(final int baudrate, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        portIO.transmit( "EE BAUD " + baudrate + CR);

        final String response = portIO.readRegExp(": (.*)\r\n", 1500);

        if(response != null && !response.isEmpty()) {
            if (response.contains(UNKNOWN_COMMAND)) {
                throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'EE BAUD' command");
            }
        } else {
            // Silence falls back to an EE BAUD query with two attempts. Its value is discarded,
            // and only its exceptions matter.
            command_MLM_BAUD(2);
        }
    }

    /**
     * Requires the SSM unlock; the reply is read with two attempts and discarded.
     */
    public void command_MLM_SSM_BERLEN(String berSize) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        final String command =  ".EE BERLEN " + berSize;
        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n" , 2);
    }

    /**
     * Sets the SSM length and then sends ".BERTX" with one attempt and a five-minute timeout,
     * returning the text after ": ".
     */
    public String command_MLM_SSM_BERT(String berSize) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        command_MLM_SSM_BERLEN(berSize);

        // Returns at once here, because the first unlock left SSM_UNLOCKED true, and a failure
        // there would already have thrown.
        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock SSM commands");
        }
        command_MLM_SSM_BERLEN(berSize);

        final String command =  ".BERTX";

        return sendAndReceiveRegExp(command, 300000, ": (.*)\r\n" , 1);
    }

    /**
     * Uses the same caching as command_MLM_DEN, but against SSM_DIAGNOSTICS_ENABLED. Because
     * command_MLM_X clears that flag on each granted channel, only an enable request is sent right
     * after a new channel.
     */
    public synchronized void command_MLM_SSM_DEN(boolean enable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        if( SSM_DIAGNOSTICS_ENABLED == enable) {
            return;
        }

        if(  !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        final String command = ".EE DEN " + booleanToString(enable);
        sendAndReceiveRegExp(command, 1500, "(.*)\r\n", attempts);

        // Set only after a reply, so a failed exchange keeps the old cached state.
        SSM_DIAGNOSTICS_ENABLED = enable;
    }

    /**
     * Like command_MLM_EE_RESET, this clears the unlock flag, here the SSM one.
     */
    public synchronized void command_MLM_SSM_EE_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        // Ten-second wait with one attempt; any reply line is accepted.
        final String command = ".EE RESET";
        sendAndReceiveRegExp(command, 10000 ,"(.*)\r\n", 1);
        SSM_UNLOCKED = false;
    }


    /**
     * Requires the SSM unlock and returns the text after ": ".
     */
    public String command_MLM_SSM_G(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }

        final String command = ".G";
        return sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts );
    }


    /**
     * The index is appended with no space, so index 3 sends "EE GID3". This method needs no unlock
     * and uses no dot prefix.
     */
    public int command_MLM_SSM_GID(final int index, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE GID" + index;
        final String response = sendAndReceiveRegExp(command, 1500 ,": (.*)\r\n", attempts);

        return Integer.parseInt(response);
    }


    /**
     * groupID must be 0 to 32 inclusive, and index is not checked. For example, index 3 with
     * groupID 7 sends "EE GID3 07".
     */
    public void command_MLM_SSM_GID(final int index, final int groupID, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException{
        if(groupID > 32 || groupID < 0 ){
            throw new RBRIllegalArgumentException("groupID " + groupID + " is out of valid range 0 - 32");
        }

        final String command = String.format("EE GID%d %02d", index, groupID);
        sendAndReceiveRegExp(command, 1500 ,": (.*)\r\n", attempts);
    }


    /**
     * Needs no unlock; the dot-prefixed flag is sent and the reply is discarded.
     */
    public synchronized void command_MLM_SSM_LIDEN(final boolean loggerIdRetrievalEnable, final int attempts) throws  InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = ".EE LIDEN " + booleanToString(loggerIdRetrievalEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    /**
     * Requires the SSM unlock; one attempt, and any reply line is accepted.
     */
    public synchronized void command_MLM_SSM_MS_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }
        final String command = ".MS r ";
        sendAndReceiveRegExp(command, 1500 ,"(.*)\r\n", 1);

    }

    /**
     * Same flow as command_MLM_SSM_MS_RESET, with ".MS2 r " as the command text.
     */
    public synchronized void command_MLM_SSM_MS2_RESET() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

        if( !unlockSSMCommands() ) {
            throw new InstrCommNullReturnException("Could not unlock commands");
        }

        final String command = ".MS2 r ";
        sendAndReceiveRegExp(command, 1500 , "(.*)\r\n", 1);
    }


    /**
     * Fire and forget. Clears the SSM unlock because the SSM restarts.
     */
    public synchronized void command_MLM_SSM_RESET(){
        LOG.info("TX: .reset");
        portIO.transmit(".reset" + CR);
        SSM_UNLOCKED = false;
        return;
    }

    public String command_MLM_T(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        final String command =  "T";
        // The capture starts after a tab, so the returned text excludes it.
        return sendAndReceiveRegExp(command, 1500, "\t(.*)\r\n", attempts );

    }

    /**
     * time is sent as given. The reply pattern expects a space before the captured text rather
     * than ": ".
     */
    public void command_MLM_T( final String time, final int attempts ) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command =  "T " + time;
        sendAndReceiveRegExp(command, 1500, " (.*)\r\n", attempts );
    }


    /**
     * One attempt with a 10 s wait; true only when the reply mentions "transparent mode".
     */
    public synchronized boolean command_MLM_TP() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "TP";
        final String response = sendAndReceiveRegExp(command, 10000, "(.*)\r\n", 1 );

        return (response.contains("transparent mode"));
    }

    public synchronized void command_MLM_TPACK(final boolean transparentReqAck, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPACK " + booleanToString(transparentReqAck);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_TPACK(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPACK";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Only 1 gives true; any other integer gives false.
        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized void command_MLM_TPACKDSP(final boolean transparentDisplayAck, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPACKDSP " + booleanToString(transparentDisplayAck);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized boolean command_MLM_TPACKDSP(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPACKDSP";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    /**
     * Uses the same seconds-to-hundredths conversion as MDOCDUR, so 0.5 gives 50. The accepted
     * range is 3 to 254, which is 0.03 s to 2.54 s.
     */
    public synchronized void command_MLM_TPCTO(final double transparentCharTimeout, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        final int channelTimeoutTensOfMs = (int)(transparentCharTimeout * 1000.0) / 10;
        if(channelTimeoutTensOfMs > 254){
            throw  new RBRIllegalArgumentException("channelTimeout " + transparentCharTimeout + " is bigger than 2.54s");
        }
        if(channelTimeoutTensOfMs < 3){
            throw  new RBRIllegalArgumentException("channelTimeout " + transparentCharTimeout + " is less than 0.03s");
        }

        final String command = "EE TPCTO " + channelTimeoutTensOfMs;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized double command_MLM_TPCTO(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPCTO";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Reverse conversion: "50" gives 50*10/1000 = 0.5 s.
        final double sampleDurationSeconds = (Double.parseDouble(response) * 10.0) / 1000.0;
        return sampleDurationSeconds;
    }

    public synchronized void command_MLM_TPCTOEN(final boolean transparentCharTimeoutEnable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPCTOEN " + booleanToString(transparentCharTimeoutEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_TPCTOEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPCTOEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    /**
     * Like the EE PCMD getter, but without upper-casing, so each part keeps the case of the reply.
     */
    public synchronized String[] command_MLM_TPESC(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPESC";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        String[] chars = response.split(",");

        for(int i = 0; i < chars.length; i++){
            chars[i] = chars[i].replace("x", "");
        }

        return chars;
    }


    /**
     * Each item gets a leading space after "s", so {"41","42"} gives "EE TPESC s 41 42".
     */
    public synchronized void command_MLM_TPESC(final String[] sequence, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final StringBuilder commandSequence = new StringBuilder();
        for (final String item : sequence) {
            commandSequence.append(" ").append(item);
        }

        final String command = "EE TPESC s" + commandSequence.toString();

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized String command_MLM_TPESCC(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPESCC";

        // Returns the text after ": x", without the x and without upper-casing.
        return  sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts);
    }


    public synchronized void command_MLM_TPESCC(final String terminatingCharHEX, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPESCC " + terminatingCharHEX;

        sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts);
    }


    public synchronized int command_MLM_TPESCCCNT(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPESCCCNT";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        return Integer.parseInt(response);
    }

    public synchronized void command_MLM_TPESCCCNT(int escapeCharCount, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        // Clamped to 1 to 5, so 0 becomes 1 and 9 becomes 5.
        escapeCharCount  = Math.min(5, Math.max(1, escapeCharCount));
        final String command = "EE TPESCCCNT " + escapeCharCount;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized int command_MLM_TPESCTO(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPESCTO";
        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
        return Integer.parseInt(response);
    }

    /**
     * The accepted range is 3 to 6000, and the value is sent without conversion.
     */
    public synchronized void command_MLM_TPESCTO(final int escapeSequenceTimeout, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        if(escapeSequenceTimeout > 6000){
            throw  new RBRIllegalArgumentException("escapeSequenceTimeout " + escapeSequenceTimeout + " is bigger than 60.0s");
        }
        if(escapeSequenceTimeout < 3){
            throw  new RBRIllegalArgumentException("escapeSequenceTimeout " + escapeSequenceTimeout + " is less than 0.03s");
        }

        final String command = "EE TPESCTO " + escapeSequenceTimeout;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized void command_MLM_TPESCTOEN(final boolean escapeSequenceTimeoutEnable,final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPESCTOEN " + booleanToString(escapeSequenceTimeoutEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized boolean command_MLM_TPESCTOEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPESCTOEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized int command_MLM_TPMXC(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPMXC";
        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
        return Integer.parseInt(response);
    }


    public synchronized void command_MLM_TPMXC(int maxCharCount, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        // Clamped to 8 to 1024, so 2 becomes 8 and 5000 becomes 1024.
        maxCharCount = Math.min(1024, Math.max(8, maxCharCount));
        final String command = "EE TPMXC " + maxCharCount;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized void command_MLM_TPNAKDSP(final boolean transparentDisplayNAck, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPNAKDSP " + booleanToString(transparentDisplayNAck);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts );
    }


    public synchronized boolean command_MLM_TPNAKDSP(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPNAKDSP";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized String command_MLM_TPSNDC(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPSNDC";

        // Returns the text after ": x" without the x.
        return  sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts);
    }


    /**
     * The character text is sent as given; the echo is discarded.
     */
    public synchronized void command_MLM_TPSNDC(final String transparentSendCharHex, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPSNDC " + transparentSendCharHex;

        sendAndReceiveRegExp(command, 1500, ": x(.*)\r\n", attempts );
    }


    public synchronized void command_MLM_TPSNDC2(final boolean transparentSendCharEnableAndSend, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPSNDC2 " + booleanToString(transparentSendCharEnableAndSend);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_TPSNDC2(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPSNDC2";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Only 1 gives true.
        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    public synchronized void command_MLM_TPSNDEN(final boolean transparentSendCharEnable, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        final String command = "EE TPSNDEN " + booleanToString(transparentSendCharEnable);

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }


    public synchronized boolean command_MLM_TPSNDEN(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE TPSNDEN";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        if(Integer.parseInt(response) == 1){
            return  true;
        }else{
            return false;
        }
    }


    /**
     * Requests a channel to the given SSM, retrying up to the given number of attempts.
     *
     * @param channel six character SSM serial ID, or "00"
     * @param attempts number of tries before giving up
     * @return true if access was granted, false otherwise
     * @throws InstrCommNullReturnException
     * @throws InstrCommUnknownCommandException
     * @throws RBRIllegalArgumentException
     */
    public synchronized boolean command_MLM_X(final String channel, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException{
        final int timeout = TIMEOUT_CONNECTION;
        String response = null;

        // Accepts exactly six characters or the literal "00". A null channel throws
        // NullPointerException here.
        if(channel.length() !=6 && !channel.equals("00")){
            throw new RBRIllegalArgumentException("ssmSerialID " + channel + " is not 6 characters long");
        }

        int count = 0;

        // Each pass makes one try with a 6 s timeout. The helper throws on an empty or rejected
        // reply, which ends the method at once, so only replies without "GRANTED" are retried.
        while( count < attempts ) {
            response = sendAndReceiveRegExp( "x " + channel + CR, timeout,"(.*)\r\n", 1);

            if(response != null){
                if(response.contains("GRANTED")){
                    // A granted channel clears both SSM caches, so the next SSM command unlocks
                    // again and sends its diagnostics setting afresh.
                    SSM_UNLOCKED = false;
                    SSM_DIAGNOSTICS_ENABLED = false;
                    return true;
                }
            }

            // The 3 s pause also follows the final failed try, so 3 attempts add 9 s of sleep on
            // top of the reply waits.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e2) {
                LOG.error(e2.getMessage());
            }
            count++;
        }

        // response is still null here only when attempts was zero or less and nothing was sent.
        // Otherwise the last reply lacked "GRANTED", and false is returned.
        if(response == null || response.isEmpty()) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'X' command");
        } else if (response.contains(UNKNOWN_COMMAND)) {
            throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'X' command");
        } else {
            return false;
        }
    }

    /**
     * Waits 2 s for the first line. If it reports "kill open channel", it waits up to 10 s more
     * for a line starting "channel closed".
     */
    public synchronized boolean command_MLM_XK() throws InstrCommUnknownCommandException, InstrCommNullReturnException{
        final String command = "X K";

        String response = sendAndReceiveRegExp(command, 2000, "(.*\r\n)", 1);
        if(response.contains("kill open channel")){
            response = portIO.readRegExp("(channel closed.*)\r\n", 10000 );
        }

        // A fixed 5 s pause after the exchange, reusing the settle helper as a plain sleep.
        waitForBaudChangeToComplete(5000);

        // Both this branch and the fall-through clear SSM_UNLOCKED and return true, so the method
        // returns true whenever no exception is thrown.
        if(response != null){
            if(response.contains("channel closed") || response.contains("channel is not open")){
                SSM_UNLOCKED = false;
                return true;
            }
        }

        SSM_UNLOCKED = false;
        return true;
    }



    public synchronized String[] command_MLM_XQ() throws InstrCommNullReturnException, InstrCommUnknownCommandException {

        String response = null;
        String[] connectionId = null;

        // Up to five attempts with a 2 s timeout; the reply is parsed from fixed word positions
        // below.
        response = sendAndReceiveRegExp("x?" + CR, 2000, "(.*)\r\n", 5);
        if(response == null || response.isEmpty() ) {
            throw new InstrCommNullReturnException("Did not receive anything back in response to the 'X?' command");
        }
        if(response.contains(UNKNOWN_COMMAND)){
            throw new InstrCommUnknownCommandException("Received '" + UNKNOWN_COMMAND + "' in response to the 'X?' command");
        }

        // The combined case is tested first, because a reply containing both words would otherwise
        // take the ssm-only branch.
        if(response.contains("group") && response.contains("ssm")) {
            connectionId = new String[2];

            // Strip special characters from the response
            response = response.replace("(", "");
            response = response.replace(")", "");

            // With parentheses removed, the reply is split on single spaces, and word 1 and word 6
            // are returned in that order. A shorter reply throws ArrayIndexOutOfBoundsException.
            String[] responses = response.split(" ");

            // Read the connection ID
            connectionId[0] = responses[1];
            connectionId[1] = responses[6];

        }else if(response.contains("ssm")){
            connectionId = new String[1];

            // Strip special characters from the response
            response = response.replace("(", "");
            response = response.replace(")", "");

            // Only word 4 is returned, so the reply must have at least five words.
            String[] responses = response.split(" ");

            // Read the connection ID
            connectionId[0] = responses[4];

        }else if(response.contains("group")){
            connectionId = new String[1];

            // Strip special characters from the response
            response = response.replace("(", "");
            response = response.replace(")", "");

            // Only word 1 is returned.
            String[] responses = response.split(" ");

            // Read the connection ID
            connectionId[0] = responses[1];
        }else {
            // A reply naming neither gives an empty array rather than null.
            return new String[0];
        }

        return connectionId;
    }


    public void command_MLM_XS() {
    }


    /**
     * Uses the same seconds-to-hundredths conversion, so 2.0 gives 200. The accepted range is 100
     * to 65534, which is 1.0 s to 655.34 s.
     */
    public synchronized void command_MLM_ZTO(final double channelTimeout, final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException{
        final int channelTimeoutTensOfMs = (int)(channelTimeout * 1000.0) / 10;
        if(channelTimeoutTensOfMs > 65534){
            throw  new RBRIllegalArgumentException("channelTimeout " + channelTimeout + " is bigger than 655.340s");
        }
        if(channelTimeoutTensOfMs < 100){
            throw  new RBRIllegalArgumentException("channelTimeout " + channelTimeout + " is less than 1.0s");
        }

        final String command = "EE ZTO " + channelTimeoutTensOfMs;

        sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);
    }

    public synchronized double command_MLM_ZTO(final int attempts) throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        final String command = "EE ZTO";

        final String response = sendAndReceiveRegExp(command, 1500, ": (.*)\r\n", attempts);

        // Reverse conversion: "200" gives 200*10/1000 = 2.0 s.
        final double sampleDurationSeconds = (Double.parseDouble(response) * 10.0) / 1000.0;
        return sampleDurationSeconds;
    }

    /**
     * Transmits "ZZZ" alone: no CR is appended and no reply is read.
     */
    public void command_MLM_ZZZ(){
        portIO.transmit("ZZZ");
    }

    /**
     * Sends a bare CR, then "." with no CR, so whatever is transmitted next follows the dot
     * directly.
     */
    public void send_SSM_prefix() {
        send_wakeup();
        portIO.transmit(".");
    }

    public void send_wakeup() {
        // A lone CR, with no reply read.
        portIO.transmit("" + CR);
    }

    /**
     * Returns the cached HEM_UNLOCKED when it is set. Otherwise it sends "#RBR" up to three times
     * until a reply contains "unlocked", then caches the outcome.
     */
    private boolean unlockCommands() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        if( HEM_UNLOCKED ) {
            return true;
        } else {
            int attempts = 1;
            String response = "";
            // attempts is both the loop counter and the count passed on, which grows 1, 2, 3
            // across the loop. An empty reply throws from the helper instead of looping.
            while( (response == null || response.isEmpty() || !response.contains("unlocked") ) && attempts < 4 ) {
                response = sendAndReceiveRegExp("#RBR" + CR, 1500, "(.*)\r\n", attempts++);
            }

            // A false outcome is cached too, but since that leaves HEM_UNLOCKED false, the next
            // caller tries again.
            HEM_UNLOCKED = response.contains("unlocked");
            return HEM_UNLOCKED;
        }
    }

    /**
     * Same flow as unlockCommands, using ".#RBR" and the SSM_UNLOCKED cache.
     */
    private boolean unlockSSMCommands() throws InstrCommNullReturnException, InstrCommUnknownCommandException{
        if( SSM_UNLOCKED ) {
            return true;
        } else {
            int attempts = 1;
            String response = "";

            while( (response == null || response.isEmpty() || !response.contains("unlocked") ) && attempts < 4 ) {
                response = sendAndReceiveRegExp(".#RBR" + CR, 1500,  "(.*)\r\n", attempts++ );
            }

            // Caches the outcome; a false result means the next SSM command that needs unlocking
            // retries the exchange.
            SSM_UNLOCKED = response.contains("unlocked");
            return SSM_UNLOCKED;
        }
    }

}
