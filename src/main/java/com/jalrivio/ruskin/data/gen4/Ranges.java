/*
 * Builds the time windows within one interval during which a module is active, from its channels'
 * sampling schedules, and turns them into fractions of the interval spent settling, reading, idle
 * and asleep. Every window goes into the shared ranges set through RangeUtilities. Callers add
 * windows, then read getTotalTime or getTimeDistribution. A continuous schedule with a period
 * below 1000 covers the whole interval, and the distribution then reports full read time.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.RangeUtilities;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Ranges {
    /**
     * Ordered windows. Additions go through RangeUtilities.combineOrAddRangeToExclusions rather
     * than a plain add.
     */
    TreeSet<ComparableDateRange> ranges;

    private final int moduleSettlingTime;
    private final int moduleReadTime;

    private final int intervalEndTime;
    private boolean isContinuous = false;

    private int largestScheduleActiveTime;

    private static final Logger LOG = Logger.getLogger(Ranges.class);

    public Ranges(int moduleSettlingTime, int moduleReadTime, int intervalEndTime) {
        this.ranges = new TreeSet<>();
        this.moduleReadTime = moduleReadTime;
        this.moduleSettlingTime = moduleSettlingTime;
        this.intervalEndTime = intervalEndTime;
    }

    public void addRange(double lowerBound, double upperBound) {
        RangeUtilities.combineOrAddRangeToExclusions(ranges, new ComparableDateRange(lowerBound, upperBound));
    }

    public void addRangesForChannel(SamplingSchedule schedule, int activeTime) {
        largestScheduleActiveTime = Math.max(largestScheduleActiveTime, activeTime);
        if(schedule instanceof ContinuousSamplingSchedule) {
            addRangesForContinuousSchedule(activeTime, ((ContinuousSamplingSchedule) schedule).getSamplingPeriod());
        } else {
            // Other schedule modes add no windows, though their active time still raises
            // largestScheduleActiveTime.
            LOG.error("Autonomy not implemented for " + schedule.getMode() + " schedules yet.");
        }
    }

    /**
     * A period below 1000 covers [0, intervalEndTime]. Otherwise one window of activeTime starts
     * at each whole period: with intervalEndTime 10000, period 3000 and activeTime 300, 10000 /
     * 3000 = 3 gives 0-300, 3000-3300 and 6000-6300, and the partial last period gets none.
     */
    private void addRangesForContinuousSchedule(int activeTime, long samplingRate) {
        if(samplingRate < 1000) {
            addRange(0, intervalEndTime);
            isContinuous = true;
            return;
        }

        long samples = intervalEndTime / samplingRate;
        for(int i = 0; i < samples; i++) {
            long startTime = i * samplingRate;
            long endTime = startTime + activeTime;
            addRange(startTime, endTime);
        }
    }

    public long getTotalTime() {
        return RangeUtilities.calculateTotalTime(ranges);
    }

    public TimeDistribution getTimeDistribution() {
        if(isContinuous) {
            return new TimeDistribution(0, 1, 0, 0);
        }
        //total on time
        long totalOnTime = getTotalTime();
        //get total settling time
        int numSettlingTimes = ranges.size();
        // One settling time is charged per window still in the set, so windows merged on insertion
        // count once; 3 windows with settling time 50 give 150.
        long settlingTime = (long) numSettlingTimes * moduleSettlingTime;
        long readTime = totalOnTime - settlingTime;
        long idleTime = totalOnTime - (settlingTime + readTime);
        long sleepTime = intervalEndTime - totalOnTime;
        idleTime = Math.max(idleTime, 0);
        sleepTime = Math.max(sleepTime, 0);

        return new TimeDistribution(
                ((double) settlingTime)/ (double) intervalEndTime,
                ((double) readTime) / (double) intervalEndTime,
                ((double) idleTime) / (double) intervalEndTime,
                ((double) sleepTime) / (double) intervalEndTime);

    }

    public int getModuleSettlingTime() {
        return moduleSettlingTime;
    }

    public int getModuleReadTime() {
        return moduleReadTime;
    }
}
