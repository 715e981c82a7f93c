package com.jalrivio.ruskin.database.sqlite.datatypes.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Schedules built from another schedule keep its settings.
 */
public class ScheduleCopyTest {

    @Test
    public void scheduleBuiltFromBaseRowKeepsGateAndConfigList() {
        Schedule base = new Schedule();
        base.setGate("twist");
        base.setConfigList("cfg1");

        // Built from the base row, the schedule keeps the base's gate and config list.
        ContinuousSchedule schedule = new ContinuousSchedule(base);
        assertEquals("twist", schedule.getGate());
        assertEquals("cfg1", schedule.getConfigList());
        // copy() has to give a schedule equal to the original.
        assertEquals(base, base.copy());
    }

    @Test
    public void directionalCopyKeepsDirectionPeriodsAndThresholds() {
        DirectionalSchedule schedule = new DirectionalSchedule("ascending");
        schedule.setCastDetection("on");
        schedule.setFastPeriod(125);
        schedule.setSlowPeriod(1000);
        schedule.setFastThreshold(0.5);
        schedule.setSlowThreshold(0.1);

        // Equality after copy is how this test checks that direction, cast detection, periods and
        // thresholds are kept.
        assertEquals(schedule, schedule.copy());
    }
}
