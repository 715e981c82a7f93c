package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.DescriptionProcessorUtils;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwareDao;
import com.jalrivio.ruskin.database.sqlite.usage.FirmwarePcbaDao;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.factory.product.component.Family;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Path;

public class FirmwareService {

  private static final Logger LOG = Logger.getLogger(FirmwareService.class);

  static final String FW_DIRECTORY = "/Firmware"; //$NON-NLS-1$

  /**
   * Returned when no stored version of a type passes the Ruskin version check; callers compare
   * against it rather than getting null.
   */
  private static final FirmwareVersion NO_SUPPORTED_VERSION = FirmwareVersion.of("0.0");
  public static final String L4_KEY = "L4";
  public static final String L3_5_KEY = "L3.5";
  public static final String L3_KEY = "L3";
  public static final String L2_103_KEY = "L2 - Gen2";
  public static final String L2_100_KEY = "L2";
  public static final String SL3_ANALOG_105_KEY = "SL3 - T, D, DO, T.D, V, Tu";
  public static final String SL3_SERIAL_106_KEY = "SL3 - T.ODO";
  public static final String SL3_ANALOG_107_KEY = "SL3 - (new memory) - T, D, DO, T.D, V, Tu";
  public static final String SL3_SERIAL_109_KEY = "SL3 - (new memory) - T.ODO";
  public static final String SL3_RADPAR_110_KEY = "SL3 - RAD and PAR sensors";
  public static final String SL4_130_KEY = "SL4 - T, D, T.D";
  public static final String SL4_131_KEY = "SL4 - serial sensors";
  public static final String SL_KEY = "SL";
  public static final String SL_SINGLE_KEY = "SL - Single board (T)";
  public static final String SENSOR_ODO_KEY = "RBRcoda ODO";
  public static final String SENSOR_TU_KEY = "RBRcoda Tu";
  public static final String SENSOR_CHLA_KEY = "RBRcoda Chl-a";
  public static final String SENSOR_OPH_KEY = "RBRcoda OpH";
  public static final String SENSOR_ALTI_KEY = "Altimeter";
  public static final String SENSOR_TRIDENTE_KEY = "Tridente";
  public static final String SENSOR_QUADRANTE_KEY = "Quadrante";
  public static final String FE_COND3_KEY = "FE-cond3";
  public static final String FE_COND_KEY = "FE-cond";
  public static final String FE_FREQ_KEY = "FE-freq";
  public static final String FE_PH_KEY = "FE-ph";
  public static final String FE_SERIAL_A0A_KEY = "FE-serial-a0a";
  public static final String FE_SERIAL_C3_KEY = "FE-serial-c3";
  public static final String FE_SERIAL_CROVER_KEY = "FE-serial-crover";
  public static final String FE_SERIAL_ECO3P_KEY = "FE-serial-eco3p";
  public static final String FE_SERIAL_LISST_KEY = "FE-serial-lisst";
  public static final String FE_SERIAL_OBS501_KEY = "FE_serial-obs501";
  public static final String FE_SERIAL_OCR504_KEY = "FE-serial-ocr504";
  public static final String FE_SERIAL_OPTODE_KEY = "FE-serial-optode";
  public static final String FE_SERIAL_PHYTOFLASH_KEY = "FE-serial-phytoflash";
  public static final String FE_SERIAL_SLRT_KEY = "FE-serial-slrt";
  public static final String FE_SERIAL_STMS_KEY = "FE-serial-stms";
  public static final String FE_SERIAL3_KEY = "FE-serial3";
  public static final String FE_T12_KEY = "FE-t12";
  public static final String FE_UVLED_KEY = "FE-uvled";
  public static final String FE_V2_KEY = "FE-v2";
  public static final String FE_VOLT_KEY = "FE-volt";

  // FE firmware version minimums for Generation 3.5 loggers
  private static final String FE_SERIAL3_GEN35_MINIMUM_VERSION = "1.007";
  private static final String FE_COND3_GEN35_MINIMUM_VERSION = "10.043";
  private static final String FE_T12_GEN35_MINIMUM_VERSION = "6.044";

  private static final String EXCEPTION_MESSAGE_MISSING_PCBA =
      Messages.FirmwareService_EXCEPTION_MESSAGE_MISSING_PCBA;
  private static final String EXCEPTION_MESSAGE_INSTRUMENT_RECORD_MISSING =
      Messages.FirmwareService_EXCEPTION_MESSAGE_INSTRUMENT_RECORD_MISSING;
  private static final String EXCEPTION_MESSAGE_FWTYPE_MISMATCH =
      Messages.FirmwareService_EXCEPTION_MESSAGE_FWTYPE_MISMATCH;
  private static final String EXCEPTION_MESSAGE_MISSING_PART_NUMBER =
      Messages.FirmwareService_EXCEPTION_MESSAGE_MISSING_PART_NUMBER;
  private static final String EXCEPTION_MESSAGE_FW_RETRIEVAL_FAILURE =
      Messages.FirmwareService_EXCEPTION_MESSAGE_FW_RETRIEVAL_FAILURE;

  /**
   * Matches a digit, an X or x, one to four digits, a dash and a digit anywhere in the name, so
   * "1X0078-5" matches and "L2-8-038-2229.rbrfw" does not.
   */
  private static final Pattern DEVELOPER_FIRMWARE_PATTERN = Pattern.compile("\\d[Xx]\\d{1,4}-\\d");

  /**
   * Display order: by category, then FE type with null (CPU firmware) first, then CPU type,
   * version and release date, each newest or highest first with nulls last.
   */
  private static final Comparator<FirmwareMeta> FIRMWARE_SORT_COMPARATOR =
      Comparator.comparing(FirmwareMeta::getCategory)
          .thenComparing(FirmwareMeta::getFeFwType,
              Comparator.nullsFirst(Comparator.naturalOrder()))
          .thenComparing(FirmwareMeta::getFwType,
              Comparator.nullsLast(Comparator.reverseOrder()))
          .thenComparing(FirmwareMeta::getVersion,
              Comparator.nullsLast(Comparator.reverseOrder()))
          .thenComparing(FirmwareMeta::getReleaseDate,
              Comparator.nullsLast(Comparator.reverseOrder()));

