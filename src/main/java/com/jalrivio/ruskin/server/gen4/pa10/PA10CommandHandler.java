package com.jalrivio.ruskin.server.gen4.pa10;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.pa10.Registers;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Take actions on PA10 port
 */
public class PA10CommandHandler {

    /**
     * Constant <code>LOG</code>
     */
    private static final Logger LOG = Logger.getLogger(PA10CommandHandler.class);

    /**
     * Command reading the pressure value.
     */
    private static final byte[] COMMAND_READ_PRESSURE = {
        (byte) 0xFA, (byte) 0x03, 0x00, (byte) 0x80,
        0x00, (byte) 0x04, 0x50, 0x6A,
    };
    /**
     * Command unlocking the transmitter.
     */
    private static final byte[] COMMAND_UNLOCK = {
        (byte) 0xFA, (byte) 0x30, (byte) 0x43, (byte) 0x4B, (byte) 0xF4,
        (byte) 0x41,
    };

    /**
     * Single byte waking the transmitter up before a command is sent.
     */
    private static final byte[] COMMAND_WAKEUP = {(byte) 0xC0};

    /**
     * Length of the answer to the read pressure command.
     */
    private static final int PRESSURE_VALUE_BYTES = 13;

    /**
     * Minimum length of the answer to the unlock command sent before writing.
     */
    private static final int UNLOCK_RESPONSE_BYTES = 10;

    /**
     * Timeout (ms) of the unlock command sent before writing.
     */
    private static final int UNLOCK_TIMEOUT = 2_000;

    private static final int TIMEOUT = 10000;

    /**
     * Wait (ms) after the wake-up byte before the command itself goes out.
     */
    private static final int WAKEUP_SETTLE_MS = 50;

    private static final String RESPONSE_REGEX = ".*";

    private static final int RADIX = 16;

    /* mutable */
    private SerialPortIO portIO;
    private ITransport transport;

    /**
     * <p>getFloatRegisterValue.</p>
     *
     * @param valueH a {@link java.lang.Integer} object.
     * @param valueL a {@link java.lang.Integer} object.
     * @return an int.
     */
    private static int getFloatRegisterValue(Integer valueH, Integer valueL) {
        // Joins two 16-bit words, high word first. The low word is masked so sign extension cannot
        // corrupt the high half; for example 0x3F80 and 0x0000 give 0x3F800000, which is 1.0 as a
        // float.
        return valueH << 16 | valueL & 0xFFFF;
    }

    /**
     * <p>getHexRegisterValue.</p>
     *
     * @param value a {@link java.lang.Integer} object.
     * @return a {@link java.lang.String} object.
     */
    private static String getHexRegisterValue(Integer value) { return String.format("0x%04X", value); }

    /**
     * <p>getHexAndFloatValue.</p>
     *
     * @param valueH a {@link java.lang.Integer} object.
     * @param valueL a {@link java.lang.Integer} object.
     * @return a {@link java.lang.String} object.
     */
    private static String getHexAndFloatValue(Integer valueH, Integer valueL) {
        int result = getFloatRegisterValue(valueH, valueL);
        // The hex part prints all eight digits of the combined word, because %04X sets a minimum
        // width, not a maximum.
        return String.format("%s (%f)", getHexRegisterValue(result), Float.intBitsToFloat(result));
    }

