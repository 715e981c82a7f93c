/*
 * Builds and reads the 26-byte winch command frame: byte 0 holds a command id, float slots follow,
 * and byte 25 holds a checksum. The narrower constructors chain down to the five-argument one,
 * which fills any float not given with zero. The getters decode slots back out of the frame.
 * toString prints the id's name and six slot values to three decimals. Frames that arrive as raw
 * bytes go through the byte-array constructor, which checks only the length, so their id may not
 * be one of the listed constants.
 */
package com.jalrivio.ruskin.winch;

import java.util.Arrays;

public class ControlCommand extends Datagram
{
  public static final byte PING = 0;

  public static final byte MOVE = 1;

  public static final byte ADJUST_SPOOLER = 2;

  public static final byte ENABLE_LIMIT_SWITCH_OVERRIDE = 3;

  public static final byte DISABLE_LIMIT_SWITCH_OVERRIDE = 4;

  public static final byte SET_CABLE_LENGTH_DIAMETER = 5;

  public static final byte GET_CABLE_LENGTH_DIAMETER = 6;

  public static final byte SET_CABLE_OFFSET = 7;

  public static final byte SET_DRUM_ORIGIN = 8;

  public static final byte SET_MANUAL_SPEEDS = 11;

  public static final byte GET_MANUAL_SPEEDS = 12;

  public static final byte SET_COMMAND_TIMEOUT = 13;

  public static final byte GET_VERSION_INFO = 14;

  public static final byte GET_DRUM_CONFIGURATION = 15;

  public static final byte SET_SPINDLE_LEFT_LIMIT = 16;

  public static final byte SET_SPINDLE_RIGHT_LIMIT = 17;

  public static final byte VISIT_SPINDLE_LEFT_LIMIT = 18;

  public static final byte VISIT_SPINDLE_RIGHT_LIMIT = 19;

  public static final byte ENTER_CONFIG_MODE = 20;

  public static final byte LEAVE_CONFIG_MODE = 21;

  public static final byte GET_SPINDLE_SPEED = 25;

  public static final byte SET_SPINDLE_SPEED = 26;

  public static final byte MOVE_SPINDLE = 28;

  public static final byte SET_MINIMUM_WINDINGS = 29;

  public static final byte GET_MINIMUM_WINDINGS = 30;

  public static final byte GET_CABLE_OFFSET = 31;

  public static final byte RESET_WIRE_ERROR = 32;

  public static final byte SET_CREEP_SPEED_AND_DISTANCE = 33;

  public static final byte GET_CREEP_SPEED_AND_DISTANCE = 34;

  /**
   * Wraps a 26-byte frame as given; neither the id nor the checksum is checked here, and
   * hasValidCrc does the checksum comparison.
   */
  public ControlCommand(final byte[] bytes)
  {
    super(bytes);
  }

  public ControlCommand(final byte id)
  {
    this(id, (float) 0.0);
  }

  public ControlCommand(final byte id, final float float1)
  {
    this(id, float1, (float) 0.0);
  }

  public ControlCommand(final byte id, final float float1, final float float2)
  {
    this(id, float1, float2, (float) 0.0, (float) 0.0);
  }

  public ControlCommand(final byte id, final float float1, final float float2, final float float3, final float float4)
  {
    // Datagram clones this zeroed array, so the writes below go to the bytes field; bytes 17 to 24
    // stay zero.
    super(new byte[26]);

    bytes[0] = id;
    // Each float goes in as four big-endian bytes: float1 at 1 to 4, float2 at 5 to 8, float3 at 9
    // to 12 and float4 at 13 to 16.
    System.arraycopy(getBytes(float1), 0, bytes, 1, 4);
    System.arraycopy(getBytes(float2), 0, bytes, 5, 4);
    System.arraycopy(getBytes(float3), 0, bytes, 9, 4);
    System.arraycopy(getBytes(float4), 0, bytes, 13, 4);
    // The checksum runs over the whole array while byte 25 is still zero, so it equals the sum of
    // bytes 0 to 24 modulo 256; it must come after every other write.
    bytes[25] = checksum(bytes);
  }

  public byte getId()
  {
    return bytes[0];
  }

  public float getFloat1()
  {
    // copyOfRange's upper bound is exclusive, so 1 to 5 takes the four bytes 1 to 4.
    return getFloat(Arrays.copyOfRange(bytes, 1, 5));
  }

  public float getFloat2()
  {
    return getFloat(Arrays.copyOfRange(bytes, 5, 9));
  }

  public float getFloat3()
  {
    return getFloat(Arrays.copyOfRange(bytes, 9, 13));
  }

  public float getFloat4()
  {
    return getFloat(Arrays.copyOfRange(bytes, 13, 17));
  }

