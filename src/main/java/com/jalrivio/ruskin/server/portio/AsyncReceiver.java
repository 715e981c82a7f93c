package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class provides a thread which reads everything it can from an input
 * stream. It queues up all the bytes it reads, allowing the application
 * thread to read one thing at a time.
 */

public class AsyncReceiver extends Thread {
    private static final Logger LOG = Logger.getLogger(AsyncReceiver.class);

    // Strings used to indicate the end of an output stream and unknown
    // command(s) respectively

    private static final byte[] PROMPT_BUFFER = "Ready: ".getBytes(StandardCharsets.ISO_8859_1);
    private static final int INPUT_BUFFER_SIZE = 4 * 18 * 1024;
    private static final int TIMEOUT_MINIMUM = 10;
    private static final long DEVICE_CHECK_INTERVAL_MS = 1000;

    private static final Pattern UNKNOWN_COMMAND_PATTERN = Pattern.compile(" ? Unknown command \r\n");
    private static final Pattern INSTRUMENT_BUSY_PATTERN = Pattern.compile("Busy\r\n");
    private static final Pattern MLM_UNKNOWN_COMMAND_PATTERN = Pattern.compile(" unknown command\r\n");

    // Bytes received by the reader thread, waiting to be consumed.
    private final BlockingQueue<Byte> receiveQueue = new LinkedBlockingQueue<>();

    // The input stream we read from
    private final InputStream in;

    // leftover variable string remaining at the end of the receiveBuffer.
    private volatile String leftoverString = "";
    /**
     * Zero until the first data arrives; after that it holds the time in milliseconds of the last
     * non-empty read.
     */
    private volatile long lastHeardFrom = 0;

    // The serialPortIO we are listening for
    private volatile WeakReference<SerialPortIO> serialPortIO;

    //Byte array of size input buffer
    final byte[] stash = new byte[INPUT_BUFFER_SIZE];
    /**
     * This is used only by the receiver thread through stashByteForTracing; it counts the bytes
     * stashed since the last trace.
     */
    int insert = 0;

    private volatile boolean stop = false;

    // Time of the next device replacement check
    private long nextDeviceCheck = 0;

    /**
     * @param stream
     *            the InputStream we are to receive from.
     */
    public AsyncReceiver(final InputStream stream, String name)
    {
        // The thread starts in the constructor, so serialPortIO in the second constructor is set
        // only after reading has begun; until then run sees null.
        super(name + "-RX");
        this.in = stream;
        this.setDaemon(true);
        this.start();
    }

    public AsyncReceiver(SerialPortIO serialPortIO, final InputStream stream, String name)
    {
        this(stream, name);
        this.serialPortIO = new WeakReference<SerialPortIO>(serialPortIO);
    }

    /**
     * Discards all queued data and any leftover string.
     */
    public void clear() {
        this.receiveQueue.clear();
        this.leftoverString = "";
    }

    /**
     * Causes the receiver thread to terminate.
     */
    public void close() {
        stop = true;

        if(Thread.currentThread() != this) {
            // Interrupt the thread (in case it is waiting)
            this.interrupt();

            // Wait for the thread to terminate
            try {
                this.join(500);
            } catch(final InterruptedException e) {
                //Do nothing
            }
        }

        LOG.info("Closed receiver");
    }

    /**
     * This method detaches the Receiver from the SerialPortIO object.
     */
    public void detach() {
        serialPortIO = null;
    }

    /**
     * Method to stop the thread. The thread then tidies up with SerialPortIO
     */
    public void requestStop() {
        stop = true;
    }

    /**
     * Gets the system time at which the receiver thread last received data.
     * 
     * @return time Returns the system time at which the receiver thread last received data.
     */
    public long getLastHeardFrom() {
        return lastHeardFrom;
    }

