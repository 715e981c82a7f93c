/*
 * Holds one bath's id, name, serial number, network address, port and active flag as immutable
 * values. getEmptyRecord gives a placeholder with id and port -1, blank strings and inactive.
 */
package com.jalrivio.ruskin.data.tcal;

public class BathRecord {
  private final int id;
  private final String name;
  private final String ip;
  private final int port;
  private final boolean isActive;
  private final String serialNumber;

  public static BathRecord getEmptyRecord() {
    return new BathRecord();
  }

  /**
   * The parameter order puts serialNumber before ip, unlike the field order, so positional
   * arguments must follow this signature.
   */
  public BathRecord(int id, String name, String serialNumber, String ip, int port,
      boolean isActive) {
    this.id = id;
    this.name = name;
    this.serialNumber = serialNumber;
    this.ip = ip;
    this.port = port;
    this.isActive = isActive;
  }

  private BathRecord() {
    this.id = -1;
    this.name = "";
    this.serialNumber = "";
    this.ip = "";
    this.port = -1;
    this.isActive = false;
  }

  public int getId() {
    return id;
  }

  /**
   * Joins ip and port with a colon, e.g. ip "bathhost" and port 5025 give "bathhost:5025".
   */
  public String getIdentifier() {
    return String.format("%s:%d", ip, port);
  }

  public String getIp() {
    return ip;
  }

  public String getName() {
    return name;
  }

  public int getPort() {
    return port;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public boolean isActive() {
    return isActive;
  }
}
