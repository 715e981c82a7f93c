package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AutonomyEngine3_5Test {

    @Test
    void effectivePeriodIsTheLeastCommonMultipleOfTheSchedules() {
        Set<SamplingSchedule> schedules = new LinkedHashSet<>();
        schedules.add(new ContinuousSamplingSchedule("a", 4000L));
        schedules.add(new ContinuousSamplingSchedule("b", 6000L));
        // The least common multiple of 4000 and 6000 is 12000.
        assertEquals(12000, AutonomyEngine3_5.getEffectiveSamplingPeriodForChannel(schedules));

        // 250 divides 12000 evenly, so adding it leaves the period unchanged.
        schedules.add(new ContinuousSamplingSchedule("c", 250L));
        assertEquals(12000, AutonomyEngine3_5.getEffectiveSamplingPeriodForChannel(schedules));
    }

    @Test
    void withoutAPeriodTheEffectivePeriodIsOneDay() {
        // An empty set gives 86,400,000 ms, which is 24 × 3600 × 1000.
        assertEquals(86400000, AutonomyEngine3_5.getEffectiveSamplingPeriodForChannel(Set.of()));
    }

    /**
     * 0.05 × 12 = 0.6, and the expected 0.0006 is that divided by 1000.
     */
    @Test
    void deepSleepPowerIsCurrentTimesVoltage() {
        // 0.05 mA at 12 V
        assertEquals(0.0006, AutonomyEngine3_5.calculatePowerForDeepSleep(0.05, 12), 1e-12);
    }
}
