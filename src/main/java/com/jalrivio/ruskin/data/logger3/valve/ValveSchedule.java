/*
 * Holds a valve's timing configuration in milliseconds: an enabled flag, a uniform or segmented
 * type, a movement duration, one uniform segment, and four numbered segments each with a delay and
 * an interval. Setters store values with at most basic argument checks. The range rules for
 * duration, interval and delay are applied later by isSegmentedScheduleValid, which records the
 * first violation for callers to read through getErrorMessage and getErrorLevel. getSegment,
 * getSegmentInterval and setSegmentDetails reject indexes above count, so setCount must come
 * before work on higher segments. update and the copy constructor copy values into this instance's
 * own segment objects.
 */
package com.jalrivio.ruskin.data.logger3.valve;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValveSchedule {

    /**
     * setType accepts only these names, and isSegmented and isUniform compare the stored type
     * against them.
     */
    private static final String             TYPE_UNIFORM                                    = "uniform";                                                                  //$NON-NLS-1$
    private static final String             TYPE_SEGMENTED                                  = "segmented";                                                                //$NON-NLS-1$
    private static final List<String>       TYPES                                           = List.of(ValveSchedule.TYPE_UNIFORM, ValveSchedule.TYPE_SEGMENTED);
    private static final String             MSG_ERROR_DURATION_GREATER_THAN_MAX             = Messages.ValveParameters_MSG_ERROR_DURATION_GREATER_THAN_MAX;
    private static final String             MSG_ERROR_DURATION_LESS_THAN_MIN                = Messages.ValveParameters_MSG_ERROR_DURATION_LESS_THAN_MIN;
    private static final String             MSG_ERROR_SEGMENTED_DELAY_LESS_THAN_MIN         = Messages.ValveParameters_MSG_ERROR_SEGMENTED_DELAY_LESS_THAN_MIN;
    private static final String             MSG_ERROR_SEGMENTED_DELAY_GREATER_THAN_MAX      = Messages.ValveParameters_MSG_ERROR_SEGMENTED_DELAY_GREATER_THAN_MAX;
    private static final String             MSG_ERROR_SEGMENTED_DURATION_GREATER_THAN_INTERVAL = Messages.ValveParameters_MSG_ERROR_SEGMENTED_DURATION_GREATER_THAN_INTERVAL;
    private static final String             MSG_ERROR_SEGMENTED_INTERVAL_GREATER_THAN_MAX   = Messages.ValveParameters_MSG_ERROR_SEGMENTED_INTERVAL_GREATER_THAN_MAX;
    private static final String             MSG_ERROR_SEGMENTED_INTERVAL_LESS_THAN_MIN      = Messages.ValveParameters_MSG_ERROR_SEGMENTED_INTERVAL_LESS_THAN_MIN;

    /**
     * These limits are read only by the validation helpers below, which report them through
     * TimeUtils-formatted messages.
     */
    private static final long               DURATION_MAX                                    = 24 * 60 * 60 * 1000L; // 24 hours in milliseconds
    private static final long               DURATION_MIN                                    = 60 * 1000L;           // 1 minute in milliseconds
    private static final long               INTERVAL_MIN                                    = 2 * 60 * 1000L;       // 2 minutes in milliseconds
    private static final long               SEGMENTED_INTERVAL_MAX                          = 3888000000000L;
    private static final long               SEGMENTED_DELAY_MAX                             = 3888000000000L;
    /**
     * The first segment may start at once, while later segments need at least SEGMENTED_DELAY_MIN;
     * isSegmentedDelayValid applies the split.
     */
    private static final long               SEGMENT_0_DELAY_MIN                             = 0L * 1000L;           // 0s
    private static final long               SEGMENTED_DELAY_MIN                             = 2 * 60 * 1000L;       // 2 minutes in milliseconds

    private boolean                         enabled                                         = false;
    private String                          type                                            = TYPE_UNIFORM;
    private long                            duration                                        = DURATION_MIN;
    /**
     * With the default count of 1, only segment 1 takes part in validation and averaging.
     */
    private int                             count                                           = 1;
    /**
     * Keys 1 to 4 are filled by the constructor, and update relies on these keys being present.
     */
    private Map <Integer, ValveScheduleSegment> segmentedSchedule                           = new HashMap <>();
    private ValveScheduleSegment            uniformSchedule                                 = new ValveScheduleSegment();
    /**
     * Both error fields describe only the most recent call to isSegmentedScheduleValid.
     */
    private String                          errorMessage                                    = ""; //$NON-NLS-1$
    private ParameterCheck                  errorLevel                                      = ParameterCheck.OKAY;

    /**
     * Every instance starts with segments 1 to 4, each at the segment defaults.
     */
    public ValveSchedule() {
        this.initializeSegments();
    }

    private void initializeSegments() {
        this.segmentedSchedule.put(1, new ValveScheduleSegment());
        this.segmentedSchedule.put(2, new ValveScheduleSegment());
        this.segmentedSchedule.put(3, new ValveScheduleSegment());
        this.segmentedSchedule.put(4, new ValveScheduleSegment());
    }

    /**
     * update does not touch the uniform segment, so its interval and delay are copied here as a
     * separate step.
     */
    public ValveSchedule(ValveSchedule schedule) {
        this();
        this.update(schedule);
        this.uniformSchedule.setInterval(schedule.uniformSchedule.getInterval());
        this.uniformSchedule.setDelay(schedule.uniformSchedule.getDelay());
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Throws IllegalArgumentException for null, blank or unknown names. The check lowercases its
     * input but the value is stored as given, so "SEGMENTED" passes while isSegmented, which
     * compares exactly, then returns false.
     */
    public void setType(String type) {
        ValveSchedule.validateType(type);
        this.type = type;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Only 1 to 4 is accepted; on a throw the old count stays.
     */
    public void setCount(int count) {
        ValveSchedule.validateCount(count);
        this.count = count;
    }

    /**
     * Returns the live map, so changes a caller makes through it change this schedule.
     */
    public Map <Integer, ValveScheduleSegment> getSegments() {
        return this.segmentedSchedule;
    }

    /**
     * Throws for any index outside 1..count even though the map holds four segments.
     */
    public ValveScheduleSegment getSegment(int index) {
        this.validateIndex(index);

        return this.segmentedSchedule.get(index);
    }

    public long getSegmentDelay(int index) {
        return this.getSegment(index).getDelay();
    }

    public long getSegmentInterval(int index) {
        this.validateIndex(index);

        return this.getSegment(index).getInterval();
    }

    /**
     * Replaces the map by reference. The validation and averaging loops dereference keys 1 through
     * count, so the new map needs entries for those keys.
     */
    public void setSegments(Map <Integer, ValveScheduleSegment> segments) {
        this.segmentedSchedule = segments;
    }

    /**
     * The map must be non-null and non-empty, and the index must be within count. A missing
     * "delay" becomes 0 and a missing "interval" becomes INTERVAL_MIN, 120000 ms. Non-numeric text
     * throws NumberFormatException, and negative numbers are rejected by the segment setters.
     * Example: {"delay":"300000"} on segment 2 gives delay 300000 and interval 120000.
     */
    public void setSegmentDetails(int index, Map <String, String> map) {
        ValveSchedule.validateMap(map);
        this.validateIndex(index);

        long delay = Long.parseLong(map.getOrDefault("delay", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        long interval = Long.parseLong(map.getOrDefault("interval", Long.toString(ValveSchedule.INTERVAL_MIN))); //$NON-NLS-1$

        this.setSegmentDelay(index, delay);
        this.setSegmentInterval(index, interval);
    }

    /**
     * Looks up the map directly without comparing the index to count, so any key held in the map
     * is writable here.
     */
    public void setSegmentDelay(int index, long delay) {
        this.segmentedSchedule.get(index).setDelay(delay);
    }

    public void setSegmentInterval(int index, long interval) {
        this.segmentedSchedule.get(index).setInterval(interval);
    }

    public long getUniformInterval() {
        return this.uniformSchedule.getInterval();
    }

    public void setUniformInterval(long interval) {
        this.uniformSchedule.setInterval(interval);
    }

    /**
     * True exactly when the uniform delay is 0, which is the state setHasUniformDelay(false)
     * leaves.
     */
    public boolean isStartUniformWithInternalMeasurement() {
        if (this.uniformSchedule.getDelay() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the interval as it is at call time, and a later setUniformInterval does not move the
     * delay, so set the interval first. Example: interval 600000 gives delay 600000.
     */
    public void setHasUniformDelay(boolean hasUniformDelay) {
        this.uniformSchedule.setDelay(hasUniformDelay ? this.uniformSchedule.getInterval() : 0);
    }

    public boolean isSegmented() {
        return ValveSchedule.TYPE_SEGMENTED.equals(this.type);
    }

    public boolean isUniform() {
        return ValveSchedule.TYPE_UNIFORM.equals(this.type);
    }

    private static void validateCount(int count) {
        if ((count >= 1) && (count <= 4)) {
            return;
        }

        throw new IllegalArgumentException(String.format("Segment count %d is out of range", count)); //$NON-NLS-1$
    }

    /**
     * The upper bound follows the current count, not the number of map entries.
     */
    private void validateIndex(int index) {
        if ((index >= 1) && (index <= this.count)) {
            return;
        }

        throw new IllegalArgumentException(String.format("Segment %d is out of range", index)); //$NON-NLS-1$
    }

    private static void validateMap(Map <String, String> map) {
        if (map == null || map.isEmpty()) {
            throw new IllegalArgumentException("Missing valve parameters"); //$NON-NLS-1$
        }
    }

    private static void validateType(String type) {
        if ((type != null) && (!type.isBlank()) && (ValveSchedule.TYPES.contains(type.toLowerCase()))) {
            return;
        }
        throw new IllegalArgumentException("Schedule type is not valid"); //$NON-NLS-1$
    }

    /**
     * Writes into this schedule's existing segment objects instead of taking the source's, so the
     * two schedules do not share segments afterwards. Count is copied without validateCount, and
     * the uniform segment is left alone.
     */
    public void update(ValveSchedule schedule) {
        this.enabled = schedule.isEnabled();
        this.type = schedule.getType();
        this.duration = schedule.getDuration();
        this.count = schedule.getCount();

        for (Map.Entry <Integer, ValveScheduleSegment> entry : schedule.getSegments().entrySet()) {
            this.segmentedSchedule.get(entry.getKey()).setDelay(entry.getValue().getDelay());
            this.segmentedSchedule.get(entry.getKey()).setInterval(entry.getValue().getInterval());
        }
    }

    /**
     * Resets the error state, checks the duration, then checks segments 1..count in order:
     * interval, delay, then duration below interval. The && stops at the first failure, so only
     * that message is kept. Example: duration 300000 with segment 1 at delay 0 and interval 180000
     * passes the interval and delay checks, then fails because 300000 >= 180000.
     */
    public boolean isSegmentedScheduleValid() {
        this.errorMessage = ""; //$NON-NLS-1$
        this.errorLevel = ParameterCheck.OKAY;

        if (!this.isSegmenetedDurationValid(this.duration)) {
            return false;
        }

        for (int index = 1; index <= this.count; index++) {
            ValveScheduleSegment segment = this.segmentedSchedule.get(index);

            if (!(this.isSegmentedIntervalValid(index, segment.getInterval()) && this.isSegmentedDelayValid(index, segment.getDelay())
                    && this.isDurationLessThanInterval(index, this.duration, segment.getInterval()))) {
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public ParameterCheck getErrorLevel() {
        return this.errorLevel;
    }

    /**
     * Accepts 1 minute to 24 hours inclusive and sets FORBIDDEN with the formatted limit
     * otherwise.
     */
    private boolean isSegmenetedDurationValid(long duration) {
        if (duration < ValveSchedule.DURATION_MIN) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_DURATION_LESS_THAN_MIN, TimeUtils.formatTimeForValveDuration(ValveSchedule.DURATION_MIN));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        if (duration > ValveSchedule.DURATION_MAX) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_DURATION_GREATER_THAN_MAX, TimeUtils.formatTimeForValveDuration(ValveSchedule.DURATION_MAX));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        return true;
    }

    /**
     * The segment messages take two format arguments: the segment index and the formatted limit.
     */
    private boolean isSegmentedIntervalValid(int index, long interval) {
        if (interval < ValveSchedule.INTERVAL_MIN) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_INTERVAL_LESS_THAN_MIN, index, TimeUtils.formatTimeForValveDuration(ValveSchedule.INTERVAL_MIN));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        if (interval > ValveSchedule.SEGMENTED_INTERVAL_MAX) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_INTERVAL_GREATER_THAN_MAX, index, TimeUtils.formatTimeForValveDuration(ValveSchedule.SEGMENTED_INTERVAL_MAX));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        return true;
    }

    /**
     * Segment 1 only needs a non-negative delay, while later segments need at least 2 minutes. A
     * delay of 60000 passes on segment 1 and fails on segment 2.
     */
    private boolean isSegmentedDelayValid(int index, long delay) {
        if (index == 1 && delay < ValveSchedule.SEGMENT_0_DELAY_MIN) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_DELAY_LESS_THAN_MIN, index, TimeUtils.formatTimeForValveDuration(ValveSchedule.SEGMENT_0_DELAY_MIN));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        if (index > 1 && delay < ValveSchedule.SEGMENTED_DELAY_MIN) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_DELAY_LESS_THAN_MIN, index, TimeUtils.formatTimeForValveDuration(ValveSchedule.SEGMENTED_DELAY_MIN));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        if (delay > ValveSchedule.SEGMENTED_DELAY_MAX) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_DELAY_GREATER_THAN_MAX, index, TimeUtils.formatTimeForValveDuration(ValveSchedule.SEGMENTED_DELAY_MAX));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        return true;
    }

    /**
     * Equal values also fail; for example, duration 120000 with interval 120000.
     */
    private boolean isDurationLessThanInterval(int index, long duration, long interval) {
        if (duration >= interval) {
            this.errorMessage = String.format(ValveSchedule.MSG_ERROR_SEGMENTED_DURATION_GREATER_THAN_INTERVAL, index);
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        }

        return true;
    }

    /**
     * Uses segment 1's delay when it is non-zero, else the duration. Delay 0 with duration 90000
     * gives 90000, and delay 300000 gives 300000.
     */
    public long getTimeUntilNextMovement() {
        ValveScheduleSegment segment = this.segmentedSchedule.get(1);

        return (segment.getDelay() == 0) ? this.duration : segment.getDelay();
    }

    /**
     * Sums the intervals of segments 1..count as a long, then divides with integer truncation.
     * Intervals 3600000 and 1800000 with count 2 give 2700000.
     */
    public long getSegmentedAverageInterval() {
        long average = 0;

        for (int i = 1; i <= this.count; i++) {
            ValveScheduleSegment segment = this.segmentedSchedule.get(i);
            average += segment.getInterval();
        }

        return average / this.count;
    }
}
