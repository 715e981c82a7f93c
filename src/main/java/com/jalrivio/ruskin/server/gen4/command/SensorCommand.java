package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SensorType;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Gen4 Sensor Commands
 * 
 */
public class SensorCommand extends Gen4Command {
    
    /**
     * PENDING means no complete line has settled the outcome yet, so callers keep reading rather
     * than giving up.
     */
    enum EscapeResponse { EXITED, REJECTED, PENDING }

    private static final Logger LOG = Logger.getLogger(SensorCommand.class);
    
    /** Wait this long before sending +++ */
    private static final int PASSTHROUGH_EXIT_QUIET_TIME_MILLIS = 2000;
    
    /** Maximum time to wait for a response to +++ */
    private static final int PASSTHROUGH_EXIT_MAX_TIME_MILLIS = PASSTHROUGH_EXIT_QUIET_TIME_MILLIS * 3;

    /** Number of times to attempt to escape passthrough support mode */
    private static final int PASSTHROUGH_EXIT_ATTEMPTS = 3;
    
    /** Maximum time to wait for logger response to a single escape sequence from an unknown state */
    private static final int PASSTHROUGH_PROBE_MAX_TIME_MILLIS = 2000;

    /** Settle time after terminating an escape sequence */
    private static final int PASSTHROUGH_TERMINATOR_SETTLE_MILLIS = 100;
    
    /** ready response from logger indicating passthrough mode exited */
    private static final String PASSTHROUGH_EXIT_RESPONSE = "ready";
    
    /** Beginning of rejection response from the logger for an escape */
    private static final String PASSTHROUGH_ESCAPE_REJECTED = "ERR-";
    
    /** 'model' keyword present on an id response line */
    private static final String ID_RESPONSE_MARKER = "model";
    
    /** extract firmware type from an id response line */
    private static final Pattern ID_FWTYPE_PATTERN = Pattern.compile("fwtype\\s*=\\s*(\\d+)");
    
    /** extract logger serial number from an id response line */
    private static final Pattern ID_SERIAL_PATTERN = Pattern.compile("serial\\s*=\\s*(\\d+)");
    
    /** Maximum time to wait for the logger's response to a solicited id after the escape sequence */
    private static final int PASSTHROUGH_SOLICIT_MAX_TIME_MILLIS = 1000;
    
    /** Classify the escape sequence response messages, or omit while waiting for additional characters */
    static EscapeResponse classifyEscapeResponse(StringBuilder receivedCharacters) {
        // Only complete newline-terminated lines are classified; a trailing partial line stays in
        // the buffer so the next read can finish it.
        int messageTerminator = receivedCharacters.indexOf("\n");
        while (messageTerminator >= 0) {
            String message = receivedCharacters.substring(0, messageTerminator).trim();
            // Each examined line is removed, including its newline, so a line is never classified
            // twice across polling iterations.
            receivedCharacters.delete(0, messageTerminator + 1);
            // Rejection is checked before the ready keyword, so a line containing both counts as
            // rejected.
            if (message.contains(PASSTHROUGH_ESCAPE_REJECTED)) {
                LOG.info("Passthrough escape rejected: " + message);
                return EscapeResponse.REJECTED;
            }
            if (message.contains(PASSTHROUGH_EXIT_RESPONSE)) {
                return EscapeResponse.EXITED;
            }
            messageTerminator = receivedCharacters.indexOf("\n");
        }
        return EscapeResponse.PENDING;
    }

    /** Inspect accumulated characters for a solicited-id response from the host being escaped */
    static EscapeResponse classifySolicitedResponse(StringBuilder receivedCharacters, String hostSerialNumber) {
        // Same line-by-line consumption as the escape classifier; partial lines wait for more
        // characters.
        int messageTerminator = receivedCharacters.indexOf("\n");
        while (messageTerminator >= 0) {
            String message = receivedCharacters.substring(0, messageTerminator).trim();
            receivedCharacters.delete(0, messageTerminator + 1);
            // Only lines carrying the model keyword are treated as id responses; an id line from
            // another device is logged and ignored so the wait continues.
            if (message.contains(ID_RESPONSE_MARKER)) {
                if (isHostIdResponse(message, hostSerialNumber)) {
                    return EscapeResponse.EXITED;
                }
                LOG.info("Solicited id did not come from the host being escaped, still in passthrough: " + message);
            }
            // other lines are consumed without changing the outcome
            messageTerminator = receivedCharacters.indexOf("\n");
        }
        // PENDING here means no id line from the host arrived yet, which the caller treats as
        // still in passthrough.
        return EscapeResponse.PENDING;
    }

