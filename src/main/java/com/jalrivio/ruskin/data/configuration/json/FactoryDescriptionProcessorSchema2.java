/*
 * Applies a schema-2 BOM configuration file to an InstrumentDescription, after first checking that
 * the instrument can honour it. updateDescription runs the checks in isCompatible, which report
 * failures only through throwIllegalArgumentException. It then rewrites identity, sampling,
 * permissions, bus baud, channels and modules, PCBA records with their module configuration
 * tables, and sensors, and finally hands the chosen deployment to DescriptionProcessorSchema2.
 * Sensor serial numbers are matched against the Salesforce instrument record. A shared set of
 * claimed serials keeps two configured sensors from taking the same record, and sensors known only
 * by model are matched last, once the others are mapped.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelRanging;
import com.jalrivio.ruskin.data.configuration.json.model.ChannelTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.configuration.json.model.PcbaConfiguration;
import com.jalrivio.ruskin.data.configuration.json.model.Sampling;
import com.jalrivio.ruskin.data.configuration.json.model.Sensor;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Pa10;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.GenericSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ValveDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.gen4.command.CalibrationCommand;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static entry points. Shared helpers such as throwIllegalArgumentException and
 * shouldAddModuleInfoToList come from FactoryDescriptionProcessorSchema1.
 */
public class FactoryDescriptionProcessorSchema2 extends FactoryDescriptionProcessorSchema1 {
  private static final Logger LOG = Logger.getLogger(FactoryDescriptionProcessorSchema2.class);

  /**
   * Label that, in a calibration's "n<i>" slot, means the slot is bound to no channel;
   * parseCorrectionChannelAddresses turns it into -1.
   */
  private static final String CORRECTION_CHANNEL_NO_MAPPING_RUSKIN = "value";

  /**
   * Checks each template channel against the configured modules, using the instrument-level
   * firmware lock. getInfoForModuleWithIncorrectLockedFwVersion returns null for channels at
   * address 240 or above, for derived channels, and for modules that need no update. The inherited
   * shouldAddModuleInfoToList decides which results go into the list. A channel whose address
   * matches no configured module goes through throwIllegalArgumentException.
   */
  public static List<ModuleFirmwareUpdateInfo> getModulesWithInvalidFirmwareVersions(
      InstrumentDescription description, BomConfigurationSchema2 configFile) {

    List<ModuleFirmwareUpdateInfo> outdatedModules = new ArrayList<>();

    Arrays.stream(configFile.getInstrument().getChannels())
        .forEach(
            c -> {
              ModuleFirmwareUpdateInfo outdatedModule =
                  getInfoForModuleWithIncorrectLockedFwVersion(
                      c,
                      configFile.getInstrument().getPcbas(),
                      description.getConfiguredModules(),
                      configFile.getInstrument().isFwLocked());

              if (shouldAddModuleInfoToList(outdatedModules, outdatedModule)) {
                outdatedModules.add(outdatedModule);
              }
            });

    return outdatedModules;
  }

  /**
   * Each check reports incompatibility only through throwIllegalArgumentException, and the method
   * itself always returns true. Callers therefore learn of a mismatch from the exception path, not
   * from the result. Firmware is checked first, so a wrong firmware type is reported before any
   * part or feature problem.
   */
  public static boolean isCompatible(
      InstrumentDescription description, BomConfigurationSchema2 configFile) {
    checkFirmwareCompatibility(description, configFile.getInstrument());
    checkPartCompatibility(description, configFile.getPart());
    checkFeatureCompatibility(description, configFile.getInstrument());
    checkDeploymentConfigurations(description, configFile);

    return true;
  }

  /**
   * Compatibility is checked before anything is written. updateSamplingDetails must run before
   * updatePermissions, because the fast-mode permissions read the user period limit it sets.
   * updatePcba follows updateChannelAndModules, so configuration tables go onto the module set
   * that step rebuilt.
   */
  public static void updateDescription(
      InstrumentDescription description,
      SFInstrument sfInstrument,
      BomConfigurationSchema2 configFile) {

    Instrument instrument = configFile.getInstrument();

    isCompatible(description, configFile);
    updateIdDetails(description, sfInstrument, instrument);
    updateSamplingDetails(description, instrument);
    updatePermissions(description, instrument);
    updateFeBaud(description, instrument);
    updateChannelAndModules(description, instrument);
    updatePcba(description, instrument);
    updateSensors(description, sfInstrument, instrument);

    // The factory deployment wins over the shipment deployment. The result may be null for
    // generations up to Gen3, because checkDeploymentConfigurations demands a deployment only for
    // newer instruments.
    Deployment deployment =
        configFile.getFactoryDeployment() != null
            ? configFile.getFactoryDeployment()
            : configFile.getShipmentDeployment();
    DescriptionProcessorSchema2.updateDescription(description, deployment, false);
  }

  /**
   * Builds the factory channel for one template channel and installs it on the module. The index
   * is the 1-based template position passed in by updateChannelDetails. setChannel comes last, so
   * the module only ever receives the fully populated channel. updateRangingChannel relies on the
   * derived and ranging state that getFactoryChannel gives the channel.
   */
  private static void addChannelToModule(int index, AbstractFEModule module, ChannelTemplate channel) {

    L2FactoryChannel factoryChannel = getFactoryChannel(channel.getType(), module);
    factoryChannel.setIsEnabled(true);
    factoryChannel.setIndex(index);
    factoryChannel.setLabel(channel.getLabel());
    factoryChannel.setIsLabelEditable(false);

    setFactoryChannelParameters(channel, factoryChannel);
    setFactoryChannelCalibration(channel, factoryChannel);
    updateRangingChannel(factoryChannel, channel.getRanging());
    setFactoryChannelSensorParameters(channel, factoryChannel);

    module.setChannel(factoryChannel);
  }

  /**
   * A feature fails only when the template requests it and the description lacks the capability;
   * features that are not requested never fail. For example, modes ["burst"] on a logger whose
   * isCapableBursting is false are rejected with "Instrument does not support the burst feature".
   * The period limit check runs last.
   */
  private static boolean checkFeatureCompatibility(
      InstrumentDescription description, Instrument instrument) {
    List<String> samplingModes = Arrays.asList(instrument.getSchedule().getModes());
    checkFeaturePermission(
        "aggregate", samplingModes.contains("aggregate"), description.isCapableAggregateSampling());
    checkFeaturePermission(
        "average", samplingModes.contains("average"), description.isCapableAveraging());
    checkFeaturePermission("burst", samplingModes.contains("burst"), description.isCapableBursting());
    checkFeaturePermission(
        "directional", samplingModes.contains("directional"), description.isCapableDirectionalSampling());
    checkFeaturePermission(
        "regimes", samplingModes.contains("regimes"), description.isCapableRegimes());
    checkFeaturePermission("tide", samplingModes.contains("tide"), description.isCapableTide());
    checkFeaturePermission("wave", samplingModes.contains("wave"), description.isCapableWave());

    List<String> communicationModes = Arrays.asList(instrument.getCommunications());
    checkFeaturePermission("ble", communicationModes.contains("ble"), description.isCapableBle());
    checkFeaturePermission(
        "serial", communicationModes.contains("serial"), description.isCapableSerialStreaming());
    checkFeaturePermission("usb", communicationModes.contains("usb"), description.isCapableUSBStreaming());
    checkFeaturePermission("wifi", communicationModes.contains("wifi"), description.isCapableWifi());

    List<String> gatingModes = Arrays.asList(instrument.getSchedule().getGates());
    checkFeaturePermission(
        "thresholding", gatingModes.contains("thresholding"), description.isCapableThresholding());
    checkFeaturePermission("time", gatingModes.contains("time"), description.isCapableTimeGating());
    // Both spellings of twist activation in the template count as a request for the same
    // capability.
    checkFeaturePermission(
        "twistactivation",
        gatingModes.contains("twistactivation") || gatingModes.contains("twist activation"),
        description.isCapableTwistActivation());
    checkFeaturePermission("wetswitch", gatingModes.contains("wetswitch"), description.isCapableWetSwitch());

    validateMaxSamplingRate(description.getFactoryPeriodLimit(), instrument.getSchedule());

    return true;
  }

