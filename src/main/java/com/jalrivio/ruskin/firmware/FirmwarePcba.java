/*
 * Mutable bean that links a firmware build to a PCBA part number and revision and carries the
 * image bytes. It is filled through setters, and its natural order puts the highest firmware
 * version first, with entries that have no version at the end.
 */
package com.jalrivio.ruskin.firmware;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Arrays;
import java.util.Objects;

public class FirmwarePcba implements Comparable<FirmwarePcba> {

  private long id;
  private int firmwareId;
  private String firmwareName;
  private String firmwareType;

  private FirmwareVersion firmwareVersion;
  private String pcbaPartNumber;
  private String pcbaRevision;
  /**
   * Firmware image bytes; getData hands out copies rather than this array.
   */
  private byte[] data;

  /**
   * Reverse order by version: the argument's version is compared with this one, so a higher
   * version sorts first; a null version sorts after any non-null one and ties with another null.
   */
  @Override
  public int compareTo(FirmwarePcba o) {
    if (firmwareVersion == null && o.getFirmwareVersion() == null) {
      return 0;
    } else if (firmwareVersion == null) {
      return 1;
    } else if (o.getFirmwareVersion() == null) {
      return -1;
    } else {
      return o.getFirmwareVersion().compareTo(firmwareVersion);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof FirmwarePcba)) {
      return false;
    }
    // Equality compares every field, including firmwareName and the content of data.
    FirmwarePcba other = (FirmwarePcba) obj;
    return id == other.id && firmwareId == other.firmwareId
        && Objects.equals(firmwareName, other.firmwareName)
        && Objects.equals(firmwareType, other.firmwareType)
        && Objects.equals(firmwareVersion, other.firmwareVersion)
        && Objects.equals(pcbaPartNumber, other.pcbaPartNumber)
        && Objects.equals(pcbaRevision, other.pcbaRevision)
        && Arrays.equals(data, other.data);
  }

  /**
   * Returns a fresh copy, or an empty array when no data is set, so callers never receive null or
   * the stored array itself.
   */
  public byte[] getData() {
    return data == null ? new byte[0] : data.clone();
  }

  public int getFirmwareId() {
    return firmwareId;
  }

  public String getFirmwareName() {
    return firmwareName;
  }

  public String getFirmwareType() {
    return firmwareType;
  }

  public FirmwareVersion getFirmwareVersion() {
    return firmwareVersion;
  }

  public long getId() {
    return id;
  }

  public String getPcbaPartNumber() {
    return pcbaPartNumber;
  }

  public String getPcbaRevision() {
    return pcbaRevision;
  }

  /**
   * firmwareName is left out of the hash; because equals also compares it, equal objects still
   * hash alike. The data array counts by content through Arrays.hashCode.
   */
  @Override
  public int hashCode() {
    return Objects.hash(firmwareId, firmwareType, firmwareVersion, id, pcbaPartNumber, pcbaRevision,
        Arrays.hashCode(data));
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setFirmwareId(int firmwareId) {
    this.firmwareId = firmwareId;
  }

  public void setFirmwareName(String firmwareName) {
    this.firmwareName = firmwareName;
  }

  public void setFirmwareType(String firmwareType) {
    this.firmwareType = firmwareType;
  }

  public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setPcbaPartNumber(String pcbaPartNumber) {
    this.pcbaPartNumber = pcbaPartNumber;
  }

  public void setPcbaRevision(String pcbaRevision) {
    this.pcbaRevision = pcbaRevision;
  }

  /**
   * Prints every byte of data through Arrays.toString, so the output grows with the image size;
   * firmwareName is not included.
   */
  @Override
  public String toString() {
    return "FirmwarePcba [id=" + id + ", firmwareId=" + firmwareId + ", firmwareType="
        + firmwareType + ", firmwareVersion=" + firmwareVersion
        + ", pcbaPartNumber=" + pcbaPartNumber + ", pcbaRevision=" + pcbaRevision
        + ", data=" + Arrays.toString(data) + "]";
  }
}