    /**
     * <p>parseResponse.</p>
     *
     * @param referenceRegister a int.
     * @param response a {@link com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse} object.
     * @param hasIntegerValues a boolean.
     * @return a {@link java.util.Map} object.
     * @throws com.ghgande.j2mod.modbus.ModbusException if any.
     */
    private static Map<String, String> parseResponse(
            int referenceRegister, ReadMultipleRegistersResponse response, boolean hasIntegerValues
    ) throws ModbusException {
        Map<String, String> registerMap = new HashMap<>();
        try {
            if (hasIntegerValues) {
                for (int i = 0; i < response.getWordCount(); i++) {
                    // Keys and values are both formatted as "0x%04X", so callers get uppercase,
                    // zero-padded hex strings such as "0x0642".
                    registerMap.put(getHexRegisterValue(referenceRegister), getHexRegisterValue(response.getRegisterValue(i)));
                    referenceRegister++;
                }
            } else {
                // Float values take two registers each, so the index and the register address both
                // advance by 2. An odd word count makes getRegisterValue(i + 1) go out of range,
                // and that is turned into a ModbusException below.
                for (int i = 0; i < response.getWordCount(); i += 2) {
                    registerMap.put(getHexRegisterValue(referenceRegister), getHexAndFloatValue(response.getRegisterValue(i), response.getRegisterValue(i + 1)));
                    referenceRegister += 2;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ModbusException(e.getMessage(), e);
        }
        return registerMap;
    }

    /**
     * <p>stringToHex.</p>
     *
     * @param input a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    private static String stringToHex(String input) {
        // Null and empty input are returned unchanged, so the caller can still see the difference
        // between no answer and an empty answer.
        if (StringUtilities.isNullOrEmpty(input)) {
            return input;
        }
        StringBuilder hex = new StringBuilder();
        for (char c : input.toCharArray()) {
            // Each char is formatted as two uppercase hex digits followed by a space; a response
            // of 13 bytes becomes 39 characters.
            hex.append(String.format("%02X ", (int) c));
        }
        return hex.toString();
    }

    /**
     * <p>Constructor for PA10CommandHandler.</p>
     *
     * @param portIO - {@link com.jalrivio.ruskin.server.portio.IPortIO}
     */
    public PA10CommandHandler(IPortIO portIO) {
        try {
            // When the port is not a SerialPortIO, the cast fails and both fields stay null. Later
            // calls then rely on the null checks, and methods that lock on portIO would fail.
            this.portIO = (SerialPortIO) portIO;
            this.transport = this.portIO.getTransport();
        } catch (ClassCastException e) {
            LOG.error("Error casting port : " + e.getMessage());
        }
    }

    /**
     * Unlocks the transmitter, opens a Modbus connection and reads all the registers. The
     * connection is closed after the read whatever its result.
     *
     * @return a {@link java.util.Map} object.
     * @throws java.io.IOException in case the connection cannot be opened.
     * @throws com.ghgande.j2mod.modbus.ModbusException if reading the registers fails.
     */
    public Map<String, String> connectAndRead() throws IOException, ModbusException {
        sendUnlockCommand();
        SerialConnection connection = getConnection();
        try {
            return readAllRegisters(connection);
        } finally {
            connection.close();
        }
    }

    /**
     * Writes the given registers in a single connection. When register 0x03A2 is among them,
     * it is written with the current value of register 0x0642 instead. If a write is refused,
     * the registers are read back and carried by a {@link RefusedWriteException}.
     *
     * @param registers a {@link java.util.Map} object.
     * @return a {@link java.util.Map} object.
     * @throws java.io.IOException in case it fails to connect.
     * @throws com.ghgande.j2mod.modbus.ModbusException in case writing or reading registers fails.
     */
    public Map<String, String> connectAndWrite(Map<String, String> registers) throws IOException, ModbusException {
        Map<String, String> singleRegisters = new HashMap<>(registers);
        // Register 0x03A2 is taken out of the single-value map and never written with the value
        // the caller supplied; when present, it only triggers updateP1MaxRegister, which copies
        // two registers from 0x0642.
        boolean updateP1Max = singleRegisters.remove("0x03A2") != null;
        // Decoding happens before any port activity, so a bad value throws
        // IllegalArgumentException without unlocking the sensor or opening a connection.
        Map<String, Integer> singleValues = decodeValues(singleRegisters);

        // Unlock must precede getConnection: getConnection closes the underlying port, and the
        // unlock bytes go through portIO rather than the Modbus connection.
        unlockForWriting();
        SerialConnection connection = getConnection();
        try {
            try {
                if (updateP1Max) {
                    updateP1MaxRegister(connection);
                } else {
                    LOG.info("P1 max register has the correct value, update not required");
                }
                updateRegisters(singleValues, connection);
            } catch (ModbusException e) {
                // The register snapshot is read on the same connection before it is closed, so the
                // caller gets the device state after a partial write; it is empty if that read
                // also fails.
                throw new RefusedWriteException(e.getMessage(), e, readAllRegistersOrNothing(connection));
            }
            return readAllRegisters(connection);
        } finally {
            connection.close();
        }
    }

    /**
     * <p>readPressureValues.</p>
     *
     * @return a {@link java.util.List} object.
     */
    public List<String> readPressureValues() {
        if (transport == null) {
            LOG.info("transport is null ...");
            // The transport is looked up again lazily, which covers the case where it was not yet
            // available when this handler was constructed.
            transport = portIO != null ? portIO.getTransport() : null;
        }
        if (transport == null) {
            LOG.error("Cannot read pressure values, transport is null");
            return Collections.emptyList();
        }
        boolean portOpenedHere = false;
        // The port is opened only when needed, and portOpenedHere makes sure the finally block
        // closes only a port that this method opened.
        if (portIO == null || portIO.isClosed()) {
            try {
                portIO = SerialPortIO.openSerialPort((RS232Transport) transport, 115200);
                portOpenedHere =  true;
            } catch (IOException e) {
                LOG.error("Cannot open serial port : " + e.getMessage(), e);
                return Collections.emptyList();
            }
        }
        try {
            // Création d’un pool de threads
            ExecutorService executor = Executors.newSingleThreadExecutor();
            List<String> responses = new ArrayList<>();
            Callable<List<String>> pingPressureRegister = () -> {
                    // up to 5 reads, 100 ms apart
                    int tryCount = 0;
                    // The loop stops at the first empty response and returns an empty list,
                    // discarding any responses collected so far.
                    while (tryCount < 5) {
                        tryCount++;
                        sendWakeupCommand();
                        // Waits WAKEUP_SETTLE_MS after the wake-up byte so the transmitter is
                        // ready before the read command arrives.
                        Thread.sleep(WAKEUP_SETTLE_MS);
                        String response = readPressureValue();
                        if (StringUtilities.isNullOrEmpty(response)) {
                            return Collections.emptyList();
                        }
                        responses.add(response);
                        LOG.info("Read pressure command sent. iteration : " + tryCount + " Response : " + response);
                        Thread.sleep(100); // NOSONAR
                    }
                    // After the reads, the transmitter is woken and sent the unlock command. This
                    // happens only when all five reads succeed, not on the early return.
                    sendWakeupCommand();
                    Thread.sleep(WAKEUP_SETTLE_MS);
                    sendUnlockCommand();
                    return responses;
            };
            Future<List<String>> readValues = executor.submit(pingPressureRegister);
            // get() blocks with no timeout, so this call takes as long as the reads themselves, up
            // to five times TIMEOUT each.
            List<String> result;
            try {
                result = readValues.get();
            } finally {
                // The executor is shut down whether the reads succeed, fail or are interrupted.
                executor.shutdownNow();
            }
            return result;
        } catch (InterruptedException e) {
            LOG.error("Error pinging pressure register : " + e.getMessage());
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.error("Error pinging pressure register : " + e.getMessage());
        } finally {
            if (portOpenedHere && portIO != null) {
                portIO.close();
            }
        }
        return Collections.emptyList();
    }

    /**
     * <p>executeRead.</p>
     *
     * @param referenceRegister a {@link java.lang.String} object.
     * @param registerCount a int.
     * @param connection a {@link com.ghgande.j2mod.modbus.net.SerialConnection} object.
     * @return a {@link com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse} object.
     * @throws com.ghgande.j2mod.modbus.ModbusException if any.
     */
    private ReadMultipleRegistersResponse executeRead(String referenceRegister, int registerCount, SerialConnection connection) throws ModbusException {
        /** registerCount = number of registers */
        var registerReference = Integer.parseUnsignedInt(referenceRegister.substring(2), RADIX);  // substring removes "0x"
        var request = new ReadMultipleRegistersRequest(registerReference, registerCount);
        // Every request is addressed to Modbus unit ID 1.
        request.setUnitID(1);
        var transaction = initiateTransaction(request, connection);
        return (ReadMultipleRegistersResponse) transaction.getResponse();
    }

    /**
     * <p>decodeValues.</p>
     *
     * @param registers a {@link java.util.Map} object.
     * @return a {@link java.util.Map} object.
     */
    private static Map<String, Integer> decodeValues(Map<String, String> registers) {
        Map<String, Integer> values = new HashMap<>();
        for (Map.Entry<String, String> entry : registers.entrySet()) {
            int value;
            try {
                value = Integer.decode(entry.getValue());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("'%s' is not a value for register %s", entry.getValue(), entry.getKey()), e);
            }
            // A register holds 16 bits, so only 0 to 0xFFFF is accepted. Integer.decode also
            // accepts "#" and octal prefixes, and it allows negatives, which are then rejected
            // here.
            if (value < 0 || value > 0xFFFF) {
                throw new IllegalArgumentException(String.format("'%s' does not fit register %s", entry.getValue(), entry.getKey()));
            }
            values.put(entry.getKey(), value);
        }
        return values;
    }

    /**
     * <p>executeWrite.</p>
     *
     * @param referenceRegister a {@link java.lang.String} object.
     * @param registerValue a int.
     * @param connection a {@link com.ghgande.j2mod.modbus.net.SerialConnection} object.
     * @throws com.ghgande.j2mod.modbus.ModbusException if any.
     */
    private void executeWrite(String referenceRegister, int registerValue, SerialConnection connection) throws ModbusException {
        var request = new WriteSingleRegisterRequest(
                Integer.parseUnsignedInt(referenceRegister.substring(2), RADIX),  // substring removes "0x"
                new SimpleRegister(registerValue)
        );
        request.setUnitID(1);
        // setHeadless sets the request's headless mode in j2mod; it is applied to both the single
        // and the multiple write requests.
        request.setHeadless();
        write(referenceRegister, request, connection);
    }

    /**
     * <p>getConnection.</p>
     *
     * @return a {@link com.ghgande.j2mod.modbus.net.SerialConnection} object.
     * @throws java.io.IOException if any.
     */
    private SerialConnection getConnection() throws IOException {
        SerialParameters parameters = getConnectionParameters();
        // Here, we must close the port in order to prevent "Port already opened"
        portIO.closeUnderlyingPort();
        SerialConnection connection = new SerialConnection(parameters);
        connection.open();
        return connection;
    }

    /**
     * <p>getConnectionParameters.</p>
     *
     * @return a {@link com.ghgande.j2mod.modbus.util.SerialParameters} object.
     */
    private SerialParameters getConnectionParameters() {
        var params = new SerialParameters();
        params.setPortName(portIO.getPortName());
        // The baud rate matches the 115200 used when the port is opened in readPressureValues and
        // unlockForWriting.
        params.setBaudRate(115200);
        params.setEncoding("rtu");
        params.setEcho(false);
        return params;
    }

    /**
     * <p>initiateTransaction.</p>
     *
     * @param request a {@link com.ghgande.j2mod.modbus.msg.ModbusRequest} object.
     * @param connection a {@link com.ghgande.j2mod.modbus.net.SerialConnection} object.
     * @return a {@link com.ghgande.j2mod.modbus.io.ModbusSerialTransaction} object.
     * @throws com.ghgande.j2mod.modbus.ModbusException if any.
     */
    private ModbusSerialTransaction initiateTransaction(ModbusRequest request, SerialConnection connection) throws ModbusException {
        var transaction = new ModbusSerialTransaction(connection);
        transaction.setRequest(request);
        transaction.execute();
        return transaction;
    }

    /**
     * <p>readAllRegisters.</p>
     *
     * @return a {@link java.util.Map} object.
     * @throws com.ghgande.j2mod.modbus.ModbusException if any.
     */
    private Map<String, String> readAllRegisters(SerialConnection connection) throws ModbusException {
        Map<String, String> registers = new HashMap<>();
        // Configuration registers are read as individual 16-bit integers. Calibrated and
        // specification registers are read as float pairs, so their counts must be even.
        Map<String, String> configurationRegisters = readRegisters(Registers.getConfigurationRegisters(), true, connection);
        Map<String, String> calibratedRegisters = readRegisters(Registers.getCalibratedRegisters(), false, connection);
        Map<String, String> specificationRegisters = readRegisters(Registers.getSpecificationRegisters(), false, connection);
        // If two groups return the same register address, the later group's value wins in the
        // merged map.
        registers.putAll(configurationRegisters);
        registers.putAll(calibratedRegisters);
        registers.putAll(specificationRegisters);
        return registers;
    }

    /**
     * <p>readAllRegistersOrNothing.</p>
     *
     * @return a {@link java.util.Map} object.
     */
    private Map<String, String> readAllRegistersOrNothing(SerialConnection connection) {
        try {
            return readAllRegisters(connection);
        } catch (ModbusException e) {
            LOG.error("Could not read the registers back after the refused write: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    private Map<String, String> readAndParse(
            String referenceRegister, int registerCount, boolean hasIntegerValues, SerialConnection connection
    ) throws ModbusException {
        var registerReference = Integer.parseUnsignedInt(referenceRegister.substring(2), RADIX);  // substring removes "0x"
        ReadMultipleRegistersResponse response = executeRead(referenceRegister, registerCount, connection);
        // Throws a ModbusException if the count of items in the response does not match
        //   the data format
        return parseResponse(registerReference, response, hasIntegerValues);
    }

    /**
     * Sends the read pressure command and returns its answer as hex bytes.
     *
     * @return a {@link java.lang.String} object.
     */
    private String readPressureValue() {
        // LOCK is needed to avoid interferences with Gen4 protocol. It is an object, explicit lock is needed
        synchronized (portIO) {
            // The answer must be exactly PRESSURE_VALUE_BYTES bytes; the last argument, 3, is
            // passed through to sendAndReceiveFixedLength.
            String response = portIO.sendAndReceiveFixedLength(
                    COMMAND_READ_PRESSURE, TIMEOUT, PRESSURE_VALUE_BYTES, 3
            );
            return stringToHex(response);
        }
    }

    private Map<String, String> readRegisters(Map<String, Integer> registers, boolean hasIntegerValues, SerialConnection connection) throws ModbusException {
        Map<String, String> registerMap = new HashMap<>();
        LOG.info("Reading registers started...");
        for (Map.Entry<String, Integer> entry : registers.entrySet()) {
            registerMap.putAll(readAndParse(entry.getKey(), entry.getValue(), hasIntegerValues, connection));
        }
        LOG.info("Reading registers completed...");
        return registerMap;
    }

    /**
     * Purges the receiver and sends the unlock command, logging its answer.
     */
    private void sendUnlockCommand() {
        // LOCK is needed to avoid interferences with Gen4 protocol. It is an Object, explicit lock is needed
        synchronized (portIO) {
            LOG.info("Purge receiver ...");
            // Stale bytes are purged before sending so the answer read back belongs to this
            // command.
            portIO.purgeReceiver();
            // RESPONSE_REGEX ".*" accepts any answer. This unlock is therefore never checked,
            // unlike the one in unlockForWriting.
            String response = portIO.sendAndReceiveRegExp(COMMAND_UNLOCK, TIMEOUT, RESPONSE_REGEX, 3);
            LOG.info("Unlock command sent. Response : " + stringToHex(response));
        }
    }

    /**
     * Purges the receiver and sends the wake-up byte.
     */
    private void sendWakeupCommand() {
        // LOCK is needed to avoid interferences with Gen4 protocol. It is an Object, explicit lock is needed
        synchronized (portIO) {
            LOG.info("Purge receiver ...");
            portIO.purgeReceiver();
            portIO.transmit(COMMAND_WAKEUP);
            LOG.info("Wakeup command sent.");
        }
    }

    /**
     * Wakes the transmitter up and unlocks it for the write commands. Opens the port if needed,
     * and closes it again if the unlock fails.
     *
     * @throws java.io.IOException in case the port cannot be opened or the sensor does not answer the unlock.
     */
    private void unlockForWriting() throws IOException {
        boolean portOpenedHere = false;
        if (portIO == null || portIO.isClosed()) {
            if (transport == null) {
                throw new IOException("Cannot unlock the sensor, transport is null");
            }
            // Here the transport is cast to RS232Transport without a check; any other transport
            // type throws ClassCastException.
            portIO = SerialPortIO.openSerialPort((RS232Transport) transport, 115200);
            portOpenedHere = true;
        }
        try {
            sendWakeupCommand();
            try {
                Thread.sleep(WAKEUP_SETTLE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waking the sensor", e);
            }
            // LOCK is needed to avoid interferences with Gen4 protocol. It is an Object, explicit lock is needed
            synchronized (portIO) {
                portIO.purgeReceiver();
                String response = portIO.sendAndReceiveFixedLength(
                        COMMAND_UNLOCK, UNLOCK_TIMEOUT, UNLOCK_RESPONSE_BYTES, 3
                );
                LOG.info("Unlock command sent before writing. Response : " + stringToHex(response));
                // A missing or short answer counts as a failed unlock
                if (response == null || response.length() < UNLOCK_RESPONSE_BYTES) {
                    throw new IOException("The sensor did not answer the unlock command, so its registers were not written.");
                }
            }
        } catch (IOException e) {
            // The port is closed only if this method opened it, leaving a port opened by the
            // caller as it was.
            if (portOpenedHere) {
                portIO.close();
            }
            throw e;
        }
    }

    private void updateP1MaxRegister(SerialConnection connection) throws ModbusException {
        // Two words are read from 0x0642 and written unchanged to 0x03A2 and 0x03A3 in one
        // request, so both halves of the 32-bit value change together.
        ReadMultipleRegistersResponse response = executeRead("0x0642", 2, connection);
        Register[] p1MaxRegisters = new Register[] {
                new SimpleRegister(response.getRegisterValue(0)),
                new SimpleRegister(response.getRegisterValue(1))
        };
        var request = new WriteMultipleRegistersRequest(
                Integer.parseUnsignedInt("0x03A2".substring(2), RADIX),  // substring removes "0x"
                p1MaxRegisters
        );
        request.setUnitID(1);
        request.setHeadless();
        LOG.info("Updating P1 max register started...");
        write("0x03A2", request, connection);
        LOG.info("Updating P1 max register completed...");
    }

    /**
     * Writes each register with its single value.
     */
    private void updateRegisters(Map<String, Integer> registers, SerialConnection connection) throws ModbusException {
        LOG.info("Updating single value registers started...");
        for (Map.Entry<String, Integer> entry : registers.entrySet()) {
            executeWrite(entry.getKey(), entry.getValue(), connection);
        }
        LOG.info("Updating single value registers completed...");
    }

    private void write(String referenceRegister, ModbusRequest request, SerialConnection connection) throws ModbusException {
        LOG.info(String.format("Writing register %s, request %s", referenceRegister, request.getHexMessage()));
        try {
            initiateTransaction(request, connection);
        } catch (ModbusSlaveException e) {
            String reason = String.format(
                    "The sensor refused the write to register %s: %s (Modbus exception %d)",
                    referenceRegister, e.getMessage(), e.getType()
            );
            LOG.error(reason);
            throw new ModbusException(reason, e);
        }
    }
}
