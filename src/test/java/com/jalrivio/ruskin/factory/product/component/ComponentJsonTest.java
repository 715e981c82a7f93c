package com.jalrivio.ruskin.factory.product.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * family/material/feature/msi/sec/housing/bec/cec/externalInterface/option/guard/device/sensor and the sensor
 * pack files: each loads, and the lookups a product code goes through resolve.
 */
class ComponentJsonTest {

    /**
     * Each component code of a simulator part number must resolve from the JSON tables.
     */
    @Test
    void simulatorPartNumberComponentsResolve() {
        // QuartzBPRzeroSimulatedDescription: BPR3-M43-F46-H44-BEC46-INT48-...
        Family family = ProductComponent.getFamily("BPR3");
        assertEquals(4, family.getCode());
        assertFalse(ProductComponent.getMaterial("M43").isTitanium());
        assertTrue(ProductComponent.getFeature("F46").hasBPRzero());
        assertEquals("H44", ProductComponent.getHousing("H44").getKey());
        assertEquals("BEC46", ProductComponent.getBatteryEndCap("BEC46").getKey());
        assertEquals("INT48", ProductComponent.getExternalInterface("INT48").getKey());
        assertTrue(ProductComponent.getOption("OP3").isPlusSize());
        // An option looked up by its constant must give the same answer as one looked up by its
        // code.
        assertTrue(ProductComponent.getOption(Option.WIFI).hasWifi());
        assertTrue(ProductComponent.getSensorEndCap("SEC11").isMaestro());

        // the generation-3 tables read the same files
        assertEquals(4, com.jalrivio.ruskin.data.factory.generation3.ProductComponent.getFamily("BPR3").getCode());
    }

    @Test
    void everyFamilyHasItsDefaultComponents() {
        // Adding a family to this list means it must have a default for every component kind
        // below.
        for (String key : List.of("L4", "L3", "SL3", "BPR3", "TRI", "SL4", "QUAD", "LEG3", "SEN3", "SEN4")) {
            Family family = Families.get(key);
            assertFalse(family.isUnknown(), key);
            assertNotNull(ProductComponent.getDefaultFeature(family), key);
            assertNotNull(ProductComponent.getDefaultMSI(family), key);
            assertNotNull(ProductComponent.getDefaultSensorEndCap(family), key);
            assertNotNull(ProductComponent.getDefaultHousing(family), key);
            assertNotNull(ProductComponent.getDefaultBatteryEndCap(family), key);
            assertNotNull(ProductComponent.getDefaultConectorEndCap(family), key);
            assertNotNull(ProductComponent.getDefaultExternalInterface(family), key);
            assertNotNull(ProductComponent.getDefaultOption(family), key);
            assertNotNull(ProductComponent.getDefaultGuard(family), key);
        }
        assertTrue(Families.get("SL4").isSmallGen4());
        // An unknown key gives a family that reports itself unknown, not null.
        assertTrue(Families.get("nope").isUnknown());
        assertNotNull(ProductComponent.getDefaultFeatureRadiometerPar(Families.get("SL4")));
    }

    @Test
    void devicesSensorsAndPacksLoad() {
        assertEquals("generic", Device.getGenericDevice().getName());
        assertEquals(Device.DEVICE_UV, Device.getUvDevice().getId());
        assertEquals("generic", Device.get(7).getName());
        // An unknown sensor key gives a sensor named "unknown", not null.
        assertEquals("unknown", Sensor.get("anything").getName());

        for (String key : List.of("ST01", "SP01", "SCT01", "ST71", "SP71", "SFL71", "STU71", "SDOX71", "SDOX72", "SDOX73")) {
            SensorPack pack = SensorPack.get(key);
            assertNotNull(pack, key);
            // Even with -1 and the lowest version, each pack must give at least one primary
            // channel.
            assertFalse(pack.getChannels(-1, FirmwareVersion.of("0.0.0")).getPrimaryChannels().isEmpty(), key);
        }
        assertEquals("RBRcoda T.ODO", SensorPack.get("SDOX71").getSensorName());
    }
}
