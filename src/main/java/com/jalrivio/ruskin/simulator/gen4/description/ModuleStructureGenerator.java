/*
 * Builds the simulated front-end module list for a set of channels. generate makes one module per
 * channel and gives each a unique address, starting from its module type's start address or from
 * 240 when no type details exist. It writes that address back onto the input channel. A second
 * pass then sets each module channel's correction indices, so derived channels point at a channel
 * their equation depends on.
 */
package com.jalrivio.ruskin.simulator.gen4.description;

import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleStructureGenerator {

    /**
     * The first pass builds every module and its factory channel, since the second pass reads and
     * rewrites those channels' calibrations. The shared usedAddresses list is what keeps addresses
     * distinct across channels. Modules come out in input order.
     */
    public static List<AbstractFEModule> generate(List<L2RuskinChannel> channels, FirmwareType firmwareType, String firmwareVersion) {
        List<AbstractFEModule> modules = new ArrayList<>();
        List<Integer> usedAddresses = new ArrayList<>();
        for (L2RuskinChannel channel : channels) {
            modules.add(generateModule(usedAddresses, channel, firmwareType, firmwareVersion));
        }
        for (AbstractFEModule module : modules) {
            IL2Calibration calibration = module.getChannel().getCalibration();
            calibration.setCorrectionChannelIndices(generateCorrectionChannelIndices(channels, module.getChannel()));
            module.getChannel().setCalibration(calibration);
        }
        return modules;
    }

    /**
     * Probes baseAddress, baseAddress+1 and so on, up to 60 addresses, and claims the first one
     * not in usedAddresses. For example, base 240 with 240 and 241 taken returns 242. If all 60
     * are taken, baseAddress is returned without being recorded.
     */
    private static int generateAddress(List<Integer> usedAddresses, int baseAddress) {
        int attemptedAddress = baseAddress;
        for (int i = 0; i < 60; i++) {
            if (!usedAddresses.contains(attemptedAddress)) {
                usedAddresses.add(attemptedAddress);
                return attemptedAddress;
            }
            attemptedAddress++;
        }
        return baseAddress;
    }

    /**
     * Non-derived channels keep their existing indices. For a derived channel, the equation's
     * primary dependency types are tried in order, and the first type found among channels has its
     * index written into every slot. For example, a two-slot array with the dependency at index 3
     * becomes {3, 3}. If no type is present, the existing indices come back unchanged.
     */
    private static int[] generateCorrectionChannelIndices(List<L2RuskinChannel> channels, L2FactoryChannel targetChannel) {
        IL2Calibration calibration = targetChannel.getCalibration();
        if (!targetChannel.isDerived()) {
            return calibration.getCorrectionChannelIndices();
        }
        Equation e = Equation.get(calibration.getEquation());
        for (String channelType : e.getPrimaryDependencySupportedChannelList()) {
            L2RuskinChannel dependency = channels.stream().filter(c -> c.getTypeKey().equals(channelType)).findFirst().orElse(null);
            if (dependency != null) {
                int[] correctionChannelIndices = calibration.getCorrectionChannelIndices();
                Arrays.fill(correctionChannelIndices, dependency.getIndex());
                calibration.setCorrectionChannelIndices(correctionChannelIndices);
                targetChannel.setCalibration(calibration);
                return correctionChannelIndices;
            }
        }
        return calibration.getCorrectionChannelIndices();
    }

    /**
     * Module.get receives the channel's incoming address, but that address is replaced by a
     * generated one, which is copied to both the input channel and the new factory channel. The
     * default calibration must be an L2GenericCalibration for the cast to succeed.
     */
    private static AbstractFEModule generateModule(List<Integer> usedAddresses, L2RuskinChannel channel, FirmwareType firmwareType, String firmwareVersion) {
        Channel jsonChannel = Channel.get(channel.getTypeKey());
        AbstractFEModule module = com.jalrivio.ruskin.data.sensors.Module.get(channel.getAddress(), jsonChannel, firmwareType, firmwareVersion);
        module.setModuleTypeDetails(ModuleTypeDetails.get(getModuleType(jsonChannel).getTypeString()));
        if (module.getDetails() != null) {
            module.setAddress(generateAddress(usedAddresses, module.getDetails().getStartAddress()));
        } else {
            module.setAddress(generateAddress(usedAddresses, 240));
        }
        channel.setAddress(module.getAddress());
        module.setChannel(new L2FactoryChannel(channel.getTypeKey()));
        module.setType(getModuleType(Channel.get(channel.getTypeKey())));
        module.getChannel().setIndex(channel.getIndex());
        module.getChannel().setAddress(module.getAddress());
        module.getChannel().setCalibration(new Gen4Calibration((L2GenericCalibration) channel.getDefaultCalibration(), 0.0, 1.0));
        return module;
    }

    /**
     * Entries are cast to String, and the first name not containing "CPU" decides the type.
     * UNKNOWN is returned when every entry is a CPU name or there are none.
     */
    private static ModuleType getModuleType(Channel channel) {
        for (Object entry : channel.getModule()) {
            String moduleName = (String) entry;
            if (!moduleName.contains("CPU")) {
                return ModuleType.typeFromString(moduleName);
            }
        }
        return ModuleType.UNKNOWN;
    }

    private ModuleStructureGenerator() {

    }
}
