/*
 * Holds one bath plateau: the start timestamp, taken at a detected point, and the statistics of
 * the bath samples around it.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.Statistics;

public class BathPlateau {
  private long start;
  private Statistics stats;

  public long getStart() {
    return start;
  }

  public Statistics getStats() {
    return stats;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public void setStats(Statistics stats) {
    this.stats = stats;
  }
}
