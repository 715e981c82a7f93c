package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.data.logger2.L2SerialMode;

/**
 * A class representing configuration data for an instrument.
 *<p>
 * The class contains fields for data like polarities, timings, baud rates, timeouts, etc.
 *</p>
 */
public class Settings {

    /** The Serial Baud Rate for use in Serial communication. */
    private final int serialBaudRate;
    /** The Serial Mode for use in Serial communication. */
    private final L2SerialMode serialMode;
    /** The AUX1 polarities for this instrument. */
    private final Aux1Polarities aux1Polarities;
    /** The amount of time to wait for Aux1 to setup before releasing it to idle. */
    private final int aux1SetupTime;
    /** The amount of time to hold Aux1 setup before releasing it to idle. */
    private final int aux1HoldTime;
    /** The time to wait for a response from the Wi-Fi stream. */
    private final int wifiInitialTimeout;
    /** The time to wait for a command sent to the Wi-Fi stream. */
    private final int wifiCommandTimeout;
    /** The poll poweroff delay of the instrument. */
    private final int pollPoweroffDelay;
    /** An object representing which features of the instrument are enabled. */
    private final FeatureUsage featureUsage;

    /**
     * Creates a Settings object.
     *
     * @param serialBaudRate        the serial baud rate of this instrument
     * @param serialMode            the {@link L2SerialMode} of this serial
     * @param aux1Polarities        the polarities of the aux1 pin
     * @param aux1SetupTime         the time before aux1 idles
     * @param aux1HoldTime          the time aux1 will stay for
     * @param wifiInitialTimeout    the time before wi-fi stream times out
     * @param wifiCommandTimeout    the time before wi-fi command sent to stream times out
     * @param pollPoweroffDelay     the delay to power off
     * @param featureUsage          the use of feature options
     */
    public Settings(int serialBaudRate, L2SerialMode serialMode, Aux1Polarities aux1Polarities,
                    int aux1SetupTime, int aux1HoldTime, int wifiInitialTimeout,
                    int wifiCommandTimeout, int pollPoweroffDelay, FeatureUsage featureUsage) {
        // Values are kept exactly as passed, with no range check on rates, times or delays.
        this.serialBaudRate = serialBaudRate;
        this.serialMode = serialMode;
        this.aux1Polarities = aux1Polarities;
        this.aux1SetupTime = aux1SetupTime;
        this.aux1HoldTime = aux1HoldTime;
        this.wifiInitialTimeout = wifiInitialTimeout;
        this.wifiCommandTimeout = wifiCommandTimeout;
        this.pollPoweroffDelay = pollPoweroffDelay;
        this.featureUsage = featureUsage;
    }

    /** @return the amount of time to hold Aux1 setup before releasing it to idle */
    public int getAux1HoldTime() {
        return aux1HoldTime;
    }

    /** @return the polarities of the aux1 pin */
    public Aux1Polarities getAux1Polarities() {
        return aux1Polarities;
    }

    /** @return the active state of the aux1 polarities, as a string */
    public String getActiveState() {
        // This throws if no Aux1Polarities was supplied.
        return aux1Polarities.getActiveState().toString();
    }

    /** @return the sleep state of the aux1 polarities, as a string */
    public String getSleepState() {
        return aux1Polarities.getSleepState().toString();
    }

    /** @return the amount of time to wait for Aux1 to setup before releasing it to idle */
    public int getAux1SetupTime() {
        return aux1SetupTime;
    }

    /** @return an object representing which features of the instrument are enabled */
    public FeatureUsage getFeatureUsage() {
        return featureUsage;
    }

    /** @return if prompt is enabled */
    public boolean isPromptEnabled() {
        // Every feature check below delegates to featureUsage, so a null FeatureUsage makes each
        // of them throw.
        return featureUsage.isPromptEnabled();
    }

    /** @return if confirmaton is enabled */
    public boolean isConfirmationEnabled() {
        return featureUsage.isConfirmationEnabled();
    }

    /** @return if firmware is locked */
    public boolean isFwLocked() {
        return featureUsage.isFwLocked();
    }

    /** @return if wetswitch is enabled */
    public boolean isWetSwitchEnabled() {
        return featureUsage.isWetSwitchEnabled();
    }

    /** @return if sensor power is always on */
    public boolean isSensorPowerAlwaysOn() {
        return featureUsage.isSensorPowerAlwaysOn();
    }

    /** @return if twist activation is enabled */
    public boolean isTwistActivationEnabled() {
        return featureUsage.isTwistActivationEnabled();
    }

    /** @return if aux1 is enabled */
    public boolean isAux1Enabled() {
        return featureUsage.isAux1Enabled();
    }

    /** @return if data is simulated */
    public boolean isSimulatedData() {
        return featureUsage.isSimulatedData();
    }

    /** @return if wifi is enabled */
    public boolean isWifiEnabled() {
        return featureUsage.isWifiEnabled();
    }

    /** @return if pause-resume is enabled */
    public boolean isPauseResumeEnabled() {
        return featureUsage.isPauseResumeEnabled();
    }

    /** @return the poll poweroff delay of the instrument */
    public int getPollPoweroffDelay() {
        return pollPoweroffDelay;
    }

    /** @return the serial baud rate of this instrument */
    public int getSerialBaudRate() {
        return serialBaudRate;
    }

    /** @return the serial mode of this instrument */
    public L2SerialMode getSerialMode() {
        return serialMode;
    }

    /** @return the time to wait for a command sent to the Wi-Fi stream */
    public int getWifiCommandTimeout() {
        return wifiCommandTimeout;
    }

    /** @return the time to wait for a response from the Wi-Fi stream */
    public int getWifiInitialTimeout() {
        return wifiInitialTimeout;
    }
}
