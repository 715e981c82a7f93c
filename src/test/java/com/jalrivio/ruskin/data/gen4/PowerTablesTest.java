package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.power.SL4PowerValues;
import com.jalrivio.ruskin.data.gen4.power.SL4PowerValuesMap;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.power.coda3.Coda3PowerValuesMap;

import org.junit.jupiter.api.Test;

/**
 * The SL4 and Coda3 estimates: a sampling period reads its rate column of the power tables' entry for the board and
 * an older firmware, in joules (the tables hold mW, well under 1 W); a board the tables lack reads as none.
 */
class PowerTablesTest {

    @Test
    void aPeriodReadsItsRateColumnInJoules() {
        FirmwareVersion version = FirmwareVersion.of("1.100");
        // A period of 31 is about 32.3 per second (1000 / 31), so it reads the "32Hz" column.
        double fast = SL4PowerValues.SL4_T_D.getActiveEnergyInJoules(version, "A", 31);
        // Dividing by 1000 turns the table's mW into W, which is J/s.
        assertEquals(SL4PowerValuesMap.getPowerValue("SL4_T_D", version, "A", "32Hz") / 1000, fast);
        assertTrue(fast > 0 && fast < 1, "J/s " + fast);
        double coda = Coda3PowerValuesMap.getActiveEnergyInJoulesPerSecond(PowerProfileMap.CODA_TU, version, "A", 1000);
        assertTrue(coda > 0 && coda < 1, "J/s " + coda);
        // A board missing from the tables gives 0 rather than throwing.
        assertEquals(0d, SL4PowerValues.SL4_T.getActiveEnergyInJoules(version, "Z", 1000));
    }
}