    /** 
     * Create Sensors and update the sensors with the provided Sensor data
     * 
     * @param sensors The sensors to create and update on the logger
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @throws InstrCommException if failed to completed all sensor updates
     */
    public static void create(CommandTransport transport, List<Sensor> sensors, boolean expectResponse) throws InstrCommException {
        for (Sensor sensor : sensors) {
            create(transport, sensor, expectResponse);
        }
    }
    
    /**
     * Create legacy sensors and update the sensors with the provided Sensor data.  Used as part of the 'hw=0' trick to update
     * legacy sensors.  Not for use with current-generation sensors.
     * 
     * @param sensors The legacy sensors to create and update on the logger
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @throws InstrCommException if failed to complete all sensor updates
     */
    public static void createLegacy(CommandTransport transport, List<Sensor> sensors, boolean expectResponse) throws InstrCommException {
        for (Sensor sensor : sensors) {
            createLegacy(transport, sensor, expectResponse);
        }
    }
    
    /**
     * Create a sensor and update the sensor with the provided data (only current-generation sensors supported)
     * 
     * @param sensor The sensor to create and update on the logger
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor creation successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes or verify updates 
     */
    public static boolean create(CommandTransport transport, Sensor sensor, boolean expectResponse) throws InstrCommException {
        // Update runs only after the create succeeds; a failed create returns false without
        // writing any fields.
        boolean created = create(transport, sensor.getLabel(), expectResponse);
        if (created) {
            return update(transport, sensor, expectResponse);
        }
        return false;
    }
    
    /**
     * Create a new sensor with the given label
     * 
     * @param label new name to give the sensor
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor create successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes
     */
    public static boolean create(CommandTransport transport, String label, boolean expectResponse) throws InstrCommException {
        boolean sensorCreated = transport.writeToLogger("sensor", List.of("create", label), expectResponse, true);
        return sensorCreated;
    }
    
    /**
     * Create a legacy sensor and update the sensor with the provided data.  Used as part of the 'hw=0' trick to update
     * legacy sensors.  Not for use with current-generation sensors.
     * 
     * @param sensor The legacy sensor to create and update on the logger
     * @param expectResponse whether the device is expected to acknowledge these writes (enter passthrough)
     * @return true if sensor creation successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes or verify updates 
     */
    public static boolean createLegacy(CommandTransport transport, Sensor sensor, boolean expectResponse) throws InstrCommException {
        // The legacy path shares the plain create command and differs only in the update it sends
        // afterwards.
        boolean created = create(transport, sensor.getLabel(), expectResponse);
        if (created) {
            return updateLegacy(transport, sensor, expectResponse);
        }
        return false;
    }

    /** Delete sensors on the logger */
    public static void delete(CommandTransport transport, List<String> sensorLabels, boolean expectResponse) throws InstrCommException {
        for (String label : sensorLabels) {
            delete(transport, label, expectResponse);
        }
    }

    /**
     * Delete a sensor on the logger with the given label
     * 
     * @param label sensor's label
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor delete successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes or verify updates 
     */
    public static boolean delete(CommandTransport transport, String label, boolean expectResponse) throws InstrCommException {
        boolean sensorDeleted = transport.writeToLogger("sensor", List.of("delete", label), expectResponse, true);
        return sensorDeleted;
    }
    
    /** 
     * Delete all currently discovered sensors on the logger 
     * 
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @throws InstrCommException if failed to complete any writes
     */
    public static void deleteAll(CommandTransport transport, boolean expectResponse) throws InstrCommException {
        // A logger with no sensors reports the single label "none", which must not be sent as a
        // delete target.
        for (String label : readList(transport)) {
            if (!label.equals("none")) {
                delete(transport, label, expectResponse);
            }
        }
    }