  /**
   * Only instruments newer than Gen3 must carry deployment configurations. A null deployment, a
   * null configs array and an empty configs array are all rejected alike.
   */
  private static void checkDeploymentConfigurations(
      InstrumentDescription description, BomConfigurationSchema2 configFile) {
    if (!description.isNewerThanGen3()) return;

    Deployment deployment =
        configFile.getFactoryDeployment() != null
            ? configFile.getFactoryDeployment()
            : configFile.getShipmentDeployment();
    if (deployment == null || deployment.getConfigs() == null || deployment.getConfigs().length == 0) {
      throwIllegalArgumentException("BOM file must contain at least one deployment configuration.");
    }
  }

  /**
   * Only the combination requested-but-not-capable is an error; a capable instrument with the
   * feature not requested passes.
   */
  private static void checkFeaturePermission(
      String type, boolean jsonValue, boolean isCapable) {
    final String exceptionMessage = "Instrument does not support the %s feature";
    if (jsonValue && !isCapable) {
      throwIllegalArgumentException(String.format(exceptionMessage, type));
    }
  }

  /**
   * The template's firmware type is a string that is parsed as an integer and compared with the
   * description's type number, so a non-numeric value ends in NumberFormatException. Locked
   * firmware versions are checked only when the CPU PCBA's firmware is marked locked.
   */
  private static boolean checkFirmwareCompatibility(
      InstrumentDescription description, Instrument instrument) {
    Pcba cpuPcba = instrument.getCpuPcba();
    if (cpuPcba == null) {
      throwIllegalArgumentException("CPU PCBA not found");
    }

    if (description.getFirmwareType().getTypeInteger()
        != Integer.parseInt(cpuPcba.getFirmware().getType())) {
      throwIllegalArgumentException("Firmware type is incompatible");
    }

    return cpuPcba.getFirmware().isLocked()
        ? validateFirmwareVersions(description, instrument)
        : true;
  }

  /**
   * Gathers every firmware mismatch into one message instead of stopping at the first. The CPU
   * mismatch text comes first, then one line per module. Module lines appear only when the
   * instrument-level lock is also set, because getInfoForModuleWithIncorrectLockedFwVersion
   * returns null otherwise.
   */
  private static boolean validateFirmwareVersions(
      InstrumentDescription description, Instrument instrument) {
    List<Integer> addressList = new ArrayList<>();
    StringBuilder builder = new StringBuilder();

    String cpuMismatch =
        DescriptionProcessorUtils.getLockedCpuFirmwareMismatch(
            description.getFirmwareVersion(), instrument.getCpuPcba().getFirmware().getVersion());
    if (!cpuMismatch.isEmpty()) {
      builder.append("Firmware versions are locked.\n\n").append(cpuMismatch);
    }

    // Module checks work per channel, so a module that serves several channels would be seen once
    // for each of them.
    Arrays.stream(instrument.getChannels())
        .forEach(
            c -> {
              ModuleFirmwareUpdateInfo moduleInformation =
                  getInfoForModuleWithIncorrectLockedFwVersion(
                      c,
                      instrument.getPcbas(),
                      description.getConfiguredModules(),
                      instrument.isFwLocked());

              if (moduleInformation == null) {
                return;
              }

              AbstractFEModule module = moduleInformation.getModule();
              int moduleAddress = module.getPhysicalBaseAddress();
              // The required version is found the same way as inside
              // getInfoForModuleWithIncorrectLockedFwVersion: the first PCBA whose channel list
              // holds this label, or "1.0" when none does.
              FirmwareVersion requiredFirmwareVersion =
                  FirmwareVersion.of(
                      Arrays.asList(instrument.getPcbas()).stream()
                          .filter(
                              pcba -> Arrays.asList(pcba.getChannelList()).contains(c.getLabel()))
                          .findFirst()
                          .map(pcba -> pcba.getFirmware().getVersion())
                          .orElse("1.0"));

              // addressList keys on the physical base address, so a module reached through several
              // channels is reported once. Each line reads like "TYPE: v1.2 (requires v1.3)".
              if (!module.getFirmwareVersion().equals(requiredFirmwareVersion)
                  && !addressList.contains(moduleAddress)) {
                addressList.add(moduleAddress);

                // The header is added only once, whether the CPU mismatch or the first module
                // mismatch supplied it.
                if (builder.isEmpty()) {
                  builder.append("Firmware versions are locked.\n\n");
                }
                builder.append(
                    String.format(
                        "%s: v%s (requires v%s)%n",
                        module.getFirmwareTypeString(),
                        module.getFirmwareVersionString(),
                        requiredFirmwareVersion.toString()));
              }
            });

    // Any collected text ends with the closing instruction and is raised as a single failure.
    if (!builder.isEmpty()) {
      builder.append("\n").append("Firmware must be at the required versions before proceeding.");
      throwIllegalArgumentException(builder.toString());
    }
    return true;
  }

