/*
 * Holds one job configuration: its id, bath and thermometer ids, submit and cancel timestamps and
 * an active flag. All of these are fixed at construction, since the class has no setters. Equality
 * and hash code depend only on the id.
 */
package com.jalrivio.ruskin.data.tcal;

import java.util.Objects;

public class MysqlJobRecord {
  private int id;
  private int bathId;
  private int thermometerId;
  private long timeSubmitted;
  private long timeCancelled;
  private boolean active;

  public MysqlJobRecord(int id, int bathId, int thermometerId, long timeSubmitted,
      long timeCancelled, boolean active) {
    this.id = id;
    this.bathId = bathId;
    this.thermometerId = thermometerId;
    this.timeSubmitted = timeSubmitted;
    this.timeCancelled = timeCancelled;
    this.active = active;
  }

  public int getId() {
    return id;
  }

  public int getBathId() {
    return bathId;
  }

  public int getThermometerId() {
    return thermometerId;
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
    MysqlJobRecord other = (MysqlJobRecord) obj;
    if (id == other.getId()) {
      return true;
    }
    return false;
  }
}
