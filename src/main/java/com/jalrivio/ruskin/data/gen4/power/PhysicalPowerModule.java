/*
 * Estimates power for one physical rack module by treating it as a container of per-sensor power
 * modules. addChannel routes each channel to a sensor chosen by type key and base address,
 * creating a SensorPowerModule the first time one is needed. Derived channels join the sensor of
 * the raw channel they depend on. Sampling schedules are recorded here and passed on to the
 * sensors holding the scheduled channels. Power values are rebuilt on each calculation or print,
 * and the total adds the sensors' power unless the module is grouped.
 */
package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.channel.IPowerProfile;
import com.jalrivio.ruskin.data.logger2.power.channel.L3PowerValues;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.data.sensors.PowerValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A physical module that may have one or more {@link SensorPowerModule} modules present. A sensor module is
 * created for each sensor whose channels are added to this module.
 */
public class PhysicalPowerModule extends AbstractPowerModule implements PowerModule {
    /**
     * Together with hardwareVersion, selects the SL4 table row when a grouped gen4-small module
     * populates its power values.
     */
    private final FirmwareVersion firmwareVersion;
    private final String hardwareVersion;
    /**
     * Sensors in creation order; every lookup takes the first match, so this order decides which
     * sensor wins when several qualify. In this class the list is filled by createSensorPower.
     */
    protected final List<PowerModule> sensors = new ArrayList<>();
    /**
     * Marks the CPU module, which counts as grouped and still reports its own power when it has no
     * schedules.
     */
    private final boolean isCpu;

