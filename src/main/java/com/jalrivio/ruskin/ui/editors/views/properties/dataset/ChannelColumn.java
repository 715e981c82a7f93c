package com.jalrivio.ruskin.ui.editors.views.properties.dataset;

/**
 * sensible order for channel columns and appropriate text and widths for these columns
 */
public enum ChannelColumn
{
  NUMBER("#", Integer.valueOf(25)),
  CHANNEL("Parameter", Integer.valueOf(200)),
  SENSOR("Sensor", Integer.valueOf(130)),
  RANGING("Ranging", Integer.valueOf(70));

  public static String[] getAllLabels()
  {
    String[] labels = new String[ChannelColumn.values().length];
    for (int i = 0; i < ChannelColumn.values().length; i++)
    {
      labels[i] = ChannelColumn.values()[i].getLabel();
    }
    return labels;
  }

  private String label;

  private Integer width;

  private ChannelColumn(String label, Integer width)
  {
    this.label = label;
    this.width = width;
  }

  /**
   * Returns the position plus one because column 0 of the table is blank; for example NUMBER is 1
   * and RANGING is 4. The -1 is never reached for a constant of this enum.
   */
  public int getIndex()
  {
    for (int i = 0; i < ChannelColumn.values().length; i++)
    {
      if (this.equals(ChannelColumn.values()[i]))
      {
        return i + 1; // NOTE: the first column is blank, so number column should be second
      }
    }
    return -1;
  }

  public String getLabel()
  {
    return label;
  }

  public Integer getWidth()
  {
    return width;
  }

  @Override
  public String toString()
  {
    return getLabel();
  }
}
