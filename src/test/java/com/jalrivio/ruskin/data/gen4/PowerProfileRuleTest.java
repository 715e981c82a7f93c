package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

import org.junit.jupiter.api.Test;

class PowerProfileRuleTest {

    @Test
    void pcbaRulesMatchVersionsWithinInclusiveBounds() {
        // Both bounds are inclusive: 1.2.0 and 1.4.0 match, while 1.1.9 and 1.4.1 do not.
        PcbaProfileRule rule = new PcbaProfileRule("1.2.0", "1.4.0", "p1");
        assertTrue(rule.matches(FirmwareVersion.of("1.2.0")));
        assertTrue(rule.matches(FirmwareVersion.of("1.4.0")));
        assertFalse(rule.matches(FirmwareVersion.of("1.4.1")));
        assertFalse(rule.matches(FirmwareVersion.of("1.1.9")));
        // A rule without bounds matches even a null version; a bounded rule never does.
        assertTrue(new PcbaProfileRule(null, null, "any").matches(null));
        assertFalse(rule.matches(null));
    }

    @Test
    void sensorRulesAlsoMatchTheFirmwareType() {
        // The type is listed as "l3_5" and still matches FirmwareType.L3_5.
        SensorProfileRule rule = new SensorProfileRule(List.of("l3_5"), "1.0.0", null, "s1");
        assertTrue(rule.matches(FirmwareType.L3_5, FirmwareVersion.of("2.0.0")));
        assertFalse(rule.matches(FirmwareType.L4, FirmwareVersion.of("2.0.0")));
        SensorMappingEntry entry = new SensorMappingEntry("sensor", List.of(rule));
        // The entry returns the profile id of the rule that matches both the type and the version.
        assertEquals("s1", entry.resolveProfileId(FirmwareType.L3_5, FirmwareVersion.of("1.0.0")));
    }

    @Test
    void simulationSendsOnlyWhatWasSet() {
        Simulation simulation = new Simulation();
        simulation.setPeriod(500);
        // Only fields that were set appear in the map, with their values as strings.
        assertEquals(java.util.Map.of("period", "500"), simulation.toMap());
        simulation.setChannels(List.of("temp", "pres"));
        // The channels are joined with "|" under the key "channellist".
        assertEquals("temp|pres", simulation.toMap().get("channellist"));
    }

    @Test
    void bitsAndConcatenation() {
        // 0b10100 has bits 2 and 4 set, counting from bit 0, so bit 3 reads false.
        assertTrue(ByteUtils.getBitAsBoolean(0b10100, 2));
        assertFalse(ByteUtils.getBitAsBoolean(0b10100, 3));
        assertEquals(3, ByteUtils.concatenate(new byte[] { 1 }, new byte[] { 2, 3 }).length);
    }
}
