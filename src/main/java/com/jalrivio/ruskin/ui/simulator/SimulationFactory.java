/*
 * Creates and registers a simulated instrument from a dash-separated part number. from splits the
 * number and treats the first part as the product family and the rest as sensor pack codes. It
 * builds a Description of the family's type around the packs' channel lists, gives it a random
 * developer serial, then hands it to RBRManager as a simulated transport. An unknown family ends
 * in UnsupportedOperationException before anything is registered.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.factory.product.component.Family;
import com.jalrivio.ruskin.factory.product.component.ProductComponent;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.math.MathUtils;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.simulator.description.Concerto3Description;
import com.jalrivio.ruskin.simulator.description.GenericL3Description;
import com.jalrivio.ruskin.simulator.description.QuartzBPRSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.SL3Description;
import com.jalrivio.ruskin.simulator.description.Sen3Description;
import com.jalrivio.ruskin.simulator.gen4.description.L4Description;
import com.jalrivio.ruskin.simulator.gen4.description.Sl4Description;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SimulationFactory {

    private SimulationFactory() {
        // Private constructor
    }

    public static void from(String partCode) {
        List<String> parts = SimulationFactory.toParts(partCode);

        Description description = createDescription(parts);
        simulate(description);
    }

    private static Description createDescription(List<String> partCode) {
        final Description description = getType(partCode, getModules(partCode));
        description.setSerialID(generateSerialID());

        return description;
    }

    private static String generateSerialID() {
        return MathUtils.getRandomDeveloperSerialNumber();
    }

    /**
     * Concatenates the primary, then secondary, then compensation channel keys and converts each
     * to an L2ChannelKeyEnum, so the module keeps that order.
     */
    private static List<L2ChannelKeyEnum> getChannels(SensorPack sensorPack, int hardwareVersion) {
        var sensorChannels = sensorPack.getChannels(hardwareVersion, FirmwareVersion.of("0X0"));

        List<String> channelKeys = new ArrayList<>();
        channelKeys.addAll(sensorChannels.getPrimaryChannels());
        channelKeys.addAll(sensorChannels.getSecondaryChannels());
        channelKeys.addAll(sensorChannels.getCompensationChannels());

        return channelKeys.stream()
                          .map(L2ChannelKeyEnum::get)
                          .collect(Collectors.toList());
    }

    /**
     * Starts at index 1 because index 0 holds the family. Codes with no matching SensorPack are
     * skipped, so "A-B-C" yields at most two modules, one per known pack.
     */
    private static List<List<L2ChannelKeyEnum>> getModules(List<String> partCode) {
        List<List<L2ChannelKeyEnum>> modules = new ArrayList<>();

        for (int i = 1; i < partCode.size(); i++) {
            SensorPack sensorPack = SensorPack.get(partCode.get(i));

            if (sensorPack != null) {
                modules.add(getChannels(sensorPack, -1));
            }
        }

        return modules;
    }

    /**
     * Chooses the description class from the family key of the first part. SL4 ignores the modules
     * and is configured for the FAST32 sampling feature instead.
     */
    private static Description getType(List<String> partCode, List<List<L2ChannelKeyEnum>> modules) {
        Family family = ProductComponent.getFamily(partCode.get(0));

        switch (family.getKey()) {
            case "SL3":
                return new SL3Description(modules);

            case "BPR3":
                return new QuartzBPRSimulatedDescription(modules);

            case "LEG3":
                return new Concerto3Description(modules);

            case "L3":
                return new GenericL3Description(modules);

            case "SEN3":
                return new Sen3Description(modules);

            case "SL4":
                L4Description description = new Sl4Description();

                description.configureGen4(SamplingFeature.FAST32);

                return description;
        }

		// Reached for any family key the switch does not list; the message prints the whole part
		// list.
		throw new UnsupportedOperationException(String.format("Unsupported family: %s", partCode));
    }

    private static void simulate(Description description) {
        RBRManager.getInstance().addSimulatedTransport(description);
    }

    /**
     * String.split drops trailing empty strings, so "A-B-" gives [A, B]. The returned list is
     * immutable.
     */
    private static List<String> toParts(String partNumber) {
        return List.of(partNumber.split("-"));
    }
}