  public float getFloat5()
  {
    // Slots 5 and 6 (bytes 17 to 24) are not written by these constructors, so they read 0.0
    // unless the frame came from raw bytes.
    return getFloat(Arrays.copyOfRange(bytes, 17, 21));
  }

  public float getFloat6()
  {
    return getFloat(Arrays.copyOfRange(bytes, 21, 25));
  }

  public short getShort1()
  {
    // Reads bytes 1 and 2 as a big-endian 16-bit value, which overlaps the first half of float1;
    // for example, 0xFF then 0xFE gives 65534, which the cast turns into -2.
    return (short) getInt(bytes, 1, 2);
  }

  public boolean isMove()
  {
    if (bytes[0] == MOVE)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isPing()
  {
    if (bytes[0] == PING)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    // getCommandName throws for an id it does not list, so toString also throws for such frames.
    return String.format(
                         "%s: %.3f %.3f %.3f %.3f %.3f %.3f",
                         getCommandName(),
                         getFloat1(),
                         getFloat2(),
                         getFloat3(),
                         getFloat4(),
                         getFloat5(),
                         getFloat6());
  }

  private String getCommandName()
  {
    String name =  "";
    switch (bytes[0])
    {
    case PING:
      name = "PING";
      break;
    case MOVE:
      name = "MOVE";
      break;
    case ADJUST_SPOOLER:
      name = "ADJUST_SPOOLER";
      break;
    case ENABLE_LIMIT_SWITCH_OVERRIDE:
      name = "ENABLE_LIMIT_SWITCH_OVERRIDE";
      break;
    case DISABLE_LIMIT_SWITCH_OVERRIDE:
      name = "DISABLE_LIMIT_SWITCH_OVERRIDE";
      break;
    case SET_CABLE_LENGTH_DIAMETER:
      name = "SET_CABLE_LENGTH_DIAMETER";
      break;
    case GET_CABLE_LENGTH_DIAMETER:
      name = "GET_CABLE_LENGTH_DIAMETER";
      break;
    case SET_CABLE_OFFSET:
      name = "SET_CABLE_OFFSET";
      break;
    case SET_DRUM_ORIGIN:
      name = "SET_DRUM_ORIGIN";
      break;
    case SET_MANUAL_SPEEDS:
      name = "SET_MANUAL_SPEEDS";
      break;
    case GET_MANUAL_SPEEDS:
      name = "GET_MANUAL_SPEEDS";
      break;
    case SET_COMMAND_TIMEOUT:
      name = "SET_COMMAND_TIMEOUT";
      break;
    case GET_VERSION_INFO:
      name = "GET_VERSION_INFO";
      break;
    case GET_DRUM_CONFIGURATION:
      name = "GET_DRUM_CONFIGURATION";
      break;
    case SET_SPINDLE_LEFT_LIMIT:
      name = "SET_SPINDLE_LEFT_LIMIT";
      break;
    case SET_SPINDLE_RIGHT_LIMIT:
      name = "SET_SPINDLE_RIGHT_LIMIT";
      break;
    case VISIT_SPINDLE_LEFT_LIMIT:
      name = "VISIT_SPINDLE_LEFT_LIMIT";
      break;
    case VISIT_SPINDLE_RIGHT_LIMIT:
      name = "VISIT_SPINDLE_RIGHT_LIMIT";
      break;
    case ENTER_CONFIG_MODE:
      name = "ENTER_CONFIG_MODE";
      break;
    case LEAVE_CONFIG_MODE:
      name = "LEAVE_CONFIG_MODE";
      break;
    case GET_SPINDLE_SPEED:
      name = "GET_SPINDLE_SPEED";
      break;
    case SET_SPINDLE_SPEED:
      name = "SET_SPINDLE_SPEED";
      break;
    case MOVE_SPINDLE:
      name = "MOVE_SPINDLE";
      break;
    case SET_MINIMUM_WINDINGS:
      name = "SET_MINIMUM_WINDINGS";
      break;
    case GET_MINIMUM_WINDINGS:
      name = "GET_MINIMUM_WINDINGS";
      break;
    case GET_CABLE_OFFSET:
      name = "GET_CABLE_OFFSET";
      break;
    case RESET_WIRE_ERROR:
      name = "RESET_WIRE_ERROR";
      break;
    case SET_CREEP_SPEED_AND_DISTANCE:
      name = "SET_CREEP_SPEED_AND_DISTANCE";
      break;
    case GET_CREEP_SPEED_AND_DISTANCE:
      name = "GET_CREEP_SPEED_AND_DISTANCE";
      break;
    default:
      // An unknown id is rejected here rather than printed as a number.
      throw new IllegalArgumentException("Unexpected value: " + bytes[0]);
    }
    return name;
  }
}
