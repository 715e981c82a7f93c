/*
 * Identifies the instrument behind a transport by sending detection probes and building the
 * matching IProtocol object, which getDetectedInstrument then returns. detect sends one detection
 * command and branches on the reply. An "RBR <model> <firmware> <serial>" ID string leads to an
 * MLM, to an L2-family model chosen from the key/value "id" reply, or to a generic logger. An
 * error-code reply leads to a sensor "id" probe and, for non-host sensors, an optional one-time
 * passthrough escape followed by re-detection. A "$GPGGA" reply means a GPS.
 * parseInsturmentDetails fills instrumentModel, serialID and firmwareVersion, which getMLM, isSSM
 * and getCompatibleL2Models read afterwards, so it must run first.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.gen4.Gen4CommandHandler;
import com.jalrivio.ruskin.server.gen4.PhysicalL3_5;
import com.jalrivio.ruskin.server.gen4.PhysicalL4;
import com.jalrivio.ruskin.server.gen4.PhysicalSL4;
import com.jalrivio.ruskin.server.gen4.asn.PhysicalAsn;
import com.jalrivio.ruskin.server.gen4.command.SensorCommand;
import com.jalrivio.ruskin.server.gen4.oph.PhysicalOpH;
import com.jalrivio.ruskin.server.gen4.pa10.PhysicalPA10;
import com.jalrivio.ruskin.server.gps.PhysicalGPS;
import com.jalrivio.ruskin.server.logger2.revg.PhysicalL2_G;
import com.jalrivio.ruskin.server.logger3.PhysicalL3;
import com.jalrivio.ruskin.server.oph.PhysicalPico;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger.UnsupportedInstrumentPhysicalModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalSolo;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRPhysicalMLM;
import com.jalrivio.ruskin.server.sensors.altimeter.AltimeterModel;
import com.jalrivio.ruskin.server.sensors.odo.OptodeModel;
import com.jalrivio.ruskin.server.sensors.solo2.RTModel;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2rt;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2rtFactory;
import com.jalrivio.ruskin.server.solo3.PhysicalSL3;
import com.jalrivio.ruskin.server.solo3.PhysicalSL3coda;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportService;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.transports.TransportState;
import com.jalrivio.ruskin.server.tridente.PhysicalOptical;
import com.jalrivio.ruskin.server.tridente.PhysicalQuadrante;
import com.jalrivio.ruskin.server.wifi.PhysicalWifiModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Holds mutable state that each detection call overwrites; a call that returns false can leave the
 * instrument from an earlier call in foundInstrument.
 */
public class RBRInstrumentDetector implements InstrumentDetector {

    private static final Logger LOG = Logger.getLogger(RBRInstrumentDetector.class);

    protected IProtocol foundInstrument;
    protected final IPortIO portIO;
    private final RBRInstrumentDetectionCommandHandler commandhandler;
    private String instrumentModel;
    private String serialID;
    private FirmwareVersion firmwareVersion;
    /**
     * Set by identifySensor and read by detect to decide whether a passthrough escape is worth
     * probing; null when the sensor's id reply had no fwtype key.
     */
    private FirmwareType identifiedSensorType;
    /**
     * The transport the detector is probing; also used to escape a host stuck in passthrough, see
     * {@link #escapePassthrough()}.
     */
    protected final ITransport transport;
    /**
     * Not final because detect clears it before re-detecting, which bounds the passthrough
     * recursion to one extra level per detector.
     */
    private boolean recoverStuckPassthrough;

    public RBRInstrumentDetector(ITransport transport) {
        // Passthrough recovery is on unless a caller asks otherwise through the two-argument
        // constructor.
        this(transport, true);
    }

    public RBRInstrumentDetector(ITransport transport, boolean recoverStuckPassthrough) {
        this.transport = Objects.requireNonNull(transport, "transport cannot be null");
        // Construction fails at once when the transport has no port IO, so every later probe can
        // use portIO without a null check.
        this.portIO = Objects.requireNonNull(transport.getPortIO(), "portIO cannot be null");
        this.commandhandler = new RBRInstrumentDetectionCommandHandler(portIO);
        this.recoverStuckPassthrough = recoverStuckPassthrough;
    }

