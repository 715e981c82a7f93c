package com.jalrivio.ruskin.data.logger2.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;

import org.junit.jupiter.api.Test;

class VoltageModuleConfigurationTest {

    @Test
    void rangingTableRoundTripsThroughItsBytes() {
        RangingTable table = new RangingTable(true);
        table.setDelay(250);
        table.setMinimumValue(0.5f);
        table.setMaximumValue(0.25f);
        // Decoding must use the same ID that encoded the bytes.
        char[] bytes = table.getBytes(RangingTable.ID);

        RangingTable read = new RangingTable();
        read.setBytes(bytes, RangingTable.ID);
        assertEquals(RangingMode.AUTOMATIC, read.getRangingMode());
        assertEquals(250, read.getDelay());
        // Compared as A2D values read back from the written table, so the check holds whatever
        // conversion the setters apply.
        assertEquals(table.getMinimumA2DValue(), read.getMinimumA2DValue());
        assertEquals(table.getMaximumA2DValue(), read.getMaximumA2DValue());
        L2FEGainTable[] gains = read.getAvailableGains();
        // All four gain entries survive the round trip, including per-gain thresholds.
        assertEquals(4, gains.length);
        assertEquals(100.0f, gains[2].getNominalGain());
        assertEquals(table.getAvailableGains()[3].getDecreaseGainThresholdValue(), gains[3].getDecreaseGainThresholdValue());
    }

    @Test
    void corruptTablesAreRejected() {
        char[] bytes = new RangingTable(true).getBytes(RangingTable.ID);
        // Flipping a single bit at byte 5 must make setBytes throw rather than load the altered
        // values.
        bytes[5] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> new RangingTable().setBytes(bytes, RangingTable.ID));
    }

    @Test
    void tablesAreDispatchedByTheirId() {
        VoltageModuleConfiguration configuration = new VoltageModuleConfiguration();
        assertTrue(configuration.isNonSwitching());
        // A default configuration has no dual-channel table, so getBytes returns null for that ID.
        assertNull(configuration.getBytes(DualVoltageChannelTable.ID));

        // Enabling the dual channel makes its table available, and it must decode back to the same
        // bytes.
        configuration.setDualChannel(true);
        char[] channelTable = configuration.getBytes(DualVoltageChannelTable.ID);
        VoltageModuleConfiguration other = new VoltageModuleConfiguration();
        other.setBytes(channelTable, DualVoltageChannelTable.ID);
        assertArrayEquals(channelTable, other.getBytes(DualVoltageChannelTable.ID));

        char[] slope = { 1, 2, 3 };
        // Voltage transfer bytes are stored and returned unchanged, whatever their length.
        other.setBytes(slope, VoltageModuleConfiguration.VOLTAGE_TRANSFER_ID);
        assertArrayEquals(slope, other.getBytes(VoltageModuleConfiguration.VOLTAGE_TRANSFER_ID));
    }
}
