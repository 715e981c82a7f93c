/*
 * Holds a logger module's valve settings and live state: the current and intended position, the
 * schedule timing, the power delays and the countdown to the next valve movement. Logger key/value
 * maps come in through setParameters and the setSchedule* methods, and UI edits come in through
 * the individual setters; most timing setters then recompute the countdown with
 * updateTimeToNextValveMovement. Validation methods store the message and level of the failing
 * check in errorMessage and errorLevel, which callers read after isValid returns false. Uniform
 * timing uses interval plus the schedule's duration, while segmented timing is delegated to
 * ValveSchedule. Position strings are translated between logger codes and UI names through two
 * static maps.
 */
package com.jalrivio.ruskin.data.logger3.valve;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ValveParameters {
    private static final Logger LOG = Logger.getLogger(ValveParameters.class);
    public static final double MOVEMENT_ENERGY_JOULES = 30.0;
    /**
     * Transition time returned by getTransitionTime and added to the two power delays in
     * getValveActiveTimeInMillis, so it is in milliseconds.
     */
    public static final long MOVEMENT_TIME = 500L;
    public static final String POSITION_LOGGER_MARINE = "positionM";
    public static final String POSITION_MARINE = "marine";
    public static final String POSITION_ATMOSPHERIC = "atmospheric";
    public static final String POSITION_LOGGER_ATMOSPHERIC = "positionA";
    public static final int MARINE_VALVE_POSITION_RESPONSE = 128;
    public static final int ATMOSPHERIC_VALVE_POSITION_RESPONSE = 129;
    public static final String COMMAND_ATMOSPHERIC_MOVE = "setpositionA";
    public static final String COMMAND_MARINE_MOVE = "setpositionM";
    public static final String COMMAND_STATUS = "getposition";
    public static final String POSITION_UNKNOWN = "unknown";
    /**
     * Base of getCommandTimeout; with the default 1000 ms power delays the timeout is 5000 + 1000
     * + 1000 = 7000 ms.
     */
    public static final long TIMEOUT_MOVEMENT_COMMAND = 5000L;
    public static final long BLANKING_PERIOD = 5000L;
    /**
     * Duration bounds in milliseconds, used by isDurationValid: 60000 is one minute and 86400000
     * is 24 hours.
     */
    public static final long DURATION_MAX = 86400000L;
    public static final long DURATION_MIN = 60000L;
    /**
     * Interval bounds in milliseconds, used by isIntervalValid: 120000 is two minutes and
     * 3888000000 / 86400000 is 45 days.
     */
    public static final long INTERVAL_MAX = 3888000000L; 
    public static final long INTERVAL_MIN = 120000L;
    public static final long DELAY_MIN = 120000L;
    private static final String MSG_ERROR_DURATION_GREATER_THAN_INTERVAL = Messages.ValveParameters_MSG_ERROR_DURATION_GREATER_THAN_INTERVAL;
    private static final String MSG_ERROR_DURATION_GREATER_THAN_MAX = Messages.ValveParameters_MSG_ERROR_DURATION_GREATER_THAN_MAX;
    private static final String MSG_ERROR_DURATION_LESS_THAN_MIN = Messages.ValveParameters_MSG_ERROR_DURATION_LESS_THAN_MIN;
    private static final String MSG_ERROR_INTERVAL_LESS_THAN_MIN = Messages.ValveParameters_MSG_ERROR_INTERVAL_LESS_THAN_MIN;
    private static final String MSG_ERROR_INTERVAL_GREATER_THAN_MAX = Messages.ValveParameters_MSG_ERROR_INTERVAL_GREATER_THAN_MAX;
    private static final String MSG_ERROR_PERIOD_GREATER_THAN_DURATION = Messages.ValveParameters_MSG_ERROR_PERIOD_GREATER_THAN_DURATION;
    private static final String MSG_ERROR_INTERVAL_GREATER_THAN_DURATION = Messages.ValveParameters_MSG_ERROR_INTERVAL_GREATER_THAN_DURATION;
    private static final String MSG_VALVE_MOVING = Messages.ValveParameters_MSG_VALVE_MOVING;
    private static final String MSG_VALVE_POSITION = Messages.ValveParameters_MSG_VALVE_POSITION;
    private static final String MSG_VALVE_POSITION_UNKNOWN_CHECK_EXTERNAL_POWER = Messages.ValveParameters_MSG_VALVE_POSITION_UNKNOWN_CHECK_EXTERNAL_POWER;
    private static final String MSG_WARNING_PERIOD_GREATER_THAN_DURATION = Messages.ValveParameters_MSG_WARNING_PERIOD_GREATER_THAN_DURATION;
    private static final String MSG_WARNING_VALVE_INTERVAL_MULTIPLE = Messages.ValveParameters_MSG_WARNING_VALVE_INTERVAL_MULTIPLE;
    /**
     * loggerPositionMap maps a logger code to its UI name, and uiPositionMap maps the other way;
     * both are filled by the static block at the end of the class, which runs after these
     * initializers because static initialization follows textual order.
     */
    private static final Map<String, String> loggerPositionMap = new HashMap<>();
    private static final Map<String, String> uiPositionMap = new HashMap<>();

    /**
     * Any code not in the map, including null, which HashMap accepts as a lookup key, yields
     * "unknown".
     */
    public static String loggerPositionToUIPosition(String loggerString) {
        return loggerPositionMap.getOrDefault(loggerString, "unknown");
    }

    public static String uiPositionToLoggerPosition(String uiPositionString) {
        return uiPositionMap.getOrDefault(uiPositionString, "unknown");
    }

    /**
     * Both positions hold UI names ("marine", "atmospheric" or "unknown"), because every setter
     * converts logger codes through loggerPositionToUIPosition.
     */
    private String currentPosition = "unknown";
    private String intendedPosition = "unknown";
    private int deviceType;
    private String endAction = "unknown";
    private boolean hasValve = false;
    private boolean hasValveSegmentsCommand = false;
    private int moduleAddress;
    /**
     * The defaults stay at 1000 ms until setParameters runs; if the logger map lacks these keys,
     * setParameters replaces them with 300 and 10.
     */
    private long powerOffDelay = 1000L;
    private long powerOnDelay = 1000L;
    private boolean scheduled = false;
    private String startAction = "unknown";
    /**
     * Milliseconds until the valve next moves, either reported by the logger (setParameters,
     * setTimeToEpisode) or derived by updateTimeToNextValveMovement.
     */
    private long timeUntilNextMovement = 0L;
    private boolean manualMoveInProgress = false;
    private String errorMessage = "";
    private ParameterCheck errorLevel = ParameterCheck.OKAY;
    private ValveSchedule schedule = new ValveSchedule();
    /**
     * Uniform-schedule interval in milliseconds; the default is one hour.
     */
    private long interval = 3600000L;
    /**
     * Read by both getAtmosphericStartPosition and isStartImmediately, so the two getters always
     * agree.
     */
    private boolean startWithInternalMeasurement = true;
    /**
     * Starts true; setParameters and update reset it to the inverse of
     * startWithInternalMeasurement, and setTimeToEpisode clears it when a uniform schedule
     * receives an in-range nonzero time.
     */
    private boolean isInUnknownCountdownState = true;

    public ValveParameters() {
    }

    public ValveParameters(boolean hasValve) {
        this();
        this.hasValve = hasValve;
    }

    /**
     * Copies through update, which does not copy the error fields, manualMoveInProgress or
     * intendedPosition, so those keep their initial values in the copy.
     */
    public ValveParameters(ValveParameters parameters) {
        this();
        update(parameters);
    }

    /**
     * Private accessor that lets update read another instance's schedule.
     */
    private ValveSchedule getSchedule() {
        return this.schedule;
    }

    public boolean getAtmosphericStartPosition() {
        return this.startWithInternalMeasurement;
    }

    public long getCommandTimeout() {
        return TIMEOUT_MOVEMENT_COMMAND + this.powerOnDelay + this.powerOffDelay;
    }

    public long getDuration() {
        return this.schedule.getDuration();
    }

    public String getEndAction() {
        return this.endAction;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public long getInterval() {
        return this.interval;
    }

    public long getSegmentedDelay(int segmentIndex) {
        return this.schedule.getSegmentDelay(segmentIndex);
    }

    public long getSegmentedInterval(int segmentIndex) {
        return this.schedule.getSegmentInterval(segmentIndex);
    }

    public int getModuleAddress() {
        return this.moduleAddress;
    }

    public String getPosition() {
        return this.currentPosition;
    }

    /**
     * The order follows HashMap iteration rather than insertion order; the map holds two UI names.
     */
    public String[] getPositionOptions() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : uiPositionMap.entrySet()) {
            list.add(entry.getKey());
        }

        return list.toArray(new String[list.size()]);
    }

    public long getPowerOffDelay() {
        return this.powerOffDelay;
    }

    public long getPowerOnDelay() {
        return this.powerOnDelay;
    }

    public String getStartAction() {
        return this.startAction;
    }

    /**
     * A manual move takes precedence, then the unknown position, and only then the known position.
     */
    public String getStatus() {
        StringBuilder sb = new StringBuilder();
        if (this.manualMoveInProgress) {
            sb.append(String.format(MSG_VALVE_MOVING, this.intendedPosition));
        } else if (this.currentPosition.equals("unknown")) {
            sb.append(MSG_VALVE_POSITION_UNKNOWN_CHECK_EXTERNAL_POWER);
        } else {
            sb.append(String.format(MSG_VALVE_POSITION, this.currentPosition));
        }

        return sb.toString();
    }

    public long getTimeUntilNextMovement() {
        return this.timeUntilNextMovement;
    }

    public boolean hasValve() {
        return this.hasValve;
    }

    public boolean hasValveSegmentsCommand() {
        return this.hasValveSegmentsCommand;
    }

    /**
     * Writes a FORBIDDEN error whose message includes the breached limit, formatted by TimeUtils
     * with an HH:mm pattern.
     */
    private boolean isDurationValid() {
        if (this.schedule.getDuration() < DURATION_MIN) {
            this.errorMessage = String.format(MSG_ERROR_DURATION_LESS_THAN_MIN,
                    TimeUtils.formatInstant("HH:mm", DURATION_MIN, true));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else if (this.schedule.getDuration() > DURATION_MAX) {
            this.errorMessage = String.format(MSG_ERROR_DURATION_GREATER_THAN_MAX,
                    TimeUtils.formatInstant("HH:mm", DURATION_MAX, true));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The upper-bound message formats INTERVAL_MAX less one day with a DD HH:mm pattern, while the
     * lower bound uses HH:mm.
     */
    private boolean isIntervalValid() {
        if (this.interval < INTERVAL_MIN) {
            this.errorMessage = String.format(MSG_ERROR_INTERVAL_LESS_THAN_MIN,
                    TimeUtils.formatInstant("HH:mm", INTERVAL_MIN, true));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else if (this.interval > INTERVAL_MAX) {
            this.errorMessage = String.format(MSG_ERROR_INTERVAL_GREATER_THAN_MAX,
                    TimeUtils.formatInstant("DD HH:mm", INTERVAL_MAX - TimeUtils.ONE_DAY, true));
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else {
            return true;
        }
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    public boolean isStartImmediately() {
        return this.startWithInternalMeasurement;
    }

    /**
     * Equality also fails: a 3600000 ms duration with a 3600000 ms interval is FORBIDDEN.
     */
    private boolean isDurationLessThanInterval() {
        if (this.schedule.getDuration() >= this.interval) {
            this.errorMessage = MSG_ERROR_DURATION_GREATER_THAN_INTERVAL;
            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks a sampling period against the schedule duration. FORBIDDEN when the duration does not
     * exceed the period. For a non-interval period, a WARNING is raised when fewer than 60 periods
     * fit: a 600000 ms duration gives 10000, which is less than 15000, so it warns. For an
     * interval, a WARNING is raised when the duration is not an exact multiple: 600000 % 70000 =
     * 40000. With isInterval true, a zero period and a positive duration reach the modulo and
     * throw ArithmeticException.
     */
    private boolean isPeriodValid(long period, boolean isInterval) {
        if (this.schedule.getDuration() <= period) {
            if (isInterval) {
                this.errorMessage = String.format(MSG_ERROR_INTERVAL_GREATER_THAN_DURATION,
                        TimeUtils.formatInstant("HH:mm:ss", this.schedule.getDuration(), true));
            } else {
                this.errorMessage = String.format(MSG_ERROR_PERIOD_GREATER_THAN_DURATION,
                        TimeUtils.formatInstant("HH:mm:ss", this.schedule.getDuration(), true));
            }

            this.errorLevel = ParameterCheck.FORBIDDEN;
            return false;
        } else if (!isInterval && this.schedule.getDuration() / 60L < period) {
            this.errorMessage = String.format(MSG_WARNING_PERIOD_GREATER_THAN_DURATION,
                    TimeUtils.formatInstant("HH:mm:ss", this.schedule.getDuration() / 60L, true));
            this.errorLevel = ParameterCheck.WARNING;
            return false;
        } else if (isInterval && this.schedule.getDuration() % period != 0L) {
            this.errorMessage = MSG_WARNING_VALVE_INTERVAL_MULTIPLE;
            this.errorLevel = ParameterCheck.WARNING;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fails only when the schedule is enabled and neither the uniform nor the segmented form
     * checks out; an unscheduled configuration is always valid. Short-circuiting means a uniform
     * schedule that fails its checks keeps the uniform error message, because the segmented check
     * is skipped when the schedule is not segmented.
     */
    public boolean isValid() {
        this.resetError();
        if (this.isScheduled() && (!this.isUniformSchedule() || !this.isUniformScheduleValid())
                && (!this.isSegmentedSchedule() || !this.isSegmentedScheduleValid())) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isUniformScheduleValid() {
        // The checks stop at the first failure, so only that check's message and level are
        // recorded.
        if (this.isDurationValid() && this.isIntervalValid() && this.isDurationLessThanInterval()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the schedule's own message and level so callers read all errors from this object.
     */
    public boolean isSegmentedScheduleValid() {
        if (!this.schedule.isSegmentedScheduleValid()) {
            this.errorMessage = this.schedule.getErrorMessage();
            this.errorLevel = this.schedule.getErrorLevel();
            return false;
        } else {
            return true;
        }
    }

    /**
     * An unscheduled configuration returns true without any check; otherwise the period is checked
     * only after the base isValid passes, so a base error is never overwritten by a period error.
     */
    public boolean isValid(long period, boolean isInterval) {
        this.resetError();
        if (this.isScheduled() && (!this.isValid() || !this.isPeriodValid(period, isInterval))) {
            return false;
        } else {
            return true;
        }
    }

    public void setAtmosphericStartPosition(boolean startScheduleInAtmosphericPosition) {
        this.startWithInternalMeasurement = startScheduleInAtmosphericPosition;
        this.updateTimeToNextValveMovement();
    }

    /**
     * A uniform schedule that starts with the internal measurement counts down its duration, and
     * one that does not counts down the full interval. For example, with a 3600000 ms interval and
     * a 600000 ms duration the countdown is 600000 or 3600000. A segmented schedule uses the value
     * ValveSchedule derives.
     */
    public void updateTimeToNextValveMovement() {
        if (this.schedule.isUniform()) {
            if (this.startWithInternalMeasurement) {
                this.timeUntilNextMovement = this.schedule.getDuration();
            } else {
                this.timeUntilNextMovement = this.interval;
            }
        } else {
            this.timeUntilNextMovement = this.schedule.getTimeUntilNextMovement();
        }

    }

    public void setDuration(long duration) {
        this.schedule.setDuration(duration);
        this.updateTimeToNextValveMovement();
    }

    /**
     * Removing the valve also disables scheduling; setting true leaves the scheduled flag
     * unchanged.
     */
    public void setHasValve(boolean hasValve) {
        this.hasValve = hasValve;
        if (!hasValve) {
            this.scheduled = false;
        }

    }

    public void setHasValveSegmentsCommand(boolean hasValveSegmentsCommand) {
        this.hasValveSegmentsCommand = hasValveSegmentsCommand;
    }

    public void setInterval(long interval) {
        this.interval = interval;
        this.updateTimeToNextValveMovement();
    }

    /**
     * Missing keys fall back to defaults; the default interval (120000) and duration (60000) equal
     * INTERVAL_MIN and DURATION_MIN. Non-numeric values for id, module, interval, duration or the
     * delays throw NumberFormatException; only timetoepisode is guarded. Boolean.valueOf yields
     * false for anything other than "true" in any case. The countdown keeps the logger's reported
     * value, because updateTimeToNextValveMovement is not called here.
     */
    public void setParameters(Map<String, String> map) {
        this.deviceType = Integer.parseInt(map.getOrDefault("id", "-1"));
        this.moduleAddress = Integer.parseInt(map.getOrDefault("module", "-1"));
        this.scheduled = Boolean.valueOf(map.getOrDefault("scheduled", Boolean.TRUE.toString()));
        this.startWithInternalMeasurement = Boolean.valueOf(map.getOrDefault("startimmediate", Boolean.FALSE.toString()));
        this.interval = Long.parseLong(map.getOrDefault("interval", Long.toString(120000L)));
        long duration = Long.parseLong(map.getOrDefault("duration", Long.toString(60000L)));
        this.powerOnDelay = Long.parseLong(map.getOrDefault("powerondelay", "300"));
        this.powerOffDelay = Long.parseLong(map.getOrDefault("poweroffdelay", "10"));
        this.parseTimeUntilNextMovement(map);
        this.startAction = map.getOrDefault("startaction", "unknown");
        this.endAction = map.getOrDefault("endaction", "unknown");
        this.schedule.setDuration(duration);
        this.isInUnknownCountdownState = !this.startWithInternalMeasurement;
    }

    /**
     * A missing key gives 6000, "n/a" in any case gives 0, and an unparseable value is logged and
     * gives 0.
     */
    private void parseTimeUntilNextMovement(Map<String, String> map) {
        try {
            String timeToEpisodeValue = map.getOrDefault("timetoepisode", "6000");
            if (timeToEpisodeValue.equalsIgnoreCase("n/a")) {
                this.timeUntilNextMovement = 0L;
            } else {
                this.timeUntilNextMovement = Long.parseLong(timeToEpisodeValue);
            }
        } catch (NumberFormatException e) {
            LOG.error(e.getMessage(), e);
            this.timeUntilNextMovement = 0L;
        }
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setSegmentedDelay(int segmentIndex, long delay) {
        this.schedule.setSegmentDelay(segmentIndex, delay);
        this.updateTimeToNextValveMovement();
    }

    public void setSegmentedInterval(int segmentIndex, long interval) {
        this.schedule.setSegmentInterval(segmentIndex, interval);
        this.updateTimeToNextValveMovement();
    }

    /**
     * Unlike setAtmosphericStartPosition, this does not recompute the countdown.
     */
    public void setStartImmediately(boolean startImmediately) {
        this.startWithInternalMeasurement = startImmediately;
    }

    /**
     * Compares against the stored UI name, so callers must pass a UI name; while the position is
     * "unknown", any other selection requires a move.
     */
    public boolean requiresMove(String selectedPosition) {
        Objects.requireNonNull(selectedPosition);
        return !this.currentPosition.equals(selectedPosition);
    }

    public void setCurrentPosition(String position) {
        this.currentPosition = loggerPositionToUIPosition(position);
    }

    /**
     * With the constructor defaults this is 1000 + 1000 + 500 = 2500 ms.
     */
    public long getValveActiveTimeInMillis() {
        return this.getPowerOffDelay() + this.getPowerOnDelay() + this.getTransitionTime();
    }

    public long getTransitionTime() {
        return MOVEMENT_TIME;
    }

    /**
     * Gives 0 without a valve or schedule; otherwise it is 60 divided by the interval in seconds,
     * using ValveSchedule's average for segmented schedules. For example, a 3600000 ms interval
     * gives 60 / 3600 ≈ 0.0167.
     */
    public double getJoulesPerSecond() {
        if (!this.hasValve() || !this.isScheduled()) {
            return 0.0;
        }

        long powerInterval = this.schedule.isSegmented() ? this.schedule.getSegmentedAverageInterval() : this.interval;
        return 60.0 / ((double) powerInterval / 1000.0);
    }

    /**
     * For a uniform schedule, a reported time larger than the off part (interval minus duration)
     * is reduced by that part. For example, with a 3600000 ms interval and a 600000 ms duration
     * the off part is 3000000, so a time of 3200000 becomes 200000. A smaller nonzero time is
     * stored as is and ends the unknown countdown state; zero is stored without touching that
     * flag. Segmented schedules store the time unchanged.
     */
    public void setTimeToEpisode(long time) {
        if (this.schedule.isUniform()) {
            if (time > this.interval - this.schedule.getDuration()) {
                this.timeUntilNextMovement = time - (this.interval - this.schedule.getDuration());
            } else if (time > this.interval) {
                this.timeUntilNextMovement = this.interval;
            } else if (time != 0L) {
                this.timeUntilNextMovement = time;
                this.isInUnknownCountdownState = false;
            } else {
                this.timeUntilNextMovement = time;
            }
        } else {
            this.timeUntilNextMovement = time;
        }

    }

    public boolean isInUnknownCountdownState() {
        return this.isInUnknownCountdownState;
    }

    public void setIsInUnknownCountdownState(boolean isInUnknownCountdownState) {
        this.isInUnknownCountdownState = isInUnknownCountdownState;
    }

    public boolean isManualMoveInProgress() {
        return this.manualMoveInProgress;
    }

    /**
     * The intended position arrives as a logger code and is stored as a UI name even when
     * inProgress is false.
     */
    public void setManualMoveInProgress(boolean inProgress, String intendedPosition) {
        this.manualMoveInProgress = inProgress;
        this.intendedPosition = loggerPositionToUIPosition(intendedPosition);
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
    }

    public ParameterCheck getErrorLevel() {
        return this.errorLevel;
    }

    private void resetError() {
        this.errorMessage = "";
        this.errorLevel = ParameterCheck.OKAY;
    }

    /**
     * The count defaults to 1 when absent; a non-numeric count throws NumberFormatException.
     */
    public void setScheduleSegments(Map<String, String> map) {
        Objects.requireNonNull(map);
        int count = Integer.parseInt(map.getOrDefault("count", "1"));
        this.schedule.setCount(count);
    }

    public void setScheduleType(String type) {
        Objects.requireNonNull(type);
        this.schedule.setType(type);
    }

    public void setScheduleSegment(int index, Map<String, String> map) {
        Objects.requireNonNull(map);
        this.schedule.setSegmentDetails(index, map);
    }

    public void setScheduleSegmentCount(int count) {
        this.schedule.setCount(count);
    }

    public int getValveScheduleSegmentCount() {
        return this.schedule.getCount();
    }

    public boolean isSegmentedSchedule() {
        return this.schedule.isSegmented();
    }

    public String getScheduleType() {
        return this.schedule.getType();
    }

    /**
     * Switching the schedule type recomputes the countdown, because uniform and segmented
     * schedules derive it differently.
     */
    public void setScheduleTypeUniform() {
        this.schedule.setType("uniform");
        this.updateTimeToNextValveMovement();
    }

    public void setScheduleTypeSegmented() {
        this.schedule.setType("segmented");
        this.updateTimeToNextValveMovement();
    }

    public boolean isUniformSchedule() {
        return this.schedule.isUniform();
    }

    /**
     * The schedule is updated in place rather than shared, and isInUnknownCountdownState is
     * recomputed from the copied start flag instead of copied. The error fields and the
     * manual-move state are left as they were.
     */
    public void update(ValveParameters parameters) {
        this.hasValve = parameters.hasValve;
        this.deviceType = parameters.deviceType;
        this.moduleAddress = parameters.moduleAddress;
        this.scheduled = parameters.scheduled;
        this.startWithInternalMeasurement = parameters.startWithInternalMeasurement;
        this.interval = parameters.interval;
        this.powerOnDelay = parameters.powerOnDelay;
        this.powerOffDelay = parameters.powerOffDelay;
        this.timeUntilNextMovement = parameters.timeUntilNextMovement;
        this.startAction = parameters.startAction;
        this.endAction = parameters.endAction;
        this.currentPosition = parameters.currentPosition;
        this.hasValveSegmentsCommand = parameters.hasValveSegmentsCommand;
        this.schedule.update(parameters.getSchedule());
        this.isInUnknownCountdownState = !this.startWithInternalMeasurement;
    }

    static {
        // The two maps are filled as mirrors of each other, so a UI name round-trips through both
        // lookups.
        uiPositionMap.put("marine", "positionM");
        uiPositionMap.put("atmospheric", "positionA");
        loggerPositionMap.put("positionM", "marine");
        loggerPositionMap.put("positionA", "atmospheric");
    }
}
