/*
 * Lists the states an instrument can report, each binding the text reported for it to a localized
 * message, an English message, a status colour and enabled and logging flags. getState turns a
 * reported string into a constant. The InstrumentState methods answer either from those fields or
 * by comparing with a single constant.
 */
package com.jalrivio.ruskin.common.logger2;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.InstrumentStateColors;
import com.jalrivio.ruskin.common.l10n.Messages;

import org.eclipse.swt.graphics.RGB;

/**
 * The state enumeration of the instrument.
 * 
 * 
 */
public enum L2State implements InstrumentState
{
  /* @formatter:off */
  ENABLED("enabled", Messages.RBRInstrumentState_ENABLED, "Enabled", 
      InstrumentStateColors.STATUS_LOGGING, true, true),

  /**
   * ENABLED_GATED, ENABLED_PAUSED and ENABLED_TRIGGERED share the same paused message and colour;
   * only the reported string tells them apart, and isPaused matches ENABLED_PAUSED alone.
   */
  ENABLED_GATED("gated", Messages.RBRInstrumentState_ENABLED_PAUSED, "Paused", 
      InstrumentStateColors.STATUS_PAUSED, true, false),

  ENABLED_SAMPLING("sampling", Messages.RBRInstrumentState_ENABLED_SAMPLING, "Sampling in progress", 
      InstrumentStateColors.STATUS_LOGGING, true, true),

  ENABLED_LOGGING("logging", Messages.RBRInstrumentState_ENABLED_LOGGING, "Logging in progress", 
      InstrumentStateColors.STATUS_LOGGING, true, true),

  ENABLED_MEMFULL("full", Messages.RBRInstrumentState_ENABLED_MEM_FULL, "Logging, memory full", 
      InstrumentStateColors.STATUS_STOPPED, true, true),

  ENABLED_PAUSED("paused", Messages.RBRInstrumentState_ENABLED_PAUSED, "Paused", 
      InstrumentStateColors.STATUS_PAUSED, true, false),

  /**
   * Shows the plain enabled message although it is a separate state, which isPending identifies.
   */
  ENABLED_PENDING("pending", Messages.RBRInstrumentState_ENABLED, "Schedule enabled", 
      InstrumentStateColors.STATUS_PAUSED, true, false),

  ENABLED_POLLING("polled", Messages.RBRInstrumentState_ENABLED_POLLED, "Polled", 
      InstrumentStateColors.STATUS_PAUSED, true, false),

  ENABLED_STREAMING("streaming", Messages.RBRInstrumentState_ENABLED_STREAMING, "Streaming", 
      InstrumentStateColors.STATUS_LOGGING, true, true),

  ENABLED_TRIGGERED("triggering", Messages.RBRInstrumentState_ENABLED_PAUSED, "Paused", 
      InstrumentStateColors.STATUS_PAUSED, true, false),

  /**
   * Constants given five arguments use the shorter constructor, which sets isLogging to false.
   */
  DISABLED("disabled", Messages.RBRInstrumentState_STOPPED_NOT_ENABLED, "Not enabled", 
      InstrumentStateColors.STATUS_STOPPED, false),

  DISABLED_INACTIVE("inactive", Messages.RBRInstrumentState_STOPPED_INACTIVE, "Inactive", 
      InstrumentStateColors.STATUS_STOPPED, false),

  DISABLED_BATTERY_FAILED("batteryfailed", Messages.RBRInstrumentState_STOPPED_BATTERY_FAIL, "Battery failed", 
      InstrumentStateColors.STATUS_ERROR, false, false),

  DISABLED_ERASING("erasing", Messages.RBRInstrumentState_STOPPED_ERASING, "Erasing memory", 
      InstrumentStateColors.STATUS_CONFIGURING, false),

  DISABLED_ERROR("error", Messages.RBRInstrumentState_STOPPED_ERROR, "Stopped, internal error", 
      InstrumentStateColors.STATUS_ERROR, false),

  DISABLED_FAILED("failed", Messages.RBRInstrumentState_STOPPED_FAILED, "Failed", 
      InstrumentStateColors.STATUS_ERROR, false, false),

  DISABLED_FINISHED("finished", Messages.RBRInstrumentState_STOPPED_SCHEDULE_COMPLETE, "Stopped, schedule complete", 
      InstrumentStateColors.STATUS_STOPPED, false),

