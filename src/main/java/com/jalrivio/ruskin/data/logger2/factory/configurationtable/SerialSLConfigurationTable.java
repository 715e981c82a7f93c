/*
 * Holds a serial sensor logger configuration table with ID 10 and converts it to and from four
 * forms: a 70-byte little-endian binary image followed by a CRC, a string-keyed map, and two JSON
 * shapes. Instances start from fillDefault or from per-module presets chosen by getTable, and
 * setters then adjust them. getBytes and setBytes must keep the same field order: version, baud,
 * flags, channel count, three timing values, then twelve scaling floats. The five Flag settings
 * share one BitSet whose bit positions are the Flag ordinals, and getFlags and setFlags pack and
 * unpack it as a 16-bit mask.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SerialSLConfigurationTable implements Configuration {

  protected final static ObjectMapper MAPPER = new ObjectMapper();
  public static final int ID = 10;

//Flags
  public enum Flag {
    /**
     * Each constant's ordinal is its bit in the packed mask, from bit 0 here to bit 4 for
     * SENSOR_OUTPUT_TSTAMP, so reordering or inserting constants changes encoded tables.
     */
    INTERFACE_TYPE,
    INTERFACE_DUPLEX,
    INTERFACE_SPEED,
    SENSOR_OUTPUT,
    SENSOR_OUTPUT_TSTAMP
  }

  protected int version;
  protected int baud;
  protected int numberOfChannels;
  protected int sensorPowerUpTime;
  protected int sensorSampleTime;
  protected int sensorSamplingPeriod;

  /**
   * setBytes needs at least twelve entries here, and getBytes fits at most twelve into its 70-byte
   * buffer.
   */
  protected float channelScalingFactor[];

  /**
   * Only setFlags replaces this set; fillDefault leaves it alone, so a reset keeps whatever flags
   * were already set.
   */
  protected BitSet flags = new BitSet();

  /**
   * ECO gets 19200 baud, 7 channels, 1000 power-up, 350 sample time and 1000 period. SLRT and STMS
   * keep the default 9600 baud with their own channel counts and timings. Any other type gets
   * plain defaults. No preset sets any flag.
   */
  public static SerialSLConfigurationTable getTable(ModuleType moduleType){
    SerialSLConfigurationTable table;
    switch (moduleType){
      case FE3_ECO:
      case FE4_ECO:
        table = new SerialSLConfigurationTable(19200,7,1000,350,1000);
        break;
      case FE3_SLRT:
      case FE4_SLRT:
        table = new SerialSLConfigurationTable( 1, 50,  30,  500);
        break;
      case FE3_STMS:
      case FE4_STMS:
        table = new SerialSLConfigurationTable( 2,  1000, 120,  100);
        break;
      default:
        table = new SerialSLConfigurationTable();
        break;
    }
    return table;
  }

  public SerialSLConfigurationTable() {
    fillDefault();
  }

  public SerialSLConfigurationTable(int baud, int channels, int powerUpTime, int sampleTime, int sensorSamplingPeriod) {
    // The four-argument constructor fills defaults first, so the baud set afterwards is not
    // overwritten.
    this(channels,powerUpTime,sampleTime,sensorSamplingPeriod);
    setBaud(baud);
  }

  public SerialSLConfigurationTable(int channels, int powerUpTime, int sampleTime, int sensorSamplingPeriod) {
    fillDefault();
    setNumberOfChannels(channels);
    setSensorPowerUpTime(powerUpTime);
    setSensorSampleTime(sampleTime);
    setSensorSamplingPeriod(sensorSamplingPeriod);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, which would share the array and BitSet; the setters
    // below give the clone its own copies.
    SerialSLConfigurationTable newClone = (SerialSLConfigurationTable) super.clone();

    newClone.setVersion(this.getVersion());
    newClone.setBaud(this.getBaud());
    newClone.setChannelScalingFactor(Arrays.copyOf(this.getChannelScalingFactor(),this.getChannelScalingFactor().length));
    // setFlags builds a new BitSet from the packed value, so later flag changes on either object
    // do not reach the other.
    newClone.setFlags(this.getFlags());
    newClone.setNumberOfChannels(this.getNumberOfChannels());
    newClone.setSensorPowerUpTime(this.getSensorPowerUpTime());
    newClone.setSensorSampleTime(this.getSensorSampleTime());
    newClone.setSensorSamplingPeriod(this.getSensorSamplingPeriod());

    return newClone;
  }

  @Override
  public SerialSLConfigurationTable copy() {
    try {
      // Wraps the checked exception so callers of copy need no handler.
      return (SerialSLConfigurationTable) clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    // The runtime classes must match exactly, so a subclass instance never equals a base instance,
    // even with identical fields.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SerialSLConfigurationTable c = (SerialSLConfigurationTable) obj;
    // Equality compares every field that hashCode includes.
    if (!(baud == c.baud && Arrays.equals(channelScalingFactor, c.channelScalingFactor) && flags.equals(c.flags)
        && numberOfChannels == c.numberOfChannels && sensorPowerUpTime == c.sensorPowerUpTime
        && sensorSampleTime == c.sensorSampleTime && sensorSamplingPeriod == c.sensorSamplingPeriod
        && version == c.version)) {
      return false;
    }
    return true;
  }

  protected void fillDefault() {
    version = 0;
    baud=9600;
    numberOfChannels=5;
    sensorPowerUpTime=1000;
    sensorSampleTime=1000;
    sensorSamplingPeriod=1000;
    // A fresh twelve-entry array replaces any shorter or longer one set earlier.
    channelScalingFactor = new float[getMaxChannelCount()];
    for (int i = 0; i < channelScalingFactor.length; i++) {
      // Each entry becomes 209715.2 / 250 = 838.8608.
      channelScalingFactor[i] = 209715.2f/250f;
    }
  }

  public int getBaud() {
    return baud;
  }

  @Override
  public char[] getBytes(int version) {
    ByteBuffer b = ByteBuffer.allocate(getTableSize());
    b.order(ByteOrder.LITTLE_ENDIAN);
    // The version argument is ignored, and the stored version is written instead.
    b.putShort((short) this.version);
    b.putInt(baud);
    b.putShort(getFlags());
    b.putShort((short) numberOfChannels);
    b.putInt(sensorPowerUpTime);
    b.putInt(sensorSampleTime);
    b.putInt(sensorSamplingPeriod);
    for(float element: channelScalingFactor){
      b.putFloat(element);
    }
    // Rewinding makes the decode cover the whole buffer. ISO-8859-1 maps each byte to one char of
    // the same value, so the char array carries the raw bytes, and unwritten bytes stay zero.
    b.rewind();
    // setBytes validates the result of this call with CRC16CCITT.hasValidCRC.
    return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
  }

  public float[] getChannelScalingFactor() {
    // Returns a copy, so callers cannot change the table through it.
    return channelScalingFactor.clone();
  }

  public float getChannelScalingFactor(int idx) {
    return channelScalingFactor[idx];
  }

  public short getFlags() {
    // Sums 1 << i for each set bit. For example, bits 0 and 2 give 1 + 4 = 5. The loop runs over
    // the BitSet's allocated size, and += narrows to short, so a set bit 15 makes the result
    // negative.
    short flag = 0;
    for (int i = 0; i < flags.size(); i++) {
      flag += flags.get(i) ? 1 << i : 0;
    }
    return flag;
  }

  @Override
  public int getId() {
    return ID;
  }

  /**
   * fillDefault sizes the scaling array by this value and setBytes reads this many floats.
   */
  public int getMaxChannelCount() {
    return 12;
  }

  public int getNumberOfChannels() {
    return numberOfChannels;
  }

  public int getSensorPowerUpTime() {
    return sensorPowerUpTime;
  }

  public int getSensorSampleTime() {
    return sensorSampleTime;
  }

  public int getSensorSamplingPeriod() {
    return sensorSamplingPeriod;
  }

  protected int getTableSize() {
    // This is the byte total written by getBytes: 2+4+2+2+4+4+4 = 22 header bytes plus 12 floats ×
    // 4 = 48.
    return 70;
  }

  public int getVersion(){
    return version;
  }

  @Override
  public int hashCode() {
    // The array is hashed by content, matching the Arrays.equals check in equals.
    return Objects.hash(baud,Arrays.hashCode(channelScalingFactor),flags,numberOfChannels,sensorPowerUpTime,sensorSampleTime,sensorSamplingPeriod,version);
  }

  /**
   *
   * @return true if sensor outputs a two-part time stamp. False, otherwise.
   */
  public boolean hasTwoPartTimestampOutput() {
    return flags.get(Flag.SENSOR_OUTPUT_TSTAMP.ordinal());
  }

  /**
   *
   * @return true if sensor output includes the unit string for each output channel. False, otherwise.
   */
  public boolean hasUnitsInOutput() {
    return flags.get(Flag.SENSOR_OUTPUT.ordinal());
  }

  /**
   *
   * @return true if the interface speed flag is set. False, otherwise.
   */
  public boolean isFastConnection() {
    return flags.get(Flag.INTERFACE_SPEED.ordinal());
  }

  /**
   *
   * @return true if sensor connected by a Half Duplex connection, by a direct connection otherwise.
   */
  public boolean isHalfDuplexConnection() {
    return flags.get(Flag.INTERFACE_DUPLEX.ordinal());
  }

  /**
   *
   * @return true if sensor is connected via RS485 channel. False, if RS232 channel.
   */
  public boolean isRS485Connection() {
    return flags.get(Flag.INTERFACE_TYPE.ordinal());
  }

  @Override
  public void set(Map<String, Object> map) {
    // Each cast requires an Integer value, and a Long or Double throws ClassCastException. The
    // keys match toJsonNode, not toJsonNodeV2, and version is not read. The channel default of 12
    // differs from fillDefault's 5.
    baud = (int) map.getOrDefault("baud", 9600);
    numberOfChannels = (int) map.getOrDefault("channels", 12);
    sensorPowerUpTime = (int) map.getOrDefault("poweruptime", 1000);
    sensorSampleTime = (int) map.getOrDefault("sampletime", 1000);
    sensorSamplingPeriod = (int) map.getOrDefault("samplingperiod", 1000);
    // The int is narrowed to short, keeping only its low 16 bits before setFlags unpacks them.
    int flag = (int) map.getOrDefault("flags", 0);
    setFlags((short)flag);
    Float[] defaultChannelScalingFactor = new Float[getMaxChannelCount()];
    Arrays.fill(defaultChannelScalingFactor, 209715.2f/250f);
    // This cast is unchecked. Values are copied by index into the current array, so a shorter list
    // leaves later channels unchanged and a longer list throws ArrayIndexOutOfBoundsException.
    List<Number> scalingFactorList = (List<Number>) map.get("scalingfactor");

    Optional.ofNullable(scalingFactorList)
            .ifPresent(scalingFactors -> {
              for (int i = 0; i < scalingFactors.size(); i++) {
                channelScalingFactor[i] = scalingFactors.get(i).floatValue();
              }
            });
  }

  /**
   * This setter and the other Integer setters unbox their argument, so null throws
   * NullPointerException.
   */
  public void setBaud(Integer baud) {
    this.baud = baud;
  }

  @Override
  public void setBytes(char[] content, int version) {
    // A bad CRC falls back to defaults instead of throwing, and no field is read.
    if (!CRC16CCITT.hasValidCRC(content)) {
      fillDefault();
      return;
    }
    // Encoding through ISO-8859-1 turns each char back into the byte getBytes produced. Reads then
    // follow getBytes' field order from position 0, the trailing CRC chars are never read, and the
    // version argument goes unused.
    ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(content));
    b.order(ByteOrder.LITTLE_ENDIAN);
    this.version = b.getShort();
    baud = (b.getInt());
    setFlags(b.getShort());
    // The short is sign-extended, so a stored value above 32767 reads back negative.
    numberOfChannels = (b.getShort());
    sensorPowerUpTime = (b.getInt());
    sensorSampleTime = (b.getInt());
    sensorSamplingPeriod = (b.getInt());
    // Exactly twelve floats are read into the existing array; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < getMaxChannelCount(); i++) {
      channelScalingFactor[i] = b.getFloat();
    }
  }

  public void setChannelScalingFactor(float channelScalingFactor[]) {
    // Stores a copy, and null becomes an empty array, so loops over the field never meet null.
    this.channelScalingFactor = channelScalingFactor == null ? new float[0] : channelScalingFactor.clone();
  }

  public void setChannelScalingFactor(Float channelScalingFactor[]) {
    // Each element is unboxed, so a null entry throws NullPointerException.
    float[] scalings = channelScalingFactor == null ? new float[0] : new float[channelScalingFactor.length];
    for (int idx = 0; idx < scalings.length; idx++) {
      scalings[idx] = channelScalingFactor[idx].floatValue();
    }
    setChannelScalingFactor(scalings);
  }

  public void setChannelScalingFactor(int idx, Float channelScalingFactor) {
    // Unboxing means a null value throws NullPointerException, and idx must lie within the current
    // array.
    this.channelScalingFactor[idx] = channelScalingFactor;
  }

  /**
   *
   * @param isFastConnection true for a fast connection
   */
  public void setFastConnection(boolean isFastConnection) {
    flags.set(Flag.INTERFACE_SPEED.ordinal(), isFastConnection);
  }

  public void setFlags(short s) {
    // The new BitSet starts empty, so bits absent from s end up cleared. For example, s = 5
    // (binary 101) sets bits 0 and 2, which are INTERFACE_TYPE and INTERFACE_SPEED.
    flags = new BitSet();
    int idx = 0;
    // treat the flags as 16 unsigned bits so that a set top bit still terminates
    int result = s & 0xFFFF;
    while (result != 0) {
      if (result % 2 != 0) {
        flags.set(idx);
      }
      idx++;
      result = result >> 1;
    }

  }

  public void setIsHalfDuplexConnection(boolean ishalfDuplex) {
    flags.set(Flag.INTERFACE_DUPLEX.ordinal(), ishalfDuplex);
  }

  public void setIsRS485Connection(boolean isRS485Connection) {
    flags.set(Flag.INTERFACE_TYPE.ordinal(), isRS485Connection);
  }

  public void setNumberOfChannels(Integer numberOfChannels) {
    this.numberOfChannels = numberOfChannels;
  }

  public void setOutputWithUnits(boolean hasUnits) {
    flags.set(Flag.SENSOR_OUTPUT.ordinal(), hasUnits);
  }

  public void setSensorPowerUpTime(Integer sensorPowerUpTime) {
    this.sensorPowerUpTime = sensorPowerUpTime;
  }

  public void setSensorSampleTime(Integer sensorSampleTime) {
    this.sensorSampleTime = sensorSampleTime;
  }

  public void setSensorSamplingPeriod(Integer sensorSamplingPeriod) {
    this.sensorSamplingPeriod = sensorSamplingPeriod;
  }

  public void setTwoPartTimestampOutput(boolean hasTwoPartTimeStamp) {
    flags.set(Flag.SENSOR_OUTPUT_TSTAMP.ordinal(), hasTwoPartTimeStamp);
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("---- Table ").append(getId()).append("----").append("\n");
    sb.append("Baud:          ").append(getBaud()).append("\n");
    sb.append("Channels:      ").append(getNumberOfChannels()).append("\n");
    sb.append("Power Up:      ").append(getSensorPowerUpTime()).append("\n");
    sb.append("Sample time:    ").append(getSensorSampleTime()).append("\n");
    sb.append("Samling period: ").append(getSensorSamplingPeriod()).append("\n");
    // Prints every scaling entry, not only the first numberOfChannels.
    for (float f : getChannelScalingFactor()) {
      sb.append("Scaling:        ").append(f).append("\n");
    }
    // getFlags returns a signed short, so a mask with bit 15 set prints negative.
    sb.append("Flags:          ").append(getFlags()).append("\n");
    return sb.toString();
  }

  @Override
  public JsonNode toJsonNode() {
    ObjectNode json = MAPPER.createObjectNode();
    // Version is left out; these keys are the ones set(Map) reads back.
    json.put("baud",baud);
    json.put("channels",numberOfChannels);
    json.put("poweruptime",sensorPowerUpTime);
    json.put("sampletime",sensorSampleTime);
    json.put("samplingperiod",sensorSamplingPeriod);
    // Widening the short keeps its sign, so bit 15 shows as a negative number.
    json.put("flags",(int) getFlags());
    ArrayNode jsonArray = json.putArray("scalingfactor");
    for(float element:channelScalingFactor){
      jsonArray.add(element);
    }
    return json;
  }

  @Override
  public JsonNode toJsonNodeV2() {
    ObjectNode json = MAPPER.createObjectNode();
    // Holds the same values as toJsonNode under different key names, plus version; set(Map) does
    // not read these keys.
    json.put("version",version);
    json.put("baudRate",baud);
    json.put("channels",numberOfChannels);
    json.put("settlingTime",sensorPowerUpTime);
    json.put("readTime",sensorSampleTime);
    json.put("period",sensorSamplingPeriod);
    json.put("flags",(int) getFlags());
    ArrayNode jsonArray = json.putArray("scalingFactor");
    // Every array entry is written, regardless of numberOfChannels.
    for(float element:channelScalingFactor){
      jsonArray.add(element);
    }
    return json;
  }
}