    /**
     * Create a new physical module
     *
     * @param moduleType           The type of the module
     * @param physicalBaseAddress  The address on the physical rack
     * @param isCpuModule          Whether this is the CPU module or not
     * @param firmwareVersion      The instrument's firmware version
     * @param hardwareVersion      The PCB version of the instrument
     */
    public PhysicalPowerModule(final String moduleType,
                               final int physicalBaseAddress,
                               final boolean isCpuModule,
                               final FirmwareVersion firmwareVersion,
                               final String hardwareVersion) {
        super(moduleType, physicalBaseAddress);
        this.isCpu = isCpuModule;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public void addChannel(final int descriptionLatency, final int descriptionReadTime, final L2RuskinChannel channel) {
        // Records this channel's latency and read time on the physical module itself before
        // routing, so both levels see the channel's timing.
        super.updateActiveTimes(descriptionLatency, descriptionReadTime, channel.getLatency(), channel.getReadTime());
        final PowerModule sensor;
        // Walks the primary dependencies down to a non-derived channel and reuses that channel's
        // sensor. The dependency must already sit in a sensor, or PowerModuleUtils throws
        // IllegalArgumentException, so raw channels must be added before channels derived from
        // them.
        if (channel.isDerived()) {
            sensor = getSensor(PowerModuleUtils.getFirstDependentChannel(sensors, channel));
        }
        else {
            sensor = getSensor(channel.getTypeKey(), channel.getBaseAddress());
        }
        sensor.addChannel(descriptionLatency, descriptionReadTime, channel);
    }

    @Override
    public void addSamplingSchedule(final SamplingSchedule schedule, final int maximumOnTime) {
        super.addSamplingSchedule(schedule, maximumOnTime);
        // For every channel in the schedule, each sensor holding a channel with the same address
        // is given the schedule, so a sensor with two scheduled channels receives it twice.
        schedule.getChannels().forEach(channel -> sensors
                .stream()
                .filter(s -> s.getChannels().stream().anyMatch(c -> c.getAddress() == channel.getAddress()))
                .forEach(s -> s.addSamplingSchedule(schedule, maximumOnTime)));
    }

    @Override
    public double calculateActivePowerInJoules(final boolean includeSleep) {
        // Refreshed first because the grouped values depend on the current channels and the
        // fastest sampling rate.
        populatePowerValues();
        // With schedules and a positive power-on time, a grouped module (CPU or FE-cond3) reports
        // only its own algorithm result; any other module adds the sum of its sensors' results.
        if (!getSamplingSchedules().isEmpty() && getPowerOnTime() > 0) {
            if (isGroupedSystem() ) {
                return calculatePowerInJoulesViaAlgorithm(includeSleep);
            }
            return calculatePowerInJoulesViaAlgorithm(includeSleep) + getSensorPower(includeSleep);
        }
        // With no schedule or no power-on time, only the CPU module still reports power; every
        // other module reports 0.
        if (isCpu) {
            return calculatePowerInJoulesViaAlgorithm(includeSleep);
        }
        return 0;
    }

    @Override
    public L2RuskinChannel getChannelByIndex(final int channelId) {
        // Returns the first non-null hit in sensor creation order, or null.
        return sensors.stream()
                .map(sensor -> sensor.getChannelByIndex(channelId))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<L2RuskinChannel> getChannels() {
        return sensors.stream().flatMap(m -> m.getChannels().stream()).collect(Collectors.toList());
    }

    @Override
    public PowerModule getModuleByChannelAddress(final int channelAddress) {
        return sensors.stream()
                .filter(d -> d.getChannels().stream().anyMatch(c -> c.getAddress() == channelAddress))
                .findFirst()
                .orElse(null);
    }

    @Override
    public PowerModule getModuleByChannelId(final int channelId) {
        return sensors.stream()
                .filter(d -> d.getChannels().stream().anyMatch(c -> c.getIndex() == channelId))
                .findFirst()
                .orElse(null);
    }

    @Override
    public int getReadTime() {
        // Example: sensors holding 2, 1 and 1 channels add 4 * 10 = 40 to the base read time.
        return getBaseReadTime() + getTimeAdjustmentForFeBus();
    }

    /**
     * @return the sensors of this module
     */
    public List<PowerModule> getSensors() {
        // Returns the live list, so callers that add or remove entries change this module's
        // routing and totals.
        return sensors;
    }

    /**
     * Find a module with channel addresses that matches the one provided
     *
     * @param channelAddresses A list of addresses
     * @return A match, or null if no matches were found
     */
    public PowerModule getSensorWithChannelAddresses(final List<Integer> channelAddresses) {
        // Matches on any single shared address, not on the whole list; an empty list matches
        // nothing.
        return sensors.stream()
                .filter(sensor ->
                        sensor.getChannels().stream()
                                .anyMatch(channel ->
                                        channelAddresses.contains(channel.getAddress())
                                )
                ).findFirst().orElse(null);
    }

    @Override
    public int getTimeAdjustmentForFeBus() {
        return getNumberOfChannels() * 10;
    }

    /**
     * @return true if this is the CPU module
     */
    public boolean isCpu() {
        return isCpu;
    }

    @Override
    public String toString() {
        // calculateActivePowerInJoules below refreshes the values again, so the printed figure
        // reflects the current channels.
        populatePowerValues();
        final String sensorString = String.join(" ", sensors.stream().map(Object::toString).collect(Collectors.toList()));
        final String samplingPeriodString = String.join(" ", getSamplingSchedules().keySet().stream().map(c -> "" + c.getMode()).collect(Collectors.toList()));
        return String.format("%-14s | %-3d | %.3f         | %-20s | %s",
                getType(),
                getBaseAddress(),
                calculateActivePowerInJoules(true),
                samplingPeriodString,
                sensorString
        );
    }

    protected double getSensorPower(final boolean includeSleep) {
        return sensors.stream().mapToDouble(p -> p.calculateActivePowerInJoules(includeSleep)).sum();
    }

    protected void populatePowerValues() {
        // All five start at zero and stay zero when the type details carry no power entries and
        // the module is not grouped.
        double sleepPower = 0d;
        double settlingPower = 0d;
        double readPower = 0d;
        double idlePower = 0d;
        double continuousPower = 0d;

        final ModuleTypeDetails moduleDetails = ModuleTypeDetails.get(getType());
        // Type defaults are applied on every call, so repeated calls give the same values unless
        // the module is grouped.
        if (moduleDetails.getPower() != null && !moduleDetails.getPower().isEmpty()) {
            final PowerValues powerValues = moduleDetails.getPower().get(0);

            // Get the active power values from the module type details.
            settlingPower = powerValues.getLatencyPowerWatts();
            readPower = powerValues.getReadPowerWatts();
            idlePower = powerValues.getIdlePowerWatts();
            // In this default path, continuous power takes the read power value.
            continuousPower = powerValues.getReadPowerWatts();
            sleepPower = powerValues.getSleepPowerWatts();
        }
        // Grouped modules replace the defaults. A gen4-small module uses the SL4 table chosen from
        // its channel mix at the fastest sampling rate. Any other grouped module uses an L3
        // profile, which leaves sleep power at the type default.
        if (isGroupedSystem()) {
            if (isGen4Small()) {
                final SL4PowerValues values = getSL4PowerValues();
                settlingPower = values.getActiveEnergyInJoules(firmwareVersion, hardwareVersion, getFastestSamplingRate());
                readPower = values.getActiveEnergyInJoules(firmwareVersion, hardwareVersion, getFastestSamplingRate());
                idlePower = values.getActiveEnergyInJoules(firmwareVersion, hardwareVersion, getFastestSamplingRate());
                continuousPower = values.getActiveEnergyInJoules(firmwareVersion, hardwareVersion, getFastestSamplingRate());
                sleepPower = values.getDeepSleepEnergyInJoules(firmwareVersion, hardwareVersion);
            } else {
                final IPowerProfile powerProfile = getGroupedSystemPowerProfile();
                settlingPower = powerProfile.getSettlingPowerInWatts();
                readPower = powerProfile.getReadPowerInWatts();
                idlePower = powerProfile.getIdlePowerInWatts();
                continuousPower = powerProfile.getContinousPowerInWatts();
            }
        }

        setSettlingPowerInWatts(settlingPower);
        setReadPowerInWatts(readPower);
        setIdlePowerInWatts(idlePower);
        setSleepPowerInWatts(sleepPower);
        setContinuousPowerInWatts(continuousPower);
    }

    private boolean containsPresChannel() {
        return sensors.stream().flatMap(sensor -> sensor.getChannels().stream()).anyMatch(IRuskinChannel::isPressureChannel);
    }

    private boolean containsTempChannel() {
        return sensors.stream().flatMap(sensor -> sensor.getChannels().stream()).anyMatch(IRuskinChannel::isTemperatureChannel);
    }

    private SensorPowerModule createSensorPower(final String type, final int baseAddress) {
        final SensorPowerModule sensorPower = new SensorPowerModule(type, baseAddress);
        sensors.add(sensorPower);
        return sensorPower;
    }

    private IPowerProfile getGroupedSystemPowerProfile() {
        if (isGroupedSystem()) {
            // Only the first sensor is checked, and the tests run in this order. One channel gives
            // SYSTEM_T, even for an FE-cond3 module. Next, FE-cond3 gives CONDUCTIVITY_HW1, four
            // channels give SYSTEM_D, and anything else gives SYSTEM_T_D. Example: a CPU module
            // whose first sensor has 2 channels gets SYSTEM_T_D. With no sensors, get(0) throws
            // IndexOutOfBoundsException.
            if (sensors.get(0).getChannels().size() == 1) {
                return L3PowerValues.SYSTEM_T;
            }
            else if (getType().contains("FE-cond3")) {
                return L3PowerValues.CONDUCTIVITY_HW1;
            }
            else if (sensors.get(0).getChannels().size() == 4) {
                return L3PowerValues.SYSTEM_D;
            }
            return L3PowerValues.SYSTEM_T_D;
        }
        throw new IllegalArgumentException("Tried to get grouped system power values for module that is not grouped: " + getBaseAddress());
    }

    private int getNumberOfChannels() {
        return sensors.stream().mapToInt(s -> s.getChannels().size()).sum();
    }

    private PowerModule getSensor(final L2RuskinChannel channel) {
        return getSensor(channel.getTypeKey(), channel.getBaseAddress());
    }

    private PowerModule getSensor(final String type, final int channelId) {
        // Reuses the first sensor whose getModuleByChannelAddress returns non-null for this value.
        // Otherwise it creates and appends a new SensorPowerModule with this type and value, so
        // the channel that creates a sensor fixes its type.
        return sensors.stream()
                .filter(sensor -> sensor.getModuleByChannelAddress(channelId) != null)
                .findFirst()
                .orElseGet(() -> createSensorPower(type, channelId));
    }

    private SL4PowerValues getSL4PowerValues() {
        // Any pressure channel selects a depth variant; temperature alone, or neither kind, falls
        // back to SL4_T.
        if (containsTempChannel() && containsPresChannel()) {
            return SL4PowerValues.SL4_T_D;
        }
        else if (containsPresChannel()) {
            return SL4PowerValues.SL4_D;
        }
        else {
            return SL4PowerValues.SL4_T;
        }
    }

    private boolean isGen4Small() {
        return ModuleTypeDetails.get(getType()).isGen4Small();
    }

    private boolean isGroupedSystem() {
        // Grouped means the CPU module, or a type name containing FE-cond3.
        return isCpu() || getType().contains("FE-cond3");
    }
}
