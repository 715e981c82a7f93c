/*
 * Checks that copy() on three configuration tables gives objects whose nested gain-switching
 * tables and gain arrays are not shared with the source. Each test edits values inside the copy's
 * nested parts. It then reads the same values from the original and expects the defaults a freshly
 * built table holds. A final inequality check shows that equals sees the edited nested values.
 */
package com.jalrivio.ruskin.data.logger3.configurationtable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ConfigurationTableCopyTest {

    @Test
    void opticalCopyKeepsItsOwnNestedTables() {
        OpticalDataAcquisitionConfigurationTable original = new OpticalDataAcquisitionConfigurationTable();
        OpticalDataAcquisitionConfigurationTable copy = (OpticalDataAcquisitionConfigurationTable) original.copy();
        copy.getOpticalDeploymentGainSwitchingConfigurationTable().setMode(7);
        copy.getOpticalFactoryGainSwitchingConfigurationTable().setGainSwitchingDelay(1);
        // A new table holds 2 and 300, so reading them here shows that setMode(7) and
        // setGainSwitchingDelay(1) on the copy did not reach the original.
        assertEquals(2, original.getOpticalDeploymentGainSwitchingConfigurationTable().getMode());
        assertEquals(300, original.getOpticalFactoryGainSwitchingConfigurationTable().getGainSwitchingDelay());
        assertNotEquals(original, copy);
    }

    @Test
    void factoryGainCopyKeepsItsOwnGains() {
        OpticalFactoryGainSwitchingConfigurationTable original = new OpticalFactoryGainSwitchingConfigurationTable();
        OpticalFactoryGainSwitchingConfigurationTable copy = original.copy();
        // Equality right after copying means the inequality asserted at the end can only come from
        // the two edits that follow.
        assertEquals(original, copy);
        copy.getFeGains()[1].setNominalGainValue(42F);
        copy.setA2dZeroValue(0);
        // The original's serialized bytes are compared with those of an untouched table, so any
        // state shared with the copy would show up as a byte difference. That includes the gain at
        // index 1 and the A2D zero value.
        assertArrayEquals(new OpticalFactoryGainSwitchingConfigurationTable().getBytes(4), original.getBytes(4));
        assertNotEquals(original, copy);
    }

    @Test
    void quadranteCopyKeepsItsOwnNestedTables() {
        QuadranteDataAcquisitionConfigurationTable original = new QuadranteDataAcquisitionConfigurationTable();
        QuadranteDataAcquisitionConfigurationTable copy = original.copy();
        copy.getOpticalDeploymentGainSwitchingConfigurationTable().setInitialGainValue(3);
        copy.getOpticalFactoryGainSwitchingConfigurationTable().getFeGains()[0].setThresholdUp(50.0);
        // 1 and 9.0 are the values the original holds as built, so they must survive the copy's
        // edits to 3 and 50.0.
        assertEquals(1, original.getOpticalDeploymentGainSwitchingConfigurationTable().getInitialGainValue());
        assertEquals(9.0, original.getOpticalFactoryGainSwitchingConfigurationTable().getFeGains()[0].getThresholdUp());
        assertNotEquals(original, copy);
    }
}
