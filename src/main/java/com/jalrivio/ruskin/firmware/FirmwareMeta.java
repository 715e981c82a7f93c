/*
 * Holds the record of one firmware release: its name, numeric and string type, version, release
 * date, notes and parsed description. An instance is built either from a database row, whose
 * metadata column is parsed into the description, or straight from a description, with both types
 * derived by FirmwareTypeClassifier. Compatibility and update-priority questions are passed on to
 * the description and answer false when it is absent. Numeric type codes map to a logger category,
 * and instances sort by string type, numeric type, version and release date.
 */
package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;
import com.jalrivio.firmware.range.FirmwareUpdatePriority;
import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

public class FirmwareMeta implements Comparable<FirmwareMeta> {

  private static final Logger LOG = Logger.getLogger(FirmwareMeta.class);

  private final String name;
  private final FirmwareType fwType;
  /**
   * String type key; when set, it is used instead of fwType as the key for the description's
   * update-priority lookup.
   */
  private final String feFwType;
  private final FirmwareVersion version;
  private final LocalDate releaseDate;
  private final String notes;
  private final FirmwareDescription description;

  /**
   * Stores the arguments as given with no checks, so any field may be null; the Optional-based
   * accessors and checks below cope with that.
   */
  public FirmwareMeta(String name, FirmwareType fwType, String feFwType, FirmwareVersion version,
      LocalDate releaseDate, String notes, FirmwareDescription description) {
    this.name = name;
    this.description = description;
    this.notes = notes;
    this.fwType = fwType;
    this.feFwType = feFwType;
    this.version = version;
    this.releaseDate = releaseDate;
  }

  /**
   * Maps one row by column name; release_date must hold ISO-8601 year-month-day text for
   * LocalDate.parse, and the metadata text becomes the description that later answers
   * compatibility and priority queries.
   */
  public static FirmwareMeta fromResult(ResultSet rs) throws SQLException, FirmwareException {
    return new FirmwareMeta(
        rs.getString("name"),
        FirmwareType.getFirmwareType(rs.getInt("fwtype")),
        rs.getString("fefwtype"),
        FirmwareVersion.of(rs.getString("version")),
        LocalDate.parse(rs.getString("release_date")),
        rs.getString("release_notes"),
        FirmwareDescriptionParser.parse(rs.getString("metadata")));
  }

  public static FirmwareMeta from(String name, FirmwareImage image) {
    return from(name, image.getDescription(), image.getNotes());
  }

  /**
   * Calls methods on description directly to derive both type fields, so description must be
   * non-null here, unlike in the constructor.
   */
  public static FirmwareMeta from(String name, FirmwareDescription description, String notes) {
    return new FirmwareMeta(name,
        FirmwareType.getFirmwareType(FirmwareTypeClassifier.getFirmwareType(description)),
        FirmwareTypeClassifier.getFeFirmwareType(description),
        description.getFirmwareVersion(),
        description.getReleaseDate(),
        notes,
        description);
  }

  /**
   * Non-integer text gives Unknown; integer text goes through the numeric table, e.g. "150" gives
   * Standard Logger.
   */
  public static String getLoggerDesignation(String firmwareType) {
    if (StringUtilities.isIntegerValue(firmwareType)) {
      return getLoggerDesignation(Integer.parseInt(firmwareType));
    }
    return "Unknown";
  }

