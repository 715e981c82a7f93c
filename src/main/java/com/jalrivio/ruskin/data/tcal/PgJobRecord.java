/*
 * Holds one submitted job that refers to a MysqlJobRecord configuration. Bath, thermometer and
 * configuration ids are read through that reference, while the id, times and active flag belong to
 * this record and can be changed. Equality and hash code depend only on this record's id.
 */
package com.jalrivio.ruskin.data.tcal;

import java.util.Objects;

public class PgJobRecord {
  private int id;
  private MysqlJobRecord jobConfiguration;
  private long timeSubmitted;
  private long timeCancelled;
  private boolean active;

  public PgJobRecord(int id, MysqlJobRecord jobConfiguration, long timeSubmitted,
      long timeCancelled, boolean active) {
    this.id = id;
    this.jobConfiguration = jobConfiguration;
    this.timeSubmitted = timeSubmitted;
    this.timeCancelled = timeCancelled;
    this.active = active;
  }

  /**
   * A shallow copy: the new record shares the same configuration object rather than a duplicate of
   * it.
   */
  public PgJobRecord(PgJobRecord record) {
    this.id = record.id;
    this.jobConfiguration = record.jobConfiguration;
    this.timeSubmitted = record.timeSubmitted;
    this.timeCancelled = record.timeCancelled;
    this.active = record.active;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    if (super.equals(obj)) {
      return true;
    }
    PgJobRecord other = (PgJobRecord) obj;
    if (id == other.getId()) {
      return true;
    }
    return false;
  }

  public int getId() {
    return id;
  }

  /**
   * Throws NullPointerException if the record was built with a null configuration; the two getters
   * below behave the same way.
   */
  public int getBathId() {
    return jobConfiguration.getBathId();
  }

  public int getJobConfigurationId() {
    return jobConfiguration.getId();
  }

  public int getThermometerId() {
    return jobConfiguration.getThermometerId();
  }

  public long getTimeSubmitted() {
    return timeSubmitted;
  }

  public long getTimeCancelled() {
    return timeCancelled;
  }

  public boolean isActive() {
    return active;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  public void setActive() {
    active = true;
  }

  /**
   * Changing the id changes equals and hashCode, so do not re-key a record while it sits in a
   * hash-based collection.
   */
  public void setId(int id) {
    this.id = id;
  }

  public void setInActive() {
    active = false;
  }

  /**
   * Sets the value that getTimeSubmitted returns; there is no separate start-time field.
   */
  public void setStartTime(long time) {
    this.timeSubmitted = time;
  }
}
