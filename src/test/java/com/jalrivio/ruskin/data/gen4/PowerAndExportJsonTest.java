package com.jalrivio.ruskin.data.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.JsonUtils;
import com.jalrivio.ruskin.data.gen4.power.SL4PowerValues;
import com.jalrivio.ruskin.data.logger2.dataset.CfConvention;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.power.coda3.Coda3PowerValuesMap;
import com.jalrivio.ruskin.data.power.tridente.TridentePowerValuesMap;
import com.jalrivio.ruskin.firmware.FirmwareType;

import org.junit.jupiter.api.Test;

/**
 * powerModel.json, the SL4/Tridente/Coda3 power tables (no values in the code: they answer zero energy) and
 * cfconventions.json.
 */
class PowerAndExportJsonTest {

    @Test
    void powerModelLoadsEmpty() {
        PowerModel model = JsonUtils.loadConfigurationJson("powerModel.json", PowerModel.class);
        assertNotNull(model);
        assertEquals("1.0", model.getMetadata().getSchemaVersion());
        assertTrue(model.getAllProfileIds().isEmpty());
        assertNull(model.getPcbaPower("F214rrev1", FirmwareVersion.of("1.0.0")));
        assertNull(model.getSensorPower("s", FirmwareType.SL4, FirmwareVersion.of("1.0.0")));
        assertNull(model.getLinkPower("usb"));
    }

    @Test
    void powerTablesAnswerZeroEnergy() {
        FirmwareVersion version = FirmwareVersion.of("1.100");
        assertEquals(0d, SL4PowerValues.SL4_T_D.getActiveEnergyInJoules(version, "A", 1000));
        assertEquals(0d, SL4PowerValues.SL4_T.getDeepSleepEnergyInJoules(version, "A"));
        assertEquals(0d, TridentePowerValuesMap.getSleepPowerMilliJoules(version));
        assertEquals(0d, TridentePowerValuesMap.getActiveHighPowerMilliJoules(version));
        assertEquals(0d, Coda3PowerValuesMap.getActiveEnergyInJoulesPerSecond(PowerProfileMap.CODA_TU, version, "A", 1000));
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