    public String readFEPacket(int timeout) {
        List<Byte> responsePacket = new ArrayList<Byte>(INPUT_BUFFER_SIZE);
        List<Byte> byteArray = new ArrayList<Byte>(INPUT_BUFFER_SIZE);
        List<Byte> remaining = responsePacket;
        String payload = "";
        if (leftoverString != null) {
            for (char c : leftoverString.toCharArray()) {
                responsePacket.add((byte) c);
            }
        }

        final long deadline = System.currentTimeMillis() + timeout;

        try {
            while (!stop && System.currentTimeMillis() < deadline) {
                if (!receiveQueue.isEmpty()) {
                    byteArray.clear();
                    receiveQueue.drainTo(byteArray);
                    for (int n = 0; n < byteArray.size(); n++) {
                        responsePacket.add((byte) (byteArray.get(n) & 0xFF));
                    }
                } else {
                    // The poll wait is the time left before the deadline, so one idle poll cannot
                    // run past the caller's timeout.
                    Byte b = receiveQueue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    if (b != null)
                        responsePacket.add(b);
                }

                // Only a positive end index counts as a complete packet; zero or a negative value
                // means keep reading until the deadline.
                final int endIndex = PacketParser.getPacketEndIndex(responsePacket);
                // After a packet is found the loop does not stop. It keeps reading until the
                // deadline, and a later complete packet replaces the payload.
                if (endIndex > 0) {
                    payload = PacketParser.parseFePayload(responsePacket);
                    remaining = new ArrayList<Byte>();
                    if (responsePacket.size() > endIndex) {
                        // A sublist is a view of responsePacket, and it is converted to
                        // leftoverString below, before responsePacket goes out of scope.
                        remaining = responsePacket.subList(endIndex + 1, responsePacket.size());
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        final StringBuilder remainingString = new StringBuilder();
        remaining.forEach(b -> {
            remainingString.append((char) (b & 0xFF));
        });
        // Bytes after the packet end are kept as ISO-8859-1 style chars, so the next read starts
        // with them.
        leftoverString = remainingString.toString();

        return payload;
    }

    /**
     * This method is a wrapper for readFixedLength(...) with quiet = true.
     */
    public String readFixedLength(final int numberOfBytes, final int timeout) {
        return readFixedLength(numberOfBytes, timeout, true);
    }

    /**
     * This method reads the specified number of characters from the receive
     * buffer and returns them as a String.
     * 
     * @param requestedLength
     *            The number of bytes to be received.
     * @param timeout
     *            Time in ms to wait for more data; reset whenever data arrives.
     * @param quiet
     *            When false, the call is logged at debug level.
     *
     * @return A String of the requested length, or null if not enough data
     *         was received.
     */
    public String readFixedLength(final int requestedLength, final int timeout, final boolean quiet) {
        List<Byte> buffer = new ArrayList<Byte>(requestedLength);
        final StringBuilder builder = new StringBuilder(requestedLength);

        long deadline = System.currentTimeMillis() + timeout;

        if (!quiet) {
            LOG.debug("\t\tRX: readFixedLength");
        }

        // Data left over from the previous read comes first, so bytes that arrived after an
        // earlier reply are not lost.
        builder.append(leftoverString == null ? "" : leftoverString);

        try {
            while (!stop && System.currentTimeMillis() < deadline && builder.length() < requestedLength) {
                if (!receiveQueue.isEmpty()) {
                    buffer.clear();
                    // The drain is capped at the bytes still missing. Anything beyond the
                    // requested length stays queued for the next read.
                    receiveQueue.drainTo(buffer, requestedLength - builder.length());
                    for (int n = 0; n < buffer.size(); n++) {
                        builder.append((char) (buffer.get(n) & 0xFF));
                    }

                    // An unknown-command or busy reply ends the read early. The result is then
                    // shorter than requested, so null is returned and the text is kept in
                    // leftoverString.
                    if (UNKNOWN_COMMAND_PATTERN.matcher(builder).find() ||
                        INSTRUMENT_BUSY_PATTERN.matcher(builder).find()) {
                        break;
                    }

                    // If we haven't read enough we reset the timeout.
                    if (builder.length() < requestedLength) {
                        // The timeout is an idle timeout. Each batch of data pushes the deadline
                        // out again, so a slow but steady stream can run well past timeout in
                        // total.
                        deadline = System.currentTimeMillis() + timeout;
                    }
                } else {
                    // This waits the full timeout, not the time left, so an idle period can
                    // outlast the deadline by up to one timeout.
                    final Byte b = this.receiveQueue.poll(timeout, TimeUnit.MILLISECONDS);
                    if (b == null) {
                        continue;
                    }
                    builder.append((char) (b & 0xFF));
                }
            }
        } catch (InterruptedException e) {
        }

        final boolean expired = builder.length() < requestedLength;

        if (expired) {
            // On a short read the partial text is kept, so a retry can finish it rather than
            // losing the bytes.
            leftoverString = builder.toString();
            return null;

        } else {

            final String results = builder.substring(0, requestedLength);
            // Any extra characters from leftoverString beyond the requested length are carried
            // over to the next call.
            leftoverString = builder.substring(requestedLength);

            return results;
        }
    }

    public byte[] readFixLengthByteArrayForRegExp(final String regexMatchStart, final String regexMatchAnywhere,
            final int requestedLength,
            final int timeout) {
        final Pattern pattern = Pattern.compile(regexMatchStart);
        StringBuilder stringBuffer = new StringBuilder(requestedLength);
        List<Byte> bytes = new ArrayList<Byte>(requestedLength);

        if (!StringUtils.isNullOrEmpty(leftoverString)) {
            stringBuffer.append(leftoverString);
        }

        final long deadline = System.currentTimeMillis() + timeout;

        while (System.currentTimeMillis() < deadline) {
            if (!receiveQueue.isEmpty()) {
                // Here bytes is never cleared between passes, while this loop always exits on its
                // first pass through the break or return paths.
                receiveQueue.drainTo(bytes, requestedLength - stringBuffer.length());
                for (int n = 0; n < bytes.size(); n++) {
                    stringBuffer.append((char) (bytes.get(n) & 0xFF));
                }
            }

            if (UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer).find() ||
                    INSTRUMENT_BUSY_PATTERN.matcher(stringBuffer).find()) {
                LOG.error("unknown response recived...");
                break;
            }

            // With too few characters the method gives up at once rather than waiting for the
            // deadline; the partial text is saved for the next call.
            if (stringBuffer.length() < requestedLength) {
                LOG.debug(String.format("Error receiving data, Requested size : %d, received size %d",
                        requestedLength, stringBuffer.length()));
                leftoverString = stringBuffer.toString();
                break;
            } else {
                final Matcher matcher = pattern.matcher(stringBuffer);
                if (matcher.find()) {
                    leftoverString = null;
                    byte[] processingBytes = new byte[stringBuffer.length()];
                    for (int i = 0; i < processingBytes.length; i++) {
                        // Each char came from a byte masked with 0xFF, so casting back to byte
                        // restores the original value.
                        processingBytes[i] = (byte) stringBuffer.charAt(i);
                    }
                    return processingBytes;
                } else if (stringBuffer.length() > 0) {
                    LOG.warn(String.format("Could not find a matching response for the regex : %s, trying with %s", regexMatchStart,
                            regexMatchAnywhere));
                    final Pattern anywherePattern = Pattern.compile(regexMatchAnywhere);
                    final Matcher anywhereMatcher = anywherePattern.matcher(stringBuffer);
                    if (anywhereMatcher.find()) {
                        // Everything before the anywhere-match is dropped, so the next read starts
                        // aligned on a likely response.
                        stringBuffer.delete(0, anywhereMatcher.start());
                        leftoverString = stringBuffer.toString();
                    } else {
                        leftoverString = null;
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * This method is a wrapper for readFixedLengthCharArray(...) with quiet = true.
     */
    public char[] readFixedLengthCharArray(final int requestedLength, final int timeout) {
        return readFixedLengthCharArray(requestedLength, timeout, true);
    }

    public char[] readFixedLengthCharArray(final int requestedLength, final int timeout, final boolean quiet) {
        final String s = this.readFixedLength(requestedLength, timeout, quiet);
        if (s == null) {
            return new char[0];
        }

        final char[] c = new char[s.length()];
        for (int i = 0; i < c.length; i++) {
            c[i] = s.charAt(i);
        }

        return c;
    }

    /**
     * Reads from the receive buffer until the expected pattern is found, an
     * unknown command or busy response arrives, or the timeout expires.
     * 
     * @param regex
     *            Search for this expected string.
     * @param timeout
     *            Time for the whole operation to complete.
     * 
     * @return The first group of the match (or the whole match if there is no
     *         group), "unknown command", "Busy", or an empty string.
     */
    public String readRegExp(final String regex, final int timeout) {
        final Pattern pattern = Pattern.compile(regex);
        StringBuilder stringBuffer = new StringBuilder(INPUT_BUFFER_SIZE);
        StringBuilder foundString = new StringBuilder(INPUT_BUFFER_SIZE);
        List<Byte> charArray = new ArrayList<Byte>(INPUT_BUFFER_SIZE);

        if (leftoverString != null) {
            stringBuffer.append(leftoverString);
        }

        final long deadline = System.currentTimeMillis() + timeout;

        try {
            while (!stop && System.currentTimeMillis() < deadline) {
                if (!receiveQueue.isEmpty()) {
                    charArray.clear();
                    receiveQueue.drainTo(charArray);
                    for (int n = 0; n < charArray.size(); n++) {
                        stringBuffer.append((char) (charArray.get(n) & 0xFF));
                    }
                } else {
                    // A short poll lets the loop check stop and the deadline about every 10 ms
                    // when no data comes in.
                    final Byte b = receiveQueue.poll(TIMEOUT_MINIMUM, TimeUnit.MILLISECONDS);
                    if (b != null) {
                        stringBuffer.append((char) (b & 0xFF));
                    }
                }

                // The unknown-command and busy checks run before the caller's pattern, so an error
                // reply wins even if the pattern would also match it.
                Matcher unknownMatcher = UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer);
                if (unknownMatcher.find()) {
                    // Remove buffer start to end of match
                    stringBuffer.delete(0, unknownMatcher.end());

                    // Return value is always just "unknown command" with no leading spaces or trailing
                    // return for the java end - whatever the instrument reported.
                    foundString.append("unknown command");

                    break;
                }

                unknownMatcher = MLM_UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer);
                if (unknownMatcher.find()) {
                    // Remove buffer start to end of match
                    stringBuffer.delete(0, unknownMatcher.end());

                    // Return value is always just "unknown command" with no leading spaces or trailing
                    // return for the java end - whatever the instrument reported.
                    foundString.append("unknown command");

                    break;
                }

                Matcher busyMatcher = INSTRUMENT_BUSY_PATTERN.matcher(stringBuffer);
                if (busyMatcher.find()) {
                    try {
                        // Found busy.
                        foundString.append("Busy");

                        // Remove buffer start to end of match
                        stringBuffer.delete(0, busyMatcher.end());
                        break;
                    } catch (IndexOutOfBoundsException ex) {
                        // This should not occur in final code...only if we are
                        // missing parentheses
                        LOG.error(
                                "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                        INSTRUMENT_BUSY_PATTERN,
                                ex);
                        break;
                    }
                }

                final Matcher matcher = pattern.matcher(stringBuffer);
                if (matcher.find()) {
                    try {
                        // Store the first regexp group
                        if (matcher.groupCount() == 0) {
                            foundString.append(matcher.group(0));
                        } else {
                            // With a group, only group 1 is returned, but the buffer is still cut
                            // to the end of the whole match.
                            foundString.append(matcher.group(1));
                        }

                        // Remove buffer start to end of match
                        stringBuffer.delete(0, matcher.end());
                    } catch (IndexOutOfBoundsException e) {
                        // This should not occur in final code...only if we are
                        // missing parentheses
                        LOG.error(
                                "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                        regex);
                    }
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Save whatever is left in the receive string buffer.
        leftoverString = stringBuffer.toString();

        return foundString.toString();
    }

    /**
     * This is a non-blocking version of readRegExp. It looks only at what is already queued, and
     * unlike readRegExp several markers can add to the result in one call.
     */
    public String readReceiveBuffer(final String regex) {
        final Pattern pattern = Pattern.compile(regex);
        StringBuilder stringBuffer = new StringBuilder(INPUT_BUFFER_SIZE);
        StringBuilder foundString = new StringBuilder(INPUT_BUFFER_SIZE);
        List<Byte> charArray = new ArrayList<Byte>(INPUT_BUFFER_SIZE);

        if (leftoverString != null) {
            stringBuffer.append(leftoverString);
        }

        if (!receiveQueue.isEmpty()) {
            receiveQueue.drainTo(charArray);
            for (int n = 0; n < charArray.size(); n++) {
                stringBuffer.append((char) (charArray.get(n) & 0xFF));
            }
        }

        Matcher unknownMatcher = UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer);
        if (unknownMatcher.find()) {
            // Remove buffer start to end of match
            stringBuffer.delete(0, unknownMatcher.end());

            // Return value is always just "unknown command" with no leading spaces or trailing
            // return for the java end - whatever the instrument reported.
            foundString.append("unknown command");
        }

        unknownMatcher = MLM_UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer);
        if (unknownMatcher.find()) {
            // Remove buffer start to end of match
            stringBuffer.delete(0, unknownMatcher.end());

            // Return value is always just "unknown command" with no leading spaces or trailing
            // return for the java end - whatever the instrument reported.
            foundString.append("unknown command");
        }

        Matcher busyMatcher = INSTRUMENT_BUSY_PATTERN.matcher(stringBuffer);
        if (busyMatcher.find()) {
            try {
                // Found busy.
                foundString.append("Busy");

                // Remove buffer start to end of match
                stringBuffer.delete(0, busyMatcher.end());
            } catch (IndexOutOfBoundsException ex) {
                // This should not occur in final code...only if we are
                // missing parentheses
                LOG.error(
                        "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                INSTRUMENT_BUSY_PATTERN);
            }
        }

        final Matcher matcher = pattern.matcher(stringBuffer);
        if (matcher.find()) {
            try {
                // Store the first regexp group
                if (matcher.groupCount() == 0) {
                    foundString.append(matcher.group(0));
                } else {
                    foundString.append(matcher.group(1));
                }

                // Remove buffer start to end of match
                stringBuffer.delete(0, matcher.end());
            } catch (IndexOutOfBoundsException e) {
                // This should not occur in final code...only if we are
                // missing parentheses
                LOG.error(
                        "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                regex);
            }
        }

        // Save whatever is left in the receive string buffer.
        leftoverString = stringBuffer.toString();

        return foundString.toString();
    }

    public String[] readRegExps(final String regex, final int timeout) {
        final Pattern pattern = Pattern.compile(regex);
        StringBuilder stringBuffer = new StringBuilder(INPUT_BUFFER_SIZE);
        List<String> foundStrings = new ArrayList<String>(INPUT_BUFFER_SIZE);
        List<Byte> charArray = new ArrayList<Byte>(INPUT_BUFFER_SIZE);
        boolean found = false;

        final long deadline = System.currentTimeMillis() + timeout;

        if (leftoverString != null) {
            stringBuffer.append(leftoverString);
        }

        try {
            while (!stop && System.currentTimeMillis() < deadline) {
                if (found) {
                    break;
                }

                if (!receiveQueue.isEmpty()) {
                    charArray.clear();
                    receiveQueue.drainTo(charArray);
                    for (int n = 0; n < charArray.size(); n++) {
                        stringBuffer.append((char) (charArray.get(n) & 0xFF));
                    }
                } else {
                    final Byte b = this.receiveQueue.poll(deadline - System.currentTimeMillis(),
                            TimeUnit.MILLISECONDS);
                    if (b == null) {
                        continue;
                    }
                    stringBuffer.append((char) (b & 0xFF));
                }

                final Matcher unknownMatcher = UNKNOWN_COMMAND_PATTERN.matcher(stringBuffer);
                if (unknownMatcher.find()) {
                    // Remove buffer start to end of match
                    stringBuffer.delete(0, unknownMatcher.end());
                    break;
                }

                final Matcher busyMatcher = INSTRUMENT_BUSY_PATTERN.matcher(stringBuffer);
                if (busyMatcher.find()) {
                    found = true;
                    try {
                        // Found busy.
                        foundStrings.add("Busy");

                        // Remove buffer start to end of match
                        stringBuffer.delete(0, busyMatcher.end());
                        break;
                    } catch (IndexOutOfBoundsException ex) {
                        // This should not occur in final code...only if we are
                        // missing parentheses
                        LOG.error(
                                "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                        INSTRUMENT_BUSY_PATTERN);
                        break;
                    }
                }

                Matcher matcher = pattern.matcher(stringBuffer);

                // find all possible matches
                while (matcher.find()) {
                    // The pattern "(.*)\r\n" skips the found flag, so the loop keeps gathering
                    // lines until the deadline rather than stopping after the first batch.
                    if (!regex.equals("(.*)\r\n")) {
                        found = true;

                        // Handle wild card regEx
                        if (regex.equals("(.*\r\n)")) {
                            // For "(.*\r\n)", lines before the matched one are added first, each
                            // with "\r\n" appended, so the result keeps every line in order.
                            String[] tempArray = stringBuffer.toString().split("\r");
                            int offset = 0;
                            // When the buffer does not end in "\r\n", the last piece is an
                            // incomplete line and is left out.
                            if (!stringBuffer.toString().endsWith("\r\n")) {
                                offset = 1;
                            }

                            for (int i = 0; i < (tempArray.length - offset); i++) {

                                // Add responses to the array until the regEx match position is reached
                                if (tempArray[i].equals(matcher.group(1).replace("\r\n", ""))) {
                                    break;
                                } else {
                                    foundStrings.add(tempArray[i] + "\r\n");
                                }
                            }
                        }
                    }

                    try {
                        // Add this match to the array
                        foundStrings.add(matcher.group(1));

                        // Remove start of buffer to end of match
                        stringBuffer.delete(0, matcher.end());

                        // reset the matcher to the starting point of the buffer
                        matcher = pattern.matcher(stringBuffer);

                    } catch (IndexOutOfBoundsException e) {
                        // This should not occur in final code...only if we are
                        // missing parentheses
                        LOG.error(
                                "\t\tRX: Coding fault: regexp pattern probably missing parentheses: " +
                                        regex);
                    }

                }

            }
        } catch (InterruptedException e) {
            //do nothing
        }

        // Save whatever is left in the receive string buffer.
        leftoverString = stringBuffer.toString();

        // Null, not an empty array, means nothing matched, including when the read stopped on an
        // unknown command.
        if (foundStrings.isEmpty()) {
            return null;
        }

        return foundStrings.toArray(new String[foundStrings.size()]);
    }

    /**
     * Waits for data to arrive on the input stream and adds it to the receive
     * buffer.
     */
    @Override
    public void run() {
        boolean closePort = true;
        boolean deviceReplaced = false;
        final byte[] buffer = new byte[INPUT_BUFFER_SIZE];
        insert = 0;

        try {
            while (!stop) {
                final int count;
                // A read of zero or less is treated as idle rather than end of stream. That is
                // when the idle flush and the device-replaced check run.
                if ((count = in.read(buffer)) > 0) {
                    for (int i = 0; i < count; i++) {
                        receiveQueue.add(Byte.valueOf(buffer[i]));
                        // Every received byte goes both to the queue and to the trace stash; the
                        // stash only affects logging.
                        stashByteForTracing(buffer[i], false);
                    }
                    lastHeardFrom = System.currentTimeMillis();
                } else {
                    // Flushing when idle makes a partial line without a terminator still reach the
                    // trace.
                    stashByteForTracing((byte) 0, true);
                    if (isDeviceDueForCheckAndReplaced()) {
                        deviceReplaced = true;
                        break;
                    }

                    // Back off a bit if there's nothing to read
                    Thread.sleep(50);
                }
            }
        } catch (final Exception e) {
            if (e instanceof InterruptedException) {
                // Do nothing
            } else {
                LOG.error("RX: Receive error: " + e.getMessage());

                // Only close the port when the error carries a message
                closePort = e.getMessage() != null;
            }

        }

        LOG.info("RX: Receiver no longer running");

        final WeakReference<SerialPortIO> reference = serialPortIO;
        final SerialPortIO port = reference == null ? null : reference.get();
        // The weak reference lets the port be collected. Once it is gone, or after detach, the
        // thread just ends without touching it.
        if (port == null) {
            // Do not update or do anything if there serialPortIO is no longer
            // valid
            return;
        }

        // A port that was already stopped on purpose is not checked for a replaced device. Only an
        // unexpected exit with closePort set does that.
        if (deviceReplaced || (closePort && !stop && port.isDeviceReplaced())) {
            // Reconnect the device that replaced the previous one.
            port.reconnectReplacedDevice();
        } else if (closePort) {
            // For some reason the receiver has been terminated. Close this
            // port. Otherwise it is not possible to reconnect to it.
            port.close();
        }

    }

    /**
     * Collects received bytes and traces them at each line end, at the
     * prompt, when the stash is full or when the receiver is idle.
     * 
     * @param b
     *            the received byte (ignored when flushing)
     * @param flush
     *            true when nothing was received and the stash is flushed
     */
    public void stashByteForTracing(byte b, boolean flush) {
        if(!flush) {
            // Bytes are written before the room check, and insert is reset once it reaches the
            // stash length, so the index stays in bounds.
            stash[insert++] = b;
        }
        boolean outOfRoom = !flush && insert >= stash.length;
        boolean lineend = !outOfRoom && insert >= 2 && stash[insert - 2] == 0x0D && stash[insert - 1] == 0x0A;
        // The prompt is checked only after the line-end check, and only when enough bytes are
        // stashed to hold "Ready: ".
        boolean prompt = !outOfRoom && !lineend && insert >= PROMPT_BUFFER.length;
        for (int i = 0, j = insert - PROMPT_BUFFER.length; prompt && i < PROMPT_BUFFER.length; i++) {
            prompt &= stash[j + i] == PROMPT_BUFFER[i];
        }
        if (flush || outOfRoom || lineend || prompt) {
            // Text before the prompt is traced by itself, then the prompt as its own entry.
            int count = insert - (prompt ? PROMPT_BUFFER.length : 0);
            if (count > 0)
                IPortIO.traceCommunications(IPortIO.Trace.RECEIVE, stash, count);
            if (prompt)
                IPortIO.traceCommunications(IPortIO.Trace.RECEIVE, PROMPT_BUFFER, PROMPT_BUFFER.length);
            insert = 0;
        }
    }

    /**
     * When this method is called, it will verify if the host serial port is
     * valid to correspond to actual device. After an interval, it will call
     * isDeviceReplaced on its corresponding host serial port
     * 
     * @return true, when the device is replaced using same serial port, false
     *         when the device is normal.
     */
    private boolean isDeviceDueForCheckAndReplaced() {
        final long now = System.currentTimeMillis();
        // The check is rate-limited to once per DEVICE_CHECK_INTERVAL_MS, so idle reads every 50
        // ms do not query the port each time.
        if (now < nextDeviceCheck) {
            // Not due for check
            return false;
        }

        nextDeviceCheck = now + DEVICE_CHECK_INTERVAL_MS;

        final WeakReference<SerialPortIO> reference = serialPortIO;
        final SerialPortIO port = reference == null ? null : reference.get();
        if (port != null && port.isDeviceReplaced()) {
            return true;
        }
        return false;
    }

}
