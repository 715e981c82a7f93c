package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.data.gen4.Instrument;
import com.jalrivio.ruskin.data.gen4.InstrumentDump;
import com.jalrivio.ruskin.data.gen4.InstrumentFlash;
import com.jalrivio.ruskin.data.gen4.InstrumentLog;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPermissions;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * All instrument/* commands are defined here.
 */
public class InstrumentCommand extends Gen4Command {

    /**
     * Shared by every instrument command in this class; debug-level only, used when power reads
     * fail and null is returned.
     */
    private static final Logger LOG = Logger.getLogger(InstrumentCommand.class);

    /**
     * The instrument ends multi-line replies with this prompt. It is removed from dump and log
     * text so it does not end up in the parsed content.
     */
    private static final String PROMPT_TEXT = "Ready:";
    /**
     * Used when the reply has no usable capacity value, and as the default for the capacity field.
     */
    private static final double NO_CAPACITY = 0.0;
    /**
     * Marks "nothing used yet". The power writers compare against it exactly and send used=0 only
     * when it matches.
     */
    private static final double NO_CAPACITY_USED = 0.0;

    /**
     * Delete log of instrument.
     * instrument/log/erase
     */
    public static boolean deleteInstrumentLog(CommandTransport transport, boolean expectResponse)
            throws InstrCommException {
        // The final false is the same flag that other destructive commands such as factory reset
        // and reboot pass. Commands that set configuration pass true.
        return transport.writeToLogger("instrument", List.of("log", "erase"), expectResponse, false);
    }

    /**
     * Get information of instrument.
     * instrument
     */
    public static Instrument readInstrument(CommandTransport transport) throws InstrCommException {

        // Keys that are missing come back as null. The fwtype parse below then throws
        // NumberFormatException, so the reply must contain fwtype.
        Map<String, String> parameters = transport.readMapFromLogger("instrument", false);

        // The name "na", or no name at all, falls back to the model, converted to Unicode. Any
        // other name is decoded from the Gen4 safe-command form.
        return new Instrument(
                Gen4InstrumentState.getState(parameters.get("state")),
                parameters.get("sn"),
                parameters.get("model"),
                parameters.get("pn"),
                getFirmwareString(parameters),
                Integer.parseInt(parameters.get("fwtype")),
                parameters.get("fwlock"),
                DataStorageType.get(parameters.get("datatype")),
                parameters.get("name") == null || parameters.get("name").equals("na")
                        ? StringUtilities.toUnicode(parameters.get("model"))
                        : StringUtilities.fromGen4SafeCommand(parameters.get("name"))
        );
    }

