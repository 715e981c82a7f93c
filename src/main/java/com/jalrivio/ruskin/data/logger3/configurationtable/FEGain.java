/*
 * Holds one row of a front-end gain table: a control byte, a nominal gain, and down and up
 * thresholds kept as percentages. A row gets its values from per-index defaults, from a parsed map
 * (set) or from a 13-byte little-endian record (setBytes). It is written back out as that record
 * (getBytes) or as JSON. Thresholds are converted between percent and raw A/D counts using the
 * zero and full-scale values, so set those before getBytes or setBytes when the channel's span
 * differs from the default.
 */
package com.jalrivio.ruskin.data.logger3.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.math3.util.Precision;

public class FEGain {

  private static final String NEWLINE = "\n";

  /**
   * Record layout is 1 control byte, then a 4-byte float gain, then two 4-byte int thresholds, for
   * 13 bytes.
   */
  private static final int TABLE_SIZE = 13;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * The default arrays are indexed by tableIndex and hold four entries, so only indexes 0 to 3
   * have defaults.
   */
  private final byte[] defaultControlBits = {0, 1, 2, 3};

  private final float[] defaultNominalGainValue = {1.0F, 10.0F, 100.0F, 1000.0F};

  private final double[] defaultThresholdDown = {95.0, 95.0, 95.0, 95.0};

  private final double[] defaultThresholdUp = {9.0, 9.0, 9.0, 9.0};

  private final int tableIndex;

  private byte controlBits;

  private float nominalGainValue;

  private double thresholdDown;

  private double thresholdUp;

  /**
   * The default zero is 2^23 = 8388608 and full scale is 2^24 = 16777216, a span of 8388608
   * counts.
   */
  private int a2dZeroValue = (int) Math.pow(2, 23);

  private int a2dFullScaleValue = (int) Math.pow(2, 24);

  public FEGain(int tableIndex) {

    this.tableIndex = tableIndex;
    fillDefault();
  }

  public FEGain(int tableIndex, int a2dZeroValue, int a2dFullScaleValue) {
    // Defaults are filled first through the one-argument constructor, then the A/D span is
    // overridden.
    this(tableIndex);

    this.a2dZeroValue = a2dZeroValue;
    this.a2dFullScaleValue = a2dFullScaleValue;
  }

