/*
 * Holds a fixed 26-byte frame and supplies the byte-level helpers its subclasses use: big-endian
 * float packing and unpacking, a two-byte integer read, and an additive checksum.
 */
package com.jalrivio.ruskin.winch;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Datagram
{
  protected final byte[] bytes;

  public Datagram(final byte[] bytes)
  {
    if (bytes == null)
    {
      throw new RuntimeException("null command");
    }
    else if (bytes.length != 26)
    {
      throw new RuntimeException("Incorrect number of bytes for command : " + bytes.length);
    }

    // The clone detaches the frame from the caller's array, and getBytes also returns a copy, so
    // later changes to either array do not alter the frame.
    this.bytes = bytes.clone();
  }

  protected byte checksum(final byte[] buff)
  {
    int sum = 0;

    for (final byte b : buff)
    {
      // Masking makes each byte count as 0 to 255; for example, 0xFF and 0x02 sum to 257, which
      // gives 1.
      sum += b & 0xff;
    }
    return (byte) (sum % 256);
  }

  public static float getFloat(final byte[] bytes)
  {
    return ByteBuffer.wrap(bytes).getFloat();
  }

  public static float getFloat(final byte[] bytes, final int start, final int end)
  {
    // end is inclusive, so start 1 and end 4 read four bytes.
    return ByteBuffer.wrap(Arrays.copyOfRange(bytes, start, end + 1)).getFloat();
  }

  public static int getInt(final byte[] bytes, final int start, final int end)
  {
    // Only the start and end bytes are read, as the high and low byte: 0x01 then 0x2C gives 300.
    return ((bytes[start] << 8) & 0xff00) | (bytes[end] & 0xff);
  }

  public byte[] getBytes()
  {
    return bytes.clone();
  }

  public static byte[] getBytes(final float value)
  {
    return ByteBuffer.allocate(4).putFloat(value).array();
  }

  public boolean hasValidCrc()
  {
    // copyOfRange excludes index 24, so the sum covers bytes 0 to 23 and is compared with byte 25.
    byte myBytes[] = Arrays.copyOfRange(bytes, 0, 24);
    byte crcValue = checksum(myBytes);
    if (crcValue == bytes[25])
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
