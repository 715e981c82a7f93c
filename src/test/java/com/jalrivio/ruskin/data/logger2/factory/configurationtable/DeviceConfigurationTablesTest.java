/*
 * Tests the device configuration tables through copying, equality, and byte round trips with
 * getBytes and setBytes.
 */
package com.jalrivio.ruskin.data.logger2.factory.configurationtable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeviceConfigurationTablesTest {

    @Test
    void changedDelaysOnACopyLeaveTheOriginalAndCompareUnequal() {
        // A new configuration starts with power-off delay 10, as the check on the original below
        // shows.
        DeviceConfiguration original = new DeviceConfiguration();
        DeviceConfiguration copy = original.copy();
        copy.setPowerOffDelay(9);
        copy.setPowerOnDelay(41);
        assertEquals(10, original.getPowerOffDelay());
        // Copying must give independent delay fields, and equality must take those delays into
        // account.
        assertNotEquals(original, copy);
    }

    @Test
    void aTableWithFewerEntriesIsWrittenInTheFixedLayoutTheParserReads() {
        DeviceConfiguration config = new DeviceConfiguration();
        // Table "17" gets one procedure with a duration of 300 and one command string with
        // response OK.
        config.set(Map.of("17", Map.of("command", List.of(Map.of("offset", 2, "duration", 300)),
                "commandstring", List.of(Map.of("command", "GO", "response", "OK")))));
        char[] bytes = config.getBytes(DeviceConfiguration.ConfigurationTable.ID);
        // The byte length is fixed: one procedure and one command still fill 110 characters.
        assertEquals(108 + 2, bytes.length);

        DeviceConfiguration read = new DeviceConfiguration();
        read.setBytes(bytes, DeviceConfiguration.ConfigurationTable.ID);
        // Reading back gives the full slot counts, 6 procedures and 4 commands, with the written
        // entries in the first slots.
        assertEquals(6, read.getProcedures().size());
        assertEquals(300, read.getProcedures().get(0).getDuration());
        assertEquals(4, read.getCommands().size());
        assertEquals("OK", read.getCommands().get(0).getPrintableResponse());
        // copies of a new, empty table go through the same bytes
        assertEquals(10, new DeviceConfiguration(new DeviceConfiguration()).getPowerOnDelay());
        assertEquals(10, new ValveDeviceConfiguration().copy().getPowerOffDelay());
    }

    @Test
    void copyKeepsTheSlotAddressesItWasGiven() {
        SerialTriConfigurationTable table = new SerialTriConfigurationTable(176);
        Map<String, Object> slot = Map.of("address", 190, "control", 1, "type", "CT");
        Map<String, Object> empty = Map.of("address", 0, "control", 0, "type", "");
        // Three slots are given: the first at address 190, the other two empty.
        table.set(Map.of("multiserial", List.of(slot, empty, empty)));
        SerialTriConfigurationTable copy = (SerialTriConfigurationTable) table.copy();
        assertArrayEquals(new int[] { 190, 0, 0 }, copy.getSlotAddresses());
        // The copy must keep the slot addresses and still compare equal to the original.
        assertEquals(table, copy);
    }

    @Test
    void translatorCommandsAddedAndRemovedDirectlyAreWritten() {
        ValveDeviceConfiguration valve = new ValveDeviceConfiguration();
        valve.addTranslatorCommand((byte) 1, "ON");
        valve.addTranslatorCommand((byte) 2, "ON");
        valve.addTranslatorCommand((byte) 3, "OFF");
        // Bytes are taken once before the removal. The round trip below checks that the write
        // after the removal reflects it.
        valve.getBytes(ValveDeviceConfiguration.TranslatorTable.ID);
        // This removes the first command, ON under byte 1, leaving ON under byte 2 and OFF.
        valve.removeTranslatorCommand(valve.getTranslatorCommands().get(0));

        ValveDeviceConfiguration read = new ValveDeviceConfiguration();
        read.setBytes(valve.getBytes(ValveDeviceConfiguration.TranslatorTable.ID), ValveDeviceConfiguration.TranslatorTable.ID);
        List<String> commands = read.getTranslatorCommands().stream().map(ValveDeviceConfiguration.TranslatorCommand::getCommand).toList();
        assertEquals(List.of("ON", "OFF"), commands);
    }
}
