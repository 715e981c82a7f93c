package com.jalrivio.ruskin.factory.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.rcp.Application;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Runs when the class loads, so test mode is on before any test method builds a product.
 */
class Gen4JsonProductTest {
    static {
        System.setProperty(Application.TEST_MODE, "true");
    }

    /** The JSON generator's product: each pack is one sensor, with its part number and channels. */
    @Test
    void eachPackIsASensorWithItsPartNumberAndChannels() {
        List<Sensor> sensors = new Gen4JsonProduct("SL4-M70-H70-ST71-SP71").get().getSensors();
        assertEquals(2, sensors.size());
        assertEquals("0002376revA", sensors.get(0).getProductNumber());
        assertEquals(List.of("temperature_00"), sensors.get(0).getChannelLabels());
        assertEquals("0014669revA", sensors.get(1).getProductNumber());
        // Compared as a set, so only which channel labels the pack gives counts, not their order.
        assertEquals(Set.of("pressure_00", "seapressure_00", "depth_00"), Set.copyOf(sensors.get(1).getChannelLabels()));
    }
}
