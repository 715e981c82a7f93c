/*
 * Maps each sampling feature string to the fastest sub-second period it allows, and groups the
 * features into fast, tide, wave and isGen4Supported sets.
 */
package com.jalrivio.ruskin.common.logger2;

public enum SamplingFeature
{
  /**
   * NONE is the fallback of get, so an unrecognised string is treated as having the ONE_HZ fastest
   * period.
   */
  NONE("none", SubSecondPeriod.ONE_HZ),
  NONE2("none (2Hz)", SubSecondPeriod.TWO_HZ),
  FAST4("|fast4", SubSecondPeriod.FOUR_HZ),
  FAST6("|fast6", SubSecondPeriod.SIX_HZ),
  FAST8("|fast8", SubSecondPeriod.EIGHT_HZ),
  FAST12("|fast12", SubSecondPeriod.TWELVE_HZ),
  FAST16("|fast16", SubSecondPeriod.SIXTEEN_HZ),
  FAST20("|fast20", SubSecondPeriod.TWENTY_HZ),
  FAST24("|fast24", SubSecondPeriod.TWENTYFOUR_HZ),
  FAST32("|fast32", SubSecondPeriod.THIRTYTWO_HZ),
  /**
   * Tide and wave features share the periods of the matching fast features but are left out of
   * isFast.
   */
  TIDE("|tide", SubSecondPeriod.SIX_HZ),
  TIDE16("|tide16", SubSecondPeriod.SIXTEEN_HZ),
  TIDE32("|tide32", SubSecondPeriod.THIRTYTWO_HZ),
  WAVE("|wave", SubSecondPeriod.SIX_HZ),
  WAVE16("|wave16", SubSecondPeriod.SIXTEEN_HZ),
  WAVE32("|wave32", SubSecondPeriod.THIRTYTWO_HZ);

  /**
   * Matching ignores case; no match, or null, gives NONE.
   */
  public static SamplingFeature get(String featureString)
  {
    for (SamplingFeature sampleFeature : SamplingFeature.values())
    {
      if (sampleFeature.getName().equalsIgnoreCase(featureString))
      {
        return sampleFeature;
      }
    }
    return SamplingFeature.NONE;
  }

  private final String name;

  private final SubSecondPeriod fastestPeriod;

  private SamplingFeature(String name, SubSecondPeriod fastestPeriod)
  {
    this.name = name;
    this.fastestPeriod = fastestPeriod;
  }

  public SubSecondPeriod getFastestPeriod()
  {
    return this.fastestPeriod;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isFast()
  {
    return this.equals(FAST4) || this.equals(FAST6) || this.equals(FAST8) || this.equals(FAST12) || this.equals(FAST16)
           || this.equals(FAST20) || this.equals(FAST24) || this.equals(FAST32);
  }

  public boolean isGen4Supported()
  {
    // Holds only NONE2, FAST16, FAST32, TIDE16 and WAVE16; FAST32 is included but TIDE32 and
    // WAVE32 are not.
    return this.equals(NONE2) || this.equals(FAST16) || this.equals(FAST32) || this.equals(TIDE16)
           || this.equals(WAVE16);
  }

  /**
   * Only NONE counts as slow; NONE2 is neither slow nor fast.
   */
  public boolean isSlow()
  {
    return this.equals(NONE);
  }

  public boolean isTide()
  {
    return this.equals(TIDE) || this.equals(TIDE16) || this.equals(TIDE32);
  }

  public boolean isWave()
  {
    return this.equals(WAVE) || this.equals(WAVE16) || this.equals(WAVE32);
  }
}
