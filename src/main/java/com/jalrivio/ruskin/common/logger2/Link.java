/*
 * Names the kinds of connection to an instrument and turns a link name string into a constant,
 * falling back to UNKNOWN.
 */
package com.jalrivio.ruskin.common.logger2;

import com.jalrivio.ruskin.common.utils.StringUtilities;

public enum Link
{
  BLE,
  USB,
  SERIAL,
  TCP,
  WIFI,
  WIFI_WIFLY("WIFI"),
  UNKNOWN;

  public static Link getLink(String _link)
  {
    // Compares against the constant name, not the display name, ignoring case; "wifi" therefore
    // matches WIFI, and only "wifi_wifly" reaches WIFI_WIFLY.
    for (Link link : Link.values())
    {
      if(link.name().equalsIgnoreCase(_link))
      {
        return link;
      }
    }
    return Link.UNKNOWN;
  }

  private String displayName;

  Link()
  {
    this.displayName = this.name();
  }

  /**
   * WIFI_WIFLY uses this to display as WIFI while keeping its own constant name.
   */
  Link(String displayName)
  {
    this.displayName = displayName;
  }

  @Override
  public String toString()
  {
    return displayName;
  }

  public static boolean isBle(String link)
  {
    return Link.BLE.equals(Link.getLink(link));
  }

  public static boolean isUSB(String link)
  {
    return Link.USB.equals(Link.getLink(link));
  }

  public boolean isUSB()
  {
    return this.equals(USB);
  }

  public boolean isSerial()
  {
    return this.equals(SERIAL);
  }

  public static boolean isSerial(String link)
  {
    return Link.SERIAL.equals(Link.getLink(link));
  }

  public boolean isWifi()
  {
    // Both Wi-Fi constants count here, so use this check rather than comparing with WIFI alone.
    return this.equals(Link.WIFI) || this.equals(Link.WIFI_WIFLY);
  }

  public String getNameToLowerCase()
  {
    return this.name().toLowerCase();
  }

  public String getDisplayString()
  {
    return StringUtilities.capitalize(this.displayName.toLowerCase());
  }
}