  /**
   * Appends the template channels after the highest existing channel index; if the highest is 3,
   * the first template channel gets 4. Modules are found by address, and addresses at 240 or above
   * may be created here. The caller has already checked that addresses are unique, so each module
   * receives exactly one channel.
   */
  private static void createGen4ChannelsAndModules(
      Gen4Description description, ChannelTemplate[] channels) {
    List<L2RuskinChannel> ruskinChannels = new ArrayList<>();
    List<AbstractFEModule> feModules = new ArrayList<>();

    boolean isNewModule;
    int index = description.getHighestChannelIndex() + 1;
    for (int i = 0; i < channels.length; i++) {
      isNewModule = false;
      int address = channels[i].getAddress();
      AbstractFEModule module = description.getModule(address);

      // A missing module below address 240 cannot be made up from the template and is reported as
      // not found.
      if (module == null) {

        if (address >= 240) {
          module =
              com.jalrivio.ruskin.data.sensors.Module.get(
                  channels[i].getAddress(),
                  Channel.get(channels[i].getType()),
                  description.getFirmwareType(),
                  description.getFirmwareVersion().toString());
          isNewModule = true;
        } else {
          throwIllegalArgumentException(String.format("Could not find a module at address %s", address));
        }
      }

      // index++ hands out consecutive indices in template order.
      L2RuskinChannel channel =
          generateGenericChannel(
              channels[i],
              index++,
              module.getAddress(),
              module.getBaseAddress(),
              description.getSFDescription().getCalibratedPressureRange());
      module.setChannel(new L2FactoryChannel(channel));
      module.getChannel().setIsEnabled(true);
      ruskinChannels.add(channel);
      feModules.add(module);

      // New modules are added to the description only after their channel is set, so they join
      // already populated.
      if (isNewModule) {
        description.addModule(module);
      }
    }

    // Modules are reordered once all additions are done. The channel and Gen4 module lists are
    // then replaced outright with the template-ordered lists, dropping earlier entries.
    description.orderModules();
    description.setChannels(ruskinChannels);
    description.setGen4ModuleList(feModules);
  }

  /**
   * Returns the module together with its required version when the lock is on and the versions
   * differ. It returns null for addresses at 240 or above, for derived channels, and when the lock
   * is off or the versions match. The required version is the firmware of the first PCBA listing
   * the channel's label, defaulting to "1.0".
   */
  private static ModuleFirmwareUpdateInfo getInfoForModuleWithIncorrectLockedFwVersion(
      ChannelTemplate channel, Pcba[] pcbas, AbstractFEModule[] modules, boolean fwLock) {

    String fwString =
        Arrays.asList(pcbas).stream()
            .filter(pcba -> Arrays.asList(pcba.getChannelList()).contains(channel.getLabel()))
            .findFirst()
            .map(pcba -> pcba.getFirmware().getVersion())
            .orElse("1.0");
    FirmwareVersion fwVersion = FirmwareVersion.of(fwString);
    // Only physical, non-derived channels are backed by a module
    if (channel.getAddress() >= 240
        || (channel.getProperties() != null && Arrays.asList(channel.getProperties()).contains("derived"))) {
      return null;
    }

    AbstractFEModule module = null;
    for (AbstractFEModule searchModule : modules) {
      if (searchModule.getAddress() == channel.getAddress()) {
        module = searchModule;
        break;
      }
    }

    // A physical channel with no configured module at its address is a configuration error rather
    // than something to skip.
    if (module == null) {
      throwIllegalArgumentException(
          String.format("Could not find a module at address %s", channel.getAddress()));
      return null;
    }

    return (fwLock && module.getFirmwareVersion().compareTo(fwVersion) != 0)
        ? new ModuleFirmwareUpdateInfo(module, fwVersion)
        : null;
  }

  /**
   * Builds the Ruskin-side channel from a template entry, copying timing, visibility and
   * properties. Properties are joined with commas, so ["a","b"] becomes "a,b". The key reads
   * "<index>: <name>", for example "4: Temperature".
   */
  private static L2RuskinChannel generateGenericChannel(
      ChannelTemplate channelNode, int index, int moduleAddress, int baseAddress, int pressureRating) {

    L2RuskinChannel channel = new L2RuskinChannel(channelNode.getType());
    channel.setAddress(moduleAddress);
    channel.setIndex(index);
    channel.setBaseAddress(baseAddress);
    channel.setChannelLabel(channelNode.getLabel());
    channel.setLatency(channelNode.getSettlingTime());
    channel.setReadTime(channelNode.getReadTime());
    channel.setStatusVisible(channelNode.isVisible());
    channel.setGuardTime(channelNode.getGuardTime());
    if (channelNode.getProperties() != null && channelNode.getProperties().length != 0) {
      channel.setProperties(String.join(",", channelNode.getProperties()));
    }
    channel.setKey(String.format("%d: %s", index, channel.getName()));

    if (channelNode.getTau() != null) {
      channel.setTau(channelNode.getTau());
    }

    // For pressure channels the template's rating wins. Otherwise the Salesforce calibrated range
    // is used when it is positive, and the channel's own default is left when it is not.
    if (channel.isPressureChannel()) {
      if (channelNode.getPressureRating() != null) {
        channel.setPressureRating(channelNode.getPressureRating());
      } else if (pressureRating > 0) {
        channel.setPressureRating(pressureRating);
      }
    }

    // Blank wavelength strings are ignored, so a template value of " " does not overwrite the
    // channel default.
    if (Objects.nonNull(channelNode.getWavelength())
        && !channelNode.getWavelength().isBlank()) {
      channel.setWavelength(channelNode.getWavelength());
    }

    // Runs after setIndex, so any GenericSensor created here carries the channel's final index.
    setFactoryChannelSensorParameters(channelNode, channel);

    return channel;
  }

  /**
   * Turns correction channel indices into module addresses, keeping -1 as the "no channel" marker.
   * For example, [2, -1] becomes [address of channel 2, -1].
   */
  private static int[] getCorrectionChannelAddressByIndex(
      Gen4Description description, int[] correctionChannelIndices) {
    return Arrays.stream(correctionChannelIndices)
        .map(i -> (i == -1) ? i : description.getChannel(i).getAddress())
        .toArray();
  }

  /**
   * A sensor counts as PA10 when either its part number or its model label says so.
   */
  private static boolean isPa10Sensor(Sensor sensor) {
    return Pa10.isValidProductNumber(sensor.getPart().getNumber())
        || Pa10.labelContainsPa10(sensor.getModel());
  }

  /**
   * Used when a Salesforce sensor record has no part number of its own. The sensor's serial is
   * looked up as an instrument record, and that record's part number is used. A failed lookup logs
   * a warning and yields "", which never equals the non-blank part number mapSensorSerial is
   * matching.
   */
  private static String lookupSensorInstrumentPartNumber(String serialNumber) {
    try {
      String partNumber = SalesforceManager.getSFDescription(serialNumber).getPartNumber();
      LOG.debug(String.format("Instrument record for sensor %s has part number %s",
          serialNumber, partNumber));
      return partNumber;
    } catch (SalesforceException e) {
      LOG.warn(String.format("No instrument record found for sensor %s: %s",
          serialNumber, e.getMessage()));
      return "";
    }
  }

  /**
   * A non-empty result is added to claimed at once, so candidates() hides that record from every
   * later sensor. An empty result is logged and claims nothing.
   */
  private static String mapAndClaimSensorSerial(
      SFInstrument sfInstrument, Sensor sensor,
      List<Sensor> unmappedSensors, Set<String> claimed) {
    String sn = mapSensorSerial(sfInstrument, sensor, unmappedSensors, claimed);
    if (StringUtilities.isNullOrEmpty(sn)) {
      LOG.warn("BOM configuration file does not contain sensor serial");
    } else {
      claimed.add(sn);
    }
    return sn;
  }

