package com.jalrivio.ruskin.factory.product.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;

import java.util.Arrays;
import java.util.stream.IntStream;

// Feature of the logger and the data the logger provides.
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

  public static final String PREFIX = "F";

  @JsonProperty("family")
  private String family = "";

  @JsonProperty("type")
  private String type = "";

  @JsonProperty("description")
  private String description = "";

  @JsonProperty("key")
  private String key = "";

  @JsonProperty("tag")
  private String tag = "";

  /**
   * Rates are whole numbers of hertz; a JSON null here leaves the field null, which getRates
   * handles but the other rate methods do not.
   */
  @JsonProperty("rates")
  private int[] rates = {2};                // supported sampling rates in hertz

  @JsonProperty("continuous")
  private boolean continuous = false;

  @JsonProperty("aggregate")
  private boolean aggregate = false;

  @JsonProperty("average")
  private boolean average = false;

  @JsonProperty("burst")
  private boolean burst = false;

  @JsonProperty("tide")
  private boolean tide = false;

  @JsonProperty("wave")
  private boolean wave = false;

  @JsonProperty("regime")
  private boolean regime = false;

  @JsonProperty("directional")
  private boolean directional = false;

  @JsonProperty("sensor")
  private String sensor = "";                // key for the Sensor type

  @JsonProperty("zeroing")
  private boolean bprZero = false;

  @JsonProperty("twist")
  private boolean twist = false;

  @JsonProperty("minperiod")
  private int minPeriod = 1000;                 // smallest allowed sampling period in milliseconds

  /**
   * Getter method.
   *
   * @return description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Getter method.
   *
   * @return Channel family that can support this feature.
   */
  public String getFamily() {
    return family;
  }

  /**
   * Calculates the fastest rate this logger supports for storage.
   */
  public double getFastestStorageRate() {
    // With no rates listed, the rate comes from minPeriod instead: 1000 / 250 ms gives 4.0 Hz.
    if (rates.length == 0) {
      return 1000.0 / minPeriod;
    }
    // Sorts the field in place, so the stored array and getRatesDescription come out in ascending
    // order afterwards.
    Arrays.sort(rates);
    return rates[rates.length - 1];
  }

  /**
   * Getter method.
   *
   * @return key.
   */
  public String getKey() {
    return key;
  }

  @JsonProperty("rates")
  public int[] getRates() {
    // Returns a copy so callers cannot reorder or change the stored rates.
    return rates == null ? new int[]{} : rates.clone();
  }

  public String getRatesDescription() {
    return Arrays.toString(rates);
  }

  public Sensor getSensor() {
    return Sensor.get(sensor);
  }

  /**
   * Converts the supported rates in hertz to rounded periods in milliseconds.
   */
  public int[] getSupportedPeriods() {
    // Rounds 1000 / rate to the nearest millisecond: 32 Hz gives (1000 + 16) / 32 = 31 ms, and 3
    // Hz gives 333 ms. A rate of 0 throws ArithmeticException.
    return IntStream.of(rates).boxed().mapToInt(i -> (1000 + (i >> 1)) / i).toArray();
  }

  /**
   * Converts logger rates to SubSecondPeriods.
   */
  public SubSecondPeriod[] getSupportedSubSeconPeriods() {
    return SubSecondPeriod.convert(getSupportedPeriods());
  }

  /**
   * Getter method.
   *
   * @return tag of the feature.
   */
  public String getTag() {
    return tag;
  }

  /**
   * Getter method.
   *
   * @return type of feature.
   */
  public String getType() {
    return type;
  }

  /**
   * Serialized as "minperiod", but the value comes from the rates, so it can differ from the
   * minPeriod that was loaded.
   */
  @JsonProperty("minperiod")
  public int getUserPeriodLimit() {
    // The fastest rate gives the smallest period, and that is the limit. minPeriod is used only
    // when no rates are listed.
    int[] periods = getSupportedPeriods();
    if (periods.length == 0) {
      return minPeriod;
    }

    Arrays.sort(periods);
    return periods[0];
  }

  @JsonProperty("aggregate")
  public boolean hasAggregateSampling() {
    return aggregate;
  }

  @JsonProperty("average")
  public boolean hasAveraging() {
    return average;
  }

  @JsonProperty("zeroing")
  public boolean hasBPRzero() {
    return bprZero;
  }

  @JsonProperty("burst")
  public boolean hasBursting() {
    return burst;
  }

  @JsonProperty("continuous")
  public boolean hasContinuous() {
    return continuous;
  }

  @JsonProperty("directional")
  public boolean hasDirectional() {
    return directional;
  }

  public boolean hasFast32() {
    // Compares for exactly 32 Hz; faster features return false.
    if (getFastestStorageRate() == 32.0f) {
      return true;
    }

    return false;
  }

  @JsonProperty("regime")
  public boolean hasRegime() {
    return regime;
  }

  @JsonProperty("tide")
  public boolean hasTide() {
    return tide;
  }

  @JsonProperty("twist")
  public boolean hasTwist() {
    return twist;
  }

  @JsonProperty("wave")
  public boolean hasWave() {
    return wave;
  }

}
