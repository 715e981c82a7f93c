/*
 * Reads and writes per-dataset chart view settings as string entries in the chart view DAO, some
 * keyed by name alone and some by name plus a channel or marker index. Getters turn stored strings
 * back into numbers, booleans, enums or ranges, using defaults for empty values or values outside
 * a minimum. Setters store each value with upsert and its string form. The constructor validates
 * the DAO before any read or write. Each time-axis or channel range is stored as two separate
 * entries, start and end.
 */
package com.jalrivio.ruskin.ui.core;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.IChartViewDao;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;

import java.util.List;
import java.util.Map;

import org.jfree.data.Range;

/**
 * Stores chart view settings of a dataset, such as the time axis range, channel visibility and statistics options, in
 * the rsk file through the chart view DAO.
 */
public class ChartViewService {

  /**
   * Each key names one stored setting; the channel range, channel visibility and marker visibility
   * keys are combined with an index when read or written.
   */
  private static final String CHANNEL_AXIS_RANGE_LOWER = "channel.axis.range.lower";
  private static final String CHANNEL_AXIS_RANGE_UPPER = "channel.axis.range.upper";
  private static final String CHANNEL_VISIBILITY_KEY = "channel.visibility";
  private static final String DOMAIN_CHANNEL = "domain.channel";
  private static final String LINE_RENDERER = "line.renderer";
  private static final String MARKER_VISIBILITY = "marker.visibility";
  private static final String RECENT_ANNOTATION_ID = "recent.annotation.id";
  private static final String RECENT_ANNOTATION_TYPE = "recent.annotation.type";
  private static final String RECENT_ANNOTATION_IS_IN_FOCUS = "recent.annotation.focus";
  private static final String SAMPLE_POSITION = "sample.position";
  private static final String STATISTICS_ENABLED = "statistics.enabled";
  private static final String STATISTICS_SAMPLES = "statistics.samples";
  private static final String STATISTICS_TIME_RANGE = "statistics.time.range";
  private static final String TIME_AXIS_RANGE_START = "time.axis.range.start";
  private static final String TIME_AXIS_RANGE_END = "time.axis.range.end";

  // the key of each schedule visibility entry starts with "schedule.visibility."
  static final String SCHEDULE_VISIBILITY_KEY_PREFIX = "schedule.visibility.";

  /**
   * Set once by the constructor; every read and write goes through it.
   */
  private IChartViewDao dao;

  public ChartViewService(final IChartViewDao chartViewDao) {
    dao = chartViewDao;
    dao.validate();
  }