  /*
   * FIRMWARE_MAP - a map of firmware names.
   * The key is the folder category and name as they would appear in UI
   * and the value is the corresponding firmware file name
   */
  private static final Map<String, String> FIRMWARE_MAP = new HashMap<>();
  static {
    FIRMWARE_MAP.put(L4_KEY, "l4fw-l4-v1.0.1.rbrfw4"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL4_130_KEY, "sl4fw-sl4-v1.0.2.rbrfw4"); //$NON-NLS-1$ // same file as SL4_131
    FIRMWARE_MAP.put(SL4_131_KEY, "sl4fw-sl4-v1.0.2.rbrfw4"); //$NON-NLS-1$ // same file as SL4_130
    // Generation 3.5 loggers
    FIRMWARE_MAP.put(L3_5_KEY, "L35-2.4.1.rbrfw"); //$NON-NLS-1$
    // Generation 3 loggers
    FIRMWARE_MAP.put(L3_KEY, "L3-1-162-5530.rbrfw"); //$NON-NLS-1$
    // Generation 2.5 loggers
    FIRMWARE_MAP.put(L2_103_KEY, "L2.5-1-460-5041.rbrfw"); //$NON-NLS-1$
    // Generation 2 loggers
    FIRMWARE_MAP.put(L2_100_KEY, "L2-12-040-2768.rbrfw"); //$NON-NLS-1$
    // Small loggers
    FIRMWARE_MAP.put(SL3_ANALOG_105_KEY, "SL3-analog-1-069-5535.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL3_SERIAL_106_KEY, "SL3-serial-1-069-5535.rbrfw"); //$NON-NLS-1$
    // Small loggers with new memory
    FIRMWARE_MAP.put(SL3_ANALOG_107_KEY, "SL3-analog-wb-1-068-5481.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL3_SERIAL_109_KEY, "SL3-serial-wb-1-068-5481.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL3_RADPAR_110_KEY, "SL3-radpar-wb-1-068-5481.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL_KEY, "SP-3-290-4213.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SL_SINGLE_KEY, "SOLO-TSINGLE-1-000-2253.rbrfw"); //$NON-NLS-1$
    // Sensor firmware
    FIRMWARE_MAP.put(SENSOR_CHLA_KEY, "Chlorophyll_a_25mm-1.2.0.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SENSOR_ODO_KEY, "opticalsensor-1-080-5402.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SENSOR_OPH_KEY, "ophfw-oph-v1.0.0.rbrfw4"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SENSOR_TU_KEY, "Turbidity_25mm-1.7.0.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SENSOR_ALTI_KEY, "RBRalti-1-000-3003.rbrfw"); //$NON-NLS-1$
    // Sub-Module firmware
    FIRMWARE_MAP.put(SENSOR_TRIDENTE_KEY, "tridente-1.18.0.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(SENSOR_QUADRANTE_KEY, "quadrante-1.6.0.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_COND3_KEY, "FE-cond3-7-041-5373-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_COND_KEY, "FE-cond-06-018-2547-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_FREQ_KEY, "FE-freq-05-037-4639-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_PH_KEY, "FE-ph-04-029-3624-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_A0A_KEY, "FE-serial-a0a-07-039-4735-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_C3_KEY, "FE-serial-c3-04-034-3950-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_CROVER_KEY, "FE-serial-crover-3-034-3953-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_ECO3P_KEY, "FE-serial-eco3p-07-034-3940-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_LISST_KEY, "FE-serial-lisst-1-040-4767-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_OBS501_KEY, "FE-serial-obs501-02-034-3956-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_OCR504_KEY, "FE-serial-ocr504-02-029-3624-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_OPTODE_KEY, "FE-serial-optode-06-034-3959-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_PHYTOFLASH_KEY, "FE-serial-phytoflash-02-034-3962-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_SLRT_KEY, "FE-serial-slrt-5-034-3943-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL_STMS_KEY, "FE-serial-stms-03-041-5049-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_SERIAL3_KEY, "fe-serial3-v1.9.0-bundle.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_T12_KEY, "FE-t12-05-034-3969-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_UVLED_KEY, "FE-uvled-02-038-4694-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_V2_KEY, "FE-v2-11-041-5410-BLFW.rbrfw"); //$NON-NLS-1$
    FIRMWARE_MAP.put(FE_VOLT_KEY, "FE-volt-06-041-4905-BLFW.rbrfw"); //$NON-NLS-1$

  }

  private FirmwareService() {}

  /**
   * Gets the most recent firmware for installation.
   *
   * @param serialId
   * @param firmwareType
   * @param pcbVersion
   * @param isOem
   * @param productCode
   * @return FirmwareMeta record of most recent firmware
   */
  public static FirmwareMeta getAutomaticUpdateFirmware(String serialId, int firmwareType,
      String pcbVersion, boolean isOem, String productCode) {
    List<FirmwareMeta> compatibleList =
        getCompatibleFirmware(serialId, firmwareType, pcbVersion);
    // For OEM instruments the firmware named in the product configuration replaces the whole
    // compatible list, even if it is older. When there is no such configuration, the normal
    // newest-compatible choice applies.
    if (isOem) {
      FirmwareMeta lockedImage = getFirmwareForOemInstrument(productCode);
      if (lockedImage != null) {
        // This clears the list that getCompatibleFirmware returned, so that list must be mutable.
        compatibleList.clear();
        compatibleList.add(lockedImage);
      }
    }
    // Null when nothing is compatible and no OEM image was found.
    FirmwareMeta meta = null;
    for (FirmwareMeta image : compatibleList) {
      try {
        // Keeps the greatest by FirmwareMeta's own ordering. An image whose comparison throws on a
        // null field is logged and skipped instead of aborting the search.
        if ((meta == null) || (image.compareTo(meta) > 0)) {
          meta = image;
        }
      } catch (NullPointerException e) {
        LOG.warn("Invalid firmware metadat: " + image.getName());
      }
    }
    return meta;
  }

  /**
   * Gets the firmware name from constants.
   *
   * @param key the hashmap key
   * @return the value from FIRMWARE_MAP
   */
  public static String getFirmwareNameByKey(String key) {
    return FIRMWARE_MAP.get(key);
  }

  /**
   * Downloads a firmware image file from firmware server.
   *
   * @param filename name of image file to download
   * @return FirmwareImage object
   */
  public static FirmwareImage downloadFirmwareImage(String filename)
      throws FirmwareException {
    try {
      // Any retrieval or parse failure is rewrapped with the localized retrieval message, and the
      // cause is kept.
      return FirmwareImage.fromString(FirmwareClient.getRemoteFirmware(filename));
    } catch (FirmwareException e) {
      throw new FirmwareException(EXCEPTION_MESSAGE_FW_RETRIEVAL_FAILURE, e);
    }
  }

  /**
   * Compares Ruskin version strings.
   * Only as many components as the shorter version has are compared.
   *
   * @param version the reference version
   * @param other the version to compare
   * @return  1 if version is newer than other <br>
   *         -1 if version is older than other <br>
   *          0 if they are the same version
   */
  private static int compareVersion(String version, String other) {

    // A null running version counts as newer than any requirement, so missing Ruskin.version never
    // asks for an upgrade. A null other is not handled and would throw.
    if (version == null) {
      return 1;
    }
    
    String[] thisParts = version.split("\\.");
    String[] thatParts = other.split("\\.");
    // Only the shared leading parts are compared, so "1.2" and "1.2.5" are equal. The ternaries
    // below never take their 0 branch while the loop is bounded by the shorter length.
    int length = Math.min(thisParts.length, thatParts.length);
    
    for (int i = 0; i < length; i++) { 
      
      // A part that is not an integer throws NumberFormatException to the caller.
      int thisPart = (i < thisParts.length)? Integer.parseInt(thisParts[i]) : 0;
      int thatPart = (i < thatParts.length)? Integer.parseInt(thatParts[i]) : 0;
      
      if (thisPart < thatPart) { 
        return -1;
      } else if (thisPart > thatPart) {
        return 1; 
      }
    }
    
    return 0;
    
  }

  public static boolean firmwareExists(String firmwareName) {
    return FirmwareDao.firmwareExists(firmwareName);
  }

  /**
   * Returns the firmware metadata.
   *
   * @param firmwareName name of firmware
   * @return description of firmware metadata
   */
  public static FirmwareDescription getDescription(String firmwareName) {
    return FirmwareDao.getDescription(firmwareName);
  }

  /**
   * Gets a list of available and compatible CPU update firmware.
   *
   * @param serial
   * @param fwType
   * @param pcbVersion
   * @return list of compatible firmware
   */
  public static List<FirmwareMeta> getCompatibleFirmware(String serial, int fwType,
      String pcbVersion) {
    try {
      // A serial that is not numeric logs an error and yields an empty list rather than throwing.
      return getCompatibleFirmware(Integer.parseInt(serial), fwType, pcbVersion);
    } catch (NumberFormatException e) {
      LOG.error("Bad serialId for getCompatibleFirmware: " + serial);
      return new ArrayList<>();
    }
  }

  /**
   * The list from the DAO is filtered in place and returned, so callers receive a list they may
   * change.
   */
  public static List<FirmwareMeta> getCompatibleFirmware(int serial, int fwType, String pcbVersion) {
    List<FirmwareMeta> firmware = FirmwareDao.getFirmwareByType(fwType);
    List<FirmwareMeta> notCompatible = new ArrayList<>();
    for (FirmwareMeta image : firmware) {
      if (!image.isCompatible(serial, fwType, pcbVersion)) {
        notCompatible.add(image);
      }
    }
    // Images are removed after the loop so the list is not changed while it is being iterated.
    firmware.removeAll(notCompatible);
    return firmware;
  }

  public static List<String> getDownloadableFirmwareNames() {
    return FirmwareDao.getDownloadableFirmwareNames();
  }

  public static List<String> getDownloadableFirmwareNames(int fwType) {
    return FirmwareDao.getDownloadableFirmwareNames(fwType);
  }

  public static FirmwareMeta getFirmwareMeta(FirmwareType fwType, FirmwareVersion version) {
    return FirmwareDao.getFirmwareMeta(fwType, version);
  }

  public static FirmwareMeta getFirmwareMeta(String fwType, FirmwareVersion version) {
    return FirmwareDao.getFirmwareMeta(fwType, version);
  }

  public static FirmwareMeta getFirmwareForOemInstrument(String productCode) {

    JsonNode id = getOemConfiguration(productCode);
    if (id == null) {
      return null;
    }

    JsonNode firmwareVersionJson = id.get("firmware");
    JsonNode firmwareTypeJson = id.get("fwtype");

    if (firmwareVersionJson == null || firmwareTypeJson == null) {
      return null;
    }

    try {
      // The JSON version node is read as plain text, without quotes. A
      // missing firmware type or a bad version surfaces as IllegalArgumentException and is logged;
      // the method then returns null.
      return getFirmwareMeta(
          FirmwareType.getFirmwareType(firmwareTypeJson.asInt()),
          FirmwareVersion.of(firmwareVersionJson.asText()));
    } catch (IllegalArgumentException e) {
      LOG.error("Failed to retrieve OEM Firmware from the database", e);
    }

    return null;
  }

  public static String getFirmwareVersionForOemInstrument(String productCode) {
    JsonNode id = getOemConfiguration(productCode);
    if (id == null) {
      return null;
    }

    JsonNode firmwareVersionJson = id.get("firmware");

    if (firmwareVersionJson == null) {
      return null;
    }

    return DescriptionProcessorUtils.getFirmwareVersionNodeAsString(firmwareVersionJson);
  }

  public static List<String> getFirmwareNames(int fwType) {
    return FirmwareDao.getFirmwareNames(fwType);
  }

  public static List<String> getFeFirmwareNames(String feFwType) {
    return FirmwareDao.getFeFirmwareNames(feFwType);
  }

  /**
   * @param feFwType firmware type
   * @param cpuFwType M-CPU firmware type
   * @return the names of all FE firmware compatible with the given M-CPU firmware type
   */
  public static List<String> getFeFirmwareNames(String feFwType, int cpuFwType) {

    FirmwareType type = FirmwareType.getFirmwareType(cpuFwType);
    String feFwTypeName = feFwType;

    // A null FE type throws from the switch on the string.
    switch (feFwTypeName) {
      case FirmwareService.FE_SERIAL3_KEY:

        // filter out old Serial3 for Gen 3.5
        return type.isGeneration3_5()
            ? FirmwareDao.getFeFirmwareNames(feFwType,
                FirmwareVersion.of(FE_SERIAL3_GEN35_MINIMUM_VERSION), type.isGeneration3_5())
            : FirmwareDao.getFeFirmwareNames(feFwType);

      case FirmwareService.FE_COND3_KEY:

        // get new Cond3 for Gen 3.5
        return
            FirmwareDao.getFeFirmwareNames(feFwType, FirmwareVersion.of(FE_COND3_GEN35_MINIMUM_VERSION),
                type.isGeneration3_5());

      case FirmwareService.FE_T12_KEY:

        // get new T12 for Gen 3.5
        return FirmwareDao.getFeFirmwareNames(feFwType, FirmwareVersion.of(FE_T12_GEN35_MINIMUM_VERSION),
            type.isGeneration3_5());


      default:

        // all other FE versions
        return FirmwareDao.getFeFirmwareNames(feFwType);
    }
  }

  public static FirmwareImage getFirmwareImageByName(String key) {
    return FirmwareDao.getFirmwareImage(key);
  }

  public static FirmwareMeta getFirmwareMetaByName(String key) {
    // ensure any exceptions are handled as non-critical
    try {
      return FirmwareDao.getFirmwareMetaByName(key);
    } catch (Exception e) {
      LOG.error(String.format("Error loading %s firmwareMeta: %s", key, e.getMessage()));
    }
    return null;
  }

  public static FirmwareImage getFirmwareImageFromPath(String path) throws FirmwareException {
    try {
      // Every exception, including unchecked ones, becomes a FirmwareException that carries the
      // original message.
      return FirmwareImage.fromFile(new File(path));
    } catch (Exception e) {
      LOG.error("Error loading firmware: " + e.getMessage());
      throw new FirmwareException(e.getMessage(), e);
    }
  }

  public static int getFirmwareType(String firmwareName) {
    return FirmwareDao.getFirmwareType(firmwareName);
  }

  public static FirmwareVersion getFirmwareVersion(String firmwareName) {
    return FirmwareDao.getFirmwareVersion(firmwareName);
  }

  public static String getFirmwareVersionString(FirmwareMeta image) {
    return image.getFirmwareVersionString();
  }

  public static FirmwareVersion getFirmwareVersion(FirmwareImage image) {
    return image.getFirmwareVersion();
  }

  public static String getFirmwareVersionString(FirmwareImage image) {
    return image.getDescription().getFirmwareVersion().toString();
  }

  public static String getMetadata(String firmwareName) {
    return FirmwareDao.getMetadata(firmwareName);
  }

  public static String getReleaseNotes(String firmwareName) {
    return FirmwareDao.getReleaseNotes(firmwareName);
  }

  public static int getSL3FwType(boolean isWinbond, boolean isSerial, boolean hasRadiometerOrPar) {
    // A serial pack is checked before the radiometer or PAR flag. Without Winbond memory, a
    // radiometer or PAR pack falls back to plain SL3.
    if (isWinbond) {
      if (isSerial) {
        return FirmwareType.SL3_WINBONDMEMORY_SERIAL.getTypeInteger();
      }
      if (hasRadiometerOrPar) {
        return FirmwareType.SL3_WB_RADIOMETER.getTypeInteger();
      }
      return FirmwareType.SL3_WINBONDMEMORY.getTypeInteger();
    } else {
      if (isSerial) {
        return FirmwareType.SL3_SERIAL.getTypeInteger();
      }
    }
    return FirmwareType.SL3.getTypeInteger();
  }

  /**
   * This method will return the Firmware type for SL4.
   * 
   * @param isOriginalSl4Pcba true if the instrument has the original SL4 PCBA
   * @return SL4 firmware type
   */
  public static int getSL4FwType(boolean isOriginalSl4Pcba) {
    return isOriginalSl4Pcba
        ? FirmwareType.SL4.getTypeInteger()
        : FirmwareType.SL4_1MB.getTypeInteger();
  }

  /**
   * Returns the list of firmware sorted for display.
   *
   * @param firmwareMeta the firmware to sort
   * @return the sorted firmware; an empty list if <code>firmwareMeta</code> is <b>null</b>
   */
  public static List<FirmwareMeta> getSorted(List<FirmwareMeta> firmwareMeta) {
    if (firmwareMeta == null) {
      return Collections.emptyList();
    }
    // A list of zero or one element is returned as the same instance, while longer lists are
    // returned as a new sorted copy.
    if (firmwareMeta.size() < 2) {
      return firmwareMeta;
    }
    return firmwareMeta.stream().sorted(FIRMWARE_SORT_COMPARATOR)
        .collect(Collectors.toList());
  }

  /**
   * Retrieves the newest firmware version for a given CPU type.
   * 
   * @param firmwareType an enum representing CPU Firmware type
   * @return the newest firmware version
   */
  public static FirmwareVersion getLatestFirmwareVersion(FirmwareType firmwareType) {
    return getLatestFirmwareVersion(firmwareType.getTypeInteger());
  }

  /**
   * Retrieves the newest firmware version for a given firmware type.
   *
   * @param fwType an int firmware type
   * @return the newest firmware version
   */
  public static FirmwareVersion getLatestFirmwareVersion(int fwType) {
    return FirmwareDao.getLatestVersion(fwType);
  }

  public static String getLatestFirmwareName(int fwType) {
    return FirmwareDao.getLatestFirmwareNameForType(fwType);
  }

  /**
   * Return newest compatible firmware version.
   * @param firmwareType the CPU firmware type
   * @return the newest version this Ruskin supports, or 0.0 if there is none
   */
  public static FirmwareVersion getLatestSupportedFirmwareVersion(FirmwareType firmwareType) {
    return getLatestSupportedFirmwareVersion(firmwareType, 
        System.getProperty("Ruskin.version"));
  }

  static FirmwareVersion getLatestSupportedFirmwareVersion(FirmwareType firmwareType,
      String ruskinVersion) {
    // The list is copied before sorting so the DAO's list is left untouched; newest is tried
    // first.
    List<FirmwareVersion> versions = new ArrayList<>(
        FirmwareDao.getFirmwareVersions(firmwareType.getTypeInteger()));
    versions.sort(Comparator.reverseOrder());
    FirmwareMeta meta;
    for (FirmwareVersion version : versions) {
      meta = getFirmwareMeta(firmwareType, version);
      // A version whose metadata is missing or whose notes ask for a newer Ruskin is skipped, and
      // the next older one is tried.
      if (meta != null && !insufficientRuskinVersion(meta.getNotes(), ruskinVersion)) {
        return version;
      }
    }
    return NO_SUPPORTED_VERSION;
  }

  /**
   * @param filename firmware file name
   * @return Path of the file in the local firmware directory
   */
  public static Path getLocalFirmwarePath(String filename) {
    return new Path(FW_DIRECTORY + "/" + filename);
  }

  public static String getLoggerDesignation(int firmwareType) {
    return FirmwareMeta.getLoggerDesignation(firmwareType);
  }

  /**
   * Returns the version string of the highest priority firmware (or <b>null</b> if none is
   * available).
   *
   * @param serial
   * @param fwType
   * @param pcbVersion
   * @return version string
   */
  public static String getHighestPriorityFirmwareVersion(String serial, int fwType,
      String pcbVersion) {
    try {
      return getHighestPriorityFirmwareVersion(Integer.parseInt(serial), fwType, pcbVersion);
    } catch (NumberFormatException e) {
      LOG.error("Invalid serialId for highest priority firmware: " + serial);
      return null;
    }
  }

  public static String getHighestPriorityFirmwareVersion(int serial, int fwType, String pcbVersion) {
    // Each entry has already passed isCompatible in getCompatibleFirmware, so the loop returns the
    // first element whenever the list is non-empty.
    List<FirmwareMeta> compatibleList = getCompatibleFirmware(serial, fwType, pcbVersion);
    for (FirmwareMeta image : compatibleList) {
      if (image.isCompatible(serial, fwType, pcbVersion)) {
        return getFirmwareVersionString(image);
      }
    }
    return compatibleList.isEmpty() ? null : getFirmwareVersionString(compatibleList.get(0));
  }

  public static List<String> getInstalledFirmwareNames() {
    return FirmwareDao.getInstalledFirmwareNames();
  }

  public static List<String> getInstalledFeFirmwareNames() {
    return FirmwareDao.getInstalledFeFirmwareNames();
  }

  public static List<String> getInstalledSL3FirmwareNames() {
    return FirmwareDao.getInstalledSL3FirmwareNames();
  }

  public static FirmwareVersion getVersion(FirmwareMeta firmware) {
    if (firmware == null || firmware.getDescription() == null || 
        firmware.getDescription().getFirmwareVersion() == null) {
      LOG.warn("Invalid FirmwareImage version string.");
      return null;
    }

    return firmware.getDescription().getFirmwareVersion();
  }

  /**
   * convert a version string to a number
   * @param versionStr 'X' converted to '.'
   * @return the version, or -1 if it cannot be parsed
   */
  static double getVersionFromString(String versionStr) {
    // Only an uppercase X is mapped to a dot, for example "1X0078" becomes 1.0078. Anything else
    // that will not parse returns -1.
    String normalized = versionStr.replaceAll("X", ".");
    try {
      return Double.parseDouble(normalized);
    } catch (NumberFormatException e) {
      LOG.error("NFE parsing version string : " + versionStr);
    }
    return -1.0d;
  }

  /**
   * Checks for development firmware by filename pattern
   * # X #### - #
   * e.g. 1X0078-5
   * 
   * production firmware will not match pattern
   * e.g. L2-8-038-2229.rbrfw
   * 
   * @param firmwareName filename to test
   * @return true is Developer 
   */
  public static boolean isDeveloperFirmware(String firmwareName) {
    if (firmwareName == null) {
      return false;
    }
    // find() is used rather than matches(), so the pattern may sit inside a longer file name.
    return DEVELOPER_FIRMWARE_PATTERN.matcher(firmwareName).find();
  }

  /**
   * @param firmwareImage
   * @return true if this is STM firmware
   */
  public static boolean isSTMFirmware(FirmwareImage firmwareImage) {
    if (firmwareImage == null || firmwareImage.getDescription() == null) {
      return false;
    }
    FirmwareDescription fd = firmwareImage.getDescription();
    if (fd.getFirmwareType() == null) {
      return false;
    }
    int fwTypeInt = FirmwareTypeClassifier.getFirmwareType(firmwareImage);
    FirmwareType fwType = FirmwareType.getFirmwareType(fwTypeInt);
    return fwType.isSTMFirmware();
  }

  /**
   * Checks firmwareVersion against the first firmware of the same type that this Ruskin supports.
   * 
   * @param firmwareType
   * @param firmwareVersion
   * @return true if firmwareVersion is older than that firmware, or if no such firmware exists
   */
  public static boolean isSupportedFirmwareVersion(int firmwareType,
      FirmwareVersion firmwareVersion) {
    // Returns on the first name whose notes this Ruskin satisfies, so the DAO's ordering of names
    // decides which firmware is the reference.
    List<String> firmwareNames = FirmwareService.getFirmwareNames(firmwareType);
    for (String firmwareName : firmwareNames) {
      if (insufficientRuskinVersion(FirmwareService.getReleaseNotes(firmwareName))) {
        continue;
      }
      return firmwareVersion.isOlderThan(FirmwareDao.getFirmwareVersion(firmwareName));
    }
    // When no firmware of this type is usable, every version counts as supported.
    return true;
  }

  /**
   * Checks release notes for required Ruskin version.
   * <p>
   * The first "Requires Ruskin" line with a version number is compared against the running
   * Ruskin version.
   * 
   * @param fwNotes firmware release notes
   * @return true if Ruskin upgrade required
   */
  public static boolean insufficientRuskinVersion(String fwNotes) {
    return insufficientRuskinVersion(fwNotes, 
        System.getProperty("Ruskin.version"));
  }

  public static boolean insufficientRuskinVersion(FirmwareImage firmware, String currentVersion) {
    return (firmware == null || firmware.getNotes() == null)? false:
      insufficientRuskinVersion(firmware.getNotes(), currentVersion);
  }
  
  public static boolean insufficientRuskinVersion(String fwNotes, String currentVersion) {
    if (fwNotes == null || fwNotes.isEmpty()) {
      return false;
    }

    // Finds the first one- to three-part number on the line, for example "3.10.2" in "Requires
    // Ruskin 3.10.2 or later".
    String regex = "(\\d+\\.)?(\\d+\\.)?(\\d+)"; //$NON-NLS-1$
    String[] lines = fwNotes.split("[\\r\\n]+");
    if (lines == null || lines.length <= 0) {
      return false;
    }
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].contains("Requires Ruskin")) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(lines[i]);
        // Only the first "Requires Ruskin" line that holds a number decides the result. A later
        // line is never consulted, even when this one is satisfied.
        if (matcher.find()) {
          String ruskin_min_version = matcher.group();
          // For example, current "1.13" against required "1.13.5" compares only two parts, is
          // equal and does not demand an upgrade.
          if (compareVersion(currentVersion, ruskin_min_version) < 0) {
            return true;
          }
          break;
        }
      }
    }

    return false;
  }

  /**
   * @param firmwareName
   * @return true if firmware is not recognized by application
   */
  public static boolean isUnknownFirmwareType(String firmwareName) {

    // -100 marks an unknown firmware type
    if (getFirmwareType(firmwareName) == -100) {
      return true;
    }
    return false;
  }

  /**
   * Determines if firmware updates are available.
   *
   * @param serialId
   * @param fwType
   * @param pcbVersion
   * @return true if update is available
   */
  public static boolean isUpdateAvailable(String serialId, int fwType, String pcbVersion) {
    try {
      return !getCompatibleFirmware(Integer.parseInt(serialId), fwType, pcbVersion).isEmpty();
    } catch (NumberFormatException e) {
      LOG.error("Invalid serialId for available software: " + serialId);
      return false;
    }
  }

  /**
   * Determines if specified firmware is the most recent available, or if a later version exists.
   *
   * @param serial
   * @param fwType
   * @param pcbVersion
   * @param version
   * @return true if latest version
   */
  public static boolean hasMostRecentReleasedVersion(String serial, int fwType, String pcbVersion,
      FirmwareVersion version) {
    List<FirmwareMeta> compatibleList = getCompatibleFirmware(serial, fwType, pcbVersion);
    if (compatibleList != null && !compatibleList.isEmpty()) {
      // filter out developer firmware from consideration
      compatibleList = compatibleList.stream()
          .filter(fw -> !fw.getDescription().getFirmwareVersion().isDeveloper())
          .collect(Collectors.toList());
    }
    FirmwareMeta fwImage =
        (compatibleList == null || compatibleList.isEmpty()) ? null : compatibleList.get(0);
    if (fwImage == null) {
      // no released compatible firmware, so treat the current version as the latest
      return true;
    }
    FirmwareVersion descriptionVersion = fwImage.getDescription().getFirmwareVersion();
    // When the installed version is equal or newer, the instrument already has the latest version.
    if (descriptionVersion.compareTo(version) <= 0) {
      return true;
    }

    return false;
  }

  /**
   * Retrieves the highest priority firmware version available for the given FE module.
   * 
   * @param module
   * @return FirmwareVersion with highest priority; otherwise <code>null</code> if no firmware is
   *         found
   */
  public static FirmwareVersion getHighestPriorityFeFirmwareVersion(AbstractFEModule module) {
    return FirmwareDao.getHighestPriorityFeFirmwareVersion(module.getFirmwareTypeString());
  }

  /**
   * Retrieves the highest priority firmware version available for the given FE module and
   * generation (legacy or 3.5).
   * 
   * @param module
   * @param cpuFirmwareType M-CPU firmware type, designating a legacy or 3.5 CPU
   * @return FirmwareVersion with highest priority; otherwise <code>null</code> if no firmware is
   *         found
   */
  public static FirmwareVersion getHighestPriorityFeFirmwareVersion(AbstractFEModule module,
      FirmwareType cpuFirmwareType) {

    String feFwTypeName = module.getFirmwareTypeString();
    switch (feFwTypeName) {
      case FirmwareService.FE_SERIAL3_KEY:

        // filter out old Serial3 for Gen 3.5
        return cpuFirmwareType.isGeneration3_5()
            ? getHighestPriorityFeFirmwareVersion(module.getFirmwareTypeString(),
                FirmwareVersion.of(FE_SERIAL3_GEN35_MINIMUM_VERSION),
                cpuFirmwareType.isGeneration3_5())
            : getHighestPriorityFeFirmwareVersion(module);

      case FirmwareService.FE_COND3_KEY:

        // get new Cond3 for Gen 3.5
        return
            getHighestPriorityFeFirmwareVersion(module.getFirmwareTypeString(),
                FirmwareVersion.of(FE_COND3_GEN35_MINIMUM_VERSION),
                cpuFirmwareType.isGeneration3_5());

      case FirmwareService.FE_T12_KEY:

        // get new T12 for Gen 3.5
        return getHighestPriorityFeFirmwareVersion(module.getFirmwareTypeString(),
            FirmwareVersion.of(FE_T12_GEN35_MINIMUM_VERSION),
            cpuFirmwareType.isGeneration3_5());

      default:

        return getHighestPriorityFeFirmwareVersion(module);
    }
  }

  /**
   * Retrieves the highest priority firmware version for the given FE module name that lies at or
   * above the cutoff version, or below it, as requested.
   * 
   * @param moduleFirmwareType
   * @param versionCutoff
   * @param isAtOrAboveVersionCutoff true to keep versions at or above the cutoff, false to keep
   *        versions below it
   * @return the highest priority firmware; <code>null</code> if no matching firmware is found
   */
  private static FirmwareVersion getHighestPriorityFeFirmwareVersion(String moduleFirmwareType,
      FirmwareVersion versionCutoff, boolean isAtOrAboveVersionCutoff) {

    // Versions are filtered and then sorted newest first, so the first element is the highest
    // match. Null is returned when no version exists or none passes the cutoff.
    List<FirmwareVersion> allVersions = FirmwareDao.getFeFirmwareVersions(moduleFirmwareType);
    if (allVersions.isEmpty()) {
      return null;
    }

    List<FirmwareVersion> compatibleVersions = allVersions.stream().filter(version ->
    !(isAtOrAboveVersionCutoff ^ (
        version.isNewerThan(versionCutoff) || version.equals(versionCutoff)))
    ).collect(Collectors.toList());

    if (compatibleVersions.isEmpty()) {
      return null;
    }

    // The filtered list from collect is sorted in place.
    Collections.sort(compatibleVersions, Collections.reverseOrder());
    return compatibleVersions.get(0);
  }

  /**
   * Determines if there is a critical or recommended update available.
   *
   * @param serialId
   * @param fwType
   * @param pcbVersion
   * @param version
   * @return true if update available
   */
  public static boolean isUpdateRecommended(String serialId, int fwType, String pcbVersion,
      FirmwareVersion version) {
    try {
      return isUpdateRecommended(Integer.parseInt(serialId), fwType, pcbVersion, version);
    } catch (NumberFormatException e) {
      LOG.error("Invalid serialId for recommended update: " + serialId);
      return false;
    }
  }

  public static boolean isUpdateRecommended(int serial, int fwType, String pcbVersion,
      FirmwareVersion version) {
    List<FirmwareMeta> compatibleList = getCompatibleFirmware(serial, fwType, pcbVersion);
    for (FirmwareMeta image : compatibleList) {
      if (image.isCompatible(serial, fwType, pcbVersion) && isUpdateRequired(image, version)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isUpdateRequired(FirmwareMeta image, FirmwareVersion version) {
    try {
      FirmwareVersion imageFwVersion = image.getDescription().getFirmwareVersion();
      // The currently installed version is never reported as needing an update, whatever its
      // critical or recommended flags are.
      if (version.compareTo(imageFwVersion) == 0) {
        return false;
      }

      return (image.isCriticalUpdate(version)
          || image.isRecommendedUpdate(version));
    } catch (IllegalArgumentException e) {
      LOG.error("Unable to determine if upgrade is required for version " + version, e);
      return false;
    }
  }

  public static void saveFirmware(String firmwareName, FirmwareImage image)
      throws FirmwareException {
    FirmwareDao.saveFirmware(firmwareName, image);
  }

  public static void saveFirmware(FirmwareMeta meta, String raw) throws FirmwareException {
    FirmwareDao.saveFirmware(meta, raw);
  }

  public static void saveFirmware(FirmwareMeta meta, String raw, Map<String, byte[]> images)
      throws FirmwareException, IOException  {
    // The metadata row is saved first because the PCBA images are keyed by the id it produces.
    FirmwareDao.saveFirmware(meta, raw);
    FirmwarePcbaDao.save(FirmwareDao.getId(meta.getName()), meta.getDescription(), images);
  }

  public static void saveRaw(String firmwareName, String raw) throws FirmwareException {
    FirmwareDao.saveRaw(firmwareName, raw);
  }

  /**
   * Retrieves and stores the firmware image to the database for firmware not found local database.
   * 
   * @param firmwareName the firmware image name
   */
  public static FirmwareImage retrieveRemote(String firmwareName) throws FirmwareException {
    // The raw download is stored first and the image is read back from the database, so the result
    // matches what was persisted.
    FirmwareService.saveRaw(firmwareName, FirmwareClient.getRemoteFirmware(firmwareName));
    return FirmwareDao.getFirmwareImage(firmwareName);
  }

  public static void updateFirmware(String firmwareName, FirmwareImage image)
      throws FirmwareException {
    FirmwareDao.updateFirmware(firmwareName, image);
  }

  public static void updateFirmware(FirmwareMeta meta, String raw) throws FirmwareException {
    FirmwareDao.updateFirmware(meta, raw);
  }

  public static void updateFirmware(FirmwareMeta meta, String raw, Map<String, byte[]> images)
      throws FirmwareException {
    FirmwareDao.updateFirmware(meta, raw);
    FirmwarePcbaDao.update(FirmwareDao.getId(meta.getName()), meta.getDescription(), images);
  }

  /**
   * Gets the configuration for the OEM Instrument.
   *
   * @param productCode
   * @return the "id" node of the configuration, or <b>null</b> if there is none
   */
  private static JsonNode getOemConfiguration(String productCode) {
    if (productCode == null) {
      return null;
    }
    try {
      String configFilePartNumber = productCode;
      // strip the revision suffix from the part number
      if (configFilePartNumber.contains("rev")) {
        configFilePartNumber =
            configFilePartNumber.substring(0, configFilePartNumber.indexOf("rev"));
      }

      if (configFilePartNumber == null || configFilePartNumber.isEmpty()) {
        return null;
      }

      BomConfiguration file = ArenaManager.getConfiguration(configFilePartNumber);

      if (file == null) {
        return null;
      }

      JsonNode configuration = file.getConfiguration();

      if (configuration == null) {
        return null;
      }

      // Only the "id" node is returned; a configuration without one gives null, the same as no
      // configuration at all.
      JsonNode id = configuration.get("id");

      if (id != null) {
        return id;
      }

    } catch (IOException | IllegalArgumentException e) {
      LOG.error("Failed to retrieve OEM Firmware Configuration from the database", e);
    }

    return null;
  }

  public static int getFwTypeForInstrument(SFInstrument sfInstrument) throws FirmwareException {

    int recordFwType = sfInstrument.getFirmwareType();
    String productCode = sfInstrument.getPartNumber();
    if (productCode == null || productCode.isEmpty()) {
      throw new FirmwareException(EXCEPTION_MESSAGE_MISSING_PART_NUMBER);
    }

    Family family = Product.getNamedFamily(productCode);
    // The checks run in this order: SL4 family, then custom product, then small logger. A product
    // matching several of them takes the first branch.
    if (family != null && family.isSmallGen4()) {
      return getFwTypeForSL4(sfInstrument);
    } else if (Product.isCustomProduct(productCode)) {
      return getCustomProductFirmwareType(productCode, recordFwType);
    } else if (Product.isSmall(productCode)) {
      int fwType = getFwTypeForSL3(sfInstrument);
      // The type derived from the boards must agree with a recorded type when one is set,
      // otherwise a mismatch exception is thrown.
      validateFirmware(recordFwType, fwType);
      return fwType;
    }

    // For other products a stored non-negative type wins; a negative one means unset and falls
    // back through Tridente and Quadrante to L3.
    if (recordFwType >= 0) {
      return recordFwType;
    }

    if (Product.isTridente(productCode)) {
      return FirmwareType.TRIDENTE_SENSOR.getTypeInteger();
    }

    if (Product.isQuadrante(productCode)) {
      return FirmwareType.QUADRANTE_SENSOR.getTypeInteger();
    }

    return FirmwareType.L3.getTypeInteger();
  }

  public static int getFwTypeForSL3(SFInstrument sfInstrument) throws FirmwareException {

    if (sfInstrument == null) {
      throw new FirmwareException(EXCEPTION_MESSAGE_INSTRUMENT_RECORD_MISSING);
    }

    if (sfInstrument.getSubassemlies() == null || sfInstrument.getSubassemlies().isEmpty()) {
      throw new FirmwareException(EXCEPTION_MESSAGE_MISSING_PCBA);
    }

    // part numbers of all subassemblies that are not junked
    List<String> boardPartNumbers = sfInstrument.getSubassemlies()
        .stream()
        .filter(pcb -> !pcb.isJunked())
        .map(pcb -> pcb.getPartNumber()).collect(Collectors.toList());

    if (boardPartNumbers.isEmpty()) {
      throw new FirmwareException(EXCEPTION_MESSAGE_MISSING_PCBA);
    }

    boolean isWindbond = Product.hasSl3WindbondCpu(boardPartNumbers);
    boolean isSerial = Product.hasSerialSensorPack(sfInstrument.getPartNumber());
    boolean hasRbrRadiometer = Product.hasRadiometerSensorPack(sfInstrument.getPartNumber());
    boolean hasRbrPar = Product.hasRbrParSensorPack(sfInstrument.getPartNumber());

    // A radiometer or PAR pack picks the radiometer type only on Winbond CPUs; a serial pack takes
    // precedence over it.
    return getSL3FwType(isWindbond, isSerial, hasRbrRadiometer || hasRbrPar);
  }

  public static int getFwTypeForSL4(SFInstrument sfInstrument) throws FirmwareException {

    if (sfInstrument == null) {
      throw new FirmwareException(EXCEPTION_MESSAGE_INSTRUMENT_RECORD_MISSING);
    }

    if (sfInstrument.getSubassemlies() == null || sfInstrument.getSubassemlies().isEmpty()) {
      throw new FirmwareException(EXCEPTION_MESSAGE_MISSING_PCBA);
    }

    // part numbers of all subassemblies that are not junked
    List<String> boardPartNumbers = sfInstrument.getSubassemlies()
        .stream()
        .filter(pcb -> !pcb.isJunked())
        .map(pcb -> pcb.getPartNumber()).collect(Collectors.toList());

    if (boardPartNumbers.isEmpty()) {
      throw new FirmwareException(EXCEPTION_MESSAGE_MISSING_PCBA);
    }

    boolean isOriginalSl4Pcba = Product.hasSl4OriginalPcba(boardPartNumbers);

    return getSL4FwType(isOriginalSl4Pcba);
  }

  /**
   * Checks compatibility by CPU type and PCBA Serial Number
   * 
   * @param firmwareImage
   * @param firmwareType
   * @param serialId
   * @param firmwareVersion
   * @param pcbVersion
   * @return true if compatible
   */
  public static boolean isCompatible(FirmwareMeta firmwareImage, FirmwareType firmwareType,
      int serialId, FirmwareVersion firmwareVersion, String pcbVersion) {
    if (firmwareImage == null) {
      return false;
    }
    if (firmwareImage.getDescription() == null) {
      // Metadata without a description is judged only by CPU type and the type's maximum supported
      // version. Serial and PCB version are ignored.
      return isOldFirmwareMetaCompatible(firmwareImage, firmwareType, firmwareVersion);
    }
    return firmwareImage.isCompatible(serialId, firmwareType.getTypeInteger(), pcbVersion);
  }

  /**
   * Returns true when the given firmware image is compatible with the given M-CPU and FE type.
   * 
   * @param firmwareImage
   * @param feFirmwareType
   * @param cpuFirmwareType
   * @return true if compatible
   */
  public static boolean isCompatible(FirmwareMeta firmwareImage, String feFirmwareType,
      FirmwareType cpuFirmwareType) {
    // A null image, a missing FE type or a different FE type is rejected before the switch, so
    // every case below may assume the FE types match.
    if (firmwareImage == null || firmwareImage.getFeFwType() == null
        || !firmwareImage.getFeFwType().equals(feFirmwareType)) {
      return false;
    }

    String feFirmwareTypeName = feFirmwareType.toString();
    switch (feFirmwareTypeName) {
      case FirmwareService.FE_SERIAL3_KEY:

        // verify min version for Gen 3.5 CPU
        return cpuFirmwareType.isGeneration3_5()
            ? isCompatible(firmwareImage, FirmwareVersion.of(FE_SERIAL3_GEN35_MINIMUM_VERSION),
                cpuFirmwareType.isGeneration3_5())

            // default FE-serial3
            : firmwareImage.getFeFwType().equals(feFirmwareType);

      case FirmwareService.FE_COND3_KEY:

        // verify min version for Gen 3.5 CPU
        return
            isCompatible(firmwareImage, FirmwareVersion.of(FE_COND3_GEN35_MINIMUM_VERSION),
                cpuFirmwareType.isGeneration3_5());

      case FirmwareService.FE_T12_KEY:

        // verify min version for Gen 3.5 CPU
        return isCompatible(firmwareImage, FirmwareVersion.of(FE_T12_GEN35_MINIMUM_VERSION),
            cpuFirmwareType.isGeneration3_5());

      default:

        return firmwareImage.getFeFwType().equals(feFirmwareType);
    }
  }

  /**
   * Returns true where the given firmware image meets the minimum version requirement in the case
   * of Gen 3.5 CPU or is older than the `versionCutoff` otherwise.
   * 
   * @param firmwareImage
   * @param versionCutoff
   * @param isAtOrAboveVersionCutoff
   * @return true if compatible
   */
  private static boolean isCompatible(FirmwareMeta firmwareImage, FirmwareVersion versionCutoff,
      boolean isAtOrAboveVersionCutoff) {

    FirmwareVersion version = firmwareImage.getVersion();

    // The XOR is the same gate as the list filter: true keeps images at or above the cutoff, false
    // keeps images strictly below it. A legacy CPU therefore only sees older Cond3 and T12 images,
    // while a Gen 3.5 CPU only sees the newer ones.
    return !(isAtOrAboveVersionCutoff ^ (
        version.isNewerThan(versionCutoff) || version.equals(versionCutoff)));
  }

  /**
   * Checks compatibility by firmware metadata.
   * 
   * @param metadata
   * @param serialId
   * @param fwType
   * @param pcbVersion
   * @return true if compatible
   */
  public static boolean isCompatible(String metadata, int serialId, int fwType, String pcbVersion) {
    try {
      return FirmwareDescriptionParser.parse(metadata).isCompatible(serialId, fwType, pcbVersion);
    } catch (FirmwareException e) {
      LOG.warn("Failed to create FirmwareDescription from metadata: " + metadata);
    }
    return false;
  }

  public static boolean isOldFirmwareMetaCompatible(FirmwareMeta firmware,
      FirmwareType firmwareType, FirmwareVersion firmwareVersion) {
    // FE firmware is never compatible through this CPU-only check.
    if (firmware.isFeFw()) {
      return false;
    }
    return firmwareType == firmware.getFwType()
        && (firmwareVersion.isOlderThan(firmwareType.getMaximumSupportedVersion())
            || firmwareVersion.equals(firmwareType.getMaximumSupportedVersion()));
  }

  public static boolean isOldFirmwareCompatible(FirmwareImage firmware, FirmwareType firmwareType,
      FirmwareVersion firmwareVersion) {
    return firmwareType == FirmwareType
        .getFirmwareType(FirmwareTypeClassifier.getFirmwareType(firmware))
        && (firmwareVersion.isOlderThan(firmwareType.getMaximumSupportedVersion())
            || firmwareVersion.equals(firmwareType.getMaximumSupportedVersion()));
  }

  public static String getFirmwareMetaDataAsHTML(FirmwareDescription description) {
    if (description == null) {
      // A null description shows the same default page as a serialization failure.
      return FirmwareMarkdownAsHTML.getJsonStringAsHTML();
    }
    try {
      return getFirmwareMetaDataAsHTML(description.toJson());
    } catch (JsonProcessingException e) {
      LOG.error("Failed to convert metadata to JSON format: " + e.getMessage());
    }
    return FirmwareMarkdownAsHTML.getJsonStringAsHTML();
  }

  public static String getFirmwareMetaDataAsHTML(String metadata) {
    if (metadata == null || metadata.isBlank()) {
      return FirmwareMarkdownAsHTML.getJsonStringAsHTML();
    }
    try {
      ObjectMapper mapper = new ObjectMapper();
      // The text is parsed and then re-serialized so the HTML shows indented JSON. Unparseable
      // text falls back to the default page.
      Object json = mapper.readValue(metadata, Object.class);
      return FirmwareMarkdownAsHTML.getJsonStringAsHTML(
          mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json));
    } catch (IOException e) {
      LOG.error("Failed to pretty print JSON: " + metadata, e);
    }
    return FirmwareMarkdownAsHTML.getJsonStringAsHTML();
  }

  public static String getFirmwareNotesAsHTML(String notes) {
    return FirmwareMarkdownAsHTML.getNotesStringAsHTML(notes);
  }
  
  /**
   * Reads the firmware type from the product's configuration file.
   * 
   * @param productCode
   * @param recordFirmwareType
   * @return the firmware type from the configuration
   * @throws FirmwareException
   */
  private static int getCustomProductFirmwareType(String productCode, int recordFirmwareType)
      throws FirmwareException {

    // read the specified configuration file
    try {
      BomConfiguration configuration = ArenaManager.getConfiguration(productCode);
      // A configuration missing for this product code is reported as a FirmwareException.
      if (configuration == null) {
        throw new FirmwareException("No configuration found for product " + productCode);
      }
      int firmwareType = configuration.getFirmwareType();
      validateFirmware(recordFirmwareType, firmwareType);
      return firmwareType;
    } catch (IOException e) {
      throw new FirmwareException(e.getMessage(), e);
    }
  }

  /**
   * Reconcile DB record fw type against that determined from attached PCBAs.
   * 
   * @param recordFirmwareType
   * @param targetFimwareType
   * @throws FirmwareException when DB record doesn't match the target firmware type
   */
  private static void validateFirmware(int recordFirmwareType, int targetFimwareType)
      throws FirmwareException {
    // a negative record type is not set and is not checked
    if (recordFirmwareType < 0) {
      return;
    }
    if (recordFirmwareType != targetFimwareType) {
      throw new FirmwareException(EXCEPTION_MESSAGE_FWTYPE_MISMATCH);
    }
  }
  
  public static List<FirmwareMeta> getRbrFw4Files(List<FirmwareMeta> metas) {
    List<FirmwareMeta> firmwareMeta = new ArrayList<>();

    for (FirmwareMeta meta : metas) {

      // Metadata without a description or a types list adds nothing. Entries that are not integers
      // are skipped.
      Optional<List<String>> firmwareTypes =
          Optional.ofNullable(meta.getDescription()).map(FirmwareDescription::getFirmwareTypes);

      if (!firmwareTypes.isEmpty() && !firmwareTypes.get().isEmpty()) {

        for (String firmwareType : firmwareTypes.get()) {
          
          if (!StringUtilities.isIntegerValue(firmwareType)) {
            continue;
          }
                    
          int fwType = Integer.parseInt(firmwareType);
          
          // Only extra types differing from the record's own type produce copies. Each copy shares
          // the name, version and description but carries the other CPU type.
          if (fwType != meta.getFwTypeInteger()) {
            
            firmwareMeta
                .add(new FirmwareMeta(
                    meta.getName(), 
                    FirmwareType.getFirmwareType(fwType),
                    meta.getFeFwType(), 
                    meta.getVersion(),
                    meta.getReleaseDate(), 
                    meta.getNotes(), 
                    meta.getDescription()));
          }
        }
      }
    }
    return firmwareMeta;
  }

}
