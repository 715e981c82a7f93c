/*
 * Supplies fixed limits to the shared serial configuration table: at most five channels and a
 * table size of 42.
 */
package com.jalrivio.ruskin.data.solo3.factory.configurationtable;

import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;

public class SL3SerialConfigurationTable extends SerialSLConfigurationTable {

  @Override
  public int getMaxChannelCount() {
    return 5;
  }

  @Override
  protected int getTableSize() {
    return 42;
  }
}