  /**
   * Exactly one unclaimed, non-junked PA10 record must exist. Zero matches or several matches give
   * "", so PA10 sensors are never mapped by guesswork.
   */
  private static String mapPa10SensorSerial(
      SFInstrument sfInstrument, Sensor sensor, Set<String> claimed) {
    List<SFSensor> matches = candidates(sfInstrument, claimed)
        .filter(sfs -> Pa10.isValidProductNumber(sfs.getPartNumber())
            || Pa10.labelContainsPa10(sfs.getModel()))
        .collect(Collectors.toList());

    if (matches.size() != 1) {
      LOG.warn(String.format(
          "Expected one PA10 Salesforce sensor for %s but found %d; not mapping a serial",
          sensor.getLabel(), matches.size()));
      return "";
    }

    String serialNumber = matches.get(0).getSerialNumber();
    LOG.info(String.format("Mapped serial %s for PA10 sensor %s by model %s",
        serialNumber, sensor.getLabel(), matches.get(0).getModel()));
    return serialNumber;
  }

  /**
   * Junked records and serials already in claimed are dropped. The stream reads claimed when it
   * runs, so results reflect claims made up to that call.
   */
  private static Stream<SFSensor> candidates(SFInstrument sfInstrument, Set<String> claimed) {
    return sfInstrument.getSensors().stream()
        .filter(sfs -> !sfs.isJunked())
        .filter(sfs -> !claimed.contains(sfs.getSerialNumber()));
  }

  /**
   * Finds the Salesforce serial number for a configuration-file sensor, or an empty string.
   *
   * <p>Resolution, in priority order:
   * <ol>
   * <li>PA10 sensors are matched to the single unclaimed PA10 record, identified by product number
   *     or model.</li>
   * <li>A sensor carrying no part number is matched by normalized model
   *     (see {@link #mapSensorSerialByModel}).</li>
   * <li>Every other sensor is matched by part number against the Salesforce sensor's part number,
   *     falling back to that serial's instrument record when the record's own part number is empty.</li>
   * </ol>
   *
   * <p>When no record, or no unambiguous record, matches, an empty string is returned.
   *
   * @param sfInstrument instrument record in Salesforce
   * @param sensor configuration-file sensor to map
   * @param unmappedSensors other configuration-file sensors that may compete for the same record
   * @param claimed serial numbers already assigned within this description
   * @return matching Salesforce serial number, or an empty string
   */
  static String mapSensorSerial(SFInstrument sfInstrument, Sensor sensor,
      List<Sensor> unmappedSensors, Set<String> claimed) {
    if (isPa10Sensor(sensor)) {
      return mapPa10SensorSerial(sfInstrument, sensor, claimed);
    }

    if (hasNoPartNumber(sensor)) {
      return mapSensorSerialByModel(sfInstrument, sensor, unmappedSensors, claimed);
    }

    // The candidate list is built once, so the records scanned are the same ones listed in the
    // failure warning.
    List<SFSensor> candidates = candidates(sfInstrument, claimed).collect(Collectors.toList());
    // The first record in Salesforce order whose part number matches wins. Each record without a
    // part number costs a Salesforce lookup before it can be compared.
    for (SFSensor sfs : candidates) {
      String partNumber = sfs.getPartNumber();
      if (StringUtilities.isNullOrEmpty(partNumber)) {
        partNumber = lookupSensorInstrumentPartNumber(sfs.getSerialNumber());
      }
      if (sensor.getPart().getNumber().equals(partNumber)) {
        LOG.info(String.format("Mapped serial %s for sensor %s by part number %s",
            sfs.getSerialNumber(), sensor.getLabel(), partNumber));
        return sfs.getSerialNumber();
      }
    }

    LOG.warn(String.format(
        "No Salesforce sensor matches part number %s for sensor %s. Records still unclaimed: %s",
        sensor.getPart().getNumber(), sensor.getLabel(), describe(candidates)));
    return "";
  }

  /**
   * Matches a sensor that carries no part number by normalized model.
   *
   * <p>Exactly one unclaimed Salesforce record must have a model containing the sensor's model,
   * and no other unmapped sensor's model may also be contained in that record's model.
   * Otherwise nothing is claimed.
   */
  private static String mapSensorSerialByModel(SFInstrument sfInstrument, Sensor sensor,
      List<Sensor> unmappedSensors, Set<String> claimed) {
    // Normalization lets differing punctuation, case and spacing still match. For example, "ABC
    // 12" and "abc-12 deep" normalize to "abc12" and "abc12deep", and the second contains the
    // first.
    String model = normalizeModel(sensor.getModel());
    List<SFSensor> candidates = candidates(sfInstrument, claimed).collect(Collectors.toList());

    if (model.isEmpty()) {
      LOG.warn(String.format(
          "Sensor %s has neither a part number nor a model in the configuration file"
          + "; not mapping a serial. Records still unclaimed: %s",
          sensor.getLabel(), describe(candidates)));
      return "";
    }

    // This is a containment test, not equality, so a short model can match many records. The
    // single-match rule below guards against that.
    List<SFSensor> matches = candidates.stream()
        .filter(sfs -> normalizeModel(sfs.getModel()).contains(model))
        .collect(Collectors.toList());
    if (matches.size() != 1) {
      LOG.warn(String.format(
          "Expected one Salesforce sensor of model %s for %s but found %d; not mapping a serial."
          + " Records still unclaimed: %s",
          sensor.getModel(), sensor.getLabel(), matches.size(), describe(candidates)));
      return "";
    }

    SFSensor match = matches.get(0);
    String recordModel = normalizeModel(match.getModel());
    // Another unmapped sensor whose model also fits the chosen record makes the match ambiguous.
    // The sensor itself is excluded by identity, and sensors with no model are ignored. This
    // method is reached only from the second pass of mapSensorSerials, so the list holds the
    // sensors still lacking a serial.
    List<String> rivals = unmappedSensors.stream()
        .filter(other -> other != sensor)
        .filter(other -> {
          String otherModel = normalizeModel(other.getModel());
          return !otherModel.isEmpty() && recordModel.contains(otherModel);
        })
        .map(Sensor::getLabel)
        .collect(Collectors.toList());
    if (!rivals.isEmpty()) {
      LOG.warn(String.format(
          "Salesforce sensor %s (model %s) could belong to %s or to %s; not mapping a serial",
          match.getSerialNumber(), match.getModel(), sensor.getLabel(), String.join(", ", rivals)));
      return "";
    }

    String serialNumber = match.getSerialNumber();
    LOG.info(String.format("Mapped serial %s for sensor %s by model %s (Salesforce model %s)",
        serialNumber, sensor.getLabel(), sensor.getModel(), match.getModel()));
    return serialNumber;
  }

