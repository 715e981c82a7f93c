/*
 * Builds the list of power modules for a device and sums their power. Modules must be added with
 * addModule before configurations go to addConfiguration, because schedule assignment finds
 * modules by the channels they already hold and throws IllegalArgumentException for an unmapped
 * channel. addModule reuses a module found by base address, or for a derived channel with
 * correction indices by the module owning its first dependent channel, and otherwise creates one.
 * Each schedule is then given to every module its channels depend on, all with the same maximum on
 * time.
 */
package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Gen35PowerHelper {
    /**
     * Order matters: every lookup returns the first matching module.
     */
    private final List<PowerModule> physicalModuleList = new ArrayList<>();

    public void addConfiguration(Configuration c) {
        c.getSchedules().stream().forEach(this::addSchedule);
    }

    public void addModule(String type, int physicalBaseAddress, FirmwareVersion firmwareVersion, String hardwareVersion, L2RuskinChannel channel, boolean isCpuModule, int descriptionLatency, int descriptionReadTime) {
        // For derived channels this throws if the dependent channel's address belongs to no listed
        // module, so modules owning dependent channels must already be listed.
        PowerModule physicalModule = getAssociatedModule(physicalBaseAddress, channel);
        if (physicalModule == null) {
            PowerModule newPhysicalModule = getNewPowerModule(type, physicalBaseAddress, isCpuModule, firmwareVersion, hardwareVersion);
            newPhysicalModule.addChannel(descriptionLatency, descriptionReadTime, channel);
            physicalModuleList.add(newPhysicalModule);
        } else {
            physicalModule.addChannel(descriptionLatency, descriptionReadTime, channel);
        }
    }

    private PowerModule getNewPowerModule(String type, int physicalBaseAddress, boolean isCpuModule, FirmwareVersion firmwareVersion, String hardwareVersion) {

        // Addresses of the SL3_SERIAL type get the serial front-end model with sensor-scaled
        // power; all others get a PhysicalPowerModule.
        if (ModuleType.typeFromAddress(physicalBaseAddress) != ModuleType.SL3_SERIAL) {
            return new PhysicalPowerModule(type, physicalBaseAddress, isCpuModule, firmwareVersion, hardwareVersion);
        }

        return new FeSerial3PowerModule(type, physicalBaseAddress, firmwareVersion, hardwareVersion);
    }

    private void addSchedule(SamplingSchedule schedule) {
        Set<PowerModule> physicalModules = new HashSet<>(); // Collect all dependant modules from each channel
        for (L2RuskinChannel channel : schedule.getChannels()) {
            // allMatch is true on an empty array, so derived channels with no correction indices
            // are skipped as well.
            if (channel.isDerived() && Arrays.stream(channel.getCorrectionChannelIndices()).allMatch(value -> value == -1))
                continue;
            physicalModules.add(getModuleByChannelAddress(channel.getAddress()));
            for (int nCoefficientAddress : channel.getCorrectionChannelIndices()) {
                if (nCoefficientAddress != -1) {
                    // Other indices are looked up by channel id rather than by address.
                    physicalModules.add(getModuleByChannelId(nCoefficientAddress));
                }
            }
        }
        // Every dependent module records the largest power-on time among them, e.g. on times of 30
        // and 50 both store 50; an empty set gives 0 and assigns nothing.
        int maximumOnTime = getMaximumOnTime(physicalModules);
        for (PowerModule module : physicalModules) {
            module.addSamplingSchedule(schedule, maximumOnTime);
        }
    }

    public double calculateActivePowerInJoules(boolean includeSleep) {
        // An empty module list sums to 0.
        return physicalModuleList.stream()
                .mapToDouble(p -> p.calculateActivePowerInJoules(includeSleep)).sum();
    }

    private PowerModule getAssociatedModule(int baseAddress, L2RuskinChannel channel) {
        if (channel.isDerived() && channel.getCorrectionChannelIndices().length > 0) {
            return getModuleByChannelAddress(PowerModuleUtils.getFirstDependentChannel(physicalModuleList, channel).getAddress());
        }
        return getModuleByBaseAddress(baseAddress);
    }

    public List<PowerModule> getList() {
        // Returns the live list, so outside changes affect later lookups and totals.
        return physicalModuleList;
    }

    private int getMaximumOnTime(Set<PowerModule> sensors) {
        int maximumOnTime = 0;
        for (PowerModule sensor : sensors) {
            maximumOnTime = Math.max(maximumOnTime, sensor.getPowerOnTime());
        }
        return maximumOnTime;
    }

    private PowerModule getModuleByBaseAddress(int baseAddress) {
        return physicalModuleList.stream()
                .filter(m -> m.getBaseAddress() == baseAddress).findFirst().orElse(null);
    }

    private PowerModule getModuleByChannelAddress(int channelAddress) {
        return physicalModuleList.stream()
                .filter(m -> m.getModuleByChannelAddress(channelAddress) != null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Channel address is not mapped to any module/sensor: " + channelAddress));
    }

    private PowerModule getModuleByChannelId(int channelId) {
        return physicalModuleList.stream()
                .filter(m -> m.getModuleByChannelId(channelId) != null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("ChannelId is not mapped to any module/sensor: " + channelId));
    }

    @Override
    public String toString() {
        String result = String.format("%-15s|%-5s|%-7s|%-22s|%9s%n", "Module Type", "Addr", " Joules (m + s)", "Sampling rates", "Channels");
        result += String.join("\n", physicalModuleList.stream().map(Object::toString).collect(Collectors.toList()));
        return result;
    }
}