    /**
     * Get the instrument dump.
     * instrument/dump
     */
    public static InstrumentDump readInstrumentDump(CommandTransport transport) throws InstrCommException {
        // The empty option map sends the plain dump command with no filter.
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "dump"), Collections.emptyMap());

        return new InstrumentDump(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get instrument's FE baud response.
     * instrument/febaud
     */
    public static String readInstrumentFEBaud(CommandTransport transport) throws InstrCommException {
        return transport.readFromLogger("instrument", List.of("febaud"), true);
    }

    /**
     * Get instrument lock/unlock status.
     * instrument/lock
     */
    public static String readInstrumentLockStatus(CommandTransport transport) throws InstrCommException {
        return transport.readFromLogger("instrument", List.of("lock"), false);
    }

    /**
     * Get instrument log.
     * instrument/log
     */
    public static InstrumentLog readInstrumentLog(CommandTransport transport) throws InstrCommException {
        // Unfiltered log. The filtered variants below differ only in the -filter value they pass.
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "log"), Collections.emptyMap());

        return new InstrumentLog(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get instrument's error log.
     * instrument/log -filter=error
     */
    public static InstrumentLog readInstrumentLogError(CommandTransport transport) throws InstrCommException {
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "log"), Map.of("filter", "error"));

        return new InstrumentLog(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get instrument's info log.
     * instrument/log -filter=info
     */
    public static InstrumentLog readInstrumentLogInfo(CommandTransport transport) throws InstrCommException {
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "log"), Map.of("filter", "info"));

        return new InstrumentLog(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get last instrument's log.
     * instrument/log -filter=last
     */
    public static InstrumentLog readInstrumentLogLast(CommandTransport transport) throws InstrCommException {
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "log"), Map.of("filter", "last"));

        return new InstrumentLog(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get instrument's warning log.
     * instrument/log -filter=warning
     */
    public static InstrumentLog readInstrumentLogWarning(CommandTransport transport) throws InstrCommException {
        String response = transport.readMultiLinesFromLogger("instrument", List.of(
                "log"), Map.of("filter", "warning"));

        return new InstrumentLog(response.replace(PROMPT_TEXT, ""));
    }

    /**
     * Get instrument's output format.
     * instrument/outputformat
     */
    public static InstrumentOutputFormat readInstrumentOutputFormat(CommandTransport transport)
            throws InstrCommException {

        // Defaults for properties missing from the reply: serial and CRC default to off, schedule
        // label and datetime to on. Only an explicit "on" or "off" overrides them, so any other
        // value keeps the default.
        boolean hasSerial = false;
        boolean hasScheduleLabel = true;
        boolean hasDateTime = true;
        boolean hasCRC = false;
        String encoding = Encoding.ASCII.get();
        String dataType = DataStorageType.FLOAT32.getDataStorageType();
        DateTimeFormat dateTimeFormat = DateTimeFormat.STANDARD;

        // Encoding, data type and date-time format are taken from the reply only when their keys
        // are present. Otherwise ASCII, FLOAT32 and STANDARD are used.
        Map<String, String> params = transport.readMapFromLogger("instrument", List.of(
                "outputformat"), true);

        if ("on".equals(params.get("sn"))) {
            hasSerial = true;
        }
        if ("off".equals(params.get("schedulelabel"))) {
            hasScheduleLabel = false;
        }
        if ("off".equals(params.get("datetime"))) {
            hasDateTime = false;
        }
        if ("on".equals(params.get("crc"))) {
            hasCRC = true;
        }
        if (params.containsKey("encoding")) {
            encoding = params.get("encoding");
        }
        if (params.containsKey("datatype")) {
            dataType = params.get("datatype");
        }
        if (params.containsKey("datetimeformat")) {
            dateTimeFormat = DateTimeFormat.get(params.get("datetimeformat"));
        }

        return new InstrumentOutputFormat(
                hasSerial,
                hasScheduleLabel,
                hasDateTime,
                hasCRC,
                Encoding.of(encoding),
                DataStorageType.get(dataType),
                dateTimeFormat);
    }

    /**
     * This command will return a list of available properties for the outputformat command. Depending on the instrument
     * and connected modules the list may vary.
     * instrument/outputformat/availableproperties
     */
    public static List<String> readInstrumentOutputFormatAvailableProperties(
            CommandTransport transport) throws InstrCommException {
        String response = transport.readFromLogger("instrument", List.of(
                "outputformat", "availableproperties"), false);
        // The reply is a single pipe-delimited string, for example "sn|crc", which becomes ["sn",
        // "crc"].
        return pipeDelimitedStringToList(response);
    }

    /**
     * Get permission from instrument.
     * For example, if export of CSV file is not allowed from GUI, then boolean "csvexport" property will be false,
     * if true, it is allowed.
     * instrument/permissions
     * permission: boolean.
     */
    public static InstrumentPermissions readInstrumentPermissions(CommandTransport transport) throws InstrCommException {
        // Only the exact value "allowed" maps to true. Any other value, including an unexpected
        // spelling, counts as denied.
        Map<String, Boolean> permissions = transport.readMapFromLogger("instrument", List.of(
                        "permissions"), true)
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, permission ->
                        "allowed".equals(permission.getValue())));

        return new InstrumentPermissions(permissions);
    }

    /**
     * Get instrument's power source.
     * instrument/power
     */
    public static InstrumentPower readInstrumentPower(CommandTransport transport) throws InstrCommException {
        return new InstrumentPower(L2Power.Source.stringToSource(transport.readFromLogger("instrument", List.of(
                "power"), false)));
    }

    /**
     * Get external power state from instrument.
     * instrument/power/external
     */
    public static InstrumentPower readInstrumentPowerExternal(CommandTransport transport) {
        // Communication failures are logged and turned into null. Callers must treat null as "no
        // external power reading" and cannot tell it apart from a missing voltage.
        try {

            Map<String, String> params = transport.readMapFromLogger("instrument", List.of(
                    "power", "external"), true);

            // With no usable voltage the source is treated as absent, and the other fields are not
            // parsed.
            if (!isValueAvailable(params.get("voltage"))) {
                return null;
            }

            return new InstrumentPower(
                    parseDouble(params, "voltage", Double.NaN),
                    params.get("batterytype"),
                    parseDouble(params, "capacity", NO_CAPACITY),
                    parseDouble(params, "used", NO_CAPACITY_USED));
        } catch (InstrCommException e) {
            LOG.debug("Failed to read external power: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get external power voltage state from instrument.
     * instrument/power/external
     */
    public static Map<String, String> readInstrumentPowerExternalVoltage(CommandTransport transport) {
        return readInstrumentPowerVoltage(transport, "external");
    }

    /**
     * Get internal power state from instrument.
     * instrument/power/internal
     */
    public static InstrumentPower readInstrumentPowerInternal(CommandTransport transport) {
        // Same null-on-failure rule as the external read. The internal reply also carries
        // cellcount, which defaults to 0, and cellformat, which defaults to UNKNOWN.
        try {
            Map<String, String> params = transport.readMapFromLogger("instrument", List.of(
                    "power", "internal"), true);

            if (!isValueAvailable(params.get("voltage"))) {
                return null;
            }

            return new InstrumentPower(
                    parseDouble(params, "voltage", Double.NaN),
                    params.get("batterytype"),
                    parseDouble(params, "capacity", NO_CAPACITY),
                    parseDouble(params, "used", NO_CAPACITY_USED),
                    parseInt(params, "cellcount", 0),
                    params.containsKey("cellformat")
                            ? params.get("cellformat")
                            : BatteryFormFactor.UNKNOWN.toString());
        } catch (InstrCommException e) {
            LOG.debug("Failed to read internal power: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get internal power voltage state from instrument.
     * instrument/power/internal
     */
    public static Map<String, String> readInstrumentPowerInternalVoltage(CommandTransport transport) {
        return readInstrumentPowerVoltage(transport, "internal");
    }

    /**
     * Get current state of instrument.
     * instrument/state
     */
    public static InstrumentState readInstrumentState(CommandTransport transport) throws InstrCommException {
        String state = transport.readFromLogger("instrument", List.of(
                "state"), false);

        return Gen4InstrumentState.getState(state);
    }

    /**
     * @param pn           part number
     * @param pnRevision   part Number Revision
     * @param fwLock       update to firmware locked state
     * @param expectOutput true if the command is expected to return output.
     *                     False if no output.
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean writeInstrument(CommandTransport transport, String pn,
                                           String pnRevision, boolean fwLock, boolean expectOutput) throws InstrCommException {
        Map<String, String> map = new LinkedHashMap<>();

        // A null part number sends pn=erase and pnRevision is ignored. Otherwise pnRevision, not
        // pn, is the value sent as pn.
        boolean erasePN = pn == null;
        String part = erasePN ? "erase" : pnRevision;
        map.put("pn", part);
        // LinkedHashMap keeps pn ahead of fwlock in the sent command.
        map.put("fwlock", State.getState(fwLock));

        return transport.writeToLogger("instrument", map, expectOutput, true);
    }

    /**
     * Set information of new instrument such as serial, model, firmware type and so on.
     * instrument
     * @param keyValues Set at least one key/value
     * @param expectOutput true if the command is expected to return output.
     *                     False if no output.
     * @return false if a timeout or other error
     * @throws InstrCommException timeout
     */
    public static boolean writeInstrument(CommandTransport transport, Map<String, String> keyValues,
                                           boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", keyValues, expectOutput, true);
    }

    /**
     * Reset the instrument configuration (Clear configurations only).
     * instrument/factory/clearconfig
     */
    public static boolean writeInstrumentFactoryClearConfig(CommandTransport transport, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "factory", "clearconfig"), expectOutput, true);
    }

    /**
     * Reset the instrument configuration (Clear schedule, configuration and tasks only).
     * instrument/factory/reset
     */
    public static boolean writeInstrumentFactoryReset(CommandTransport transport, boolean expectOutput) throws InstrCommException {
        // Passes false as the last flag, unlike clearconfig and save, which pass true.
        return transport.writeToLogger("instrument", List.of(
                "factory", "reset"), expectOutput, false);
    }

    /**
     * Reset the instrument configuration (ready for shipment).
     * instrument/factory/save
     */
    public static boolean writeInstrumentFactorySave(CommandTransport transport, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "factory", "save"), expectOutput, true);
    }

    /**
     * Set serial communication baud rate.
     * instrument/febaud
     */
    public static boolean writeInstrumentFEBaud(CommandTransport transport, int feBaud, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", Map.of(
                "febaud", Integer.toString(feBaud)), expectOutput, true);
    }

    /**
     * Midline command to instantiate the passthrough session to the task node.
     * instrument/fepassthrough
     */
    public static boolean writeInstrumentFEPassthrough(CommandTransport transport, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "fepassthrough"), expectOutput, true);
    }

    /**
     * Midline command to instantiate the passthrough session to the task node.
     * instrument/fepassthrough
     */
    public static boolean writeInstrumentFEPassthrough(CommandTransport transport, boolean need12v,
                                                        boolean expectOutput) throws InstrCommException {
        // need12v is sent as the literal text "true" or "false".
        return transport.writeToLogger("instrument", List.of(
                "fepassthrough"), Map.of(
                "need12v", Boolean.toString(need12v)), expectOutput, true);
    }

    /**
     * Configure the flash dataset.
     * instrument/flash
     */
    public static boolean writeInstrumentFlash(CommandTransport transport, InstrumentFlash parameters,
                                                boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "flash"), parameters.getMap(), expectOutput, true);
    }

    /**
     * Control the firmware to prevent unauthorized uploads.
     * instrument/lock
     */
    public static boolean writeInstrumentLock(CommandTransport transport, boolean expectOutput) throws InstrCommException {
        // Locking needs no code. Unlocking sends state=off together with the numeric code.
        return transport.writeToLogger("instrument", List.of(
                "lock"), Map.of(
                "state", "on"), expectOutput, false);
    }

    /**
     * Define the output properties of the fast export (instrument/dump) that applies to the different flash export
     * methods.
     * instrument/outputformat
     */
    public static boolean writeInstrumentOutputFormat(CommandTransport transport, InstrumentOutputFormat outputFormat,
                                                       boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "outputformat"), outputFormat.toMap(), expectOutput, false);
    }

    /**
     * Set permission allowed or not.
     * For example, set boolean "csvexport" property, false to deny export of CSV file, true to allow it.
     * instrument/permissions
     * Access: Read: Everyone. Write: Authorized.
     */
    public static boolean writeInstrumentPermission(CommandTransport transport, String key, boolean permission,
                                                     boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "permissions"), Map.of(
                key, Permission.getPermission(permission)), expectOutput, true);
    }

    /**
     * Set the battery cell count.
     * instrument/power/internal -cellcount
     */
    public static boolean writeInstrumentPowerCellCount(CommandTransport transport, int cellCount,
                                                         boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "power", "internal"), Map.of(
                "cellcount", Integer.toString(cellCount)), expectOutput, true);
    }

    /**
     * Set the battery cell count and the battery cell format.
     * instrument/power/internal
     */
    public static boolean writeInstrumentPowerCellCountAndCellFormat(CommandTransport transport, int cellCount,
                                                                      String cellFormat, boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", List.of(
                "power", "internal"), Map.of(
                "cellcount", Integer.toString(cellCount),
                "cellformat", cellFormat), expectOutput, true);
    }

    /**
     * Set the component power consumptions.
     * instrument/power/e1
     * instrument/power/p1
     * instrument/power/p2
     * instrument/power/p3
     * instrument/power/p4
     *
     * @param powerConsumptionOfAttachedDevice this will be null when p4 not available.
     */
    public static boolean writeInstrumentPowerConsumption(CommandTransport transport, double consumedEnergy,
                                                           double powerConsumptionInDeepSleep, double powerConsumptionWithContinuousPower,
                                                           double powerConsumptionOfCommunicationModules, Double powerConsumptionOfAttachedDevice,
                                                           boolean expectOutput) throws InstrCommException {

        Map<String, String> map = new LinkedHashMap<>();

        // include [e1] always even e1, p1, p2, p3 is 0.
        map.put("e1", Double.toString(consumedEnergy));
        // e1 through p3 are always sent, even when they are zero. A zero is a real value here, not
        // a sign that nothing was given.
        map.put("p1", Double.toString(powerConsumptionInDeepSleep));
        map.put("p2", Double.toString(powerConsumptionWithContinuousPower));
        map.put("p3", Double.toString(powerConsumptionOfCommunicationModules));

        // exclude [p4] if p4 not available.
        if (powerConsumptionOfAttachedDevice != null) {
            // A null p4 means the device is not available, so the key is left out entirely rather
            // than sent as zero.
            map.put("p4", Double.toString(powerConsumptionOfAttachedDevice));
        }

        return transport.writeToLogger("instrument", List.of(
                "power"), map, expectOutput, true);
    }

    /**
     * Configure the external power state.
     * instrument/power/external
     */
    public static boolean writeInstrumentPowerExternal(CommandTransport transport, InstrumentPower module,
                                                        boolean expectOutput) throws InstrCommException {
        // Capacity is always sent, but used is sent only when it is exactly 0.0. A partly used
        // battery keeps the used count the instrument already has.
        Map<String, String> map = getInstrumentPowerParameters(module);
        return transport.writeToLogger("instrument", List.of("power", "external"), map, expectOutput, true);
    }

    /**
     * Set the battery cell count and the battery cell format from factory.
     * instrument/power/internal
     */
    public static boolean writeInstrumentPowerFactory(CommandTransport transport, int cellCount, String cellFormat,
                                                       boolean expectOutput) throws InstrCommException {
        Map<String, String> map = new LinkedHashMap<>();

        // include [cellcount] even 0.
        map.put("cellcount", Integer.toString(cellCount));

        // Unlike writeInstrumentPowerCellCountAndCellFormat, this uses a LinkedHashMap, so
        // cellcount is always sent ahead of cellformat.
        map.put("cellformat", cellFormat);

        return transport.writeToLogger("instrument", List.of(
                "power", "internal"), map, expectOutput, true);
    }

    /**
     * Configure the internal power state.
     * instrument/power/internal
     */
    public static boolean writeInstrumentPowerInternal(CommandTransport transport, InstrumentPower module,
                                                        boolean expectOutput) throws InstrCommException {
        Map<String, String> map = getInstrumentPowerParameters(module);
        return transport.writeToLogger("instrument", List.of("power", "internal"), map, expectOutput, true);
    }

    /**
     * Reboot the instrument.
     * instrument/reboot
     */
    public static boolean writeInstrumentReboot(CommandTransport transport, boolean expectOutput) throws InstrCommException {
        // The transport is reset even when the write throws. The link drops on reboot, so the old
        // transport cannot be reused.
        try {
            return transport.writeToLogger("instrument", List.of(
                    "reboot"), expectOutput, false);
        } finally {
            // Always get a fresh transport once the reboot has been sent.
            RBRManager.resetTransport(transport);
        }
    }

    /**
     * Reboot the instrument by erasing the EEPROM.
     * instrument/reboot
     */
    public static boolean writeInstrumentRebootEeprom(CommandTransport transport, boolean expectOutput)
            throws InstrCommException {
        // Same reboot command but with erase=eeprom, and the transport is not reset here.
        return transport.writeToLogger("instrument", List.of(
                "reboot"), Map.of(
                "erase", "eeprom"), expectOutput, true);
    }

    /**
     * Set serial id.
     * instrument/sn
     */
    public static boolean writeInstrumentSerial(CommandTransport transport, String serial, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", Map.of(
                "sn", serial), expectOutput, true);
    }

    /**
     * Turn off firmware lock.
     * instrument/lock
     */
    public static boolean writeInstrumentUnlock(CommandTransport transport, long unlockCode,
                                                 boolean expectOutput) throws InstrCommException {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("state", "off");
        map.put("code", String.valueOf(unlockCode));

        return transport.writeToLogger("instrument", List.of("lock"), map, expectOutput, false);
    }

    /**
     * Configure the external power state (HEX data).
     */
    public static boolean writeLegacyInstrumentPowerExternal(CommandTransport transport,
                                                             InstrumentPower module, boolean expectOutput)
            throws InstrCommException {

        // The legacy form sends batterytype and possibly used, never capacity.
        Map<String, String> map = getLegacyInstrumentPowerParameters(module);
        return transport.writeToLogger("instrument", List.of("power", "external"), map, expectOutput, true);
    }

    /**
     * Configure the internal power state (HEX data).
     */
    public static boolean writeLegacyInstrumentPowerInternal(CommandTransport transport,
                                                             InstrumentPower module, boolean expectOutput)
            throws InstrCommException {

        Map<String, String> map = getLegacyInstrumentPowerParameters(module);
        return transport.writeToLogger("instrument", List.of("power", "internal"), map, expectOutput, true);
    }

    /**
     * Set model.
     * instrument/model
     */
    public static boolean writeModel(CommandTransport transport, String model, boolean expectOutput)
            throws InstrCommException {
        return transport.writeToLogger("instrument", Map.of(
                "model", model), expectOutput,true);
    }

    /**
     * Define output format of data
     * instrument/outputformat -datetimeformat
     */
    public static boolean writeOutputFormatDateTimeFormat(CommandTransport transport,
                                                          DateTimeFormat dateTimeFormat, boolean expectOutput)
            throws InstrCommException {

        return transport.writeToLogger("instrument", List.of(
                "outputformat"), Map.of(
                "datetimeformat", dateTimeFormat.toCommand()), expectOutput, true);
    }

    /**
     * Set serial id.
     * instrument/sn
     * model must be specified before setting serial number
     */
    public static boolean writeSerialId(CommandTransport transport, String serialId, boolean expectOutput) throws InstrCommException {
        return transport.writeToLogger("instrument", Map.of(
                "sn", serialId), expectOutput, true);
    }

    /**
     * Only factory-authorized runs see the semver string, and they fall back to fwversion when
     * semver is missing.
     */
    private static String getFirmwareString(Map<String, String> parameters) {
        if (RuntimeOptions.isFactoryAuthorized()) {
            return parameters.getOrDefault("semver", parameters.get("fwversion"));
        } else {
            return parameters.get("fwversion");
        }
    }

    /**
     * Queries the voltage and used sub-properties together. Any failure gives an empty map rather
     * than an exception.
     */
    private static Map<String, String> readInstrumentPowerVoltage(CommandTransport transport, String key) {
        try {
            return transport.readMapFromLogger(
                    "instrument", List.of(
                            "power",
                            key,
                            "voltage",
                            "used"), false);
        } catch (InstrCommException e) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> getInstrumentPowerParameters(InstrumentPower module) {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("batterytype", module.getBatteryType());
        map.put("capacity", Double.toString(module.getCapacity()));

        // send [used] only when nothing has been used yet
        if (module.getUsed() == NO_CAPACITY_USED) {
            map.put("used", "0");
        }
        return map;
    }

    private static Map<String, String> getLegacyInstrumentPowerParameters(InstrumentPower module) {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("batterytype", module.getBatteryType());

        if (module.getUsed() == NO_CAPACITY_USED) {
            map.put("used", "0");
        }

        return map;
    }
}