  /**
   * Parses the lower and upper strings stored for this channel index and returns null if either
   * fails to parse as a double, so no partial range is returned. Unlike getTimeAxisRange, reversed
   * bounds are not swapped.
   */
  public ComparableDateRange getChannelRange(int channelIndex) {

    try {
      double start = Double.valueOf(dao.getValue(CHANNEL_AXIS_RANGE_LOWER, channelIndex)).doubleValue();
      double end = Double.valueOf(dao.getValue(CHANNEL_AXIS_RANGE_UPPER, channelIndex)).doubleValue();
      return new ComparableDateRange(start, end);

    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Builds a new service on each call, so the DAO is validated again each time.
   */
  public static ChartViewService getService(final IDataset dataset) {
    // if dataset is null then throw null
    return new ChartViewService(dataset.getRskFile().getDaoManager().getChartViewDao());
  }

  /**
   * Clamped to at least 1, so a stored 0 or negative position reads back as 1.
   */
  public long getCursorPosition() {
    return Math.max(1, dao.getLongValue(SAMPLE_POSITION));
  }

  /**
   * A stored -1 is read as channel 0.
   */
  public int getDomainChannel() {
    int channel = dao.getIntValue(DOMAIN_CHANNEL);
    return channel == -1 ? 0 : channel;
  }

  /**
   * An empty value means visible for every severity except the one with ordinal 4, where
   * parseBoolean("") gives false. Any stored text other than "true" (ignoring case) gives false.
   */
  public boolean getMarkerVisible(MarkerSeverity severity) {
    String visible = dao.getValue(MARKER_VISIBILITY, severity.ordinal());

    if (visible.isEmpty() && severity.ordinal() != 4) {
      return true;
    }

    return Boolean.parseBoolean(visible);
  }

  /**
   * Returns a list of channels which are not visible
   *
   * @return List of integers, 0 indexed
   */
  public List<Integer> getNonVisibleChannels() {
    // Only channels stored with the exact text "false" are returned; channels with no entry count
    // as visible.
    return dao.getChannelIndices(CHANNEL_VISIBILITY_KEY, Boolean.FALSE.toString());
  }

  /**
   * Returns whatever the DAO finds for keys starting with the prefix, as written by
   * setScheduleVisibility.
   */
  public Map<String, String> getScheduleVisibilty() {
    return dao.getScheduleLabels(SCHEDULE_VISIBILITY_KEY_PREFIX);
  }

  public int getRecentAnnotation() {
    return dao.getIntValue(RECENT_ANNOTATION_ID);
  }

  public boolean getRecentAnnotationIsInFocus() {
    String value = dao.getValue(RECENT_ANNOTATION_IS_IN_FOCUS);
    // Empty or any text other than "true" gives false.
    return value.isEmpty() ? false : Boolean.parseBoolean(value);
  }

  public AnnotationType getRecentAnnotationType() {
    String type = dao.getValue(RECENT_ANNOTATION_TYPE);
    // The stored type is upper-cased before lookup; an empty value gives null.
    return type.isEmpty() ? null : AnnotationType.lookup(type.toUpperCase());
  }

  public int getRenderType() {
    return dao.getIntValue(LINE_RENDERER);
  }

  public boolean getStatisticsEnabled() {
    String value = dao.getValue(STATISTICS_ENABLED);
    return value.isEmpty() ? false : Boolean.parseBoolean(value);
  }

  public int getStatisticsSamples() {
    return dao.getIntValue(STATISTICS_SAMPLES);
  }

  public long getStatisticsTimeRange() {
    // Clamped to at least 1000, e.g. a stored 250 reads back as 1000.
    return Math.max(1000, dao.getLongValue(STATISTICS_TIME_RANGE));
  }

  public ComparableDateRange getTimeAxisRange() {
    try {
      double start = Double.valueOf(dao.getValue(TIME_AXIS_RANGE_START)).doubleValue();
      double end = Double.valueOf(dao.getValue(TIME_AXIS_RANGE_END)).doubleValue();

      // Check ordering in DB has not changed
      if (start > end) {
        double temp = start;
        start = end;
        end = temp;
      }

      return new ComparableDateRange(start, end);

    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public void setChannelRange(int channelIndex, double lowerRange, double upperRange) {
    // Lower and upper are two separate upserts under the same channel index.
    dao.upsert(CHANNEL_AXIS_RANGE_LOWER, channelIndex, Double.toString(lowerRange));
    dao.upsert(CHANNEL_AXIS_RANGE_UPPER, channelIndex, Double.toString(upperRange));
  }

  /**
   * Set whether a channel is visible or not
   *
   * @param channel
   *          A channel specified by channel index, 0 indexed
   * @param isVisible
   *          Is the channel visible?
   */
  public void setChannelVisible(int channel, boolean isVisible) {
    dao.upsert(CHANNEL_VISIBILITY_KEY, channel, Boolean.toString(isVisible));
  }

  public void setScheduleVisibility(Map<String, Boolean> schedules) {
    // Each schedule is stored under the prefix plus its label as "true" or "false"; schedules
    // absent from the map keep their stored entries.
    for (Map.Entry<String, Boolean> entry : schedules.entrySet()) {
      dao.upsert(getVisibleScheduleKey(entry.getKey()), entry.getValue().toString());
    }
  }

  public void setCursorPosition(long value) {
    dao.upsert(SAMPLE_POSITION, Long.toString(value));
  }

  public void setDomainChannel(int value) {
    dao.upsert(DOMAIN_CHANNEL, Integer.toString(value));
  }

  public void setMarkerVisible(MarkerSeverity severity, boolean turnOn) {
    dao.upsert(MARKER_VISIBILITY, severity.ordinal(), Boolean.toString(turnOn));
  }

  public void setRecentAnnotation(String type, int index) {
    // Stores the id, the type and a focus flag of "true" together; setRecentAnnotationFalse clears
    // only the focus flag and leaves the id and type stored.
    dao.upsert(RECENT_ANNOTATION_ID, Integer.toString(index));
    dao.upsert(RECENT_ANNOTATION_TYPE, type);
    dao.upsert(RECENT_ANNOTATION_IS_IN_FOCUS, "true");
  }

  public void setRecentAnnotationFalse() {
    dao.upsert(RECENT_ANNOTATION_IS_IN_FOCUS, "false");
  }

  public void setRenderType(int renderType) {
    dao.upsert(LINE_RENDERER, Integer.toString(renderType));
  }

  public void setStatisticsEnabled(boolean enabled) {
    dao.upsert(STATISTICS_ENABLED, Boolean.toString(enabled));
  }

  public void setStatisticsSamples(int value) {
    dao.upsert(STATISTICS_SAMPLES, Integer.toString(value));
  }

  public void setStatisticsTimeRange(long timeRange) {
    dao.upsert(STATISTICS_TIME_RANGE, Long.toString(timeRange));
  }

  public void setTimeAxisRange(Range viewableTimeRange) {
    // Stores the JFreeChart range bounds as doubles through the private overload.
    setTimeAxisRange(viewableTimeRange.getLowerBound(), viewableTimeRange.getUpperBound());
  }

  public void resetView() {
    dao.resetView();
  }

  // helper methods
  private String getVisibleScheduleKey(String label) {
    return SCHEDULE_VISIBILITY_KEY_PREFIX + label;
  }

  /**
   * Writes the lower bound under the start key and the upper bound under the end key;
   * getTimeAxisRange swaps them on read if they are reversed.
   */
  private void setTimeAxisRange(double lowerSampleIndex, double upperSampleIndex) {
    dao.upsert(TIME_AXIS_RANGE_START, Double.toString(lowerSampleIndex));
    dao.upsert(TIME_AXIS_RANGE_END, Double.toString(upperSampleIndex));
  }
}