  DISABLED_MEMFULL("fullandstopped", Messages.RBRInstrumentState_STOPPED_MEM_FULL, "Stopped, memory full",
      InstrumentStateColors.STATUS_ERROR, false, false),

  DISABLED_NOTBLANK("notblank", Messages.RBRInstrumentState_STOPPED_MEM_NOT_EMPTY, "Memory not cleared", 
      InstrumentStateColors.STATUS_ERROR, false),

  DISABLED_STOPPED("stopped", Messages.RBRInstrumentState_STOPPED_USER, "Stopped, user request", 
      InstrumentStateColors.STATUS_STOPPED, false),

  DISABLED_CONFIGURING("configuring", Messages.RBRInstrumentState_STOPPED_CONFIGURING, "Configuring instrument", 
      InstrumentStateColors.STATUS_CONFIGURING, false),

  /**
   * UNKNOWN is marked enabled, so isEnabled is true for it as well as for every ENABLED_ constant.
   */
  UNKNOWN("unknown", Messages.RBRInstrumentState_ENABLED_UNKNOWN, "Unknown", 
      InstrumentStateColors.STATUS_ERROR, true, false);
  /* @formatter:on */

  public static L2State getState(String stateString)
  {
    // Matches the reported string exactly and case-sensitively; any string with no match,
    // including null, falls back to UNKNOWN rather than failing.
    for (L2State state : L2State.values())
    {
      if (state.getLoggerString().equals(stateString))
      {
        return state;
      }
    }
    return L2State.UNKNOWN;
  }

  /**
   * The string reported for this state; getState relies on these being distinct across constants.
   */
  private final String loggerString;

  private final String message;

  private final String englishMessage;

  private final boolean isEnabled;

  /**
   * True for ENABLED, ENABLED_SAMPLING, ENABLED_LOGGING, ENABLED_MEMFULL and ENABLED_STREAMING, so
   * memory-full logging still counts as logging.
   */
  private final boolean isLogging;

  private final RGB rgb;

  private L2State(String loggerString, String message, String englishMessage, RGB rgb, boolean isEnabled)
  {
    this(loggerString, message, englishMessage, rgb, isEnabled, false);
  }

  private L2State(String loggerString, String message, String englishMessage, RGB rgb, boolean isEnabled,
      boolean isLogging)
  {
    this.loggerString = loggerString;
    this.message = message;
    this.englishMessage = englishMessage;
    this.isEnabled = isEnabled;
    this.isLogging = isLogging;
    this.rgb = rgb;
  }

  @Override
  public RGB getColorIndicator()
  {
    // Returns a fresh RGB so a caller that changes it cannot alter the colour shared by every use
    // of this constant.
    return new RGB(this.rgb.red, this.rgb.green, this.rgb.blue);
  }

  @Override
  public String getEnglishMessage()
  {
    return this.englishMessage;
  }

  @Override
  public String getLoggerString()
  {
    return this.loggerString;
  }

  @Override
  public String getMessage()
  {
    return this.message;
  }

  @Override
  public boolean isDisabled()
  {
    // True only for plain DISABLED; the other DISABLED_ states give false here even though their
    // isEnabled is also false.
    return this.equals(L2State.DISABLED);
  }

  @Override
  public boolean isEnabled()
  {
    return this.isEnabled;
  }

  @Override
  public boolean isLogging()
  {
    return this.isLogging;
  }

  @Override
  public String toString()
  {
    // Shows the localized message, so states sharing a message print identically; use name() or
    // getLoggerString to tell them apart.
    return this.message;
  }

  @Override
  public boolean isGated()
  {
    return this.equals(L2State.ENABLED_GATED);
  }

  public boolean isPending()
  {
    return this.equals(L2State.ENABLED_PENDING);
  }

  @Override
  public boolean isPolling()
  {
    return this.equals(L2State.ENABLED_POLLING);
  }

  @Override
  public boolean isErasing()
  {
    return this.equals(L2State.DISABLED_ERASING);
  }

  @Override
  public boolean isUnknown()
  {
    return this.equals(L2State.UNKNOWN);
  }

  /**
   * Lets callers get the erasing state without naming the constant; isErasing is true only for
   * this value.
   */
  public static L2State getErasingState()
  {
    return DISABLED_ERASING;
  }

  @Override
  public boolean isPaused()
  {
    return this.equals(L2State.ENABLED_PAUSED);
  }

  @Override
  public boolean isStreaming()
  {
    return this.equals(L2State.ENABLED_STREAMING);
  }
}
