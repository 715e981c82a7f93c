/*
 * Keeps a gain table's two thresholds in two linked forms, a percentage and an A/D count between a
 * minimum and maximum limit. Limits arrive as fractions and are scaled by 2^30 into counts. Each
 * threshold setter derives the other form from the current limits, and changing a limit re-derives
 * both counts from the stored percentages. Which limit count is larger sets the slope, deciding
 * whether counts fall or rise from the minimum as the percentage grows.
 */
package com.jalrivio.ruskin.common.logger2;

public class L2FEGainTable implements Cloneable
{
  private int decreaseGainThresholdValue;
  private float decreaseGainThresholdPercent = 100;
  private int increaseGainThresholdValue;
  private float increaseGainThresholdPercent = 0;

  private float nominalGain = 1.0f;
  private int control = 0;

  /**
   * With these defaults the minimum count exceeds the maximum count, so a new table starts with a
   * negative slope.
   */
  private float min = .732678f;
  private float max = .192567f;
  private int maxA2Dvalue;
  private int minA2Dvalue;

  public L2FEGainTable(float gain)
  {
    nominalGain = gain;
    maxA2Dvalue = (int)(max*Math.pow(2, 30));
    minA2Dvalue = (int)(min*Math.pow(2, 30));
    // Subtracting from the minimum matches the negative-slope branch of the setters for the
    // default limits: 0 percent lands on the minimum count and 100 percent near the maximum. The
    // product is a float, so it is rounded to float precision before the int cast.
    increaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (increaseGainThresholdPercent /100f)));
    decreaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (decreaseGainThresholdPercent /100f)));
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Every field is primitive, so the shallow copy shares nothing with the original.
    return super.clone();
  }

  public int computeRange()
  {
    // Gives the non-negative distance between the limit counts, whichever is larger, and zero when
    // they are equal.
    return isNegativeSlope() ? minA2Dvalue - maxA2Dvalue : maxA2Dvalue - minA2Dvalue;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }

    if(obj == null)
    {
      return false;
    }

    if(!(obj instanceof L2FEGainTable))
    {
      return false;
    }

    L2FEGainTable other = (L2FEGainTable)obj;

    if(control != other.control)
    {
      return false;
    }

    if((decreaseGainThresholdPercent == other.decreaseGainThresholdPercent)
    && (decreaseGainThresholdValue == other.decreaseGainThresholdValue)
    && (increaseGainThresholdPercent == other.increaseGainThresholdPercent)
    && (increaseGainThresholdValue == other.increaseGainThresholdValue)
    && (max == other.max)
    && (maxA2Dvalue == other.maxA2Dvalue)
    && (min == other.min)
    && (minA2Dvalue == other.minA2Dvalue)
    && (nominalGain == other.nominalGain))
    {
      return true;
    }
    return false;
  }

  public int getControlByte()
  {
    return control;
  }

  public float getDecreaseGainThresholdPercent()
  {
    return decreaseGainThresholdPercent;
  }

  public int getDecreaseGainThresholdValue()
  {
    return decreaseGainThresholdValue;
  }

  public float getIncreaseGainThresholdPercent()
  {
    return increaseGainThresholdPercent;
  }

  public int getIncreaseGainThresholdValue()
  {
    return increaseGainThresholdValue;
  }

  public float getNominalGain()
  {
    return nominalGain;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime*result + control;
    // Each float term is added in float and truncated to int, dropping fractions; equal tables
    // still hash alike because every field used here is also compared in equals.
    result = (int)(prime*result + decreaseGainThresholdPercent);
    result = prime*result + decreaseGainThresholdValue;
    result = (int)(prime*result + increaseGainThresholdPercent);
    result = prime*result + increaseGainThresholdValue;
    result = (int)(prime*result + max);
    result = prime*result + maxA2Dvalue;
    result = (int)(prime*result + min);
    result = prime*result + minA2Dvalue;
    result = (int)(prime*result + nominalGain);
    return result;
  }

  public boolean isNegativeSlope()
  {
    // Equal limit counts give a positive slope.
    if(minA2Dvalue > maxA2Dvalue)
    {
      return true;
    }
    return false;
  }

  /**
   * The control byte is only stored and compared in equals; it has no effect on thresholds.
   */
  public void setControlByte(int control)
  {
    this.control = control;
  }

  public void setDecreaseGainThresholdPercent(float gainThresholdPercent)
  {
    decreaseGainThresholdPercent = gainThresholdPercent;
    // Counts fall from the minimum for a negative slope and rise for a positive one: with minimum
    // 5000 and range 1000, 25 percent gives 4750 or 5250.
    if(isNegativeSlope())
    {
      decreaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
    else
    {
      decreaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
  }

  public void setDecreaseGainThresholdValue(int gainThresholdValue)
  {
    decreaseGainThresholdValue = gainThresholdValue;
    if(isNegativeSlope())
    {
      // Inverts the percent mapping and rounds to two decimals: with minimum 5000, range 1000 and
      // count 4750, 100*-(4750-5000)/1000 gives 25.00. A zero range with a count equal to the
      // minimum divides 0 by 0, and Math.round turns the resulting NaN into 0.
      decreaseGainThresholdPercent = (float)(Math.round((100.0*-(decreaseGainThresholdValue-minA2Dvalue)/computeRange())*100.0)/100.0);
    }
    else
    {
      decreaseGainThresholdPercent = (float)(Math.round((100.0*(decreaseGainThresholdValue-minA2Dvalue)/computeRange())*100.0)/100.0);
    }
  }

  public void setIncreaseGainThresholdPercent(float gainThresholdPercent)
  {
    increaseGainThresholdPercent = gainThresholdPercent;
    if(isNegativeSlope())
    {
      increaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (increaseGainThresholdPercent / 100f)));
    }
    else
    {
      increaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (increaseGainThresholdPercent / 100f)));
    }
  }

  public void setIncreaseGainThresholdValue(int gainThresholdValue)
  {
    increaseGainThresholdValue = gainThresholdValue;
    if(isNegativeSlope())
    {
      increaseGainThresholdPercent = (float)(Math.round((100.0*-(increaseGainThresholdValue-minA2Dvalue)/computeRange())*100.0)/100.0);
    }
    else
    {
      increaseGainThresholdPercent = (float)(Math.round((100.0*(increaseGainThresholdValue-minA2Dvalue)/computeRange())*100.0)/100.0);
    }
  }

  public void setMaximumValue(float value)
  {
    max = value;
    maxA2Dvalue = (int)(max * Math.pow(2,30));
    // Both counts are rebuilt from the unchanged percentages, so each threshold keeps its relative
    // place between the new limits.
    if(isNegativeSlope())
    {
      increaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (increaseGainThresholdPercent / 100f)));
      decreaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
    else
    {
      increaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (increaseGainThresholdPercent / 100f)));
      decreaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
  }

  public void setMinimumValue(float value)
  {
    min = value;
    // Since every threshold count is measured from minA2Dvalue, moving the minimum shifts both
    // counts as well as rescaling them.
    minA2Dvalue = (int)(min * Math.pow(2,30));
    if(isNegativeSlope())
    {
      increaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (increaseGainThresholdPercent / 100f)));
      decreaseGainThresholdValue = (int)(minA2Dvalue - (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
    else
    {
      increaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (increaseGainThresholdPercent / 100f)));
      decreaseGainThresholdValue = (int)(minA2Dvalue + (computeRange() * (decreaseGainThresholdPercent / 100f)));
    }
  }

  public void setNominalGain(float gain)
  {
    nominalGain = gain;
  }
}
