package com.jalrivio.ruskin.data.logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the WiFi settings and state reported by an instrument.
 */
public class WiFiModule
{

    private static final int PACKET_SIZE_2400 = 2400;
    private static final int PACKET_SIZE_4096 = 4096;

    private static final String FIRMWARE_NOT_AVAILABLE = "NA";

    private static final String FIRMWARE_V1_0 = "1.0";
    private static final String FIRMWARE_V1_1 = "1.1";

    // MAP firmware version to WiFi module optimal packet size.
    private static final Map<String, Integer> optimalPacketSizeMap = new HashMap<>();
    /**
     * Only "NA" maps to 2400; versions 1.0 and 1.1 map to 4096.
     */
    static
    {
        optimalPacketSizeMap.put(FIRMWARE_NOT_AVAILABLE, PACKET_SIZE_2400);
        optimalPacketSizeMap.put(FIRMWARE_V1_0, PACKET_SIZE_4096);
        optimalPacketSizeMap.put(FIRMWARE_V1_1, PACKET_SIZE_4096);
    }

    /**
     * Defaults describe an absent, disabled module whose firmware version is not yet known.
     */
    private boolean active = false;
    private int activityTimeout = 60;
    private int baud = 115200;
    private int commandTimeout = 60;
    private boolean enabled = false;
    private String firmwareVersion = FIRMWARE_NOT_AVAILABLE;
    private boolean hasWifi = false;
    private String model = "";

    /**
     * WiFi Module constructor.
     */
    public WiFiModule()
    {

    }

    /**
     * WiFi Module copy constructor.
     *
     * @param wiFiModule
     */
    public WiFiModule(WiFiModule wiFiModule)
    {
        hasWifi = wiFiModule.hasWifi();

        baud = wiFiModule.getBaud();
        enabled = wiFiModule.isEnabled();
        active = wiFiModule.isActive();
        activityTimeout = wiFiModule.getActivityTimeout();
        commandTimeout = wiFiModule.getCommandTimeout();

        model = wiFiModule.getModel();
        firmwareVersion = wiFiModule.getFirmwareVersion();
    }

    /**
     * Enable/Disabled the module on the instrument.
     *
     * @param set
     */
    public void enable(boolean set)
    {
        this.enabled = set;
    }

    /**
     * Equals implementation.
     *
     * @param obj
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        // Comparing exact classes means a subclass instance never equals a WiFiModule.
        if (obj.getClass() != getClass())
        {
            return false;
        }

        final WiFiModule rhs = (WiFiModule) obj;

        if (hasWifi == rhs.hasWifi() &&
            enabled == rhs.enabled &&
            activityTimeout == rhs.activityTimeout &&
            commandTimeout == rhs.commandTimeout &&
            baud == rhs.baud &&
            active == rhs.active &&
            Objects.equals(model, rhs.model) &&
            Objects.equals(firmwareVersion, rhs.firmwareVersion))
        {
            return true;
        }

        return false;
    }

    /**
     * Get the WiFi Module's timeout.
     */
    public int getActivityTimeout()
    {
        return activityTimeout;
    }

    /**
     * Get WiFi Module's baud rate.
     */
    public int getBaud()
    {
        return baud;
    }

    /**
     * Get WiFi Module command's timeout.
     */
    public int getCommandTimeout()
    {
        return commandTimeout;
    }

    /**
     * Get WiFi Module's firmware version.
     */
    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Get WiFi Module's model.
     */
    public String getModel()
    {
        return model;
    }

    /**
     * Gets Wifi packet size for the given WiFi module. The optimal packet size depends on the WiFi
     * module's firmware version.
     *
     * @return int
     */
    public int getOptimalWifiPacketSize()
    {
        // An unlisted firmware version falls back to 4096. Only the "NA" default gives the smaller
        // 2400 packet.
        return optimalPacketSizeMap.getOrDefault(firmwareVersion, PACKET_SIZE_4096);
    }

    /**
     * Has WiFi Module firmware version retrieved from the instrument?
     */
    public boolean hasFirmwareVersion()
    {
        // "NA" is the unset marker, so it counts as no version. The setter rejects null, but the
        // check is still applied.
        if (firmwareVersion == null || firmwareVersion.isBlank() || FIRMWARE_NOT_AVAILABLE.equals(firmwareVersion))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eight fields that equals compares, keeping the two consistent.
        return Objects.hash(hasWifi,
                            enabled,
                            activityTimeout,
                            commandTimeout,
                            baud,
                            active,
                            model,
                            firmwareVersion);
    }

    /**
     * Has WiFi Module?
     */
    public boolean hasWifi()
    {
        return hasWifi;
    }

    /**
     * Is WiFi Module active?
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Is WiFi Module enabled?
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Set WiFi Module as active or inactive.
     *
     * @param isActive
     */
    public void setActive(boolean isActive)
    {
        this.active = isActive;
    }

    /**
     * Set WiFi Module activity timeout.
     *
     * @param timeout
     */
    public void setActivityTimeout(int timeout)
    {
        this.activityTimeout = timeout;
    }

    /**
     * Set WiFi Module baud rate.
     *
     * @param baud
     */
    public void setBaud(int baud)
    {
        this.baud = baud;
    }

    /**
     * Set WiFi Module command's timeout.
     *
     * @param timeout
     */
    public void setCommandTimeout(int timeout)
    {
        this.commandTimeout = timeout;
    }

    /**
     * Set WiFi Module's firmware version.
     *
     * @param firmwareVersion - WiFi module firmware version
     */
    public void setFirmwareVersion(String firmwareVersion)
    {
        // Null is rejected so the map lookup and the equality checks always see a string.
        Objects.requireNonNull(firmwareVersion, "WiFi module firmware version should not be null");
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Set whether there is a WiFi Module; without one it is also deactivated and disabled.
     *
     * @param hasWifi
     */
    public void setHasWifi(boolean hasWifi)
    {
        this.hasWifi = hasWifi;
        // Removing the module also clears active and enabled, so a module-less instance is never
        // left enabled. Setting true leaves both unchanged.
        if (!hasWifi)
        {
            setActive(false);
            enable(false);
        }
    }

    /**
     * Set WiFi Module's model.
     *
     * @param model - WiFi module model
     */
    public void setModel(String model)
    {
        Objects.requireNonNull(model, "WiFi module model should not be null");
        this.model = model;
    }

}