  /**
   * Maps the configuration file's sensors to Salesforce serial numbers.
   *
   * <p>Serial numbers already given by the configuration file are kept and count as claimed.
   *
   * <p>Sensors with neither a serial number nor a part number, and not PA10 sensors, are matched by
   * model last, once every other sensor has been mapped, and only against the sensors still left
   * unmapped.
   *
   * @param sfInstrument instrument record in Salesforce
   * @param configuredSensors sensors defined by the configuration file
   * @return serial numbers aligned with the sensors; empty where no mapping could be made
   */
  static List<String> mapSensorSerials(SFInstrument sfInstrument,
      List<Sensor> configuredSensors) {
    // Serials given in the file are claimed before any matching starts, so Salesforce records
    // already assigned by the file are never handed to another sensor. Duplicates collapse in the
    // set.
    Set<String> claimed = configuredSensors.stream()
        .map(Sensor::getSerialNumber)
        .filter(serial -> !StringUtilities.isNullOrEmpty(serial))
        .collect(Collectors.toCollection(HashSet::new));

    List<String> serials = new ArrayList<>();
    List<Integer> matchedByModel = new ArrayList<>();
    for (int i = 0; i < configuredSensors.size(); i++) {
      Sensor sensor = configuredSensors.get(i);
      String sn = sensor.getSerialNumber();

      LOG.info(String.format("Sensor %s from configuration file has serial number '%s' and part number %s",
          sensor.getLabel(), sn, sensor.getPart().getNumberAndRevision()));

      // With no Salesforce sensors, nothing is attempted and the file's value, possibly null or
      // empty, is kept as it is.
      if (StringUtilities.isNullOrEmpty(sn) && !sfInstrument.getSensors().isEmpty()) {
        // Sensors known only by model are deferred, because containment matching is the loosest
        // rule. Part-number and PA10 matches must claim their records first.
        if (isMatchedByModel(sensor)) {
          matchedByModel.add(i);
        } else {
          sn = mapAndClaimSensorSerial(sfInstrument, sensor, configuredSensors, claimed);
        }
      }
      serials.add(sn);
    }

    // Built after the first pass, this list holds the deferred sensors and any sensor that failed
    // to map. These are the rivals mapSensorSerialByModel checks for ambiguity.
    List<Sensor> unmapped = new ArrayList<>();
    for (int i = 0; i < configuredSensors.size(); i++) {
      if (StringUtilities.isNullOrEmpty(serials.get(i))) {
        unmapped.add(configuredSensors.get(i));
      }
    }

    // Deferred sensors are matched in file order. Each success is claimed at once, which shrinks
    // the candidates for the next.
    for (int i : matchedByModel) {
      serials.set(i, mapAndClaimSensorSerial(
          sfInstrument, configuredSensors.get(i), unmapped, claimed));
    }

    // Logs Salesforce records that no sensor claimed; the result is unaffected.
    reportUnclaimedSensorRecords(sfInstrument, claimed);

    return serials;
  }

  /**
   * Whitespace-only part numbers count as missing, just like null.
   */
  private static boolean hasNoPartNumber(Sensor sensor) {
    String partNumber = sensor.getPart().getNumber();
    return partNumber == null || partNumber.isBlank();
  }

  /**
   * Exactly the sensors that mapSensorSerial would send to model matching. These are the ones
   * deferred to the second pass.
   */
  private static boolean isMatchedByModel(Sensor sensor) {
    return StringUtilities.isNullOrEmpty(sensor.getSerialNumber())
        && !isPa10Sensor(sensor)
        && hasNoPartNumber(sensor);
  }

  /**
   * Normalizes a model name for matching: NFKC-normalized, lower-cased, and reduced to its letters
   * and digits.
   */
  private static String normalizeModel(String model) {
    // Null becomes "", which every caller treats as "no model".
    if (model == null) {
      return "";
    }
    StringBuilder normalized = new StringBuilder();
    // NFKC folds compatibility characters, such as full-width letters, into their plain forms
    // before lower-casing, and Locale.ROOT keeps the case mapping independent of the default
    // locale. For example, "Tri 2 (v1)" becomes "tri2v1".
    Normalizer.normalize(model, Normalizer.Form.NFKC)
        .toLowerCase(Locale.ROOT).codePoints()
        .filter(Character::isLetterOrDigit)
        .forEach(normalized::appendCodePoint);
    return normalized.toString();
  }

  /**
   * Formats records for log messages as "serial (part p, model m)" joined by "; ", or "none" when
   * the list is empty.
   */
  private static String describe(List<SFSensor> sensors) {
    if (sensors.isEmpty()) {
      return "none";
    }
    return sensors.stream()
        .map(sfs -> String.format("%s (part %s, model %s)",
            sfs.getSerialNumber(), sfs.getPartNumber(), sfs.getModel()))
        .collect(Collectors.joining("; "));
  }

