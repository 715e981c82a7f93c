package com.jalrivio.ruskin.data.logger2.power.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuadrantePowerValuesTest {

    /**
     * Current is power divided by voltage, times 1000, checked to within 0.001 mA.
     */
    @Test
    void activeCurrentIsInMilliamps() {
        // 0.0294 W at 3.6 V is 8.17 mA
        assertEquals(8.1667, QuadrantePowerValues.getActiveCurrentInMilliamps(true, 3.6), 1e-3);
    }
}
