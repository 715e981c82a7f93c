package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.power.SL4PowerValues;
import com.jalrivio.ruskin.data.logger2.dataset.CfConvention;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.power.coda3.Coda3PowerValuesMap;

import org.junit.jupiter.api.Test;

/**
 * The SL4 and Coda3 power tables and cfconventions.json.
 */
class PowerAndExportJsonTest {

    @Test
    void powerTablesTakeTheRateColumnOfTheNewestOlderEntryInJoules() {
        FirmwareVersion version = FirmwareVersion.of("1.100");
        assertEquals(0.00864, SL4PowerValues.SL4_T_D.getActiveEnergyInJoules(version, "A", 31), 1e-9);
        assertEquals(0.00336, SL4PowerValues.SL4_T.getActiveEnergyInJoules(version, "A", 1000), 1e-9);
        assertEquals(0d, SL4PowerValues.SL4_T.getActiveEnergyInJoules(version, "Z", 1000));
        assertEquals(0.055, Coda3PowerValuesMap.getActiveEnergyInJoulesPerSecond(PowerProfileMap.CODA_TU, version, "A", 1000), 1e-9);
    }

    @Test
    void cfConventionsLoad() {
        CfConvention temperature = CfConvention.get("sea_water_temperature");
        assertEquals("degree_C", temperature.getStandardUnits());
        assertEquals("Sea water temperature", temperature.getLongName());
        // no "notype" fallback: the NetCDF writer logs and uses the channel's own name and units
        assertNull(CfConvention.get("no such name"));
    }
}