  /**
   * Skips fillDefault, so tableIndex is not checked against the default arrays here, and the A/D
   * span keeps its field defaults.
   */
  public FEGain(int tableIndex, byte control, float gain, double threshDown, double threshUp) {

    this.tableIndex = tableIndex;
    this.controlBits = control;
    this.nominalGainValue = gain;
    this.thresholdDown = threshDown;
    this.thresholdUp = threshUp;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    // If the object is compared with itself then return true
    if (obj == this) {
      return true;
    }

    FEGain compare = (FEGain) obj;

    // Equality compares every field that hashCode uses.
    if (this.tableIndex == compare.tableIndex && this.controlBits == compare.controlBits
        && Float.compare(this.nominalGainValue, compare.nominalGainValue) == 0
        && Double.compare(this.thresholdDown, compare.thresholdDown) == 0
        && Double.compare(this.thresholdUp, compare.thresholdUp) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  private void fillDefault() {

    this.controlBits = defaultControlBits[tableIndex];
    this.nominalGainValue = defaultNominalGainValue[tableIndex];
    this.thresholdDown = defaultThresholdDown[tableIndex];
    this.thresholdUp = defaultThresholdUp[tableIndex];
  }

  public byte[] getBytes() {

    ByteBuffer buffer = ByteBuffer.allocate(TABLE_SIZE);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    buffer.put(controlBits);
    buffer.putFloat(nominalGainValue);

    // Maps percent to counts within the span. With the defaults, 95 gives 8388608 + 0.95 * 8388608
    // = 16357785.6, and the int cast truncates it to 16357785.
    buffer.putInt((int) (a2dZeroValue + (thresholdDown / 100) * (a2dFullScaleValue - a2dZeroValue)));
    buffer.putInt((int) (a2dZeroValue + (thresholdUp / 100) * (a2dFullScaleValue - a2dZeroValue)));

    // array() returns the whole backing array whatever the position, so all 13 bytes come back.
    buffer.rewind();

    return buffer.array();
  }

  public byte getControlBits() {
    return controlBits;
  }

  public float getNominalGainValue() {
    return nominalGainValue;
  }

  public double getThresholdDown() {
    return thresholdDown;
  }

  public double getThresholdUp() {
    return thresholdUp;
  }

  @Override
  public int hashCode() {

    return Objects.hash(this.tableIndex, this.controlBits, this.nominalGainValue,
        this.thresholdDown, this.thresholdUp);
  }

  /**
   * The row is taken from the "gain" list at tableIndex. Any missing key falls back to that
   * index's default, and every present value must be a Number.
   */
  public void set(Map<String, Object> map) {

    @SuppressWarnings("unchecked")
    List<Object> feGain = (List<Object>) map.get("gain");
    @SuppressWarnings("unchecked")
    Map<String, Object> feGainMap = (Map<String, Object>) feGain.get(tableIndex);

    // Defaults are Byte/Float, so read through Number
    this.setControlBits(((Number) feGainMap
        .getOrDefault("control", defaultControlBits[tableIndex])).byteValue());
    this.setNominalGainValue(
        ((Number) feGainMap.getOrDefault("gain", defaultNominalGainValue[tableIndex]))
            .floatValue());
    // Thresholds may be parsed as Integer or Double, so read through Number as well.
    this.setThresholdDown(((Number) feGainMap
        .getOrDefault("thresholddown", defaultThresholdDown[tableIndex])).doubleValue());
    this.setThresholdUp(((Number) feGainMap
        .getOrDefault("thresholdup", defaultThresholdUp[tableIndex])).doubleValue());
  }

  public void setA2DFullScaleValue(int a2dChannelFSValue) {
    this.a2dFullScaleValue = a2dChannelFSValue;
  }

  public void setA2DZeroValue(int a2dChannelZeroValue) {
    this.a2dZeroValue = a2dChannelZeroValue;
  }

  public void setBytes(byte[] input) {

    ByteBuffer buffer = ByteBuffer.wrap(input);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    setControlBits(buffer.get());
    setNominalGainValue(buffer.getFloat());
    // Inverts getBytes and rounds to one decimal. 16357785 gives (7969177 * 100) / 8388608 =
    // 94.99998..., which rounds back to 95.0, absorbing the truncation from encoding. The unary
    // plus has no effect on the value.
    setThresholdDown(Precision.round(
        +(buffer.getInt() - a2dZeroValue) * 100d / (a2dFullScaleValue - a2dZeroValue), 1));
    setThresholdUp(Precision.round(
        +(buffer.getInt() - a2dZeroValue) * 100d / (a2dFullScaleValue - a2dZeroValue), 1));
  }

  public void setControlBits(byte controlBits) {
    this.controlBits = controlBits;
  }

  public void setNominalGainValue(float nominalGainValue) {
    this.nominalGainValue = nominalGainValue;
  }

  public void setThresholdDown(double thresholdDown) {
    this.thresholdDown = thresholdDown;
  }

  public void setThresholdUp(double thresholdUp) {
    this.thresholdUp = thresholdUp;
  }

  public JsonNode toJsonNode() {

    ObjectNode node = MAPPER.createObjectNode();
    // These lowercase threshold keys are the ones set reads, so this output can be fed back
    // through set.
    node.put("control", controlBits);
    node.put("gain", nominalGainValue);
    node.put("thresholddown", thresholdDown);
    node.put("thresholdup", thresholdUp);
    return node;
  }

  /**
   * Differs from toJsonNode only in the camelCase threshold keys, which set does not look up.
   */
  public JsonNode toJsonNodeV2() {

    ObjectNode node = MAPPER.createObjectNode();
    node.put("control", controlBits);
    node.put("gain", nominalGainValue);
    node.put("thresholdDown", thresholdDown);
    node.put("thresholdUp", thresholdUp);
    return node;
  }

  @Override
  public String toString() {

    StringBuilder builder = new StringBuilder();

    // The A/D zero and full-scale values are left out here, as they are in equals and hashCode.
    builder.append("Table Index          ").append(tableIndex).append(NEWLINE);
    builder.append("Control bits         ").append(controlBits).append(NEWLINE);
    builder.append("Nominal gain value   ").append(nominalGainValue).append(NEWLINE);
    builder.append("Threshold down       ").append(thresholdDown).append(NEWLINE);
    builder.append("Threshold up         ").append(thresholdUp).append(NEWLINE);

    return builder.toString();
  }
}