    /** Use 'sensor discover' to find sensors connected to a logger */
    public static List<String> discover(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLongRunningOperation("sensor", List.of("discover"), false);
        // The found value is pipe delimited, e.g. "a|b" gives two labels.
        List<String> sensors = pipeDelimitedStringToList(map.get("found"));
        return sensors;
    }
    
    /** Enter passthrough */
    public static boolean enterPassthroughMode(CommandTransport transport, String label) throws InstrCommException {
        return transport.writeToLogger("sensor", List.of("passthrough", label), true, true);
    }
    
    /**
     * Confirm the logger has left passthrough mode.  Repeat the <code>+++</code> a few times
     * in case one of them gets lost, but stop once the logger has exited 
     * passthrough.  
     * 
     * @param transport the transport to the logger
     * @return whether the logger is out of passthrough and ready for commands
     * @throws InstrCommException if unable to transmit on the transport
     */
    public static boolean exitPassthroughMode(ITransport transport, String hostSerialNumber) throws InstrCommException {
        // With the defaults this makes up to 3 attempts, each waiting 2000 ms quietly and then up
        // to 6000 ms for a reply, plus the solicit time.
        return exitPassthroughMode(transport, hostSerialNumber,
                PASSTHROUGH_EXIT_ATTEMPTS,
                PASSTHROUGH_EXIT_MAX_TIME_MILLIS);
    }
    