  /**
   * Reads the keys n0, n1, n2, and so on, stopping at the first missing one. A gap therefore hides
   * every later slot. Each label becomes -1 for the no-mapping literal, the address of the first
   * module with that channel label, or -1 with a warning when no module matches. For example,
   * {"n0":"value","n1":"A"} with label A at address 5 gives [-1, 5]. Null coefficients give null.
   */
  private static int[] parseCorrectionChannelAddresses(InstrumentDescription description, JsonNode coefficients) {
    if (coefficients == null) {
      return null;
    }

    List<Integer> channelAddressList = new ArrayList<>();
    int index = 0;

    while (coefficients.has("n" + index)) {
      String label = coefficients.get("n" + index++).asText();
      if (CORRECTION_CHANNEL_NO_MAPPING_RUSKIN.equals(label)) {
        channelAddressList.add(-1);
        continue;
      }

      Optional<AbstractFEModule> module =
          Arrays.stream(description.getAllModules()).filter(m -> m.getChannelLabel().equals(label))
              .findFirst();
      if (module.isPresent()) {
        channelAddressList.add(module.get().getAddress());
        continue;
      }

      LOG.warn(String.format(
          "No channel named %s for dependent-channel slot %d; leaving the slot unassigned",
          label, channelAddressList.size()));
      channelAddressList.add(-1);
    }

    return channelAddressList.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Address assignment is marked as required by default and cleared only when the template carries
   * calibration coefficients. Jackson converts the calibration JSON into a flat string map.
   */
  private static void setFactoryChannelCalibration(ChannelTemplate channel, L2FactoryChannel factoryChannel) {
    factoryChannel.requiresCorrectionChannelAddressAssignment(true);

    if (channel.getCalibration() != null) {
      factoryChannel.setCoefficients(
          new ObjectMapper().convertValue(
              channel.getCalibration(), new TypeReference<Map<String, String>>() {}));
      factoryChannel.requiresCorrectionChannelAddressAssignment(false);
    }
  }

  private static void setFactoryChannelParameters(ChannelTemplate channel, L2FactoryChannel factoryChannel) {
    // Derived channels keep their own timing and properties; template values apply only to
    // physical channels.
    if (factoryChannel.getChannel().isDerived()) return;

    factoryChannel.setStatusVisible(channel.isVisible());
    factoryChannel.setLatency(channel.getSettlingTime());
    factoryChannel.setReadTime(channel.getReadTime());
    factoryChannel.setGuardTime(channel.getGuardTime());
    if (channel.getProperties() != null && channel.getProperties().length != 0) {
      factoryChannel.setProperties(String.join(",", channel.getProperties()));
    }
  }

  /**
   * Only "range" and "wavelength" are set. When neither is present the channel's sensor is left
   * untouched. An existing sensor has its parameters replaced by this map; otherwise a
   * GenericSensor is created for the channel's index.
   */
  private static void setFactoryChannelSensorParameters(ChannelTemplate channel, L2RuskinChannel ruskinChannel) {
    Map<String, String> map = new HashMap<>();

    if (channel.getMaximumRange() != null) {
      map.put("range", channel.getMaximumRange().toString());
    }

    if (channel.getWavelength() != null) {
      map.put("wavelength", channel.getWavelength().toString());
    }

    if (!map.isEmpty()) {
      if (ruskinChannel.getSensor() == null) {
        ruskinChannel.setSensor(new GenericSensor(map, ruskinChannel.getIndex()));
      } else {
        ruskinChannel.getSensor().setParameters(map);
      }
    }
  }

  /**
   * The order of branches matters. The existing configuration's type is tested first, then the
   * optical and FeSerial3 fallbacks, which install fresh tables. A module for which either
   * fallback holds never reaches the UV, valve or voltage parsers. Configurations of any other
   * type are left unchanged.
   */
  private static void setModuleConfiguration(AbstractFEModule module, PcbaConfiguration pcbaConfig, int totalModulesOfType) {
    Configuration moduleConfig = module.getConfiguration();

    if (moduleConfig instanceof L2FactoryParosModuleInformation) {
      ParosConfigurationParser.parse((L2FactoryParosModuleInformation) moduleConfig, pcbaConfig);
    } else if (moduleConfig instanceof SerialSLConfigurationTable) {
      module.setFEConfigurationTable(processSerialSLConfigurationTable(pcbaConfig.getParameters()));
    } else if (moduleConfig instanceof QuadranteDataAcquisitionConfigurationTable) {
      module.setFEConfigurationTable(processQuadranteConfigurationTable(pcbaConfig.getParameters(), module));
    } else if (moduleConfig instanceof SerialTriConfigurationTable) {
      SerialTriConfigurationParser.parse(pcbaConfig, module);
    } else if (moduleConfig instanceof OpticalDataAcquisitionConfigurationTable) {
      module.setFEConfigurationTable(processOpticalConfigurationTable(pcbaConfig.getParameters(), module));
    } else if (module.isOpticalModule()) {
      module.setFEConfigurationTable(new QuadranteDataAcquisitionConfigurationTable(module));
    } else if(module.isFeSerial3()) {
      module.setFEConfigurationTable(new SerialTriConfigurationTable(module.getAddress()));
    } else if (moduleConfig instanceof UVDeviceConfiguration) {
      UVDeviceConfigurationParser.parse((UVDeviceConfiguration) moduleConfig, pcbaConfig);
    } else if (moduleConfig instanceof ValveDeviceConfiguration) {
      ValveDeviceConfigurationParser.parse((ValveDeviceConfiguration) moduleConfig, pcbaConfig);
    } else if (moduleConfig instanceof VoltageModuleConfiguration) {
      VoltageConfigurationParser.parse(pcbaConfig, module, totalModulesOfType);
    }
  }

  /**
   * A PCBA without configuration entries is skipped. Otherwise every configuration entry is
   * applied to each module matching the PCBA's address and firmware type, in order, so a later
   * entry can overwrite an earlier one. The module count is passed on for the voltage parser.
   */
  private static void setModuleConfiguration(InstrumentDescription description, Pcba pcba) {
    if (pcba.getConfiguration() == null) return;

    List<AbstractFEModule> modules =
        description.getModulesForType(pcba.getAddress(), pcba.getFirmware().getType());

    modules.forEach(
        m ->
            Arrays.stream(pcba.getConfiguration())
                .forEach(c -> setModuleConfiguration(m, c, modules.size())));
  }

  private static void updateChannelAndModules(
      InstrumentDescription description, Instrument instrument) {

    // Existing calibrations are captured before initializeModules and the channel rebuild. This
    // keeps the instrument's per-label calibrations available for merging into the Gen4
    // coefficients.
    Map<String, IL2Calibration> instrumentCalibrations = getCalibrationsByLabel(description);

    description.initializeModules();
    ChannelTemplate[] channels = instrument.getChannels();
    // Duplicate addresses are rejected before any module or channel is created.
    validateUniqueChannelAddresses(extractChannelAddresses(channels));

    // Newer generations build channels and then calibration. Older ones attach channels first, and
    // then resolve correction channels against the modules those channels created.
    if (description.isNewerThanGen3()) {
      createGen4ChannelsAndModules((Gen4Description) description, channels);
      updateGen4ChannelCalibration(
          (Gen4Description) description, channels, instrumentCalibrations);
    } else {
      updateChannelDetails(description, channels);
      updateChannelCorrectionCalibration(description, channels);
    }
  }

  /**
   * The addresses keep template order, one per channel.
   */
  private static int[] extractChannelAddresses(ChannelTemplate[] channels) {
    int[] addresses = new int[channels.length];
    for (int i = 0; i < channels.length; i++) {
      addresses[i] = channels[i].getAddress();
    }
    return addresses;
  }

  /**
   * The module lookup includes the derived modules that updateChannelDetails appended, so this
   * must run after it. Every template channel is expected to resolve to a module here.
   */
  private static void updateChannelCorrectionCalibration(
      InstrumentDescription description, ChannelTemplate[] channels) {
    Arrays.stream(channels)
        .forEach(
            c -> {
              L2FactoryChannel factoryChannel = description.getModule(c.getAddress()).getChannel();
              factoryChannel.setCorrectionChannelAddress(
                  parseCorrectionChannelAddresses(description, c.getCalibration()));
            });
  }

  /**
   * The channel index is the 1-based template position. Addresses below 240 attach to the first
   * configured module with that address; if none exists, the channel is skipped without error.
   * Higher addresses create a derived module, which is appended by copying the module array.
   * Channels are reordered at the end.
   */
  private static void updateChannelDetails(InstrumentDescription description, ChannelTemplate[] channels) {
    for (int i = 0; i < channels.length; i++) {

      if (channels[i].getAddress() < 240) {
        for (AbstractFEModule module : description.getConfiguredModules()) {
          if (module.getAddress() == channels[i].getAddress()) {
            addChannelToModule(i + 1, module, channels[i]);
            break;
          }
        }
      } else {
        com.jalrivio.ruskin.data.sensors.Module module =
            new com.jalrivio.ruskin.data.sensors.Module(channels[i].getAddress(),
                ModuleType.LOGGER_DERIVED);
        addChannelToModule(i + 1, module, channels[i]);
        // Statistic setup sees the modules configured so far, before the new module is appended.
        updateStatisticChannel(module, description.getConfiguredModules());

        ArrayList<AbstractFEModule> list = new ArrayList<>(Arrays.asList(description.getConfiguredModules()));
        list.add(module);
        description.setConfiguredModules(list.toArray(new AbstractFEModule[list.size()]));
      }
    }

    orderChannels(description);
  }

  private static void updateFeBaud(InstrumentDescription description, Instrument instrument) {
    description.setFEBaud(instrument.getBusBaudRate());
  }

  /**
   * Keyed by label. Channels without calibration are absent, so withInstrumentCoefficients
   * receives null for them.
   */
  private static Map<String, IL2Calibration> getCalibrationsByLabel(InstrumentDescription description) {
    Map<String, IL2Calibration> calibrations = new HashMap<>();
    for (L2RuskinChannel channel : description.getChannels()) {
      if (channel.getCalibration() != null) {
        calibrations.put(channel.getLabel(), channel.getCalibration());
      }
    }
    return calibrations;
  }

  /**
   * Merges the instrument's own coefficients under the template's. The instrument's coefficients
   * are used only when the template names no equation or the same one. Core, then correction, then
   * the instrument equation go in first, and template entries are added last, so any key in both
   * takes the template value. With a different equation, the template map is returned alone.
   */
  private static Map<String, String> withInstrumentCoefficients(
      IL2Calibration instrumentCalibration,
      Map<String, String> templateCoefficients) {
    String equation = templateCoefficients.get("equation");
    if (instrumentCalibration != null
        && (equation == null || equation.equals(instrumentCalibration.getEquation()))) {
      CoefficientNaming naming = CoefficientNaming.detect(templateCoefficients);
      Map<String, String> coefficients = CalibrationCommand.coefficientsToMap(
          CoefficientGroup.CORE, naming, instrumentCalibration);
      coefficients.putAll(CalibrationCommand.coefficientsToMap(
          CoefficientGroup.CORRECTION, naming, instrumentCalibration));
      coefficients.put("equation", instrumentCalibration.getEquation());
      coefficients.putAll(templateCoefficients);
      return coefficients;
    }
    return templateCoefficients;
  }

  /**
   * Runs after createGen4ChannelsAndModules, since channels are found by template label. When the
   * merged equation differs from the temporary calibration's, a default calibration for that
   * equation replaces it before the coefficients are applied. The label and index maps let
   * coefficients refer to other channels. The result is stored on both the channel and its factory
   * channel, and the correction indices are turned into addresses.
   */
  private static void updateGen4ChannelCalibration(
      Gen4Description description,
      ChannelTemplate[] channels,
      Map<String, IL2Calibration> instrumentCalibrations) {
    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, Integer> channelLabelIndexMap = description.getChannelLabelIndexMap();
    Map<Integer, String> channelIndexLabelMap = description.getChannelIndexLabelMap();
    Arrays.stream(channels).forEach(
        c -> {
          L2RuskinChannel channel = description.getChannel(c.getLabel());
          Map<String, String> templateCoefficients = c.getCalibration() == null ? new HashMap<>() :
              objectMapper.convertValue(c.getCalibration(),
                  new TypeReference<Map<String, String>>() {
                  });
          Map<String, String> coefficients = withInstrumentCoefficients(
              instrumentCalibrations.get(c.getLabel()), templateCoefficients);
          if (!channel.getTemporaryCalibration().getEquation().equals(coefficients.get("equation"))) {
            IL2Calibration calibration = channel.getDefaultCalibration(coefficients.get("equation"));
            channel.setTemporaryCalibration(calibration);
          }
          IL2Calibration calibration = CalibrationCommand.updateDefaultCalibrationFromCoefficientMap(
              channel.getTemporaryCalibration(), coefficients, channel.getIndex(),
              channelLabelIndexMap, channelIndexLabelMap);
          channel.setCalibration(calibration);

          L2FactoryChannel factoryChannel =
              description.getModule(channel.getAddress()).getChannel();

          factoryChannel.setCalibration(calibration);
          factoryChannel.setCoefficients(coefficients);
          factoryChannel.setCorrectionChannelAddress(
              getCorrectionChannelAddressByIndex(description, calibration.getCorrectionChannelIndices()));
        });
  }

  /**
   * The instrument name is taken from the template name when it is not blank, then from the
   * Salesforce marketing name, then from the model string. This applies only when the description
   * is a Gen4Description and isGen4 holds. The Salesforce record is also updated with the model's
   * Maestro flag. The method always returns true.
   */
  public static boolean updateIdDetails(
      InstrumentDescription description,
      SFInstrument sfInstrument,
      Instrument instrument) {
    description.setModel(Model.getModel(instrument.getModel()));
    sfInstrument.setIsMaestro(description.getModel().isMaestro());
    description.setFirmwareLock(instrument.isFwLocked());

    if (description instanceof Gen4Description && description.isGen4()) {
      Gen4Description gen4Description = (Gen4Description) description;
      if (Objects.nonNull(instrument.getName()) && !instrument.getName().isBlank()) {
        gen4Description.setInstrumentName(instrument.getName());
      } else if (Objects.nonNull(sfInstrument.getMarketingName())
          && !sfInstrument.getMarketingName().isBlank()) {
        gen4Description.setInstrumentName(sfInstrument.getMarketingName());
      } else {
        gen4Description.setInstrumentName(instrument.getModel());
      }

    }

    return true;
  }

  private static void updatePcba(InstrumentDescription description, Instrument instrument) {
    // A missing or empty PCBA array leaves both the PCBA list and the module configurations
    // untouched.
    if (instrument.getPcbas() == null || instrument.getPcbas().length == 0) return;

    List<PCBA> pcbas = new ArrayList<>();
    Arrays.stream(instrument.getPcbas()).forEach(
        pcba -> {
          // PCBA records are collected only for instruments newer than Gen3, but module
          // configuration tables are applied for every generation.
          if (description.isNewerThanGen3()) {
            pcbas.add(
                new PCBA(
                    pcba.getLabel(),
                    pcba.getAddress(),
                    pcba.getSerialNumber(),
                    pcba.getPart().getNumberAndRevision(),
                    pcba.getFirmware().getVersion()));
          }
          setModuleConfiguration(description, pcba);
        });

    // The list is non-empty only for instruments newer than Gen3, so the cast happens only when
    // the description is a Gen4Description.
    if (pcbas.size() > 0) {
      ((Gen4Description) description).setPcbas(pcbas);
    }
  }

  /**
   * Grants the same modes that checkFeatureCompatibility verified, taking each one straight from
   * whether the template lists it. The fast flags need the user period limit below 1000 and, for
   * each mode, the base mode to be allowed. With a limit of 500 and averaging allowed, fast
   * average is on; with 1000 every fast flag is off.
   */
  public static void updatePermissions(
      InstrumentDescription description,
      Instrument instrument) {
    if (description.isNewerThanGen3()) {
      ((Gen4Description) description).allowPrompt(instrument.isPromptEnabled());
      ((Gen4Description) description).allowConfirmation(instrument.isConfirmationEnabled());
      ((Gen4Description) description).allowSensorDiscovery(instrument.isSensorDiscoveryEnabled());
    }

    List<String> samplingModes = Arrays.asList(instrument.getSchedule().getModes());
    description.allowAggregateSampling(samplingModes.contains("aggregate"));
    description.allowAveraging(samplingModes.contains("average"));
    description.allowBursting(samplingModes.contains("burst"));
    description.allowDirectionalSampling(samplingModes.contains("directional"));
    description.allowRegimes(samplingModes.contains("regimes"));
    description.allowTide(samplingModes.contains("tide"));
    description.allowWave(samplingModes.contains("wave"));

    List<String> communicationModes = Arrays.asList(instrument.getCommunications());
    description.allowSerialStreaming(communicationModes.contains("serial"));
    description.allowUSBStreaming(communicationModes.contains("usb"));
    description.allowWifi(communicationModes.contains("wifi"));

    List<String> gatingModes = Arrays.asList(instrument.getSchedule().getGates());
    description.allowThresholding(gatingModes.contains("thresholding"));
    description.allowTwistActivation(
        gatingModes.contains("twistactivation") || gatingModes.contains("twist activation"));
    description.allowWetSwitch(gatingModes.contains("wetswitch"));

    boolean isFast = description.getUserPeriodLimit() < 1000;
    description.allowFastContinuous(isFast);
    description.allowFastAverage(description.isAveragingAllowed() && isFast);
    description.allowFastBurst(description.isBurstingAllowed() && isFast);
    description.allowFastTide(description.isTideAllowed() && isFast);
    description.allowFastWave(description.isWaveAllowed() && isFast);
  }

  /**
   * Derived and non-switching channels keep their ranging. A gain is applied only when the parsed
   * mode is manual, and in any other mode the template gain is ignored.
   */
  private static void updateRangingChannel(L2FactoryChannel channel, ChannelRanging ranging) {
    if (channel.isDerived() || channel.isRangingNonSwitching()) return;

    channel.setRangingMode(L2RangingInformation.RangingMode.getModeFromString(ranging.getMode()));
    if (channel.isRangingManual()) {
      channel.setRangingGain(ranging.getGain());
    }
  }

  /**
   * Each template period is turned into a SubSecondPeriod through getRate. The Gen4 schedule also
   * receives the raw period list as its fast periods.
   */
  public static void updateSamplingDetails(
      InstrumentDescription description,
      Instrument instrument) {
    description.setUserPeriodLimit(instrument.getSchedule().getMaxSamplingPeriod().getPeriod());
    SubSecondPeriod[] subSecondPeriods =
        Arrays.stream(instrument.getSchedule().getPeriods())
            .map(p -> SubSecondPeriod.getRate(p.intValue()))
            .toArray(i -> new SubSecondPeriod[i]);
    description.setSupportedSamplingRates(subSecondPeriods);
    description.allowPause(instrument.getSchedule().isPauseResumeEnabled());
    if (description.isNewerThanGen3()) {
      ((Gen4Description) description).allowStorage(instrument.getSchedule().isStorageEnabled());
      ((Gen4Description) description).getSchedules().setAvailableFastPeriods(Arrays.asList(instrument.getSchedule().getPeriods()));
    }
  }

  /**
   * Returns the template's part number and revision unless it is the literal "na". In that case
   * the part number of the Salesforce record for the mapped serial is used. The result stays "na"
   * when there is no serial, no matching record, or a record without a part number.
   */
  static String sensorPartNumber(SFInstrument sfInstrument, Sensor sensor, String serialNumber) {
    String pn = sensor.getPart().getNumberAndRevision();

    if (!("na".equals(pn))) {
      return pn;
    }

    LOG.warn("BOM configuration file does not contain sensor PN");
    if (StringUtilities.isNullOrEmpty(serialNumber)) {
      return pn;
    }

    String recordPartNumber = sfInstrument.getSFSensorBySerial(serialNumber)
        .map(SFSensor::getPartNumber).orElse("");
    return StringUtilities.isNullOrEmpty(recordPartNumber) ? pn : recordPartNumber;
  }

  /**
   * Trims and replaces each space with an underscore, so " Deep Tri " becomes "Deep_Tri". Null or
   * empty gives "".
   */
  private static String sensorName(String name) {
    return StringUtilities.isNullOrEmpty(name) ? "" : name.trim().replace(" ", "_");
  }

  private static void updateSensors(
      InstrumentDescription description, SFInstrument sfInstrument, Instrument instrument) {
    // Without a sensors array no mapping runs and the existing sensors stay as they are.
    if (instrument.getSensors() == null) return;

    List<com.jalrivio.ruskin.data.gen4.Sensor> sensors = new ArrayList<>();
    List<Sensor> configuredSensors = Arrays.asList(instrument.getSensors());
    // The serials line up with configuredSensors by position, which the loop below relies on.
    List<String> serials = mapSensorSerials(sfInstrument, configuredSensors);

    for (int i = 0; i < configuredSensors.size(); i++) {
      Sensor s = configuredSensors.get(i);

      String sn = serials.get(i);
      String pn = sensorPartNumber(sfInstrument, s, sn);
      String name = sensorName(s.getName());
      String fwVersion = s.getFirmware().getVersion();
      // A blank firmware version produces a sensor without a firmware field, instead of parsing an
      // empty version.
      if (StringUtilities.isNullOrEmpty(fwVersion)) {
        sensors.add(new com.jalrivio.ruskin.data.gen4.Sensor(
            s.getLabel(), name, sn, pn, Arrays.asList(s.getChannelList())));
      } else {
        sensors.add(new com.jalrivio.ruskin.data.gen4.Sensor(
            s.getLabel(), name, sn, pn, FirmwareVersion.of(fwVersion), "",
            Arrays.asList(s.getChannelList())));
      }
    }

    // Mapping, and any Salesforce lookups it makes, runs for every generation, but the result is
    // stored only for instruments newer than Gen3.
    if (description.isNewerThanGen3()) {
      ((Gen4Description) description).setSensors(sensors);
    }
  }

  /**
   * Reports records that are neither junked nor claimed once all mapping is done. It only logs.
   */
  private static void reportUnclaimedSensorRecords(SFInstrument sfInstrument, Set<String> claimed) {
    List<SFSensor> unclaimed = candidates(sfInstrument, claimed).collect(Collectors.toList());
    if (!unclaimed.isEmpty()) {
      LOG.warn(String.format(
          "Salesforce holds %d sensor record(s) no configured sensor carries: %s",
          unclaimed.size(), describe(unclaimed)));
    }
  }

  /**
   * Fails when the factory limit's period is greater than the fastest period the template asks
   * for. For example, a factory limit of 250 against a template maximum of 125 is rejected, while
   * equal periods pass.
   */
  private static void validateMaxSamplingRate(
      SubSecondPeriod factoryPeriodLimit, Sampling sampling) {
    final String exceptionMessage = "Logger cannot sample at %s. It is limited to %s";
    SubSecondPeriod maxSamplingPeriod = sampling.getMaxSamplingPeriod();
    if (factoryPeriodLimit.getPeriod() > maxSamplingPeriod.getPeriod()) {
      throwIllegalArgumentException(
          String.format(exceptionMessage, maxSamplingPeriod.getName(), factoryPeriodLimit.getName()));
    }
  }

  private FactoryDescriptionProcessorSchema2() {
    // static-only utility class
  }
}
