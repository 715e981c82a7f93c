/*
 * Lists the states a gen4 instrument can report. Each state ties a logger string to a localized
 * message, an English message, a status color and enabled and logging flags. getState maps a
 * logger string to a state by scanning values() in order and falls back to UNKNOWN. An
 * unrecognised or null string therefore yields UNKNOWN instead of throwing. getErasingState
 * returns FAKE_ERASING directly.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.InstrumentStateColors;
import com.jalrivio.ruskin.common.l10n.Messages;

import org.eclipse.swt.graphics.RGB;

public enum Gen4InstrumentState implements InstrumentState {
    /**
     * Constants built with five arguments get isLogging false. ENABLED, SAMPLING and STREAMING are
     * both enabled and logging. GATED, PAUSED and UNKNOWN are enabled but not logging. DISABLED,
     * INACTIVE, CONFIGURING and ERASING are neither.
     */
    INSTRUMENT_ENABLED("enabled", Messages.Gen4InstrumentState_INSTRUMENT_ENABLED, "Enabled", InstrumentStateColors.STATUS_LOGGING, true, true),
    INSTRUMENT_DISABLED("disabled", Messages.Gen4InstrumentState_INSTRUMENT_DISABLED, "Not enabled", InstrumentStateColors.STATUS_STOPPED, false),
    DEPLOYMENT_GATED("gated", Messages.Gen4InstrumentState_DEPLOYMENT_GATED, "Deployment gated", InstrumentStateColors.STATUS_PAUSED, true, false),
    DEPLOYMENT_SAMPLING("sampling", Messages.Gen4InstrumentState_DEPLOYMENT_SAMPLING, "Sampling in progress", InstrumentStateColors.STATUS_LOGGING, true, true),
    DEPLOYMENT_PAUSED("paused", Messages.Gen4InstrumentState_DEPLOYMENT_PAUSED, "Deployment paused", InstrumentStateColors.STATUS_PAUSED, true, false),
    DEPLOYMENT_INACTIVE("inactive", Messages.Gen4InstrumentState_DEPLOYMENT_INACTIVE, "Deployment inactive", InstrumentStateColors.STATUS_STOPPED, false),
    ASN_STREAMING("streaming", Messages.RBRInstrumentState_ENABLED_STREAMING, "Streaming", InstrumentStateColors.STATUS_LOGGING, true, true),
    FAKE_CONFIGURING("configuring", Messages.RBRInstrumentState_STOPPED_CONFIGURING, "Configuring instrument", InstrumentStateColors.STATUS_CONFIGURING, false),
    FAKE_ERASING("erasing", Messages.RBRInstrumentState_STOPPED_ERASING, "Erasing memory", InstrumentStateColors.STATUS_CONFIGURING, false),
    UNKNOWN("unknown", Messages.RBRInstrumentState_ENABLED_UNKNOWN, "Unknown", InstrumentStateColors.STATUS_ERROR, true, false);
    
    private final String loggerString;
    private final String message;
    private final String englishMessage;
    private final boolean isEnabled;
    private final boolean isLogging;
    private final RGB rgb;

    public static Gen4InstrumentState getState(String stateString) {
        for (Gen4InstrumentState state : Gen4InstrumentState.values()) {
            // The match is exact and case-sensitive, so "Enabled" misses "enabled". With a null
            // stateString, equals returns false for every state and the loop falls through to
            // UNKNOWN.
            if (state.getLoggerString().equals(stateString)) {
                return state;
            }
        }
        return UNKNOWN;
    }

    /**
     * Delegates with isLogging false, so a state built this way can never report logging.
     */
    private Gen4InstrumentState(String loggerString, String msg, String englishMessage, RGB rgb, boolean isEnabled) {
        this(loggerString, msg, englishMessage, rgb, isEnabled, false);
    }

    private Gen4InstrumentState(String loggerString, String msg, String englishMessage, RGB rgb, boolean isEnabled, boolean isLogging) {
        this.loggerString = loggerString;
        this.message = msg;
        this.englishMessage = englishMessage;
        this.isEnabled = isEnabled;
        this.isLogging = isLogging;
        this.rgb = rgb;
    }

    @Override
    public RGB getColorIndicator() {
        // RGB fields are public and mutable, so a fresh copy is returned. A caller changing it
        // cannot alter the color held by the shared constant.
        return new RGB(rgb.red, rgb.green, rgb.blue);
    }

    @Override
    public String getEnglishMessage() {
        return this.englishMessage;
    }

    @Override
    public String getLoggerString() {
        return loggerString;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isDisabled() {
        return !isEnabled;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean isLogging() {
        return isLogging;
    }

    @Override
    public String toString() {
        // Returns the localized message, not the logger string that getState matches. Use
        // getLoggerString when the value must be parsed back.
        return this.message;
    }
    
    @Override
    public boolean isGated() {
        // isGated, isUnknown and isPaused each compare against one constant. A paused state still
        // reports isEnabled true.
        return this.equals(DEPLOYMENT_GATED);
    }
    
    @Override
    public boolean isUnknown() {
        return this.equals(UNKNOWN);
    }
    
    @Override
    public boolean isPaused() {
        return this.equals(Gen4InstrumentState.DEPLOYMENT_PAUSED);
    }

    public static InstrumentState getErasingState() {
        return FAKE_ERASING;
    }
}
