package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/**
 * Serial configuration table for a C-Rover. This is less about the C-Rover
 * itself than the serial device that the C-Rover is interacting with.
 */
public class SerialCRoverConfigurationTable
    implements
    Configuration
{
  /**
   * The identification number.
   */
  public final static int ID                = 11;

  /**
   * One mapper is shared by all instances and is used only to create JSON nodes.
   */
  protected static final ObjectMapper MAPPER                = new ObjectMapper();

  /**
   * Size of the table when represented as a byte array.
   */
  private static final int            TABLE_SIZE            = 22;

  /**
   * Version of this table.
   */
  protected int                       version               = 0;

  /**
   * Baud rate to use with the device.
   */
  protected int                       baud                  = 9600;

  /**
   * Time to power up the device.
   */
  protected int                       sensorPowerUpTime     = 1000;

  /**
   * Number of milliseconds to wait between serial sensor readings.
   */
  protected int                       sensorSampleTime      = 1000;

  /**
   * Number of milliseconds to wait between bursts of serial sensor readings.
   */
  protected int                       sensorSamplingPeriod  = 1000;

  /**
   * Scaling factor (gain) for the C-Rover measurement channel.
   */
  protected float                     scalingFactor         = 838.8608f;

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Every field is a primitive, so the shallow clone already holds the same values and the
    // setter calls only repeat them.
    SerialCRoverConfigurationTable table = (SerialCRoverConfigurationTable) super.clone();
    table.setVersion(getVersion());
    table.setBaud(getBaud());
    table.setScalingFactor(getScalingFactor());
    table.setSensorPowerUpTime(getSensorPowerUpTime());
    table.setSensorSampleTime(getSensorSampleTime());
    table.setSensorSamplingPeriod(getSensorSamplingPeriod());
    return table;
  }

  @Override
  public SerialCRoverConfigurationTable copy()
  {
    try
    {
      return (SerialCRoverConfigurationTable) this.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || getClass() != obj.getClass())
      return false;

    SerialCRoverConfigurationTable other = (SerialCRoverConfigurationTable) obj;

    return baud == other.baud && Float.compare(scalingFactor, other.scalingFactor) == 0
        && sensorPowerUpTime == other.sensorPowerUpTime && sensorSampleTime == other.sensorSampleTime
        && sensorSamplingPeriod == other.sensorSamplingPeriod && version == other.version;
  }

  /**
   * @return The baud rate for communications with the device.
   */
  public int getBaud()
  {
    return baud;
  }

  /**
   * Serialize the table.
   */
  @Override
  public char[] getBytes(int slot)
  {
    // Field order and widths here must match setBytes exactly, since the reader parses by
    // position.
    ByteBuffer dataBuffer = ByteBuffer.allocate(TABLE_SIZE);
    dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

    // Version is truncated to 16 bits; values above 32767 read back negative through getShort.
    dataBuffer.putShort((short) version);
    dataBuffer.putInt(baud);
    dataBuffer.putInt(sensorPowerUpTime);
    dataBuffer.putInt(sensorSampleTime);
    dataBuffer.putInt(sensorSamplingPeriod);
    dataBuffer.putFloat(scalingFactor);

    dataBuffer.rewind();

    // ISO-8859-1 maps each byte 0..255 to the char of the same value, so the char[] carries the
    // bytes unchanged before the CRC is added.
    return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(dataBuffer).array());
  }

  @Override
  public int getId()
  {
    return ID;
  }

  /**
   * @return Returns the scaling factor.
   */
  public float getScalingFactor()
  {
    return scalingFactor;
  }

  /**
   * @return sensorPowerUpTime Time to power up the device.
   */
  public int getSensorPowerUpTime()
  {
    return sensorPowerUpTime;
  }

  /**
   * @return sensorSampleTime Number of milliseconds to wait for each data point
   *         from the device.
   */
  public int getSensorSampleTime()
  {
    return sensorSampleTime;
  }

  /**
   * @return sensorSamplingPeriod Number of milliseconds to wait between bursts
   *         of data points.
   */
  public int getSensorSamplingPeriod()
  {
    return sensorSamplingPeriod;
  }

  /**
   * @return Returns the version.
   */
  public int getVersion()
  {
    return version;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(baud, scalingFactor, sensorPowerUpTime, sensorSampleTime, sensorSamplingPeriod, version);
  }

  @SuppressWarnings("boxing")
  @Override
  public void set(Map<String, Object> map)
  {
    // Map values must already be Integer and Double; any other boxed type throws
    // ClassCastException. Version is not read from the map.
    baud = (Integer) map.getOrDefault("baud", 9600); //$NON-NLS-1$
    sensorPowerUpTime = (Integer) map.getOrDefault("sensorpoweruptime", 1000); //$NON-NLS-1$
    sensorSampleTime = (Integer) map.getOrDefault("sensorsampletime", 1000); //$NON-NLS-1$
    sensorSamplingPeriod = (Integer) map.getOrDefault("sensorsamplingperiod", 1000); //$NON-NLS-1$
    scalingFactor = ((Double) map.getOrDefault("scalingfactor", 838.8608d)).floatValue(); //$NON-NLS-1$
  }

  /**
   * @param baud
   *          The baud to set.
   */
  public void setBaud(int baud)
  {
    this.baud = baud;
  }

  /**
   * Deserialize the table; data with an invalid CRC is ignored.
   * 
   * @param buffer
   *          The serialized table
   * @param slot
   *          not used
   */
  @Override
  public void setBytes(char[] buffer, int slot)
  {
    // A table with a bad CRC leaves every field as it was rather than resetting to defaults.
    if (!CRC16CCITT.hasValidCRC(buffer))
      return;

    // Encoding back through ISO-8859-1 restores the original byte values from the chars.
    ByteBuffer data = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(buffer));
    data.order(ByteOrder.LITTLE_ENDIAN);

    version = data.getShort();
    baud = data.getInt();
    sensorPowerUpTime = data.getInt();
    sensorSampleTime = data.getInt();
    sensorSamplingPeriod = data.getInt();
    scalingFactor = data.getFloat();
  }

  /**
   * @param f
   *          The scaling factor to set.
   */
  public void setScalingFactor(float f)
  {
    scalingFactor = f;
  }

  /**
   * @param sensorPowerUpTime
   *          time to wait for device to power up
   */
  public void setSensorPowerUpTime(int sensorPowerUpTime)
  {
    this.sensorPowerUpTime = sensorPowerUpTime;
  }

  /**
   * @param sensorSampleTime
   *          Number of milliseconds to wait for each data point from the
   *          device.
   */
  public void setSensorSampleTime(int sensorSampleTime)
  {
    this.sensorSampleTime = sensorSampleTime;
  }

  /**
   * @param sensorSamplingPeriod
   *          Number of milliseconds to wait between bursts of data points.
   */
  public void setSensorSamplingPeriod(int sensorSamplingPeriod)
  {
    this.sensorSamplingPeriod = sensorSamplingPeriod;
  }

  /**
   * @param version
   *          The version to set.
   */
  public void setVersion(int version)
  {
    this.version = version;
  }

  /**
   * Keys here match those read by set, so the JSON can round-trip except for version, which set
   * ignores.
   */
  @Override
  public JsonNode toJsonNode()
  {
    ObjectNode tableNode = MAPPER.createObjectNode();

    tableNode.put("version", version); //$NON-NLS-1$
    tableNode.put("baud", baud); //$NON-NLS-1$
    tableNode.put("sensorpoweruptime", sensorPowerUpTime); //$NON-NLS-1$
    tableNode.put("sensorsampletime", sensorSampleTime); //$NON-NLS-1$
    tableNode.put("sensorsamplingperiod", sensorSamplingPeriod); //$NON-NLS-1$
    tableNode.put("scalingfactor", scalingFactor); //$NON-NLS-1$

    return tableNode;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();

    // The scaling factor is not included in this text form.
    result.append("---- Table ").append(ID).append("----") //$NON-NLS-1$ //$NON-NLS-2$
        .append(System.lineSeparator());
    result.append("Version:         ").append(version) //$NON-NLS-1$
        .append(System.lineSeparator());
    result.append("Baud:            ").append(baud) //$NON-NLS-1$
        .append(System.lineSeparator());
    result.append("Power up:        ").append(sensorPowerUpTime) //$NON-NLS-1$
        .append(System.lineSeparator());
    result.append("Sample time:     ").append(sensorSampleTime) //$NON-NLS-1$
        .append(System.lineSeparator());
    result.append("Samling period:  ").append(sensorSamplingPeriod) //$NON-NLS-1$
        .append(System.lineSeparator());

    return result.toString();
  }
}