  /**
   * Fixed table from type code to category: e.g. 7 and 131 give Compact Logger, 120 gives Standard
   * Logger, 205 and 300 give Sensor, and any code not listed, including -1, gives Unknown.
   */
  public static String getLoggerDesignation(int firmwareType) {
    switch (firmwareType) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 102:
    case 105:
    case 106:
    case 107:
    case 108:
    case 109:
    case 110:
    case 130:
    case 131:
      return "Compact Logger";
    case 100:
    case 101:
    case 103:
    case 104:
    case 120:
    case 150:
      return "Standard Logger";
    case 200:
    case 201:
    case 202:
    case 203:
    case 204:
    case 205:
    case 206:
    case 300:
      return "Sensor";
    default:
      return "Unknown";
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof FirmwareMeta)) {
      return false;
    }
    // Equality compares all seven fields.
    FirmwareMeta other = (FirmwareMeta) obj;
    return Objects.equals(description, other.description)
        && Objects.equals(feFwType, other.feFwType)
        && Objects.equals(fwType, other.fwType)
        && Objects.equals(name, other.name)
        && Objects.equals(notes, other.notes)
        && Objects.equals(releaseDate, other.releaseDate)
        && Objects.equals(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(description, feFwType, fwType, name, notes, releaseDate, version);
  }

  /**
   * Returns false when there is no description; otherwise the description decides.
   */
  public boolean isCompatible(String feFwType) {
    return Optional.ofNullable(description)
        .map(d -> d.isCompatible(feFwType))
        .orElse(false);
  }

  public boolean isCompatible(int hwSerial, int loggerFwType, String pcbRev) {
    return Optional.ofNullable(description)
        .map(d -> d.isCompatible(hwSerial, loggerFwType, pcbRev))
        .orElse(false);
  }

  /**
   * Looks up the priority with the key from getFirmwareType and the caller's version; no
   * description, or a null priority, yields false.
   */
  public boolean isCriticalUpdate(FirmwareVersion version) {
    return Optional.ofNullable(description)
        .map(d -> d.getUpdatePriority(getFirmwareType(), version))
        .map(FirmwareUpdatePriority::isCritical)
        .orElse(false);
  }

  public boolean isFeFw() {
    return Optional.ofNullable(description)
        .map(FirmwareDescription::isFeFw)
        .orElse(false);
  }

  /**
   * Same lookup as isCriticalUpdate, but tests the recommended flag of the same priority object.
   */
  public boolean isRecommendedUpdate(FirmwareVersion version) {
    return Optional.ofNullable(description)
        .map(d -> d.getUpdatePriority(getFirmwareType(), version))
        .map(FirmwareUpdatePriority::isRecommended)
        .orElse(false);
  }

  public String getFeFwType() {
    return feFwType;
  }

  public FirmwareType getFwType() {
    return fwType;
  }

  /**
   * -1 marks a missing fwType; getCategory maps it to Unknown.
   */
  public int getFwTypeInteger() {
    return Optional.ofNullable(fwType)
        .map(FirmwareType::getTypeInteger)
        .orElse(-1);
  }

  public FirmwareDescription getDescription() {
    return description;
  }

  /**
   * Returns null both when there is no description and when serialization fails (the failure is
   * logged first), so callers cannot tell the two cases apart.
   */
  public String getDescriptionJson() {
    if (description == null) {
      return null;
    }
    try {
      return description.toJson();
    } catch (JsonProcessingException e) {
      LOG.error("Failed to convert metadata to JSON format: " + e.getMessage());
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public LocalDate getReleaseDate() {
    return releaseDate;
  }

  public String getReleaseDateString() {
    return Optional.ofNullable(releaseDate)
        .map(LocalDate::toString)
        .orElse(null);
  }

  public String getNotes() {
    return notes;
  }

  public FirmwareVersion getVersion() {
    return version;
  }

  public String getFirmwareVersionString() {
    return Optional.ofNullable(version)
        .map(Object::toString)
        .orElse(null);
  }

  /**
   * Compares feFwType, then fwType, then version, then release date, with nulls first at each
   * step; name, notes and description are not compared, so two metas that differ only there
   * compare as 0.
   */
  @Override
  public int compareTo(FirmwareMeta o) {
    return Comparator.comparing(FirmwareMeta::getFeFwType, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(FirmwareMeta::getFwType, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(FirmwareMeta::getVersion, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(FirmwareMeta::getReleaseDate, Comparator.nullsFirst(Comparator.naturalOrder()))
        .compare(this, o);
  }

  @Override
  public String toString() {
    return String.format("[%s:%s]", name, version);
  }

  /**
   * The category depends on the numeric type only; feFwType is not consulted.
   */
  public String getCategory() {
    return getLoggerDesignation(getFwTypeInteger());
  }

  /**
   * Builds the key for the description's update-priority lookup: feFwType when set, otherwise
   * fwType's integer as text, e.g. 104 becomes "104"; fwType must be non-null when feFwType is
   * null.
   */
  private String getFirmwareType() {
    if (feFwType != null) {
      return feFwType;
    }
    return Integer.toString(fwType.getTypeInteger());
  }
}
