/*
 * Gives one static factory per winch command id, each returning a new ControlCommand whose
 * checksum is already set. Arguments go into the float slots in parameter order, starting with
 * float1, and any slot not given stays zero. So the queries and the plain actions such as ping
 * send just an id with four zero floats. No argument is checked, rounded or converted here; each
 * float is packed as given. Callers pick a command by method name and never need the raw id
 * constants.
 */
package com.jalrivio.ruskin.winch;

public class CommandFactory
{
  public static ControlCommand adjustSpooler(final float value)
  {
    return new ControlCommand(ControlCommand.ADJUST_SPOOLER, value);
  }

  public static ControlCommand disableLimitSwitchOverride()
  {
    // Enabling and disabling the override use two separate ids, 4 and 3, rather than one id with a
    // flag value.
    return new ControlCommand(ControlCommand.DISABLE_LIMIT_SWITCH_OVERRIDE);
  }

  public static ControlCommand enableLimitSwitchOverride()
  {
    return new ControlCommand(ControlCommand.ENABLE_LIMIT_SWITCH_OVERRIDE);
  }

  public static ControlCommand enterConfigurationMode()
  {
    return new ControlCommand(ControlCommand.ENTER_CONFIG_MODE);
  }

  public static ControlCommand getCableLengthAndDiameter()
  {
    // A query: the frame carries only the id, and every float slot is zero.
    return new ControlCommand(ControlCommand.GET_CABLE_LENGTH_DIAMETER);
  }

  public static ControlCommand getCableOffset()
  {
    return new ControlCommand(ControlCommand.GET_CABLE_OFFSET);
  }

  public static ControlCommand getCreepSpeedAndDistance()
  {
    return new ControlCommand(ControlCommand.GET_CREEP_SPEED_AND_DISTANCE);
  }

  public static ControlCommand getDrumConfiguration()
  {
    return new ControlCommand(ControlCommand.GET_DRUM_CONFIGURATION);
  }

  public static ControlCommand getMinimumNumberOfWindings()
  {
    return new ControlCommand(ControlCommand.GET_MINIMUM_WINDINGS);
  }

  public static ControlCommand getManualSpeeds()
  {
    return new ControlCommand(ControlCommand.GET_MANUAL_SPEEDS);
  }

  public static ControlCommand getSpindleSpeed()
  {
    return new ControlCommand(ControlCommand.GET_SPINDLE_SPEED);
  }

  public static ControlCommand getVersionInfo()
  {
    return new ControlCommand(ControlCommand.GET_VERSION_INFO);
  }

  public static ControlCommand leaveConfigurationMode()
  {
    return new ControlCommand(ControlCommand.LEAVE_CONFIG_MODE);
  }

  public static ControlCommand move(final float value)
  {
    // move, moveSpindle, adjustSpooler and the single-value setters all put their argument in
    // float1 and leave float2 to float4 at zero.
    return new ControlCommand(ControlCommand.MOVE, value);
  }

  public static ControlCommand moveSpindle(final float value)
  {
    return new ControlCommand(ControlCommand.MOVE_SPINDLE, value);
  }

  public static ControlCommand ping()
  {
    return new ControlCommand(ControlCommand.PING);
  }

  public static ControlCommand resetWireError()
  {
    return new ControlCommand(ControlCommand.RESET_WIRE_ERROR);
  }

  public static ControlCommand setCableLengthDiameter(final float length, final float diameter)
  {
    // length goes in float1 and diameter in float2.
    return new ControlCommand(ControlCommand.SET_CABLE_LENGTH_DIAMETER, length, diameter);
  }

  public static ControlCommand setCableOffset(final float offset)
  {
    return new ControlCommand(ControlCommand.SET_CABLE_OFFSET, offset);
  }

  public static ControlCommand setCommandTimeout(final float value)
  {
    // The timeout is packed as the given float, with no range check.
    return new ControlCommand(ControlCommand.SET_COMMAND_TIMEOUT, value);
  }

  public static ControlCommand setCreepSpeedAndDistance(final float distance, final float speed)
  {
    // Distance goes in float1 and speed in float2, the reverse of the order in the method name.
    return new ControlCommand(ControlCommand.SET_CREEP_SPEED_AND_DISTANCE, distance, speed);
  }

  public static ControlCommand setDrumOrigin()
  {
    return new ControlCommand(ControlCommand.SET_DRUM_ORIGIN);
  }

  public static ControlCommand setManualSpeeds(final float lowUp, final float lowDown, final float highUp, final float highDown)
  {
    // setManualSpeeds is the only factory that fills all four slots: low up, low down, high up,
    // high down, in float1 to float4.
    return new ControlCommand(ControlCommand.SET_MANUAL_SPEEDS, lowUp, lowDown, highUp, highDown);
  }

  public static ControlCommand setMinimumNumberOfWindings(final float value)
  {
    return new ControlCommand(ControlCommand.SET_MINIMUM_WINDINGS, value);
  }

  public static ControlCommand setSpindleLeftLimit(final float value)
  {
    return new ControlCommand(ControlCommand.SET_SPINDLE_LEFT_LIMIT, value);
  }

  public static ControlCommand setSpindleRightLimit(final float value)
  {
    return new ControlCommand(ControlCommand.SET_SPINDLE_RIGHT_LIMIT, value);
  }

  public static ControlCommand setSpindleSpeed(final float value)
  {
    return new ControlCommand(ControlCommand.SET_SPINDLE_SPEED, value);
  }

  public static ControlCommand visitSpindleLeftLimit()
  {
    return new ControlCommand(ControlCommand.VISIT_SPINDLE_LEFT_LIMIT);
  }

  public static ControlCommand visitSpindleRightLimit()
  {
    return new ControlCommand(ControlCommand.VISIT_SPINDLE_RIGHT_LIMIT);
  }

}
