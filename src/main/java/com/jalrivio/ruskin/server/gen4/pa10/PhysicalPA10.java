/*
 * Represents one physical pressure sensor reached over a transport, tying Modbus register I/O to
 * the sensor's Salesforce record. The constructor wraps the register map in a PA10Description and
 * attaches itself to the transport unless the transport is in passthrough or busy state.
 * initialise validates the Salesforce record, which sets sensor, sensorId and
 * incomingRegisterStatusStored, then notifies proxy-manager listeners and stores the incoming
 * register snapshot. Writes go through the command handler, and each stored snapshot is a JSON
 * document attached to the sensor record.
 */
package com.jalrivio.ruskin.server.gen4.pa10;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ghgande.j2mod.modbus.ModbusException;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SalesforceConnection;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.configuration.json.KellerJsonInformation;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.pa10.MetaData;
import com.jalrivio.ruskin.data.gen4.pa10.PA10Description;
import com.jalrivio.ruskin.data.gen4.pa10.RegisterReadBack;
import com.jalrivio.ruskin.data.gen4.pa10.SensorRegisters;
import com.jalrivio.ruskin.data.gen4.pa10.Verification;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.proxy.PA10ProxyManager;
import com.jalrivio.ruskin.server.common.ServerProtocolModel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.events.wifi.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.wifi.ServerEvent;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.transports.TransportState;
import com.sforce.soap.enterprise.sobject.ContentVersion;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PhysicalPA10 extends ServerProtocolModel {
  private static final Logger LOG = Logger.getLogger(PhysicalPA10.class);

  /**
   * Model name passed with the serial number on every sensor record lookup.
   */
  private static final String SENSOR_SF_MODEL = "Keller PA";
  /**
   * Stage labels written into snapshot metadata; the incoming one is also matched against existing
   * file titles in validateSensor.
   */
  private static final String STAGE_INCOMING = "incoming";
  private static final String STAGE_INITIAL_CONFIGURATION = "initial_configuration";
  private static final String STAGE_FINAL_CONFIGURATION = "final_configuration";
  /**
   * Pairs each superseded part number (key) with its replacement (value). validatePartNumber
   * accepts either side, while updateSFPartNumber only rewrites keys, so 0016107 becomes 0019284.
   * Map.ofEntries rejects duplicate keys when the class loads.
   */
  private static final Map<String, String> SENSOR_PN_MAPPER = Map.ofEntries(
      //old PN, new PN
      Map.entry("0019726", "0019727"),

      Map.entry("0016107", "0019284"),
      Map.entry("0016108", "0019285"),
      Map.entry("0016109", "0019286"),
      Map.entry("0016110", "0019287"),
      Map.entry("0016111", "0019288"),
      Map.entry("0016112", "0019289"),
      Map.entry("0016113", "0019290"),

      Map.entry("0020452", "0020453"),
      Map.entry("0020448", "0020449"),
      Map.entry("0020450", "0020451"),

      Map.entry("0020439", "0020441"),
      Map.entry("0020444", "0020445"),
      Map.entry("0020446", "0020447"),
      Map.entry("0020442", "0020443")
  );


  private final PA10CommandHandler commandHandler;

  private PA10Description description;
  /**
   * Set by validateSensor when the record already holds an incoming JSON file, which blocks a
   * second incoming snapshot.
   */
  private boolean incomingRegisterStatusStored = false;
  /**
   * Last known register values; replaced by the sensor's read-back after a write so snapshots show
   * what the device holds.
   */
  private Map<String, String> registers;
  /**
   * Salesforce record id; null until validateSensor or the lookup in storeRegisterStatus finds the
   * record.
   */
  private String sensorId;
  /**
   * Assigned only in validateSensor and stays null if the lookup fails or finds nothing.
   */
  private SFSensor sensor = null;
  private PhysicalPA10 server;
  /**
   * Null before initialise, then empty when validation passed or newline-separated messages when
   * it did not.
   */
  private String sFValidationError;
  private ITransport transport;

  /**
   * Builds a command handler over the transport's port I/O; the package-private constructor lets a
   * handler be supplied instead.
   */
  public PhysicalPA10(ITransport transport, Map<String, String> registers) {
    this(transport, registers, new PA10CommandHandler(transport.getPortIO()));
  }

  PhysicalPA10(ITransport transport, Map<String, String> registers, PA10CommandHandler commandHandler) {
    this.registers = registers;
    this.description = new PA10Description(registers);
    this.transport = transport;

    TransportState transportState = TransportServiceManager.getOrCreate(transport).getState();

    // While the transport is passthrough or busy, this server is not registered as its attached
    // server.
    if ((transportState != TransportState.PASSTHROUGH)
        && (transportState != TransportState.BUSY)) {
      transport.setAttachedServer(this);
    }

    this.commandHandler = commandHandler;
    server = this;
  }

  public PA10Description getDescriptionModel() {
    return description;
  }

  @Override
  public String getInstrumentName() {
    return Model.RBRSENSOR.getName();
  }

  public String getSFValidationError() {
    return sFValidationError;
  }

  @Override
  public void initialise() {
    // Runs before the incoming snapshot because it fills sensorId and
    // incomingRegisterStatusStored, which storeIncomingRegisterStatus checks; otherwise that
    // snapshot would be skipped for lack of an id.
    sFValidationError = validateSensor();

    for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
      // Only proxy managers hear about this sensor; other broadcast listeners are skipped.
      if (listener instanceof PA10ProxyManager) {
        listener.instrumentAdded(server, new HashMap<>());
      }
    }

    storeIncomingRegisterStatus();
  }

  @Override
  public void instrumentLost() {
    shutdown();
  }

  @Override
  public void shutdown() {
    LOG.info("SHUTDOWN CALLED");
    // The transport is marked disconnected before the proxy managers learn the instrument is gone.
    transport.instrumentDisconnected();

    for (IServerBroadcastEventListener listener : ServerEvent.getListenerManager().getListeners()) {
      if (listener instanceof PA10ProxyManager) {
        listener.instrumentRemoved(getInstrumentName());
      }
    }
  }

  public List<String> readPressureValues() {
    return commandHandler.readPressureValues();
  }

  public void storeConfiguredRegisterStatus(List<String> responses, boolean initial) {
    // Developer mode skips storing configuration snapshots.
    if (RuntimeOptions.isDeveloper()) {
      return;
    }

    // The name holds the serial, stage and a minute-resolution timestamp, so two stores in the
    // same minute get the same name.
    String fileName = String.format(
        "%s_%s_configuration_%s.json", 
        description.getSerialId(),
        initial ? "initial" : "final",
        TimeUtils.formatInstant("yyyyMMddHHmm", System.currentTimeMillis(), false));
    // The responses are recorded with a pass result and no id.
    Verification verification = new Verification(
        responses.stream().map(r -> r.toString()).collect(Collectors.toList()),
        "pass",
        null
    );
        
    storeRegisterStatus(fileName, initial ? STAGE_INITIAL_CONFIGURATION : STAGE_FINAL_CONFIGURATION, verification);
  }

  /**
   * Records a failed initial configuration tagged with the given id; unlike the other overload it
   * has no developer-mode check and always uses the initial stage.
   */
  public void storeConfiguredRegisterStatus(List<String> responses, String ticketId) {
    String fileName = String.format(
        "%s_initial_configuration_%s.json", 
        description.getSerialId(),
        TimeUtils.formatInstant("yyyyMMddHHmm", System.currentTimeMillis(), false));
    Verification verification = new Verification(responses, "fail", ticketId);
        
    storeRegisterStatus(fileName, STAGE_INITIAL_CONFIGURATION, verification);
  }

  /**
   * Returns an empty string when there is no part number or it has no replacement; otherwise
   * rewrites it, pushes it to Salesforce and returns a status message. The local record keeps the
   * new number even when the update fails. Uses the sensor loaded by validateSensor.
   */
  public String updateSFPartNumber() {
    if (sensor.getPartNumber() == null) {
      return "";
    }

    if (SENSOR_PN_MAPPER.containsKey(sensor.getPartNumber())) {
      sensor.setPartNumber(SENSOR_PN_MAPPER.get(sensor.getPartNumber()));

      try {
        SalesforceManager.updateSensorPN(sensor);
      } catch (ConnectionException e) {
        LOG.error("Error in updating sensor PN in Salesforce : " + e.getMessage());
        return "Failed to update configured sensor part number in Salesforce.";
      }

      return String.format("Sensor PN updated to %s in Salesforce.", sensor.getPartNumber());
    }

    return "";
  }

  /**
   * Writes the requested values, keeps whatever the sensor reads back, then throws if any register
   * differs, listing each mismatch as "key: value" on its own line.
   */
  public void writeToRegisters(Map<String, String> registers) throws InstrCommException {
    Map<String, String> readBack;
    try {
      readBack = commandHandler.connectAndWrite(registers);
    } catch (RefusedWriteException e) {
      // the write was refused; keep the registers the sensor reported so they are still stored
      if (!e.getRegisters().isEmpty()) {
        // An empty report leaves the earlier register values in place rather than clearing them.
        takeRegisters(e.getRegisters());
      }
      LOG.error("Could not write register values: " + e.getMessage(), e);
      throw new InstrCommException(e.getMessage());
    } catch (IOException | ModbusException | IllegalArgumentException e) {
      // Illegal arguments from the handler are reported the same way as I/O and Modbus failures.
      LOG.error("Could not write register values: " + e.getMessage(), e);
      throw new InstrCommException(e.getMessage());
    }

    // Stored before the comparison so a mismatch still leaves the device's actual values for later
    // snapshots.
    takeRegisters(readBack);

    Map<String, String> mismatches = RegisterReadBack.mismatches(registers, readBack);
    if (!mismatches.isEmpty()) {
      String detail = mismatches.entrySet().stream()
          .map(mismatch -> mismatch.getKey() + ": " + mismatch.getValue())
          .collect(Collectors.joining("\n"));
      LOG.error("Registers did not read back as written:\n" + detail);
      throw new InstrCommException("The sensor did not store the requested values:\n" + detail);
    }
  }

  /**
   * Fallback lookup used when sensorId is unset; returns null for a missing record or a Salesforce
   * failure and logs either case.
   */
  private SFSensor loadSensor() {
    SFSensor sensor = null;
    try {
      sensor = SalesforceManager.retrieveSensor(description.getSerialId(), SENSOR_SF_MODEL);

      if (sensor == null) {
        LOG.error(
            "Sensor record does not exist in Salesforce for serial : " + description.getSerialId());
      }
    } catch (SalesforceException e) {
      LOG.error("Error in connecting to Salesforce : " + e.getMessage());
    }

    return sensor;
  }

  /**
   * Keeps the field and the description on the same map.
   */
  private void takeRegisters(Map<String, String> readBack) {
    registers = readBack;
    description.setRegisters(readBack);
  }

  private void storeIncomingRegisterStatus() {
    // Skips in developer mode, when an incoming snapshot already exists, or when validation found
    // no record id.
    if (RuntimeOptions.isDeveloper() || incomingRegisterStatusStored || sensorId == null) {
      return;
    }

    String fileName = String.format(
        "%s_incoming_%s.json", 
        description.getSerialId(),
        TimeUtils.formatInstant("yyyyMMddHHmm", System.currentTimeMillis(), false));
        
    storeRegisterStatus(fileName, STAGE_INCOMING, null);
  }

  /**
   * Builds a snapshot of metadata, registers and optional verification, then attaches it to the
   * sensor record; failures are logged, not thrown.
   */
  private void storeRegisterStatus(String fileName, String stage, Verification verification) {
    ObjectMapper mapper = new ObjectMapper();
    // NON_NULL drops a null verification, so incoming snapshots carry no verification field.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.enable(SerializationFeature.INDENT_OUTPUT);

    // Copying into a TreeMap sorts registers by name, giving the JSON a stable key order.
    SensorRegisters sensorRegisters = new SensorRegisters(
        new MetaData(RuntimeOptions.getOperator(), stage, description.getSerialId()),
        mapper.convertValue(new TreeMap<>(registers), JsonNode.class),
        verification);

    try {
      byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(sensorRegisters);

      // The id is looked up only while unset; a failed lookup leaves it null for the attach call
      // and for the next store.
      if (sensorId == null) {
        sensorId = Optional.ofNullable(loadSensor())
            .map(SFSensor::getId)
            .orElse(null);
      }

      SalesforceManager.attachDocument(sensorId, fileName, bytes);
    } catch (IOException | SalesforceException e) {
      LOG.error("Error attaching incoming register status file to sensor : " + e.getMessage());
    }
  }

  /**
   * A connection failure or missing record returns that single message at once; otherwise every
   * content problem is collected as newline-terminated lines, and an empty string means all checks
   * passed.
   */
  private String validateSensor() {
    try {
      sensor = SalesforceManager.retrieveSensor(description.getSerialId(), SENSOR_SF_MODEL);
    } catch (SalesforceException e) {
      LOG.error("Error in connecting to Salesforce : " + e.getMessage());
      return "Could not connect to Salesforce";
    }

    if (sensor == null) {
      LOG.error(
          "Sensor record does not exist in Salesforce for serial : " + description.getSerialId());
      return "Sensor record does not exist in Salesforce";
    }

    // Cached for later snapshots even if the checks below fail.
    sensorId = sensor.getId();

    List<ContentVersion> allFiles = SalesforceConnection.getDocumentContentVersionsForRecord(sensor.getId());

    // Orders by creation date with null dates lowest, so max picks the newest dated file.
    Comparator<ContentVersion> byNewest = Comparator.comparing(
        ContentVersion::getCreatedDate,
        Comparator.nullsFirst(Comparator.naturalOrder()));

    // Newest JSON attachment whose title matches exactly.
    ContentVersion kellerJsonFile = allFiles.stream()
        .filter(f -> f.getFileExtension().equals("json") && f.getTitle().equals("Keller JSON"))
        .max(byNewest)
        .orElse(null);

    // Any XML attachment counts; the newest is kept.
    ContentVersion kellerXmlFile = allFiles.stream()
        .filter(f -> f.getFileExtension().equals("xml"))
        .max(byNewest)
        .orElse(null);

    // Any JSON attachment whose title contains the incoming stage marks the incoming snapshot as
    // already stored.
    incomingRegisterStatusStored = allFiles.stream()
        .filter(f -> f.getFileExtension().equals("json") && f.getTitle().contains(STAGE_INCOMING))
        .findFirst()
        .orElse(null) != null;

    StringBuilder error = new StringBuilder();

    if (kellerJsonFile == null) {
      LOG.error("Sensor record does not contain Keller json for serial : " + description.getSerialId());
      error.append("Sensor record does not contain Keller json\n");
    }

    if (kellerXmlFile == null) {
      LOG.error("Sensor record does not contain Keller xml for serial : " + description.getSerialId());
      error.append("Sensor record does not contain Keller xml\n");
    }

    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    KellerJsonInformation kellerJson = null;
    if (kellerJsonFile != null) {
      try {
        // A parse failure is reported but the remaining checks still run.
        kellerJson = objectMapper.readValue(kellerJsonFile.getVersionData(), KellerJsonInformation.class);
      } catch (IOException e) {
        LOG.error("Error in reading Keller Json file from Salesforce : " + e.getMessage());
        error.append("Could not read Keller Json file from Salesforce\n");
      }
    }

    if (kellerJson != null) {
      // Bar values are multiplied by ten before comparing, so 20 bar in the JSON must match a
      // rating of exactly 200. Other units are compared unscaled, and any difference is an error.
      double maxPressureFromJson = kellerJson.getPressureUnit().equals("bar")
          ? kellerJson.getMaxPressure() * 10.0
          : kellerJson.getMaxPressure();

      if (Double.compare(sensor.getPressureRating(), maxPressureFromJson) != 0) {
        LOG.error("Sensor pressure rating does not match with Keller Json record for serial : "
            + description.getSerialId());
        error.append("Sensor pressure rating does not match with Keller Json record\n");
      }
    }

    String partNumberError = validatePartNumber(sensor.getPartNumber());
    if (!partNumberError.isEmpty()) {
      // trim drops the trailing newline for the log line only.
      LOG.error(partNumberError.trim() + " for serial : " + description.getSerialId());
      error.append(partNumberError);
    }

    return error.toString();
  }

  /**
   * Accepts a part number found on either side of the mapping: 0016107 and 0019284 both pass,
   * while an unlisted number returns a message naming it. Each message ends in a newline so
   * messages join into the error list.
   */
  static String validatePartNumber(String partNumber) {
    if (partNumber == null || partNumber.isEmpty()) {
      return "Sensor record does not contain a part number\n";
    } else if (!SENSOR_PN_MAPPER.containsKey(partNumber)
        && !SENSOR_PN_MAPPER.containsValue(partNumber)) {
      return String.format("There is no internal mapping for part number %s\n", partNumber);
    } else {
      return "";
    }
  }
}
