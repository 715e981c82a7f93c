package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DeviceConfigurationTablesTest {

    @Test
    void changedDelaysOnACopyLeaveTheOriginalAndCompareUnequal() {
        DeviceConfiguration original = new DeviceConfiguration();
        DeviceConfiguration copy = original.copy();
        copy.setPowerOffDelay(9);
        copy.setPowerOnDelay(41);
        assertEquals(10, original.getPowerOffDelay());
        assertNotEquals(original, copy);
    }
}