    /**
     * After each candidate escape sequence (<code>+++</code>), solicit an id response and inspect it for
     * a reply from the host if one does not arrive quickly enough.
     */
    private static boolean exitPassthroughMode(ITransport transport,
            String hostSerialNumber,
            int attemptsAllowed,
            int responseWaitMillis)
            throws InstrCommException {
        
        try {
            // Transmits are numbered from 1 so the log reads "attempt 1 of 3".
            for (int transmits = 1; transmits <= attemptsAllowed; transmits++) {
                LOG.info("Exiting passthrough (attempt " + transmits + " of " + attemptsAllowed + ")");
                // The quiet period before +++ matters because the escape is only recognised after
                // a silent gap; sending it sooner may pass it through as data.
                Thread.sleep(PASSTHROUGH_EXIT_QUIET_TIME_MILLIS);
                // Stale input is discarded so a reply left over from earlier traffic is not taken
                // as the response to this escape.
                transport.flush();
                LOG.debug("Tx: +++");
                transport.transmit("+++");
                // The deadline is set after transmitting so the full wait belongs to this attempt.
                long endTime = System.currentTimeMillis() + responseWaitMillis;
                StringBuilder receivedCharacters = new StringBuilder();
                do {
                    String part = transport.readAllReceiveBuffer();
                    if (part != null) {
                        receivedCharacters.append(part);
                    }
                    EscapeResponse outcome = classifyEscapeResponse(receivedCharacters);
                    if (outcome == EscapeResponse.EXITED) {
                        // Elapsed time is the wait minus what remained, e.g. 6000 - 4500 = 1500
                        // ms.
                        LOG.info("Passthrough exited after " + (responseWaitMillis - (endTime - System.currentTimeMillis())) + " ms");
                        // The +++ is followed by a carriage return before returning, so the logger
                        // is ready for the next command.
                        terminateEscapeSequence(transport);
                        return true;
                    }
                    if (outcome == EscapeResponse.REJECTED) {
                        // A rejection ends all attempts at once, because repeating the escape
                        // would meet the same answer.
                        return false;
                    }
                    Thread.sleep(10);
                } while (System.currentTimeMillis() < endTime);
                // If no ready line arrives, an id request checks whether the logger already left
                // passthrough and only the reply was lost.
                if (solicitEscapeResult(transport, receivedCharacters, hostSerialNumber) == EscapeResponse.EXITED) {
                    LOG.info("Passthrough exited, confirmed by solicited id response");
                    return true;
                }
                LOG.warn("No response to passthrough escape within " + responseWaitMillis + " ms");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can see it; the method then reports
            // failure.
            Thread.currentThread().interrupt();
        } finally {
            // The buffer is flushed on every exit path so escape replies do not leak into the next
            // command's response.
            transport.flush();
        }
        return false;
    }
    
    /** Determine whether a complete id response line came from the instrument being escaped */
    static boolean isHostIdResponse(String idLine, String hostSerialNumber) {
        // Either a matching serial or a host-class firmware type is accepted; with a null serial
        // only the firmware type can confirm.
        return matchesHostSerial(idLine, hostSerialNumber) || isHostFirmwareType(idLine);
    }
    
    /** Lock sensor label */
    public static boolean lock(CommandTransport transport, String sensorLabel, boolean expectResponse) throws InstrCommException {
        boolean isLocked = transport.writeToLogger("sensor", List.of(sensorLabel), Map.of("lock", "on"), expectResponse, true);
        return isLocked;
    }

    /**
     * Send one escape sequence (<code>+++</code>) and check for a logger response that indicates
     * the logger is ready for a command; if none, send a return character (<code>\r</code>).
     * 
     * @throws InstrCommException if the transport fails
     */
    public static boolean probePassthroughEscape(ITransport transport) throws InstrCommException {
        // A single attempt with no known serial, so confirmation after the wait depends on
        // firmware type alone.
        if (exitPassthroughMode(transport, null, 1, PASSTHROUGH_PROBE_MAX_TIME_MILLIS)) {
            return true;
        }
        // A lone carriage return ends any partial input so the logger is back at a clean prompt.
        transport.transmit("\r");
        transport.flush();
        return false;
    }

    /** Write sensor power configuration */
    public static boolean power(CommandTransport transport, Sensor sensor, PowerDescription powerDescription, boolean expectResponse) throws InstrCommException {
        boolean updated = transport.writeToLogger("sensor", List.of(sensor.getLabel()), powerDescription.getMap(), expectResponse, true);
        return updated;
    }
    
    /**
     * Get currently discovered sensors from the logger
     * 
     * @return list of sensors on logger
     */
    public static List<Sensor> read(CommandTransport transport) throws InstrCommException {
        List<Sensor> sensors = new ArrayList<>();
        List<String> sensorLabels = readList(transport);
        // A single "none" label means the logger has no sensors, so an empty list is returned
        // without reading each sensor.
        if (hasNoSensorLabels(sensorLabels)) {
            return sensors;
        }
        for (String sensor : sensorLabels) {
            sensors.add(read(transport, sensor));
        }
        return sensors;
    }
    
    /** Read a sensor from the logger */
    public static Sensor read(CommandTransport transport, String label) throws InstrCommException {
        Map<String, String> parameters = transport.readMapFromLogger("sensor", List.of(label), true);
        return sensorFromMap(label, parameters);
    }
    
    /**
     * Get the list of sensor labels on the logger
     * 
     * @return list of sensor labels
     */
    public static List<String> readList(CommandTransport transport) throws InstrCommException {
        Map<String, String> map = transport.readMapFromLogger("sensor", List.of("list"), false);
        List<String> sensorLabels = pipeDelimitedStringToList(map.get("list"));
        return sensorLabels;
    }

    /**
     * Update a sensor on the logger with the given Sensor data
     * 
     * @param sensor {@link Sensor} data
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor update successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes or verify updates 
     */
    public static boolean update(CommandTransport transport, Sensor sensor, boolean expectResponse) throws InstrCommException {
        Map<String, String> keysAndValues = new LinkedHashMap<>();
        // Null or empty fields are left out, so the write changes only the values that are
        // present.
        if (!StringUtils.isNullOrEmpty(sensor.getSerialNumber())) {
            keysAndValues.put("sn", sensor.getSerialNumber());
        }
        if (!StringUtils.isNullOrEmpty(sensor.getProductNumber())) {
            keysAndValues.put("pn", sensor.getProductNumber());
        }
        if (!StringUtils.isNullOrEmpty(sensor.getFirmwareType())) {
            keysAndValues.put("fwtype", sensor.getFirmwareType());
        }
        if (sensor.getFirmwareVersion() != null) {
            keysAndValues.put("fwversion", sensor.getFirmwareVersion().toString());
        }
        if (sensor.getChannelLabels() != null) {
            // An empty channel list is sent as "none" and null leaves the list unchanged; e.g.
            // ["a","b"] is sent as "a|b".
            keysAndValues.put("channellist", sensor.getChannelLabels().isEmpty() ? "none" : String.join("|", sensor.getChannelLabels()));
        }
        if (!StringUtils.isNullOrEmpty(sensor.getName())) {
            keysAndValues.put("name", sensor.getName());
        }
        // convert n/a values to erase
        keysAndValues.replaceAll((k, v) -> "na".equals(v) ? "erase" : v);
        boolean updated = transport.writeToLogger("sensor", List.of(sensor.getLabel()), keysAndValues, expectResponse, true);
        return updated;
    }
    
    /**
     * Update a legacy sensor on the logger with the given Sensor data.  Used as part of the 'hw=0' trick to update legacy sensors.  Not
     * for use with current-generation sensors.
     * 
     * @param sensor {@link Sensor} data
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor update successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes or verify updates 
     */
    public static boolean updateLegacy(CommandTransport transport, Sensor sensor, boolean expectResponse) throws InstrCommException {
        Map<String, String> keysAndValues = new LinkedHashMap<>();
        if (!StringUtils.isNullOrEmpty(sensor.getSerialNumber())) {
            keysAndValues.put("sn", sensor.getSerialNumber());
        }
        if (!StringUtils.isNullOrEmpty(sensor.getProductNumber())) {
            keysAndValues.put("pn", sensor.getProductNumber());
        }
        if (sensor.getFirmwareVersion() != null) {
            // The legacy format uses the key fw and has no fwtype or name field.
            keysAndValues.put("fw", sensor.getFirmwareVersion().toString());
        }
        if (sensor.getChannelLabels() != null) {
            keysAndValues.put("channellist", sensor.getChannelLabels().isEmpty() ? "none" : String.join("|", sensor.getChannelLabels()));
        }
        // Writing hw=0 last is what marks the sensor as legacy for this update path.
        keysAndValues.put("hw", "0");
        boolean updated = transport.writeToLogger("sensor", List.of(sensor.getLabel()), keysAndValues, expectResponse, true);
        return updated;
    }
    
    /**
     * Update the serial number of a sensor on the logger
     * 
     * @param label sensor's label
     * @param serialNumber sensor's new serial number
     * @param expectResponse whether the device is expected to acknowledge this write (enter passthrough)
     * @return true if sensor update successful and false otherwise 
     * @throws InstrCommException if failed to complete any writes
     */
    public static boolean updateSerialNumber(CommandTransport transport, String label, String serialNumber, boolean expectResponse) throws InstrCommException {
        boolean updated = transport.writeToLogger("sensor", List.of(label), 
                Map.of("sn", serialNumber), 
                expectResponse, true);
        return updated;
    }

    /**
     * Null gives an empty part number; an unknown type is returned unchanged as the part number.
     */
    private static String getSensorPartNumberForCoda(String firmwareType) {
        // derive the part number from the sensor type's power model name
        if (firmwareType == null)
        {
            return "";
        }
        SensorType sensorType = SensorType.byFirmwareType(firmwareType);
        
        if (sensorType != null)
        {
            return sensorType.getPowerModelName();
        }
        
        return firmwareType;
    }
    
    private static boolean hasNoSensorLabels(List<String> sensorLabels) {
        // Only exactly one "none" entry counts as empty; "none" among other labels is kept.
        if (sensorLabels.size() == 1 && sensorLabels.get(0).equals("none")) {
            return true;
        }
        return false;
    }

    /** Whether the id line reports a Gen4 or Gen3.5 firmware type */
    private static boolean isHostFirmwareType(String idLine) {
        Matcher fwtypeMatch = ID_FWTYPE_PATTERN.matcher(idLine);
        if (!fwtypeMatch.find()) {
            return false;
        }
        // The captured group is digits only, so the parse can fail only by overflowing an int.
        FirmwareType instrumentFirmwareType = FirmwareType.getFirmwareType(Integer.parseInt(fwtypeMatch.group(1)));
        return instrumentFirmwareType.isGeneration4Small() || instrumentFirmwareType.isGeneration4Large()
                || instrumentFirmwareType.isGeneration3_5();
    }

    /** Match the logger id line against the known serial number for the host being escaped */
    private static boolean matchesHostSerial(String idLine, String hostSerialNumber) {
        // Without a known host serial, the serial can never confirm the host.
        if (StringUtils.isNullOrEmpty(hostSerialNumber)) {
            return false;
        }
        Matcher serialMatch = ID_SERIAL_PATTERN.matcher(idLine);
        if (!serialMatch.find()) {
            return false;
        }
        try {
            // Numeric comparison treats leading zeros as equal, e.g. "0123" matches 123; otherwise
            // the trimmed text must match exactly.
            return Long.parseLong(hostSerialNumber.trim()) == Long.parseLong(serialMatch.group(1));
        } catch (NumberFormatException notNumeric) {
            return hostSerialNumber.trim().equals(serialMatch.group(1));
        }
    }

    /** Parse the firmwareVersion string 'na' or a dot-delimited firmware version string */
    private static FirmwareVersion parseFirmwareVersion(Map<String, String> parameters) {
        // Newer replies use fwversion and older ones fw; whichever key is used must be present, or
        // the equals call fails.
        String versionKey = parameters.containsKey("fwversion") ? "fwversion" : "fw";
        // "na" or an unparseable version gives null rather than an exception.
        if (!parameters.get(versionKey).equals("na")) {
            try {
                return FirmwareVersion.of(parameters.get(versionKey));
            } catch (IllegalArgumentException exception) {
                LOG.warn("Unable to parse firmware version: " + parameters.get(versionKey));
            }
        }
        return null;
    }

    /** Parse the firmware type value, null if not present */
    private static String parseFirmwareType(Map<String, String> parameters) {
        if (!parameters.containsKey("fwtype")) {
            return null;
        }
        return parameters.get("fwtype");
    }

    /** Parse the sensor properties into a {@link Sensor} object */
    private static Sensor sensorFromMap(String label, Map<String, String> map) {
        // The logger reply carries no name, so the sensor is built with an empty name.
        String name = "";
        String sensorSerialNum = map.get("sn");
        String sensorFirmwareType = parseFirmwareType(map);
        String sensorProductNum = map.get("pn");
        // Both pn and channellist must be present in the reply; a coda or "na" product number is
        // replaced by one derived from the firmware type.
        if (sensorProductNum.contains("coda") || sensorProductNum.equals("na")) {
            sensorProductNum = getSensorPartNumberForCoda(sensorFirmwareType);
        }
        FirmwareVersion firmwareVersion = parseFirmwareVersion(map);
        List<String> channelLabels = (map.get("channellist").equals("none")) ?
                Collections.emptyList() : pipeDelimitedStringToList(map.get("channellist"));

        return new Sensor(label, name, sensorSerialNum, sensorProductNum, firmwareVersion, 
                sensorFirmwareType, channelLabels);
    }

    /**
     * Issue a solicited id ('id' followed by a carriage return) and read the logger's response
     * until a line with the {@code model} keyword arrives.  The line is checked against the
     * host's serial number and firmware type to confirm that passthrough mode has been exited.
     */
    private static EscapeResponse solicitEscapeResult(ITransport transport, StringBuilder receivedCharacters, String hostSerialNumber)
            throws InstrCommException, InterruptedException {
        
        terminateEscapeSequence(transport);
        receivedCharacters.setLength(0);
        LOG.debug("Tx: id");
        transport.transmit("id\r");
        long endTime = System.currentTimeMillis() + PASSTHROUGH_SOLICIT_MAX_TIME_MILLIS;
        do {
            String part = transport.readAllReceiveBuffer();
            if (part != null) {
                receivedCharacters.append(part);
            }
            EscapeResponse outcome = classifySolicitedResponse(receivedCharacters, hostSerialNumber);
            if (outcome != EscapeResponse.PENDING) {
                return outcome;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < endTime);
        return EscapeResponse.PENDING;
    }

    /** Send a carriage return to end the +++ escape sequence */
    static void terminateEscapeSequence(ITransport transport) {
        transport.transmit("\r"); // ascii carriage return
        try {
            Thread.sleep(PASSTHROUGH_TERMINATOR_SETTLE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        transport.flush();
    }
}