    @Override
    public boolean detect(boolean rs485) {

        // The reply picks the branch below: a valid ID string, an error code (including any reply
        // starting "RBR" that failed ID parsing), or a GPS sentence.
        String response = commandhandler.detectionCommand(rs485, 2);

        if (StringUtils.isNullOrEmpty(response)) {
            return false;
        }

        // Success also stores the model, serial and firmware version in fields that the checks
        // below read.
        if (parseInsturmentDetails(response)) {
            // Checked only after the ID string has been parsed, so the model read from this reply
            // decides whether the instrument is an SSM.
            if (isSSM()) {
                return false;
            }

            // Only models containing "HEM" produce an MLM; for any other model getMLM returns null
            // and detection continues with the L2 models.
            this.foundInstrument = getMLM();

            if (foundInstrument != null) {
                return true;
            }

            boolean detected = false;
            // This local handler shadows the commandhandler field, so the L2 id and stop commands
            // below go through a separate handler on the same port.
            L2CommandHandler commandhandler = new L2CommandHandler(transport.getPortIO());

            // The list holds every Model whose search string appears in the model name, ignoring
            // case, in enum order; an empty list skips the loop and goes straight to the generic
            // logger.
            List<Model> possibleModels = getCompatibleL2Models(instrumentModel);

            for (Model l2Model : possibleModels) {
                // Send Stop on user request
                stopLoggerOnUserRequest(commandhandler);

                // identifyInstrument returns null only when the id reply could not be read or
                // parsed, because getModel always builds some object; the loop therefore stops at
                // the first model whose id probe answers.
                foundInstrument = identifyInstrument(l2Model, commandhandler);

                if (foundInstrument != null) {
                    detected = true;
                    break;
                }
            }

            if (!detected) {
                // fall back to a generic logger
                foundInstrument = new RBRPhysicalLogger(transport, instrumentModel, serialID, firmwareVersion);
                // Once the ID string has parsed, detect reports success even when no L2 model
                // answered the id probe.
                detected = true;
            }

            return detected;
        } else if (isErrorCode(response)) {

            // A fresh handler is created for the sensor probe; the detection handler in the field
            // is not reused here.
            L2CommandHandler commandhandler = getCommandHandler();
            // A null result means the id reply was missing, an error code, unparseable or empty.
            foundInstrument = identifySensor(commandhandler);

            if (Objects.isNull(foundInstrument)) {
                // retry detection
                foundInstrument = identifySensor(commandhandler);
            }

            if (foundInstrument != null) {
                // A sensor that is not a host type may be answering through a host stuck in passthrough.
                // If the escape probe succeeds, detect again (at most once per detector) to find the host.
                if (recoverStuckPassthrough && !isHostType(identifiedSensorType) && escapePassthrough()) {
                    LOG.info("Sensor answered detection through a host stuck in passthrough mode; re-detecting the host");
                    // The result and the flag are cleared before recursing, so the nested detect
                    // cannot escape again and its result becomes this call's result.
                    foundInstrument = null;
                    recoverStuckPassthrough = false;
                    return detect(rs485);
                }
                return true;
            }
        }

        // Reached when the reply was neither a valid ID string nor an identified sensor; the reply
        // is non-null here because of the empty check at the top.
        if (readGPSDetails(response)) {
            LOG.info("THIS IS A GPS UNIT:" + response);
            foundInstrument = new PhysicalGPS(transport);
            return true;
        }

        return false;

    }

    @Override
    public boolean detectASN() {

        String response = commandhandler.detectAsnDevice();
        // The reply must contain one of the two marker strings; the detector stores no other ASN
        // details.
        if (!response.contains("RBRþ") && !response.contains("RBRõ")) {
            return false;
        }

        this.foundInstrument = new PhysicalAsn(transport);

        return true;
    }

    @Override
    public boolean detectPA10() {
        Map<String, String> response = commandhandler.detectPA10Sensor();

        // An empty map is treated as no connection; otherwise the whole map is passed to the PA10
        // model.
        if (response.isEmpty()) {
            LOG.error("Unable to establish a connection with PA10 sensor");
            return false;
        }
        this.foundInstrument = new PhysicalPA10(transport, response);

        return true;
    }

