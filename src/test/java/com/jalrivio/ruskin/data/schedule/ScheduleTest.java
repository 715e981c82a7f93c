package com.jalrivio.ruskin.data.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduleTest {

    @Test
    void burstDurationCountsOnePeriodPerLeftoverSample() {
        // 25 samples at 10 per second take 2.5 s.
        BurstSamplingSchedule schedule = new BurstSamplingSchedule(1, "burst", 100, 25, 60000);
        assertEquals(2500L, schedule.getMeasurementDuration());
    }

    @Test
    void castDetectionSurvivesASaveAndLoad() {
        ContinuousSamplingSchedule schedule = new ContinuousSamplingSchedule(1, "cont", 1000, true);
        // The round trip through the database form must keep the cast detection set on
        // construction.
        SamplingSchedule loaded =
            ScheduleConverter.toInstrumentSchedule(ScheduleConverter.toDbSchedule(schedule), List.of());
        // The loaded schedule must again be continuous for the cast to hold.
        assertTrue(((ContinuousSamplingSchedule) loaded).hasCastDetection());
    }
}
