/*
 * Holds the outcome of a conductivity check run in warm and in cold water. Each bath has its own
 * Results record, filled through the outer class's setters and read back either through its
 * getters or through the Results objects, which are handed out by reference. A bath passes when
 * its outlier count is zero. The average, the largest out-of-range value and the executed flag are
 * stored but play no part in that verdict.
 */
package com.jalrivio.ruskin.data.pcal;

public class ConductivityTest {
  /**
   * Nothing in this class compares a reading with this value; it is only returned by getThreshold.
   */
  private static final double THRESHOLD = 0.00004;

  public static double getThreshold() {
    return THRESHOLD;
  }

  /**
   * Result record for one bath. A fresh record reads as not executed, with a zero average and zero
   * outliers, and so it already counts as passing.
   */
  public static class Results {
    private double average;
    private boolean executed;
    private int numberOfOutliers;
    private double maximimOutOfRangeValue;

    public Results() {
      executed = false;
      average = 0.0;
      numberOfOutliers = 0;
      maximimOutOfRangeValue = 0.0;
    }

    public double getAverage() {
      return average;
    }

    public double getMaximimOutOfRangeValue() {
      return maximimOutOfRangeValue;
    }

    public int getNumberOfOutliers() {
      return numberOfOutliers;
    }

    /**
     * Pass depends only on the outlier count, so a record that was never executed still passes;
     * check wasTestExecuted separately when that distinction matters.
     */
    public boolean passed() {
      if (numberOfOutliers == 0) {
        return true;
      } else {
        return false;
      }
    }

    public void setAverage(double average) {
      this.average = average;
    }

    public void setExecuted(boolean executed) {
      this.executed = executed;
    }

    public void setMaximimOutOfRangeValue(double maximimOutOfRangeValue) {
      this.maximimOutOfRangeValue = maximimOutOfRangeValue;
    }

    public void setNumberOfOutliers(int numberOfOutliers) {
      this.numberOfOutliers = numberOfOutliers;
    }

    public boolean wasTestExecuted() {
      return executed;
    }
  }

  /**
   * Set once by the constructor; no method here changes it afterwards.
   */
  private boolean hasConductivity = false;
  /**
   * Both records are created with the test and never replaced. References returned by
   * getWarmWaterResults and getColdWaterResults therefore stay live and show the effect of later
   * setter calls.
   */
  private final Results warmWaterResults = new Results();
  private final Results coldWaterResults = new Results();

  public ConductivityTest(boolean hasConductivity) {
    this.hasConductivity = hasConductivity;
  }

  public boolean coldTestPassed() {
    return coldWaterResults.passed();
  }

  public double getColdAverage() {
    return coldWaterResults.getAverage();
  }

  public double getColdMaxOOR() {
    return coldWaterResults.getMaximimOutOfRangeValue();
  }

  public int getColdOutliers() {
    return coldWaterResults.getNumberOfOutliers();
  }

  public Results getColdWaterResults() {
    return coldWaterResults;
  }

  public double getWarmAverage() {
    return warmWaterResults.getAverage();
  }

  public double getWarmMaxOOR() {
    return warmWaterResults.getMaximimOutOfRangeValue();
  }

  public int getWarmOutliers() {
    return warmWaterResults.getNumberOfOutliers();
  }

  public Results getWarmWaterResults() {
    return warmWaterResults;
  }

  public boolean hasConductivity() {
    return hasConductivity;
  }

  /**
   * The cold and warm setters write straight through to the matching Results record without
   * checking the values.
   */
  public void setColdAverage(double average) {
    coldWaterResults.setAverage(average);
  }

  public void setColdMaxOOR(double maximumOutOfRangeValue) {
    coldWaterResults.setMaximimOutOfRangeValue(maximumOutOfRangeValue);
  }

  public void setColdOutliers(int outliers) {
    coldWaterResults.setNumberOfOutliers(outliers);
  }

  public void setWarmAverage(double average) {
    warmWaterResults.setAverage(average);
  }

  public void setWarmMaxOOR(double maximumOutOfRangeValue) {
    warmWaterResults.setMaximimOutOfRangeValue(maximumOutOfRangeValue);
  }

  public void setWarmOutliers(int outliers) {
    warmWaterResults.setNumberOfOutliers(outliers);
  }

  public boolean warmTestPassed() {
    return warmWaterResults.passed();
  }
}