    @Override
    public boolean detectPicoSensor() {

        if (commandhandler.detectPicoSensor()) {
            // The Pico model is built without the transport, unlike the other detected
            // instruments.
            this.foundInstrument = new PhysicalPico();
            return true;
        }

        return false;
    }

    @Override
    public boolean detectWifi() {
        // A null reply from the command-mode probe triggers the AP-mode probe, whose reply is
        // tested only for "$$$" and never for a GPS sentence.
        String response = commandhandler.detectWifiCommand(1);
        if (response == null) {
            // fall back to detecting the module in AP mode
            response = commandhandler.detectWifiAPMode(1);
            if (response != null && response.contains("$$$")) {
                this.foundInstrument = new PhysicalWifiModule(transport);
                return true;
            } else {
                return false;
            }
        }

        // A command-mode module answers with a reply starting "CMD".
        if (readWifiDetails(response)) {
            this.foundInstrument = new PhysicalWifiModule(transport);
            return true;
        }

        // a GPS unit may also answer the Wifi detection command
        if (readGPSDetails(response)) {
            LOG.info("THIS IS A GPS UNIT");
            LOG.info(response);
            this.foundInstrument = new PhysicalGPS(transport);
            return true;
        }

        return false;
    }

    /**
     * Probe whether a host stuck in passthrough mode is relaying to the sensor behind {@link #transport}, so the
     * detection can escape it. The probe is skipped unless the transport's service is in PASSTHROUGH state and no
     * passthrough session is active.
     *
     * @return true if the probe succeeded and detection should re-run, false otherwise
     */
    @Override
    public boolean escapePassthrough() {
        // When no service is registered for the transport, both skip checks below are bypassed and
        // the probe is still sent.
        Optional<TransportService> service = TransportServiceManager.get(transport);

        if (service.isPresent() && service.get().getState() != TransportState.PASSTHROUGH) {
            LOG.debug("Skipping the passthrough escape probe: the transport is " + service.get().getState());
            return false;
        }
        if (service.isPresent() && service.get().hasActivePassthroughSession()) {
            LOG.debug("Skipping the passthrough escape probe: a session is driving the transport");
            return false;
        }

        try {
            // The probe's boolean result is returned directly; detect re-runs detection only when
            // this is true.
            return SensorCommand.probePassthroughEscape(transport);
        } catch (InstrCommException e) {
            // a failed probe must not abort detection
            LOG.debug("Passthrough escape probe failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Create a L2CommandHandler on the transport's port
     *
     * @return the new command handler
     */
    private L2CommandHandler getCommandHandler() {
        // Each call creates a new handler on the port; the caller owns it for the length of its
        // probe.
        return new L2CommandHandler(transport.getPortIO());
    }

    @Override
    public IProtocol getDetectedInstrument() {
        return this.foundInstrument;
    }

    @Override
    public boolean parseInsturmentDetails(String repsonse) {
        // Example: "RBR XR 1X5 012345," passes validation, gives model "XR" and serial "012345",
        // and gives firmware "1.500" after "X" becomes "." and the value is formatted to three
        // decimals.
        if (!isValidIDString(repsonse)) {
            LOG.warn("Invalid ID: " + repsonse);
            return false;
        }

        // Splits the comma-stripped response, as checked in isValidIDString.
        String[] words = repsonse.replace(",", "").split(" ");
        try {
            // The leading zero is kept in serialID but dropped here, so "012345" is checked as
            // 12345; "000000" parses to 0 and is rejected.
            Integer serialNumber = Integer.parseInt(words[3].substring(0, 6));
            boolean validSerialNumber = (serialNumber > 0 && serialNumber <= 999999) ? true : false;

            if (!validSerialNumber) {
                LOG.warn("Invalid instrument serial number: " + serialNumber);
                return false;
            }

            // Only the firmware word is upper-cased, so both "x" and "X" serve as the decimal
            // point; the model word keeps its case.
            words[2] = words[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
            // The root locale keeps "1.500" from reading "1,500" on a locale with a comma decimal
            // separator.
            this.firmwareVersion = FirmwareVersion.of((String.format(Locale.ROOT, "%.3f", Double.parseDouble(words[2]))));
            // These fields are assigned only after every parse has succeeded, so a rejected reply
            // leaves the earlier values untouched.
            this.instrumentModel = words[1];
            this.serialID = words[3].substring(0, 6);

        } catch (NumberFormatException e) {
            LOG.warn("Invalid firmware version: " + words[2]);
            return false;
        } catch (IndexOutOfBoundsException e) {
            LOG.warn("Invalid size for serial number: " + words[3]);
            return false;
        }

        return true;
    }

    protected Map<String, String> sendIDCommand(L2CommandHandler commandhandler) {

        try {
            // Purging first keeps bytes left over from the detection probe from being read as the
            // id reply.
            commandhandler.purgeRX();
            String response = commandhandler.readValueFromLogger("id", "(.*)\r\n");

            // One retry is made when the reply is missing, blank, or contains the "invalid command
            // 'A'" text; a second failure falls through to the checks below.
            if (response == null || response.isBlank() || response.contains("invalid command 'A'")) {
                response = commandhandler.readValueFromLogger("id", "(.*)\r\n");
            }

            if (response != null) {
                // An error-code reply counts as a failed id probe, the same as no reply.
                if (isErrorCode(response)) {
                    return null;
                }
            } else {
                return null;
            }

            // The comma decides the parser: replies with commas go to the L2 handler, and replies
            // without them go to a Gen4 handler on the same port.
            if (response.contains(",")) {
                // comma-separated key/value response
                return commandhandler.parseKeyValuesFromResponse("id".toString(), response);
            } else {
                // no commas: parse with the Gen4 command handler
                Gen4CommandHandler commandHandler2 = new Gen4CommandHandler(transport.getPortIO());
                return commandHandler2.parseKeyValuesFromResponse("id", response);
            }
        } catch (Exception e) {
            // Any exception, including a failure inside either parser, becomes null, so callers
            // only need to check for null.
            return null;
        }
    }

    private List<Model> getCompatibleL2Models(String instrumentModelName) {
        List<Model> result = new ArrayList<>();

        for (Model model : Model.values()) {
            // The model name is non-null here because detect calls this only after
            // parseInsturmentDetails has set it.
            if (instrumentModelName.toLowerCase(Locale.ROOT).contains(model.getSearchString().toLowerCase(Locale.ROOT))) {
                result.add(model);
            }
        }
        return result;
    }

    private IProtocol getMLM() {

        if (this.instrumentModel != null && this.instrumentModel.contains("HEM")) {
            return new RBRPhysicalMLM(transport, this.instrumentModel, this.serialID, this.firmwareVersion);
        }

        return null;
    }

    /**
     * Get Correct IProtocol Instrument
     *
     * @param firmwareType      the instrument's firmware type
     * @param commandDictionary the key/values from the id response
     * @return IProtocol Instrument (Model)
     */
    private IProtocol getModel(FirmwareType firmwareType, Map<String, String> commandDictionary) {

        // Read Flavour from the commandDictionary
        L2Flavour flavour = L2Flavour.NONE;
        // Without a "flavour" key the flavour stays NONE, so the SOLO_2 and SL3 cases below choose
        // their non-realtime models.
        if (commandDictionary.containsKey("flavour")) {
            flavour = L2Flavour.getTypeFromString(commandDictionary.get("flavour"));
        }

        // A missing fwtype gives the same unsupported model as an unknown type in the default
        // branch.
        if (firmwareType == null) {
            return new UnsupportedInstrumentPhysicalModel(transport, commandDictionary);
        }

        switch (firmwareType) {
            case SOLO_T:
            case SOLO_DO:
            case SOLO_D:
            case SOLO_D_TIDE:
            case SOLO_D_WAVE:
            case SOLO_D_10HZ:
            case SOLO_D_20HZ:
            case SOLO_D_40HZ:
            case SOLO_D_4HZ:
            case SOLO_T_INT:
                return new PhysicalSolo(transport, commandDictionary);

            case L2:
            case L2_REV_C_EASY:
                return new PhysicalL2(transport, commandDictionary);

            case SOLO_2:
                if (flavour.isRealtime()) {
                    // This reads the firmwareVersion field, which identifyInstrument and
                    // identifySensor set from the id reply just before calling getModel. Example:
                    // a realtime SOLO_2 reporting version 3.200 gets RTModel when 3.120 is older
                    // than that version; otherwise the factory runtime option picks between the
                    // two realtime models.
                    if (FirmwareVersion.of("3.120").isOlderThan(this.firmwareVersion)) {
                        // SOLO_2 real time using RT Model
                        return new RTModel(transport, commandDictionary);
                    } else if (!RuntimeOptions.isFactory()) {
                        // SOLO_2 realtime
                        return new PhysicalSolo2rt(transport, commandDictionary);
                    } else {
                        // SOLO_2 realtime in Factory mode
                        return new PhysicalSolo2rtFactory(transport, commandDictionary);
                    }
                } else {
                    // SOLO_2 normal
                    return new PhysicalSolo2(transport, commandDictionary);
                }

            case L2_REVG:
                return new PhysicalL2_G(transport, commandDictionary);

            case L3:
                return new PhysicalL3(transport, commandDictionary);

            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
            case SL3_WB_RADIOMETER:
                // The realtime flavour picks the CODA variant for every SL3 firmware type in this
                // group.
                if (flavour.isRealtime()) {
                    return new PhysicalSL3coda(transport, commandDictionary);
                } else {
                    return new PhysicalSL3(transport, commandDictionary);
                }

            case L3_5:
                return new PhysicalL3_5(transport, commandDictionary);

            case SL4:
            case SL4_1MB:
                return new PhysicalSL4(transport, commandDictionary);

            case L4:
                return new PhysicalL4(transport, commandDictionary);

            case SENSOR_ODO:
                return new OptodeModel(transport, commandDictionary);

            case TRIDENTE_SENSOR:
            case CODA_TU:
            case CODA_CHLA:
                return new PhysicalOptical(transport, commandDictionary);

            case QUADRANTE_SENSOR:
                return new PhysicalQuadrante(transport, commandDictionary);

            case CODA_OPH:
                return new PhysicalOpH(transport, commandDictionary);

            case SENSOR_ALTI:
                return new AltimeterModel(transport, commandDictionary);

            default:
                break;
        }

        // Firmware types without a case, including any future ones, still yield an object, so
        // getModel never returns null.
        return new UnsupportedInstrumentPhysicalModel(transport, commandDictionary);
    }

    private IProtocol identifyInstrument(Model model, L2CommandHandler commandhandler) {
        Map<String, String> commandDictionary = sendIDCommand(commandhandler);
        if (commandDictionary == null) {
            return null;
        }

        // The Model matters only when the reply has no fwtype key.
        FirmwareType firmwareType = readFirmwareType(model, commandDictionary);
        // This replaces the version parsed from the ID string with the one from the id reply, and
        // it must come before getModel, which reads the field.
        this.firmwareVersion = readSensorFirmwareVersion(commandDictionary);

        return getModel(firmwareType, commandDictionary);
    }

    private IProtocol identifySensor(L2CommandHandler commandhandler) {
        Map<String, String> commandDictionary = sendIDCommand(commandhandler);

        // Unlike identifyInstrument, an empty dictionary also counts as failure here, so detect
        // retries or falls through to the GPS check.
        if (commandDictionary == null || commandDictionary.isEmpty()) {
            return null;
        }

        // Stored in a field because detect checks it after this method returns.
        this.identifiedSensorType = readSensorFirmwareType(commandDictionary);
        this.firmwareVersion = readSensorFirmwareVersion(commandDictionary);
        return getModel(this.identifiedSensorType, commandDictionary);
    }

    private boolean isErrorCode(String idString) {
        // The "RBR" prefix means any reply starting with it that failed ID validation, such as one
        // with five words, is treated as an error code and leads to a sensor probe.
        return isGen4ErrorCode(idString) || idString.startsWith("E0102") || idString.startsWith("RBR");
    }

    /**
     * Whether the response is a generation 4 error reply ({@code ERR-} prefix).
     *
     * @param idString the response to check
     * @return true if the response starts with {@code ERR-}
     */
    private boolean isGen4ErrorCode(String idString) {
        return idString.startsWith("ERR-");
    }

    /**
     * Whether the firmware type is a host type (generation 4 small or large, or generation 3.5); see
     * {@link #detect(boolean)}.
     * @param firmwareType the type of the instrument the sensor probe identified, or null
     */
    private boolean isHostType(FirmwareType firmwareType) {
        // Returning false for null makes a sensor with no fwtype eligible for the passthrough
        // escape in detect.
        if (firmwareType == null) {
            return false;
        }
        return firmwareType.isGeneration4Small() || firmwareType.isGeneration4Large() || firmwareType.isGeneration3_5();
    }

    /**
     * Whether the instrument model identifies itself as an SSM.
     */
    private boolean isSSM() {
        // Uses the model from the last parsed ID string; a null model (nothing parsed yet) is not
        // an SSM.
        if (this.instrumentModel != null && this.instrumentModel.contains("SSM")) {
            return true;
        }
        return false;
    }

    private boolean isValidIDString(String idString) {

        if (StringUtils.isNullOrEmpty(idString)) {
            LOG.debug("Null response");
            return false;
        }

        // The space after "RBR" is required, so error replies that merely start with "RBR" fail
        // here.
        if (!idString.startsWith("RBR ")) {
            return false;
        }

        String returnedString = idString.replace(",", "");

        String[] words;
        String serialID;
        // Commas are removed before splitting on single spaces, so a doubled space yields an empty
        // word and the count check rejects the reply.
        words = returnedString.split(" ");
        if (words.length != 4) {
            return false;
        }
        serialID = words[3];
        // Example: "RBR XR 1X5 012345" has four words and a six-character numeric serial, so it is
        // accepted; "RBR XR 1X5 12345" is rejected for its five-character serial.
        if (words.length == 4 && StringUtilities.isNumeric(serialID) && serialID.length() == 6) {
            return true;
        }
        return false;
    }

    /**
     * Reads the Firmware Type. If fwtype is not provided on the id string we should use the model
     *
     * @param model             the RBR Model
     * @param commandDictionary the key/values from the id response
     * @return the corresponding FirmwareType
     */
    private FirmwareType readFirmwareType(Model model, Map<String, String> commandDictionary) {
        if (commandDictionary.containsKey("fwtype")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric fwtype, and nothing
            // in this method catches it.
            return FirmwareType.getFirmwareType(Integer.parseInt(commandDictionary.get("fwtype")));
        } else {
            // Without fwtype, the model the loop is trying decides: RBRSOLO maps to SOLO_T and
            // every other model to L2.
            if (model.equals(Model.RBRSOLO)) {
                return FirmwareType.SOLO_T;
            } else {
                return FirmwareType.L2;
            }
        }
    }

    private boolean readGPSDetails(String IDString) {
        // Only NMEA GGA sentences are recognised, and only when the reply starts with one.
        return IDString.startsWith("$GPGGA");
    }

    private FirmwareType readSensorFirmwareType(Map<String, String> commandDictionary) {
        if (commandDictionary.containsKey("fwtype")) {
            // With no fwtype key this returns null rather than a default, which getModel turns
            // into an unsupported model.
            return FirmwareType.getFirmwareType(Integer.parseInt(commandDictionary.get("fwtype")));
        }
        return null;
    }

    private FirmwareVersion readSensorFirmwareVersion(Map<String, String> commandDictionary) {
        // "version" takes precedence over "fwversion"; with neither key the version becomes
        // "0.000".
        if (commandDictionary.containsKey("version")) {
            return FirmwareVersion.of(commandDictionary.get("version"));
        } else if (commandDictionary.containsKey("fwversion")) {
            return FirmwareVersion.of(commandDictionary.get("fwversion"));
        }

        return FirmwareVersion.of("0.000");
    }

    /**
     * Whether the response comes from a Wifi module in command mode
     *
     * @param IDString the detection response
     */
    private boolean readWifiDetails(String IDString) {
        // Only the start of the reply is checked, so text after "CMD" does not matter.
        return IDString.startsWith("CMD");
    }

    /**
     * Stop Logger if user asks
     */
    private void stopLoggerOnUserRequest(L2CommandHandler commandhandler) {
        try {
            // The preference is read before sending, so no stop is sent unless it was set.
            if (RBRPreferences.isSendStopOnConnect()) {
                commandhandler.readValueFromLogger("stop", "(.*)\r\n", 2000);
            }
        } catch (InstrCommException e) {
            // ignore a failed stop command
        } finally {
            // Clearing in finally makes the request one-shot even when the stop command fails, so
            // later model attempts and later connections send no stop until the preference is set
            // again.
            RBRPreferences.setSendStopOnConnect(false);
        }
    }
}
