package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.simulator.gen4.description.Sl4Description;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class AutonomyEngineGen4Test {
    static {
        // Set in a static block so the property is in place before any test in this class runs.
        System.setProperty(Application.TEST_MODE, "true");
    }

    /** A simulated RBRduet4 T.D, as the simulation dialog builds it. */
    private static long batteryMillisAt(long periodMillis) {
        return batteryMillisAt(periodMillis, Model.RBRDUET4, "ST71", "SP71");
    }

    private static long batteryMillisAt(long periodMillis, Model model, String... packs) {
        Sl4Description description = new Sl4Description();
        description.setModel(model);
        // The board list is the same for every call, so only the sensor packs and the period vary
        // between estimates.
        description.setPcbas(List.of(new PCBA("0013349_00", 1, "", "0013349revB")));
        description.addSensorPacks(Stream.of(packs).map(SensorPack::get).toList(), -1);
        // configureGen4 creates the active schedules, so it must run before their periods are
        // overwritten.
        description.configureGen4(SamplingFeature.NONE);
        // Every active schedule gets the same period.
        description.getActiveSamplingSchedules().forEach(s -> s.setSamplingPeriod(periodMillis));
        return AutonomyEngineGen4.maximizeScheduleForBatteryUsageInMilliseconds(description);
    }

    @Test
    void simulatedSl4EstimateIsFiniteAndFallsWithAShorterPeriod() {
        long slow = batteryMillisAt(10000);
        long fast = batteryMillisAt(1000);
        // Rules out a zero estimate and a Long.MAX_VALUE one before the two periods are compared.
        assertTrue(fast > 0 && slow < Long.MAX_VALUE, fast + " / " + slow);
        assertTrue(fast < slow, fast + " / " + slow);
    }

    /** A sensor counts over its channels' active time: the channel tables' settling and read time. */
    @Test
    void eachSensorCountsSoAnAddedSensorShortensTheEstimate() {
        // Same period; the duet carries SP71 in addition to ST71, so the only difference is the
        // extra sensor.
        long solo = batteryMillisAt(1000, Model.RBRSOLO4, "ST71");
        assertTrue(batteryMillisAt(1000) < solo, batteryMillisAt(1000) + " / " + solo);
    }
}
