package com.jalrivio.ruskin.data.logger2.calibration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.simulator.gen4.description.ModuleStructureGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * equation.json / equationGen4.json: the dependency keys the equation code reads, and a simulated Gen4
 * instrument's derived channels, which find their inputs through them.
 */
class EquationJsonTest {

    @Test
    void derivedEquationsDeclareTheirInputsInOrder() {
        Equation altitude = Equation.get(EquationType.DERIVED_ALTIMETER_ALTITUDE);
        // AltimeterDescription writes n[getAltitudeEchoOrder()]: the slot must exist
        assertEquals(0, altitude.getAltitudeEchoOrder());
        assertEquals(1, altitude.getAverageSoundSpeedOrder());

        Equation salinity = Equation.get(EquationType.DERIVED_SALINITY_PSS78);
        // Code reads these dependencies by position, so reordering them in equation.json changes
        // which channel each slot receives.
        assertArrayEquals(new String[] { "TEMPERATURE", "PRESSURE", "CONDUCTIVITY", "ATMPRESSURE" }, salinity.getDependencyTypes());
        assertArrayEquals(new int[] { -1, -1, -1, -1 }, salinity.getN());

        // DerivedChannelFactory.addDriftCorrection indexes the drift channel's n by its pressure order
        assertTrue(Equation.get(EquationType.DERIVED_BPRZERO_DRIFT).getPressureOrder() >= 0);
        // Both orders are used as array indices, so -1 here would index out of bounds.
        assertTrue(Equation.get(EquationType.DERIVED_BPRZERO_DRIFT).getBarometerOrder() >= 0);
        // raw conductivity and pressure corrections read temperature (and pressure)
        assertEquals(0, Equation.get(EquationType.CORRECTED_COND3).getTemperatureOrder());
        assertEquals(1, Equation.get(EquationType.CORRECTED_COND3).getPressureOrder());
        assertEquals(0, Equation.get(EquationType.CORRECTED_PRES5).getRefernceVoltageOrder());
        assertEquals(2, Equation.get(EquationType.CORRRECTED_PULSE).getTemperatureOrder());
        // plain calibrations take no inputs
        assertFalse(Equation.get(EquationType.LINEAR).requiresDependentChannels());
        assertNotEquals("unknown", Equation.get(EquationType.LINEAR).getType());
    }

    @Test
    void gen4EquationsOverrideWithCandidateChannels() {
        Equation salinity = Equation.get(EquationType.GEN4_SALINITY);
        // Slot 2 is the primary input, and its first candidate key must be cond000.
        assertEquals(2, salinity.getPrimaryDependency());
        assertEquals("cond000", salinity.getPrimaryDependencySupportedChannelList()[0]);
        assertEquals("rawt000", Equation.get(EquationType.GEN4_TEMPERATURE).getPrimaryDependencySupportedChannelList()[0]);
        // deri_denanom stays in the L2 order while gaining Gen4 candidates
        assertEquals(0, Equation.get(EquationType.DERIVED_DENSITY_ANOMALY).getTemperatureOrder());
        // Gen4 candidates are added for SALINITY without moving the L2 temperature order checked
        // above.
        assertTrue(Equation.get(EquationType.DERIVED_DENSITY_ANOMALY).getValidChannelKeys("SALINITY").length > 0);
    }

    @Test
    void simulatedGen4DerivedChannelsTraceToTheirPhysicalChannel() {
        // What L4Description.addSensorPacks does for an RBRconcerto4 CTD (SCT01, SP01, ST01)
        List<L2RuskinChannel> channels = new ArrayList<>();
        for (String pack : List.of("SCT01", "SP01", "ST01")) {
            for (String key : SensorPack.get(pack).getChannels(-1, FirmwareVersion.of("0.0.0")).getAllChannels()) {
                L2RuskinChannel channel = new L2FactoryChannel(key);
                // Indices start at 1 and follow list order. byIndex resolves correction indices
                // against these values.
                channel.setIndex(channels.size() + 1);
                // Throws ClassCastException if a key's default calibration is not an
                // L2GenericCalibration.
                channel.setCalibration(new Gen4Calibration((L2GenericCalibration) channel.getDefaultCalibration()));
                channels.add(channel);
            }
        }
        // The derived channels checked below come from the generated modules, not from the
        // sensor-pack list.
        List<L2RuskinChannel> moduleChannels = ModuleStructureGenerator.generate(channels, FirmwareType.L4, "1.0.0").stream()
                .map(AbstractFEModule::getChannel).collect(Collectors.toList());

        for (L2RuskinChannel channel : moduleChannels) {
            if (channel.isDerived()) {
                // throws when a derived channel has no primary input or the chain is too long
                L2RuskinChannel source = ChannelUtils.getFirstDependentChannel(moduleChannels, channel);
                // Every derived chain must end at a measured channel. The type key names the
                // failing channel.
                assertFalse(source.isDerived(), channel.getTypeKey());
            }
        }
        // Index 2 is the primary-dependency slot of GEN4_SALINITY, so it must point to the
        // conductivity channel.
        assertEquals("cond000", byIndex(moduleChannels, channel(moduleChannels, "sal_000").getCorrectionChannelIndices()[2]).getTypeKey());
        assertEquals("rawp000", ChannelUtils.getFirstDependentChannel(moduleChannels, channel(moduleChannels, "dpth000")).getTypeKey());
        assertEquals("rawt000", ChannelUtils.getFirstDependentChannel(moduleChannels, channel(moduleChannels, "temp000")).getTypeKey());
    }

    private static L2RuskinChannel channel(List<L2RuskinChannel> channels, String key) {
        // A missing key fails the test with NoSuchElementException.
        return channels.stream().filter(c -> c.getTypeKey().equals(key)).findFirst().orElseThrow();
    }

    private static L2RuskinChannel byIndex(List<L2RuskinChannel> channels, int index) {
        // The failure message lists every channel, so a dangling correction index can be traced.
        return channels.stream().filter(c -> c.getIndex() == index).findFirst()
                .orElseThrow(() -> new AssertionError("no channel " + index + " in " + Arrays.toString(channels.toArray())));
    }
}
