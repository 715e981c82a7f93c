/*
 * Holds one instrument's description as values in an enum-keyed map, and derives scheduling,
 * timing, power and memory figures from those values. Nearly every getter goes through read with a
 * default, and read stores that default on first use. Reading therefore changes the map, and
 * mutable defaults such as lists, power modules or the Wi-Fi module become the live stored objects
 * that later calls change in place. Setters call store, and storing channels also rebuilds the
 * per-address power-module map. Timing methods such as read time, latency, on-time and always-on
 * checks feed getPowerInfo, whose snapshot AutonomyEngineGen3 uses for battery, memory and
 * schedule estimates.
 */
package com.jalrivio.ruskin.data.logger2;

import static com.jalrivio.ruskin.data.logger2.L2DKey.*;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2MemorySizeOptions;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.factory.VoltageModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.power.AutonomyEngineGen3;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.ChannelPowerModule;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.power.PowerInfo;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.logger2.power.channel.QuadrantePowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.TridentePowerValues;
import com.jalrivio.ruskin.data.logger2.revg.SleepState;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/**
 * The allow* setters write the permission flags that the matching is*Allowed getters read. The
 * capable* and has* keys are separate flags with their own setters, so a feature can be capable,
 * present and allowed independently.
 */
public class L2Description implements InstrumentDescription, SamplingPermissions {
    private static final Logger LOG = Logger.getLogger(L2Description.class);

    /**
     * Subtracted from the computed read time while the magic power scheme is in effect. A read
     * time below 200 goes negative, e.g. 150 becomes -50.
     */
    private static final int A2D_CALIBRATION_TIME = 200;

    /**
     * These streaming figures are divided by the nominal system voltage to give a current. RS232
     * adds draw only while streaming; RS485 full duplex also adds RS485_SLEEP_POWER while asleep.
     * At 12 V, 33 gives 2.75, 82.5 gives 6.875 and 12 gives 1.0.
     */
    private static final double RS232_POWER = 33;
    private static final double RS485_POWER = 82.5;
    private static final double RS485_SLEEP_POWER = 12;

    /**
     * Backing store for every value. EnumMap iterates keys in enum declaration order, which fixes
     * the order of the toString output. getMap and toMap return this same map, so callers can
     * change the description directly through it.
     */
    protected EnumMap<L2DKey, Object> map = new EnumMap<>(L2DKey.class);

    /**
     * Copies, key by key through store, the entries of the map that DefaultDescription.get()
     * returns.
     */
    public L2Description() {
        this(DefaultDescription.get());
    }

    /**
     * Copies the other description's entries into a new map, but the values are the same objects.
     * Lists, power modules, schedules and channels stay shared between the two descriptions, so
     * changing one in place changes both.
     */
    public L2Description(L2Description other) {
        this(other.map);
    }

    /**
     * Each entry goes through store rather than putAll, so a subclass that overrides store also
     * sees every initial value.
     */
    protected L2Description(Map<L2DKey, Object> map) {
        for (Map.Entry<L2DKey, Object> entry : map.entrySet()) {
            store(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void activateWifi(boolean active) {
        getWifiModule().setActive(active);
    }

    /**
     * Adds to the stored list itself and stores it back through the list overload, which also
     * rebuilds the power-module map.
     */
    @Override
    public void addChannels(List<L2RuskinChannel> channels) {
        List<L2RuskinChannel> existing = getChannelsAsList();
        existing.addAll(channels);
        setChannels(existing);
    }

    @Override
    public void addDirectionDependentSamplingFeature() {
        setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(true));
    }

    /**
     * Works on the filtered configured list, so storing it back drops any null or channel-less
     * entries that were in the raw MODULE array. The new module is appended at the end without
     * sorting.
     */
    @Override
    public void addModule(final AbstractFEModule module) {
        List<AbstractFEModule> modules = getConfiguredModulesAsList();
        modules.add(module);

        setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
    }

    @Override
    public void allowAggregateSampling(boolean allowed) {
        store(ALLOW_AGGREGATE, allowed);
    }

    @Override
    public void allowAveraging(boolean allowAveraging) {
        store(ALLOW_AVERAGING, allowAveraging);
    }

    @Override
    public void allowBursting(boolean allowBursting) {
        store(ALLOW_BURSTING, allowBursting);
    }

    @Override
    public void allowDirectionalSampling(boolean allowDirectionalSampling) {
        store(ALLOW_DIRECTIONAL_SAMPLING, allowDirectionalSampling);
    }

    @Override
    public void allowFastAverage(boolean allowFastAvearge) {
        store(L2DKey.ALLOW_FASTAVERAGE, allowFastAvearge);
    }

    @Override
    public void allowFastBurst(boolean allowFastBurst) {
        store(L2DKey.ALLOW_FASTBURST, allowFastBurst);
    }

    @Override
    public void allowFastContinuous(boolean allowFastContinuous) {
        store(L2DKey.ALLOW_FASTCONTINUOUS, allowFastContinuous);
    }

    @Override
    public void allowFastTide(boolean allowFastTide) {
        store(L2DKey.ALLOW_FASTTIDE, allowFastTide);
    }

    @Override
    public void allowFastWave(boolean allowFastWave) {
        store(L2DKey.ALLOW_FASTWAVE, allowFastWave);
    }

    @Override
    public void allowPause(boolean allowPause) {
        store(L2DKey.ALLOW_PAUSE, allowPause);
    }

    @Override
    public void allowRegimes(boolean allowRegimes) {
        store(L2DKey.ALLOW_REGIMES, allowRegimes);
    }

    @Override
    public void allowSerialStreaming(boolean allowStreamingSerial) {
        store(L2DKey.ALLOW_STREAM_SERIAL, allowStreamingSerial);
    }

    @Override
    public void allowThresholding(boolean allowThresholding) {
        store(L2DKey.ALLOW_THRESHOLDING, allowThresholding);
    }

    @Override
    public void allowTide(boolean allowTide) {
        store(L2DKey.ALLOW_TIDE, allowTide);
    }

    @Override
    public void allowTwistActivation(boolean allowTwistActivation) {
        store(L2DKey.ALLOW_TWISTACTIVATION, allowTwistActivation);
    }

    @Override
    public void allowUSBStreaming(boolean allowStreamingUSB) {
        store(L2DKey.ALLOW_STREAM_USB, allowStreamingUSB);
    }

    @Override
    public void allowWave(boolean allowWave) {
        store(L2DKey.ALLOW_WAVE, allowWave);
    }

    @Override
    public void allowWetSwitch(boolean allowed) {
        // not implemented
    }

    @Override
    public void allowWifi(boolean allow) {
        store(ALLOW_WIFI, allow);
    }

    @Override
    public int calculateEquivalentAACellCount() {
        return getInternalPowerModule().calculateEquivalentAACellCount();
    }

    /**
     * Counts only modules whose channel has an assigned index (not -1) and is enabled; the double
     * negation in the second filter keeps enabled channels. Returns Integer.MIN_VALUE when no
     * module qualifies, so callers must treat that value as meaning no module rather than as a
     * latency.
     */
    @Override
    public int calculateHighestLatency() {
        return getConfiguredModulesAsList().stream()
                .filter(module -> module.getChannel().getIndex() != -1)
                .filter(Predicate.not(module -> module.getChannel().isEnabled() == false))
                .mapToInt(module -> module.getChannel().getLatency())
                .max()
                .orElse(Integer.MIN_VALUE);
    }

    /**
     * Uses the same filters as calculateHighestLatency but over channel read times, and likewise
     * returns Integer.MIN_VALUE when no enabled, indexed module exists.
     */
    @Override
    public int calculateHighestReadTime() {
        return getConfiguredModulesAsList().stream()
                .filter(module -> module.getChannel().getIndex() != -1)
                .filter(Predicate.not(module -> module.getChannel().isEnabled() == false))
                .mapToInt(module -> module.getChannel().getReadTime())
                .max()
                .orElse(Integer.MIN_VALUE);
    }

    @Override
    public int calculateReadTime() {
        return calculateReadTime(getChannels());
    }

    /**
     * Takes the longest read time among channels that are neither derived nor ignored, starting
     * from 0, so an empty or all-derived set gives 0 before the adjustments. Any exception is
     * logged and makes the whole result 0.
     */
    @Override
    public int calculateReadTime(L2RuskinChannel[] channels) {
        try {
            int readTime = 0;

            for (L2RuskinChannel channel : channels) {
                if (channel.isDerived() || channel.isStatusIgnored()) {
                    continue;
                }

                readTime = Math.max(readTime, channel.getReadTime());
            }

            // the magic scheme shortens the read time by the A/D calibration time
            if (isMagicSchemeInEffect()) {
                readTime -= A2D_CALIBRATION_TIME;
            }

            // Large and medium bodies return here. They add 10 for each stored channel, derived
            // ones included, and skip the extended power-up time. For example, read time 350 under
            // the magic scheme becomes 150, and with four channels the result is 190.
            if (hasBackPlane()) {
                return readTime + getChannels().length * 10;
            }

            // Firmware for which isRadiometerParSensor is true adds 100 for voltage-card power-up,
            // but only on bodies without a backplane, e.g. 300 becomes 400.
            if (requiresExtendedVoltageCardPowerUpTime()) {
                readTime += 100;
            }

            return readTime;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The index is a position in the getChannels array, not the channel's own index value. Derived
     * channels report 0, matching their exclusion from calculateReadTime.
     */
    @Override
    public int calculateThresholdingChannelReadTime(int index) {
        if (getChannels()[index].isDerived()) {
            return 0;
        }

        return getChannels()[index].getReadTime();
    }

    @Override
    public void connectExternalPowerSource(Battery battery) throws RBRIllegalArgumentException {
        getExternalPowerModule().insertBattery(battery);
    }

    @Override
    public void connectFreshExternalSource(Battery battery) throws RBRIllegalArgumentException {
        getExternalPowerModule().insertBattery(battery);
    }

    public L2Description copy() {
        return new L2Description(this);
    }

    /**
     * Non-Tridente firmware gives 0. Otherwise counts fluorometer channels and high-power
     * turbidity channels, leaving out ultra-high-power fluorometers, which
     * countTridenteUltraHighPowerChannels counts instead. The three Tridente counts feed
     * getTridenteActiveCurrentMilliamps.
     */
    @Override
    public int countTridenteHighPowerChannels() {
        if (!getFirmwareType().isTridente()) {
            return 0;
        }
        return (int) getChannelsAsList().stream() //
                .filter(c -> (c.isFluorometerChannel() || c.isHighPowerTridenteTurbidityChannel()) && !c.isUltraHighPowerTridenteFluorometerChannel()) //
                .count();
    }

    /**
     * Counts turbidity channels that are not flagged high power; high-power turbidity channels go
     * to countTridenteHighPowerChannels instead.
     */
    @Override
    public int countTridenteLowPowerChannels() {
        if (!getFirmwareType().isTridente()) {
            return 0;
        }
        return (int) getChannelsAsList().stream() //
                .filter(c -> c.isTurbidityChannel() && !c.isHighPowerTridenteTurbidityChannel()) //
                .count();
    }

    @Override
    public int countTridenteUltraHighPowerChannels() {
        if (!getFirmwareType().isTridente()) {
            return 0;
        }
        return (int) getChannelsAsList().stream() //
                .filter(c -> c.isUltraHighPowerTridenteFluorometerChannel()) //
                .count();
    }

    @Override
    public void enableCastDetection(boolean enable) {
        getParameters().setProfileDetection(enable);
    }

    @Override
    public void enableSerialStreaming(boolean enableSerialStreaming) {
        store(ENABLE_STREAM_SERIAL, enableSerialStreaming);
    }

    @Override
    public void enableUSBStreaming(boolean enableUSBStreaming) {
        store(ENABLE_STREAM_USB, enableUSBStreaming);
    }

    @Override
    public void enableWifi(boolean enable) {
        getWifiModule().enable(enable);
    }

    /**
     * Returns the raw stored array, which may hold null slots and modules without a channel;
     * getConfiguredModulesAsList filters those out. On first read an empty array is stored.
     */
    @Override
    public AbstractFEModule[] getAllModules() {
        return (AbstractFEModule[]) read(MODULE, new AbstractFEModule[0]);
    }

    /**
     * Scans the half-open range from the start address up to, but not including, the end address,
     * and leaves out addresses already used by configured modules. For example, start 16, end 20
     * and a module at 17 give 16, 18 and 19.
     */
    @Override
    public List<Integer> getAvailableModuleAddresses(ModuleAddress address) {
        List<Integer> usedModuleAddreses = getConfiguredModuleAddresses();
        return IntStream.range(address.getStartAddress(), address.getEndAddress())
                .filter(addr -> !usedModuleAddreses.contains(addr))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * CONTINUOUS is always offered and always first. The other modes follow in a fixed order, each
     * gated by its has* flag or by the regimes and directional schedules' own support checks.
     */
    @Override
    public List<SamplingMode> getAvailableSamplingModes() {
        List<SamplingMode> modes = new ArrayList<SamplingMode>();
        modes.add(SamplingMode.CONTINUOUS);
        if (hasAggregate()) {
            modes.add(SamplingMode.AGGREGATE);
        }
        if (hasAveraging()) {
            modes.add(SamplingMode.AVERAGE);
        }
        if (hasBursting()) {
            modes.add(SamplingMode.BURST);
        }
        if (hasTides()) {
            modes.add(SamplingMode.TIDE);
        }
        if (hasWaves()) {
            modes.add(SamplingMode.WAVE);
        }
        if (getRegimesSamplingSchedule().supportsRegimes()) {
            modes.add(SamplingMode.REGIMES);
        }
        if (getDirectionalSamplingSchedule().hasDirectionalSampling()) {
            modes.add(SamplingMode.DDSAMPLING);
        }
        return modes;
    }

    /**
     * Gives the period that the power and memory estimates treat as one logged sample. Directional
     * sampling uses the schedule's averaged period, truncated to int; aggregate sampling uses the
     * measurement period; otherwise the stored logging period is used. Reading through Number
     * accepts both the Integer default and the long that setLoggingSamplingPeriod stores. Any
     * exception falls back to 1000.
     */
    @Override
    public int getAverageLoggingSamplingPeriod() {
        try {
            if (isDirectionalSampling()) {
                return (int) getDirectionalSamplingSchedule().getAveragedSamplingPeriod();
            }
            if (isAggregateSampling()) {
                return (int) getMeasurementPeriod();
            }
            return ((Number) read(LOGGINGSAMPLINGPERIOD, 1000)).intValue();
        } catch (Exception e) {
            return 1000;
        }
    }

    @Override
    public Carriage getBatteryCarriage() {
        return getInternalPowerModule().getCarriage();
    }

    @Override
    public BatteryFormFactor getBatteryFormFactor() {
        return getBatteryCarriage().getBatteryFormFactor();
    }

    /**
     * Picks the largest-capacity internal option that passes the sensor-compatibility filter,
     * starting from NONE_AA. Ties keep the earlier option, and when no option beats NONE_AA's
     * capacity, NONE_AA is returned.
     */
    @Override
    public Battery getBatteryForShipment() {
        Battery b = Battery.NONE_AA;
        for (Battery option : getSupportedInternalSourceOptions()) {
            if (option.getCapacity() > b.getCapacity()) {
                b = option;
            }
        }
        return b;
    }

    /**
     * These casts unbox, so each key must hold exactly the wrapper type of its default (Long
     * here); a stored Integer would throw ClassCastException. setBurstingCount and
     * setBurstingInterval take long, which keeps the stored type consistent.
     */
    @Override
    public long getBurstingCount() {
        return (long) read(BURSTINGCOUNT, 1L);
    }

    @Override
    public long getBurstingInterval() {
        return (long) read(BURSTINGINTERVAL, 1000L);
    }

    @Override
    public double getBurstMeanDepth() {
        return (double) read(BURST_MEAN_DEPTH, 0.0);
    }

    /**
     * Applies no filtering, so list positions match channel order one to one.
     */
    @Override
    public List<IL2Calibration> getCalibrations() {
        return getChannelsAsList().stream() //
                .map(L2RuskinChannel::getCalibration) //
                .collect(Collectors.toList());
    }

    @Override
    public int getCellCount() {
        return (int) read(CELLCOUNT, 8);
    }

    /**
     * Throws NoSuchElementException when no channel has the given index. The label and address
     * lookups below return null instead.
     */
    @Override
    public L2RuskinChannel getChannel(int id) {
        return getChannelsAsList().stream().filter(c -> c.getIndex() == id).findAny().get();
    }

    @Override
    public L2RuskinChannel getChannel(String label) {
        return Arrays.asList(getChannels()).stream()
                .filter(c -> c.getLabel().equals(label))
                .findAny()
                .orElse(null);
    }

    @Override
    public L2RuskinChannel getChannelByAddress(int address) {
        return Arrays.asList(getChannels()).stream()
                .filter(c -> c.getAddress() == address)
                .findAny()
                .orElse(null);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two channels share an index (or a label,
     * in the next method) and throws NullPointerException for a null label value here. Both maps
     * therefore assume unique, non-null keys and labels.
     */
    @Override
    public Map<Integer, String> getChannelIndexLabelMap() {
        return getChannelsAsList().stream().collect(Collectors.toMap(L2RuskinChannel::getIndex, L2RuskinChannel::getLabel));
    }

    @Override
    public Map<String, Integer> getChannelLabelIndexMap() {
        return getChannelsAsList().stream().collect(Collectors.toMap(L2RuskinChannel::getLabel, L2RuskinChannel::getIndex));
    }

    /**
     * Channels with no sensor or no sensor serial are skipped before the comparison, so a null
     * serial argument matches nothing.
     */
    @Override
    public List<String> getChannelLabelsBySensorSerial(String serial) {
        return getChannelsAsList().stream() //
                .filter(c -> c.getSensor() != null && c.getSensor().getSerial() != null) //
                .filter(c -> c.getSensor().getSerial().equals(serial)) //
                .map(L2RuskinChannel::getLabel) //
                .collect(Collectors.toList());
    }

    /**
     * While fetching, concealed channels are included even when quiet; otherwise only channels
     * that are not quiet are listed. The quiet status is set by updateChannelStatusDetails.
     */
    @Override
    public List<Integer> getChannelRealtimeIndices(boolean isFetching) {
        if (isFetching) {
            return getChannelsAsList().stream().filter(c -> !c.isStatusQuiet() || c.isStatusConcealed()).map(L2RuskinChannel::getIndex).collect(Collectors.toList());
        } else {
            return getChannelsAsList().stream().filter(c -> !c.isStatusQuiet()).map(L2RuskinChannel::getIndex).collect(Collectors.toList());
        }
    }

    /**
     * Builds a fresh array on each call, so changing the array does not change the stored list,
     * although the channel objects are shared.
     */
    @Override
    public L2RuskinChannel[] getChannels() {
        return getChannelsAsList().stream().toArray(size -> new L2RuskinChannel[size]);
    }

    /**
     * Returns the stored list itself, creating and storing an empty ArrayList on first read.
     * Adding or removing through this list changes the description without rebuilding
     * CHANNELMODULES; only setChannels does that.
     */
    @Override
    public List<L2RuskinChannel> getChannelsAsList() {
        return (List<L2RuskinChannel>) read(CHANNELS, new ArrayList<L2RuskinChannel>());
    }

    /**
     * Returns the first configured conductivity module, or null when there is none.
     */
    @Override
    public AbstractFEModule getConductivityModule() {
        Optional<AbstractFEModule> module = Arrays.asList(getConfiguredModules()).stream().filter(m -> m.isConductivityModule()).findFirst();
        return module.isPresent() ? module.get() : null;
    }

    @Override
    public String getConfigurationFilePressureRating() {
        return getPressureRatingTextFromRating(getSFDescription().getConfiguration().getPressureRating());
    }

    /**
     * Sorts by the modules' natural ordering (their compareTo), not by address value, and then
     * maps the result to addresses.
     */
    @Override
    public List<Integer> getConfiguredModuleAddresses() {
        return getConfiguredModulesAsList().stream().sorted().map(AbstractFEModule::getAddress).collect(Collectors.toList());
    }

    @Override
    public AbstractFEModule[] getConfiguredModules() {
        return getConfiguredModulesAsList().toArray(new AbstractFEModule[0]);
    }

    /**
     * Central filter for configured modules: null slots and modules whose channel is null are
     * dropped. addModule, orderModules, initializeModules and sortConfiguredModules store this
     * filtered list back, so such entries disappear from MODULE after those calls.
     */
    @Override
    public List<AbstractFEModule> getConfiguredModulesAsList() {
        return Arrays.stream(getAllModules())
                .filter(module -> module != null && module.getChannel() != null)
                .collect(Collectors.toList());
    }

    @Override
    public String getCPUVersion() {
        return (String) read(CPUVERSION, "0");
    }

    @Override
    public L2DataFormat getDataFormat() {
        return (L2DataFormat) read(DATAFORMAT, L2DataFormat.RAWBIN00);
    }

    /**
     * For the listed firmware, the loop returns on the first key of the power-module map. For the
     * TreeMap built by generateModules that is the lowest address, and address 0 is always
     * present, so only that module's deep-sleep figure counts. The sum after the loop is reached
     * only for an empty map. Two firmware types return fixed values, and all others sum the
     * auxiliary, SSM, power-supply and realtime sleep currents.
     */
    @Override
    public double getDeepSleepCurrentInMilliamps() {
        switch (getFirmwareType()) {
            case SOLO_2:
            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
            case SL3_WB_RADIOMETER:
            case TRIDENTE_SENSOR:
            case QUADRANTE_SENSOR:
                for (Integer address : getPowerModules().keySet()) {
                    return getPowerModules().get(address).getDeepSleepCurrent(this);
                }
                return getAuxSleep() + getSSMSleep() + getPowerSupplySleep();

            case SENSOR_ODO:
                return 0.06;
            case CODA_TU:
                return 0.01;
            default:
                return getAuxSleep() + getSSMSleep() + getPowerSupplySleep() + getRealtimeSleepCurrentInMilliamps();
        }
    }

    @Override
    public long getDeploymentThumbprint() {
        return (long) read(DEPLOYMENT_THUMBPRINT, 0L);
    }

    @Override
    public double getDeratedExternalBatteryCapacity() {
        return getExternalBattery().getDeratedCapacity();
    }

    @Override
    public double getDeratedInternalBatteryCapacity() {
        return getInternalBattery().getDeratedCapacity();
    }

    @Override
    public L2RuskinChannel[] getDerivedChannels() {
        return Arrays.stream(getChannels()) //
                .filter(L2RuskinChannel::isDerived) //
                .toArray(i -> new L2RuskinChannel[i]);
    }

    @Override
    public AbstractFEModule[] getDerivedModules() {
        return Arrays.asList(getConfiguredModules()).stream().filter(m -> m.isDerived()).toArray(i -> new AbstractFEModule[i]);
    }

    @Override
    public DirectionalSamplingSchedule getDirectionalSamplingSchedule() {
        return (DirectionalSamplingSchedule) read(DDSAMPLING, new DirectionalSamplingSchedule(false));
    }

    @Override
    public List<L2RuskinChannel> getEnabledNonSystemFactoryChannels() {
        return getFactoryChannels().stream().filter(c -> c.isEnabled() && !c.isSystem()).map(c -> (L2RuskinChannel) c).collect(Collectors.toList());
    }

    @Override
    public boolean getEnableUponConfiguration() {
        return (boolean) read(ENABLEUPONCONFIGURATION, false);
    }

    @Override
    public double getEstimatedMemoryUsage() {
        return AutonomyEngineGen3.getEstimatedMemoryUsage(getPowerInfo());
    }

    @Override
    public long getEstimatedSamples() {
        return AutonomyEngineGen3.getEstimatedSamples(getPowerInfo());
    }

    @Override
    public Battery getExternalBattery() {
        return getExternalPowerModule().getBattery();
    }

    @Override
    public double getExternalPower() {
        return (double) read(EXTPOWER, 0.0);
    }

    @Override
    public InstrumentPowerModule getExternalPowerModule() {
        return (InstrumentPowerModule) read(EXTERNALSOURCE, new InstrumentPowerModule(Carriage.EXTERNAL));
    }

    @Override
    public BatteryFormFactor getExternalPowerModuleFormFactor() {
        return getExternalPowerModule().getFormFactor();
    }

    @Override
    public Battery[] getExternalSourceOptions() {
        return getSupportedSourceOptions(getExternalPowerModule().getSupportedBatteries());
    }

    @Override
    public List<L2FactoryChannel> getFactoryChannels() {
        return getConfiguredModulesAsList().stream() //
                .map(AbstractFEModule::getChannel) //
                .collect(Collectors.toList());
    }

    @Override
    public SubSecondPeriod getFactoryPeriodLimit() {
        return (SubSecondPeriod) read(FACTORYPERIODLIMIT, SubSecondPeriod.ONE_HZ);
    }

    /**
     * Returns samples per second from a rate chosen by firmware type. The fixed-rate SOLO variants
     * map straight to a rate. SOLO_T_INT, SOLO_2 and SENSOR_ODO use 2 Hz only when tide is allowed
     * and wave is not, and the user period limit otherwise. The L3, SL3, Tridente, Quadrante and
     * CODA_TU group always follows the user period limit.
     */
    @Override
    public double getFastestStorageRate() {
        SubSecondPeriod rate;
        switch (getFirmwareType()) {
            case SOLO_T:
            case SOLO_DO:
            case SOLO_D:
            case SOLO_D_TIDE:
            case SOLO_D_WAVE:
                rate = SubSecondPeriod.TWO_HZ;
                break;
            case SOLO_D_10HZ:
                rate = SubSecondPeriod.TEN_HZ;
                break;
            case SOLO_D_20HZ:
                rate = SubSecondPeriod.TWENTY_HZ;
                break;
            case SOLO_D_40HZ:
                rate = SubSecondPeriod.FORTY_HZ;
                break;
            case SOLO_D_4HZ:
                rate = SubSecondPeriod.FOUR_HZ;
                break;

            case SOLO_T_INT:
            case SOLO_2:
            case SENSOR_ODO:
                rate = (isTideAllowed() && !isWaveAllowed()) ? SubSecondPeriod.TWO_HZ : SubSecondPeriod.getRate(getUserPeriodLimit());
                break;

            case L3:
            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
            case SL3_WB_RADIOMETER:
            case TRIDENTE_SENSOR:
            case QUADRANTE_SENSOR:
            case CODA_TU:
                rate = SubSecondPeriod.getRate(getUserPeriodLimit());
                break;

            // The default chain is checked in order: tide without wave gives 1 Hz; a user period
            // limit gives its own rate; fast continuous allowed gives 2 Hz on generation 3
            // firmware and 6 Hz otherwise; anything else gives 1 Hz.
            default:
                rate = (isTideAllowed() && !isWaveAllowed()) ? SubSecondPeriod.ONE_HZ
                        : hasUserPeriodLimit() ? SubSecondPeriod.getRate(getUserPeriodLimit())
                                : (isFastContinuousAllowed() ? getFirmwareType().isGeneration3() ? SubSecondPeriod.TWO_HZ : SubSecondPeriod.SIX_HZ //
                                        : SubSecondPeriod.ONE_HZ);
        }
        return rate.getSamplesPerSecond();
    }

    @Override
    public int getFEBaud() {
        return (int) read(FEBAUD, 19200);
    }

    /**
     * Reads without a default, so this returns null until a value is stored, and it does not add
     * the key to the map.
     */
    public FeBusRecovery getFeBusRecovery() {
        return (FeBusRecovery) read(FEBUSRECOVERY);
    }

    @Override
    public boolean getFirmwareLock() {
        return (boolean) read(FWLOCK, false);
    }

    @Override
    public String getFirmwareString() {
        return (String) read(FIRMWAREVERSION, "0.000");
    }

    @Override
    public FirmwareType getFirmwareType() {
        return (FirmwareType) read(FWTYPE, FirmwareType.UNKNOWN);
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return FirmwareVersion.of(getFirmwareString());
    }

    @Override
    public L2Flavour getFlavour() {
        return (L2Flavour) read(FLAVOUR, L2Flavour.NONE);
    }

    /**
     * Disabled modules contribute 0, so the result is 0 when all are disabled, and getAsInt throws
     * NoSuchElementException when no module is configured at all. getNextChannelIndex applies the
     * same rule plus one: enabled indices 1, 2 and 4 give 4 here and 5 there.
     */
    @Override
    public int getHighestChannelIndex() {
        return getConfiguredModulesAsList().stream().mapToInt(m -> m.isEnabled() ? m.getChannelIndex() : 0).max().getAsInt();
    }

    @Override
    public double getInstrumentAltitude() {
        return getParameters().getInstrumentHeight();
    }

    @Override
    public String getInstrumentName() {
        return getModelName();
    }

    /**
     * The current time is only a default. The first read stores it, and later reads return that
     * same timestamp rather than a fresh clock value. The logging start and end times behave the
     * same way.
     */
    @Override
    public long getInstrumentTime() {
        return (long) read(INSTRUMENT_TIME, System.currentTimeMillis());
    }

    @Override
    public Battery getInternalBattery() {
        return getInternalPowerModule().getBattery();
    }

    @Override
    public String getInternalBatteryFormFactor() {
        return getInternalBattery().getFormFactor().name();
    }

    @Override
    public double getInternalPower() {
        return (double) read(INTPOWER, 0.0);
    }

    /**
     * A default module is built on every call but stored only when INTERNALSOURCE is absent. Once
     * stored, battery insertion and used-capacity updates act on that stored module.
     */
    @Override
    public InstrumentPowerModule getInternalPowerModule() {
        return (InstrumentPowerModule) read(INTERNALSOURCE, new InstrumentPowerModule(Carriage.L2_12V));
    }

    @Override
    public BatteryFormFactor getInternalPowerModuleFormFactor() {
        return getInternalPowerModule().getFormFactor();
    }

    @Override
    public int getLatency() {
        return getLatency(getChannels());
    }

    /**
     * Filters like calculateReadTime and also skips BPR channels. Starts at 0, applies no scheme
     * or backplane adjustment, and logs and returns 0 on any exception.
     */
    @Override
    public int getLatency(L2RuskinChannel[] channels) {
        try {
            int latency = 0;

            for (L2RuskinChannel channel : channels) {
                if (channel.isDerived() || channel.isStatusIgnored() || channel.isBPRChannel()) {
                    continue;
                }
                latency = Math.max(latency, channel.getLatency());
            }
            return latency;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
            return 0;
        }
    }

    @Override
    public String getLink() {
        return (String) read(LINK, Link.USB.name());
    }

    @Override
    public long getLoggingEndTime() {
        return (long) read(LOGGINGENDTIME, System.currentTimeMillis());
    }

    @Override
    public int getLoggingSamplingPeriod() {
        try {
            int period = ((Number) read(LOGGINGSAMPLINGPERIOD, 1000)).intValue();
            if (!getSamplingMode().isDirectionalSampling()) {
                return period;
            }
            return getDirectionalSamplingSchedule().getFastPeriod().intValue();
        } catch (Exception e) {
            return 1000;
        }
    }

    @Override
    public long getLoggingStartTime() {
        return (long) read(LOGGINGSTARTTIME, System.currentTimeMillis());
    }

    @Override
    public Map<L2DKey, Object> getMap() {
        return map;
    }

    @Override
    public String getMarketingName() {
        return (String) read(MARKETINGNAME, "");
    }

    /**
     * Returns the smaller of the utility's global maximum and the highest speed this instrument
     * reports. An empty supported-speeds array makes getAsInt throw NoSuchElementException.
     */
    @Override
    public int getMaxSupportedBaudRate() {
        return Math.min(BaudUtility.getMaximumSupportedBaudRate(), Arrays.stream(getSupportedSerialConnectionSpeeds()).max().getAsInt());
    }

    @Override
    public L2RuskinChannel[] getMeasuredChannels() {
        return Arrays.stream(getChannels())
                .filter(c -> !c.isDerived())
                .toArray(i -> new L2RuskinChannel[i]);
    }

    @Override
    public long getMeasurementCount() {
        return (long) read(MEASUREMENT_COUNT, 1L);
    }

    @Override
    public long getMeasurementPeriod() {
        return (long) read(MEASUREMENT_PERIOD, 31L);
    }

    @Override
    public long getMemoryCapacity() {
        return (long) read(MEMORYCAPACITY, L2MemorySizeOptions.option_1Gb.getSizeInBytes());
    }

    @Override
    public int getMemoryHeaderLength() {
        return (int) read(MEMORYHEADERLENGTH, 512);
    }

    @Override
    public long getMemoryPhysicalSize() {
        return (long) read(MEMORYPHYSICALSIZE, 1L);
    }

    @Override
    public MemoryType getMemoryType() {
        return (MemoryType) read(MEMORYTYPE, MemoryType.MT29F1G01ZAC);
    }

    /**
     * Adds 100 to the read time, rounds up to a whole 1000, and never goes below the user period
     * limit. For example, read time 950 gives 1050, which rounds to 2000; read time 0 still gives
     * 1000 before the limit check.
     */
    @Override
    public int getMinimumSamplingPeriod() {
        int readTime = calculateReadTime();
        int minPeriod = readTime + 100;
        minPeriod = (int) (Math.ceil(minPeriod / 1000.0) * 1000);
        return (minPeriod < getUserPeriodLimit()) ? getUserPeriodLimit() : minPeriod;
    }

    /**
     * Like getMinimumSamplingPeriod, but when some channel has a blanking period, that period plus
     * the latency is added before rounding. For example, read time 400, blanking 500 and latency
     * 250 give 400 + 100 + 750 = 1250, which rounds to 2000. With no blanking both methods agree,
     * and updateSensorPowerAlwaysOn uses that agreement to skip its update.
     */
    @Override
    public int getMinimumSamplingPeriodWithBlankingPeriod() {
        int settlingTime = getLatency();
        int blankingTime = getPostSamplingBlankingPeriod();
        int readTime = calculateReadTime();
        int minPeriod = readTime + 100 + ((blankingTime > 0) ? (blankingTime + settlingTime) : 0);
        minPeriod = (int) (Math.ceil(minPeriod / 1000.0) * 1000);
        return (minPeriod < getUserPeriodLimit()) ? getUserPeriodLimit() : minPeriod;
    }

    @Override
    public Model getModel() {
        return (Model) read(MODELTYPE, Model.DEFAULT);
    }

    @Override
    public String getModelName() {
        // When RuntimeOptions.isRad() holds and the remove-sim-label preference is set, the "sim"
        // prefix is left off even for simulated instruments.
        if (RuntimeOptions.isRad() && RBRPreferences.isRemoveSimLabel()) {
            return this.getModel().getUnicodeName();
        }
        return isSimulated() ? "sim" + getModel().getUnicodeName() : getModel().getUnicodeName();
    }

    @Override
    public AbstractFEModule getModule(int address) {
        return getConfiguredModulesAsList().stream().filter(m -> m.getAddress() == address).findFirst().orElse(null);
    }

    /**
     * Throws IllegalArgumentException when no configured module has the address, whereas getModule
     * returns null in that case.
     */
    @Override
    public int getModuleHardwareVersion(int address) {

        Optional<AbstractFEModule> module = Arrays.asList(getConfiguredModules()).stream().filter(m -> m.getAddress() == address).findAny();

        if (module.isEmpty()) {
            throw new IllegalArgumentException(String.format("No modules contain addres %d", address));
        }

        return module.get().getHardwareVersion();
    }

    @Override
    public List<AbstractFEModule> getModulesByBaseAddress(int baseAddress) {
        return getConfiguredModulesAsList().stream().filter(m -> m.getBaseAddress() == baseAddress).collect(Collectors.toList());
    }

    /**
     * For FE serial 3 types, returns multi-slot modules on the given physical base address. For
     * dual-voltage types, returns every dual-voltage module regardless of address. Otherwise
     * returns modules whose base address matches.
     */
    @Override
    public List<AbstractFEModule> getModulesForType(int baseAddress, String fwType) {
        if (ModuleType.typeFromString(fwType).isFeSerial3()) {
            return getConfiguredModulesAsList().stream().filter(m -> m.getType().isMultiSlotModule() && m.getPhysicalBaseAddress() == baseAddress)
                    .collect(Collectors.toList());
        }

        if (ModuleType.typeFromString(fwType).isDualVoltageModule()) {
            return getConfiguredModulesAsList().stream().filter(m -> m.getType().isDualVoltageModule())
                    .collect(Collectors.toList());
        }
        return getConfiguredModulesAsList().stream().filter(m -> m.getBaseAddress() == baseAddress).collect(Collectors.toList());
    }

    /**
     * Returns the type string of the first configured module on that base address, or null when
     * none is there.
     */
    @Override
    public String getModuleTypeOnAddress(int baseAddress) {
        var optional = getConfiguredModulesAsList().stream().filter(m -> m.getBaseAddress() == baseAddress).findFirst();

        if (optional.isEmpty()) {
            return null;
        }
        return optional.get().getTypeString();
    }

    @Override
    public L2DataFormat getNewDataFormat() {
        return (L2DataFormat) read(NEWDATAFORMAT, L2DataFormat.RAWBIN00);
    }

    @Override
    public int getNextChannelIndex() {
        return getConfiguredModulesAsList().stream().mapToInt(m -> m.isEnabled() ? m.getChannelIndex() : 0).max().getAsInt() + 1;
    }

    /**
     * Equals getInternalPowerModule().getNominalCapacity() truncated to a whole number, and
     * likewise stores the default module on first read.
     */
    @Override
    public long getNominalBatteryCapacity() {
        return (long) ((InstrumentPowerModule) read(INTERNALSOURCE, new InstrumentPowerModule(Carriage.L2_12V))).getNominalCapacity();
    }

    @Override
    public double getNominalExternalVoltage() {
        return getExternalPowerModule().getNominalVoltage();
    }

    @Override
    public double getNominalInternalVoltage() {
        return getInternalPowerModule().getNominalVoltage();
    }

    /**
     * Uses decimal gigabytes of 1,000,000,000 bytes, so a capacity of 2,000,000,000 gives 2.0.
     */
    @Override
    public double getNominalMemoryCapacityInGigaBytes() {
        return getMemoryCapacity() / 1000000000.0;
    }

    /**
     * Takes the higher of the internal and external nominal voltages and falls back to 12.0 when
     * neither is positive. The current conversions divide by this value, so it is never zero.
     */
    @Override
    public double getNominalSystemVoltage() {
        double voltage = Math.max(getNominalInternalVoltage(), getNominalExternalVoltage());
        return voltage > 0.0 ? voltage : 12.0;
    }

    /**
     * Only RAWBIN00 and CALBIN00 give a count; any other new data format reports 0 stored
     * channels. Both counts exclude transient channels, and updateChannelStatusDetails sets
     * transient status by format, so it must run first for the count to match the format.
     */
    @Override
    public int getNumberOfStoredChannels() {
        switch (getNewDataFormat()) {
            case RAWBIN00:
                return getNumberOfStoredChannelsRaw();
            case CALBIN00:
                return getNumberOfStoredChannelsCal();
            default:
                return 0;
        }
    }

    @Override
    public int getNumberOfStoredChannelsCal() {
        return getNumberOfNotTransientChannels();
    }

    @Override
    public int getNumberOfStoredChannelsRaw() {
        return getNumberOfNotTransientChannels();
    }

    @Override
    public int getOptimalWifiPacketSize() {
        return getWifiModule().getOptimalWifiPacketSize();
    }

    @Override
    public L2OutputFormat getOutputFormat() {
        return (L2OutputFormat) read(OUTPUTFORMAT, L2OutputFormat.CALTEXT01);
    }

    @Override
    public L2Parameters getParameters() {
        return (L2Parameters) read(PARAMETERS, new L2Parameters());
    }

    @Override
    public String getPartNumber() {
        return (String) read(PARTNUMBER, "");
    }

    @Override
    public String getPCBVersion() {
        return (String) read(PCBVERSION, "A");
    }

    @Override
    public AbstractFEModule getPhysicalModule(int baseAddress) {
        return getPhysicalModules().stream().filter(m -> m.getBaseAddress() == baseAddress).findFirst().orElse(null);
    }

    @Override
    public List<AbstractFEModule> getPhysicalModules() {
        return (List<AbstractFEModule>) read(PHYSICAL_MODULES, new ArrayList<AbstractFEModule>());
    }

    @Override
    public String getPnRevision() {
        return (String) read(PN_REVISION, "");
    }

    @Override
    public L2Power.Capacity getPowerCapacity() {
        return (L2Power.Capacity) read(POWERCAPACITY, L2Power.Capacity.cap24WH);
    }

    @Override
    public String getPowerCapacityName() {
        switch (this.getModel().getBodyFormFactor()) {
            case SMALL:
            case NONE:
                return null;
            default:
                return this.getPowerCapacity().getName();
        }
    }

    @Override
    public InstrumentPower getPowerExternal() {
        return null;
    }

    /**
     * The power profile comes from the first channel's type key, or UNKNOWN when there are no
     * channels. The PowerInfo constructor arguments are positional, so adding or reordering a
     * field there needs the same change here. Many arguments recompute read time, latency and
     * always-on state. isSolo3T_D_TD indexes the first channel on generation 3 small firmware, so
     * such firmware must have a channel.
     */
    @Override
    public PowerInfo getPowerInfo() {

        var powerProfileMap = getChannels().length >= 1 ? L2ChannelKeyEnum.get(getChannels()[0].getTypeKey()).getPower() : PowerProfileMap.UNKNOWN;

        return new PowerInfo(isPowerAlwaysOn(), isDirectionalSamplingFastSamplingPowerAlwaysOn(), isDirectionalSamplingSlowSamplingPowerAlwaysOn(), getBurstingCount(),
                getBurstingInterval(), getLoggingSamplingPeriod(), getLatency(), getSingleSampleOnTime(), getStreamingTimeInMilliseconds(),
                getAuxiliaryStreamingTimeInMilliSeconds(), getDeepSleepCurrentInMilliamps(), getNominalSystemVoltage(), getFastInterSampleSleepCurrentInMilliamps(),
                getLoggingStartTime(), getLoggingEndTime(), getFirmwareType(), getDirectionalSamplingSchedule(), getUVAntiFoulingJoulesPerSecond(),
                getValveJoulesPerSecond(), getUVAntiFoulingJoulesPerSample(), getValveJoulesPerSample(), getActiveSampleCurrentInMilliamps(),
                getRealtimeCurrentInMilliamps(), getSerialAuxiliaryCurrentInMilliamps(), isSolo3T_D_TD(), isQuadrante(), useOnlyExternalCapcityForDeploymentEstimates(),
                getRemainingBatteryCapacity(), getRemainingExternalBatteryCapacity(), getPCBVersion(), powerProfileMap, getFirmwareVersion(), isMagicSchemeInEffect(),
                getUVAntifoulingModule(), getDataFormat(), getNumberOfStoredChannels(), getMemoryHeaderLength(), getMemoryCapacity(), getNewDataFormat(), isVirgin(),
                getSamplingMode(), getFlavour().isRealtime(), isCodaTu(), isCodaChla(), isTridente(), countTridenteLowPowerChannels(), countTridenteHighPowerChannels(),
                countTridenteUltraHighPowerChannels());
    }

    @Override
    public InstrumentPower getPowerInternal() {
        return null;
    }

    /**
     * The default generateModules() is evaluated on every call, even though it is stored only when
     * CHANNELMODULES is absent. The setChannels overloads keep the stored map current.
     */
    @Override
    public Map<Integer, ChannelPowerModule> getPowerModules() {
        return (Map<Integer, ChannelPowerModule>) read(CHANNELMODULES, generateModules());
    }

    /**
     * Indexes the first channel directly, so it throws ArrayIndexOutOfBoundsException when there
     * are no channels; getPowerInfo guards that case itself.
     */
    @Override
    public PowerProfileMap getPowerProfile() {
        return L2ChannelKeyEnum.get(getChannels()[0].getTypeKey()).getPower();
    }

    /**
     * The override returns REGULAR without changing the stored scheme, so clearing the preference
     * brings back the stored value. isMagicSchemeInEffect and isPowerAlwaysOn see the overridden
     * scheme.
     */
    @Override
    public PowerScheme getPowerScheme() {
        if (RuntimeOptions.isRad() && RBRPreferences.isRemoveMagicScheme() && getFirmwareType().isGeneration3Small()) {
            return PowerScheme.REGULAR;
        } else {
            return (PowerScheme) read(POWERSCHEME, PowerScheme.REGULAR);
        }
    }

    @Override
    public L2Power.Source getPowerSource() {
        return (L2Power.Source) read(POWERSOURCE, L2Power.Source.USB);
    }

    @Override
    public String getPowerSupply() {
        return (String) read(POWERSUPPLY, "none");
    }

    /**
     * With a pressure component the calibrated range is reported, otherwise the maximum range.
     * Both come from the Salesforce description, which getSFDescription may fetch on first use.
     */
    @Override
    public String getPressureRating(boolean hasPressureComponent) {
        if (hasPressureComponent) {
            return getPressureRatingTextFromRating(getSFDescription().getCalibratedPressureRange());
        }
        return getPressureRatingTextFromRating(getSFDescription().getMaximumPressureRange());
    }

    /**
     * Negative ratings give an empty string. Others are formatted with the default locale's
     * grouping separator, e.g. 10000 becomes "10,000 dbar" and 0 becomes "0 dbar".
     */
    @Override
    public String getPressureRatingTextFromRating(int pressureRating) {
        return pressureRating < 0 ? "" : String.format("%,d dbar", pressureRating);
    }

    @Override
    public Model.Processor getProcessor() {
        return getModel().getProcessor();
    }

    @Override
    public int getReadingTime() {
        return (int) read(READTIME, 0);
    }

    /**
     * Only RS485 full duplex draws current while asleep: 12 divided by the system voltage, e.g.
     * 1.0 at 12 V. Disabled streaming, RS232 and other modes add nothing.
     */
    @Override
    public double getRealtimeSleepCurrentInMilliamps() {
        if (!isRS232StreamingEnabled()) {
            return 0.0;
        }
        double voltage = getNominalSystemVoltage();

        switch (getSerialMode()) {
            case RS232:
                return 0.0;
            case RS485_FULL:
                return RS485_SLEEP_POWER / voltage;
            default:
                return 0.0;
        }
    }

    @Override
    public RegimesSamplingSchedule getRegimesSamplingSchedule() {
        return (RegimesSamplingSchedule) read(REGIMES, new RegimesSamplingSchedule(false));
    }

    @Override
    public double getRegulatorPower() {
        return (double) read(REGPOWER, 0.0);
    }

    /**
     * When the powered end cap is used, adds the derated capacity to the remaining capacity. Then
     * scales by the 12 V rail efficiency, which is 1.0 unless a non-derived channel needs that
     * rail, and truncates. For example, remaining 80 at efficiency 0.9 gives 72.
     */
    @Override
    public long getRemainingBatteryCapacity() {
        InstrumentPowerModule module = (InstrumentPowerModule) read(INTERNALSOURCE, new InstrumentPowerModule(Carriage.L2_12V));
        return (long) ((module.getRemainingCapacity() + (isUsePoweredEndCap() ? module.getDeratedCapacity() : 0.0)) * get12VoltRailPowerSupplyEfficiency());
    }

    @Override
    public long getRemainingExternalBatteryCapacity() {
        return (long) (((InstrumentPowerModule) read(EXTERNALSOURCE, new InstrumentPowerModule(Carriage.EXTERNAL))).getRemainingCapacity()
                * getExternal12VoltRailPowerSupplyEfficiency());
    }

    @Override
    public String getRuskinVersion() {
        return (String) read(RUSKINVERSION, "1.0.0");
    }

    /**
     * While power stays on, the instrument counts as active for the whole averaged period.
     * Otherwise it is active only for one sample's latency, read time, possible blanking and
     * streaming time.
     */
    @Override
    public int getSampleOnTime() {
        if (isPowerAlwaysOn()) {
            return getAverageLoggingSamplingPeriod();
        }

        return getSingleSampleOnTimeWithStreamingTime();
    }

    @Override
    public SamplingMode getSamplingMode() {
        return (SamplingMode) read(SAMPLINGMODE, SamplingMode.CONTINUOUS);
    }

    @Override
    public int getSerialConnectionSpeed() {
        return (int) read(SERIALCONNECTIONSPEED, 19200);
    }

    @Override
    public String getSerialID() {
        return (String) read(SERIALNUMBER, "999999");
    }

    @Override
    public L2SerialMode getSerialMode() {
        return (L2SerialMode) read(SERIALMODE, L2SerialMode.RS232);
    }

    @Override
    public String getServiceName() {
        return String.format("%s %s", getModelName(), getSerialID());
    }

    /**
     * Fetched from Salesforce by serial number on first use and cached under SFDESCRIPTION. A
     * failed fetch caches an empty SFInstrument, so nothing is retried until reloadSFDetails.
     */
    @Override
    public SFInstrument getSFDescription() {
        return (read(SFDESCRIPTION) == null) ? getDescriptionFromSalesforce() : (SFInstrument) read(SFDESCRIPTION);
    }

    /**
     * Returns only the cached value, null when it was never fetched, without contacting
     * Salesforce.
     */
    public SFInstrument getSFDescriptionIfPresent() {
        return (SFInstrument) read(SFDESCRIPTION);
    }

    @Override
    public long getSimulationSamplingPeriod() {
        return (long) read(SIMULATIONSAMPLINGPERIOD, 1000L);
    }

    /**
     * Sums latency and read time. The blanking period is added only when some channel has
     * post-sampling power requirements and the averaged period is at least 300000. For example,
     * latency 200, read time 300 and blanking 1000 give 500 at period 60000 but 1500 at period
     * 600000.
     */
    @Override
    public int getSingleSampleOnTime() {

        int value = getLatency() + calculateReadTime();

        if (hasPostSamplingPowerRequirements() && getAverageLoggingSamplingPeriod() >= 300000) {
            value += getPostSamplingBlankingPeriod();
        }

        return value;
    }

    @Override
    public boolean getStartNow() {
        return (boolean) read(STARTNOW, false);
    }

    /**
     * Multiplies bytes per sample from the output format by samples per second for the mode, then
     * rounds up. Continuous, burst and wave use the logging period; average and tide the bursting
     * interval; regimes the shortest regime period (1000 when there are none); directional the
     * fast period. Aggregate keeps 1 sample per second. For example, 40 bytes at period 250 give 4
     * samples per second and 160 bytes per second.
     */
    @Override
    public int getStreamingBytesPerSecond() {
        int bytesPerSample = getOutputFormat().getExpectedSampleLength(getChannels());
        double samplesPerSecond = 1d;
        switch (getSamplingMode()) {
            case CONTINUOUS:
            case BURST:
            case WAVE:
                samplesPerSecond = (1000d / getLoggingSamplingPeriod());
                break;
            case AVERAGE:
            case TIDE:
                samplesPerSecond = (1000d / getBurstingInterval());
                break;
            case REGIMES:
                samplesPerSecond = 1000d / getRegimesSamplingSchedule().getRegimes().stream().mapToDouble(r -> r.getSamplingPeriod()).min().orElse(1000);
                break;
            case DDSAMPLING:
                samplesPerSecond = 1000d / getDirectionalSamplingSchedule().getFastPeriod();
                break;
            case AGGREGATE:
            default:
        }
        return (int) Math.ceil(bytesPerSample * samplesPerSecond);
    }

    @Override
    public StreamSerialAuxilarySettings getStreamSerialAux1Settings() {
        return (StreamSerialAuxilarySettings) read(SERIALAUX1, new StreamSerialAuxilarySettings(false));
    }

    /**
     * Returns an empty string unless the auxiliary settings carry a command. Otherwise returns a
     * serial-mode line ended by CRLF, followed by the settings' own Salesforce text.
     */
    @Override
    public String getStreamSerialAux1SettingsSalesforceString() {
        if ((getStreamSerialAux1Settings() != null) && getStreamSerialAux1Settings().hasAuxilaryCommand()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Serial mode = ").append(getSerialMode().getModeText()).append("\r\n");
            builder.append(getStreamSerialAux1Settings().toSalesforceString());
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * The default is a one-element array holding the data format current at first read. Once
     * stored, it no longer follows later setDataFormat calls; supported output formats behave the
     * same way.
     */
    @Override
    public L2DataFormat[] getSupportedDataFormats() {
        return (L2DataFormat[]) read(SUPPORTEDDATAFORMATS, new L2DataFormat[] { getDataFormat() });
    }

    @Override
    public Battery[] getSupportedExternalSourceOptions() {
        return getSupportedSourceOptions(getExternalPowerModule().getSupportedBatteries());
    }

    @Override
    public Battery[] getSupportedInternalSourceOptions() {
        return getSupportedSourceOptions(getInternalPowerModule().getSupportedBatteries());
    }

    @Override
    public List<L2OutputFormat> getSupportedOutputFormatList() {
        return Arrays.asList(getSupportedOutputFormats());
    }

    @Override
    public L2OutputFormat[] getSupportedOutputFormats() {
        return (L2OutputFormat[]) read(SUPPORTEDOUTPUTFORMATS, new L2OutputFormat[] { getOutputFormat() });
    }

    @Override
    public SubSecondPeriod[] getSupportedSamplingRates() {
        return (SubSecondPeriod[]) read(SUPPORTEDSAMPLINGRATES, new SubSecondPeriod[] { SubSecondPeriod.ONE_HZ });
    }

    /**
     * Returns "0" when the rates are null, empty or only 1 Hz. Otherwise joins the rate periods
     * with "|", e.g. periods 500 and 250 give "500|250".
     */
    @Override
    public String getSupportedSamplingRatesAsLoggerString() {
        SubSecondPeriod[] rates = getSupportedSamplingRates();

        if (rates == null || rates.length == 0 || (rates.length == 1 && rates[0] == SubSecondPeriod.ONE_HZ)) {
            return "0";
        }

        StringBuilder value = new StringBuilder();

        for (SubSecondPeriod rate : rates) {
            value.append(rate.getPeriod() + " ");
        }

        return value.toString().trim().replace(" ", "|");
    }

    @Override
    public int[] getSupportedSerialConnectionSpeeds() {
        return (int[]) read(SERIALSUPPORTEDCONNECTIONSPEED, BaudUtility.DEFAULT_GEN2_BAUDS_ARRAY);
    }

    @Override
    public List<String> getSupportedSerialModes() {
        return (List<String>) read(SERIALSUPPORTEDCONNECTIONMODES, Arrays.asList(L2SerialMode.getRevGUIOptionsList()));
    }

    /**
     * Filtering by isBatteryCompatibleWithDeploymentSensors may leave an empty array, while a
     * one-element input skips the filter entirely.
     */
    @Override
    public Battery[] getSupportedSourceOptions(Battery[] options) {
        // one option? Always return that option
        if (options.length == 1) {
            return options;
        }

        List<Battery> list = new ArrayList<>();
        for (Battery battery : options) {
            if (isBatteryCompatibleWithDeploymentSensors(battery)) {
                list.add(battery);
            }
        }
        return list.toArray(new Battery[list.size()]);
    }

    @Override
    public List<AbstractFEModule> getSupportingModuleList() {
        return (List<AbstractFEModule>) read(SUPPORTING_MODULE, new ArrayList<AbstractFEModule>());
    }

    @Override
    public int getSVNVersion() {
        return (int) read(SVNVERSION, 0);
    }

    @Override
    public int getSystemConversionDelay() {
        return (int) read(SYSTEMREADTIME, 1000);
    }

    @Override
    public int getSystemLatency() {
        return (int) read(SYSTEMLATENCY, 1000);
    }

    @Override
    public L2ThresholdingInformation getThresholdingInformation() {
        return (L2ThresholdingInformation) read(THRESHOLDING, new L2ThresholdingInformation(false));
    }

    @Override
    public L2TwistActivationInformation getTwistActivationInformation() {
        return (L2TwistActivationInformation) read(TWISTACTIVATION, new L2TwistActivationInformation(false));
    }

    @Override
    public double getUsedExternalCapacity() {
        return getExternalPowerModule().getUsedCapacity();
    }

    @Override
    public double getUsedInternalCapacity() {
        return getInternalPowerModule().getUsedCapacity();
    }

    @Override
    public int getUserPeriodLimit() {
        // returns in ms
        return (int) read(USERPERIODLIMIT, 1000);
    }

    /**
     * Energy per averaged sample period: joules per second times the period, divided by 1000. For
     * example, 0.05 J/s and a period of 60000 give 3.0. Returns zero when the module is not
     * scheduled.
     */
    @Override
    public double getUVAntiFoulingJoulesPerSample() {
        if (!getUVAntifoulingModule().isScheduled()) {
            return 0.0;
        }
        return getUVAntiFoulingJoulesPerSecond() * getAverageLoggingSamplingPeriod() / 1000;
    }

    @Override
    public ModuleUVAntifouling getUVAntifoulingModule() {
        return (ModuleUVAntifouling) read(UV_ANTIFOULING, ModuleUVAntifouling.getDefault());
    }

    @Override
    public ValveParameters getValveControls() {
        return (ValveParameters) read(VALVECONTROL, new ValveParameters());
    }

    @Override
    public int getValveScheduleSegmentCount() {
        return getValveControls().getValveScheduleSegmentCount();
    }

    @Override
    public int getWifiActivityTimeout() {
        return getWifiModule().getActivityTimeout();
    }

    @Override
    public int getWifiCommandTimeout() {
        return getWifiModule().getCommandTimeout();
    }

    @Override
    public int getWifiConnectionSpeed() {
        return getWifiModule().getBaud();
    }

    @Override
    public WiFiModule getWifiModule() {
        return (WiFiModule) read(WIFI, new WiFiModule());
    }

    @Override
    public boolean hasAggregate() {
        return (boolean) read(HAS_AGGREGATE, false);
    }

    @Override
    public boolean hasAveraging() {
        return (boolean) read(HASAVERAGING, false);
    }

    @Override
    public boolean hasBursting() {
        return (boolean) read(HASBURSTING, false);
    }

    @Override
    public boolean hasConductivityChannel() {
        return getChannelsAsList().stream().anyMatch(c -> c.isConductivityChannel());
    }

    @Override
    public boolean hasConfirmation() {
        return (boolean) read(HASCONFIRMATION, true);
    }

    @Override
    public boolean hasDataFormat() {
        return (boolean) read(HASDATAFORMAT, false);
    }

    @Override
    public boolean hasExternalPower() {
        return (boolean) read(HASEXTPOWER, false);
    }

    @Override
    public boolean hasFactoryPeriodLimit() {
        return (boolean) read(HASFACTORYPERIODLIMIT, false);
    }

    @Override
    public boolean hasFastAverage() {
        return (boolean) read(HASFASTAVERAGE, false);
    }

    @Override
    public boolean hasFastBurst() {
        return (boolean) read(HASFASTBURST, false);
    }

    @Override
    public boolean hasFastContinuous() {
        return (boolean) read(HASFASTCONTINUOUS, false);
    }

    @Override
    public boolean hasFastTide() {
        return (boolean) read(HASFASTTIDE, false);
    }

    @Override
    public boolean hasFastWave() {
        return (boolean) read(HASFASTWAVE, false);
    }

    @Override
    public boolean hasFEBaud() {
        return (boolean) read(HASFEBAUD, false);
    }

    @Override
    public boolean hasFrontEndCommunication() {
        return (boolean) read(HASFECOMMS, false);
    }

    /**
     * True unless the internal battery is the none option or the other option.
     */
    @Override
    public boolean hasInstalledPowerSource() {
        return !(getInternalBattery().isNoneOption() || getInternalBattery().isOtherOption());
    }

    @Override
    public boolean hasInstrumentAltitude() {
        return getParameters().hasInstrumentHeight();
    }

    @Override
    public boolean hasInternalPower() {
        return (boolean) read(HASINTPOWER, false);
    }

    @Override
    public boolean hasNewDataFormat() {
        return (boolean) read(HASNEWDATAFORMATCOMMAND, false);
    }

    @Override
    public boolean hasOnlyExchangeableSensors() {
        return false;
    }

    @Override
    public boolean hasOutputFormat() {
        return (boolean) read(HASOUTPUTFORMAT, false);
    }

    @Override
    public boolean hasPauseFeature() {
        return (boolean) read(HASPAUSERESUME, false);
    }

    @Override
    public boolean hasPowerSupply() {
        return L2PowerSupply.hasPowerSupply(getPowerSupply());
    }

    @Override
    public boolean hasProfileDetection() {
        return getParameters().hasProfileDetection();
    }

    @Override
    public boolean hasPrompt() {
        return (boolean) read(HASPROMPT, true);
    }

    @Override
    public boolean hasQuartzPressureChannels() {
        return getChannelsAsList().stream().anyMatch(L2RuskinChannel::isQuartzPressureChannel);
    }

    @Override
    public boolean hasRangingChannel() {
        for (L2RuskinChannel channel : getChannels()) {
            if (channel.isCapableRanging()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasRegulatorPower() {
        return (boolean) read(HASREGPOWER, false);
    }

    @Override
    public boolean hasRemainingBatteryCapacityCapability() {
        return (boolean) read(HASREMAININGCAPACITY, false);
    }

    @Override
    public boolean hasRemainingPowerCapacity() {
        if (AutonomyEngineGen3.getRemainingPowerCapacity(getPowerInfo()) > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasRS232Streaming() {
        return (boolean) read(HASRS232STREAMING, false);
    }

    @Override
    public boolean hasSerial() {
        return (boolean) read(HASSERIAL, false);
    }

    @Override
    public boolean hasSerialMode() {
        return (boolean) read(HASSERIALMODE, false);
    }

    @Override
    public boolean hasSimulationMode() {
        return (boolean) read(HASSIMULATIONMODE, false);
    }

    @Override
    public boolean hasSSMConnection() {
        return (boolean) read(SSMCONNECTION, false);
    }

    @Override
    public boolean hasThresholding() {
        return getThresholdingInformation().hasThresholding();
    }

    @Override
    public boolean hasTides() {
        return (boolean) read(HASTIDES, false);
    }

    @Override
    public boolean hasTridenteBackscatterChannel() {
        return getChannelsAsList().stream().anyMatch(c -> c.isTridenteChannel() && c.isBackscatterChannel());
    }

    @Override
    public boolean hasUSBStreaming() {
        return (boolean) read(HASUSBSTREAMING, false);
    }

    @Override
    public boolean hasUserPeriodLimit() {
        return (boolean) read(HASUSERPERIODLIMIT, false);
    }

    @Override
    public boolean hasUVAntifoulingModule() {
        return getUVAntifoulingModule().isAvailable();
    }

    @Override
    public boolean hasValve() {
        return getValveControls().hasValve();
    }

    @Override
    public boolean hasWaves() {
        return (boolean) read(HASWAVES, false);
    }

    @Override
    public boolean hasWifi() {
        return getWifiModule().hasWifi();
    }

    /**
     * For each enabled module whose channel needs correction-channel addresses, and whose Channel
     * type requires dependents, sets addresses computed against the whole configured-module array.
     * Modules should therefore be configured before this runs.
     */
    @Override
    public void initializeChannelDependencies() {
        for (AbstractFEModule module : getConfiguredModules()) {
            if (module.getChannel().isEnabled() && module.getChannel().requiresCorrectionChannelAddressAssignment()) {
                Channel channel = Channel.get(module.getChannel().getChannel().getKey());
                if (channel.requiresDependentChannels()) {
                    module.getChannel().setCorrectionChannelAddress(channel.getDependentChannelAddresses(getConfiguredModules()));
                }
            }
        }
    }

    /**
     * Resets every configured module to disabled with index -1, then keeps only non-derived
     * modules. Entries without a channel are dropped too, because the configured list already
     * excludes them.
     */
    @Override
    public void initializeModules() {
        AbstractFEModule[] modules = getConfiguredModules();
        Arrays.asList(modules).forEach(m -> {
            m.getChannel().setIsEnabled(false);
            m.getChannel().setIndex(-1);
        });

        modules = Arrays.asList(modules).stream().filter(m -> !m.isDerived()).toArray(i -> new AbstractFEModule[i]);
        setConfiguredModules(modules);
    }

    @Override
    public void insertFreshInternalBattery() {
        getInternalPowerModule().insertFreshBattery();
    }

    @Override
    public void insertInternalBattery(Battery battery) throws RBRIllegalArgumentException {
        getInternalPowerModule().insertBattery(battery);
    }

    /**
     * Resolves the chemistry against the current carriage's form factor before inserting, so the
     * carriage must be set first.
     */
    @Override
    public void insertInternalBattery(String chemistry) throws Exception {
        Battery battery = Battery.getBatteryFromChemistry(chemistry, getBatteryFormFactor());
        insertInternalBattery(battery);
    }

    @Override
    public boolean isAggregateSampling() {
        return getSamplingMode().isAggregate();
    }

    @Override
    public boolean isAggregateSamplingAllowed() {
        return (boolean) read(ALLOW_AGGREGATE, false);
    }

    @Override
    public boolean isAsn() {
        return getFirmwareType().isASN();
    }

    @Override
    public boolean isAveragingAllowed() {
        return (boolean) read(ALLOW_AVERAGING, false);
    }

    @Override
    public boolean isBPRzero() {
        return (boolean) read(ISBPRZERO, false);
    }

    @Override
    public boolean isBurstingAllowed() {
        return (boolean) read(ALLOW_BURSTING, false);
    }

    @Override
    public boolean isCalibrated() {
        return (boolean) read(ISCALIBRATED, true);
    }

    @Override
    public boolean isCapableAggregateSampling() {
        return (boolean) read(CAPABLE_AGGREGATE, false);
    }

    @Override
    public boolean isCapableAveraging() {
        return (boolean) read(CAPABLE_AVERAGING, false);
    }

    @Override
    public boolean isCapableBle() {
        return false;
    }

    @Override
    public boolean isCapableBursting() {
        return (boolean) read(CAPABLE_BURSTING, false);
    }

    @Override
    public boolean isCapableChannelStatus() {
        return (boolean) read(CAPABLE_CHANNELSTATUS, false);
    }

    @Override
    public boolean isCapableDirectionalSampling() {
        return (boolean) read(CAPABLE_DIRECTIONAL_SAMPLING, false);
    }

    @Override
    public boolean isCapableFastAverage() {
        return (boolean) read(CAPABLE_FASTAVERAGE, false);
    }

    @Override
    public boolean isCapableFastBurst() {
        return (boolean) read(CAPABLE_FASTBURST, false);
    }

    @Override
    public boolean isCapableFastContinuous() {
        return (boolean) read(CAPABLE_FASTCONTINUOUS, false);
    }

    @Override
    public boolean isCapableFastTide() {
        return (boolean) read(CAPABLE_FASTTIDE, false);
    }

    @Override
    public boolean isCapableFastWave() {
        return (boolean) read(CAPABLE_FASTWAVE, false);
    }

    @Override
    public boolean isCapableMemoryPhysicalSize() {
        return (boolean) read(CAPABLE_MEMORYSIZE, false);
    }

    @Override
    public boolean isCapablePause() {
        return (boolean) read(CAPABLE_PAUSE, false);
    }

    @Override
    public boolean isCapableRegimes() {
        return (boolean) read(CAPABLE_REGIMES, false);
    }

    @Override
    public boolean isCapableSerialStreaming() {
        return (boolean) read(CAPABLE_STREAM_SERIAL, false);
    }

    @Override
    public boolean isCapableThresholding() {
        return (boolean) read(CAPABLE_THRESHOLDING, false);
    }

    @Override
    public boolean isCapableTide() {
        return (boolean) read(CAPABLE_TIDE, false);
    }

    @Override
    public boolean isCapableTwistActivation() {
        return (boolean) read(CAPABLE_TWISTACTIVATION, false);
    }

    @Override
    public boolean isCapableUSBStreaming() {
        return (boolean) read(CAPABLE_STREAM_USB, false);
    }

    @Override
    public boolean isCapableWave() {
        return (boolean) read(CAPABLE_WAVE, false);
    }

    @Override
    public boolean isCapableWifi() {
        return (boolean) read(CAPABLE_WIFI, false);
    }

    public boolean isCastDetectionFromConfiguration() {
        return (boolean) read(CASTDETECTION_FROM_CONFIGURATION, false);
    }

    @Override
    public ClockSync isClockSync() {
        return (ClockSync) read(CLOCKSYNC, ClockSync.NONE);
    }

    @Override
    public boolean isCoda3T_D_TD() {
        return isSolo3T_D_TD() && getFlavour().isRealtime();
    }

    @Override
    public boolean isCodaChla() {
        return getFirmwareType().isCodaChla();
    }

    @Override
    public boolean isCodaTu() {
        return getFirmwareType().isCodaTu();
    }

    /**
     * True only when every L2DKey has an entry. Because read stores defaults, calling getters can
     * make an instance complete.
     */
    @Override
    public boolean isComplete() {
        return map.keySet().containsAll(EnumSet.allOf(L2DKey.class));
    }

    @Override
    public boolean isConfirmationEnabled() {
        return (boolean) read(CONFIRMATION, true);
    }

    @Override
    public boolean isConnectedViaNetwork() {
        return (boolean) read(ISCONNECTEDVIANETWORK, false);
    }

    @Override
    public boolean isContinuousFastSampling() {
        return isContinuousSampling() && isSamplingPeriodFast();
    }

    @Override
    public boolean isContinuousSampling() {
        return getSamplingMode().isContinuousSampling();
    }

    @Override
    public boolean isDataFormatAvailable(L2DataFormat dataFormat) {
        for (L2DataFormat format : getSupportedDataFormats()) {
            if (format.equals(dataFormat)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDeveloperVersion() {
        return getFirmwareVersion().isDeveloper();
    }

    @Override
    public boolean isDevelopmentKit() {
        if (getSFDescription().getConfiguration() == null) {
            return false;
        }
        return getSFDescription().getConfiguration().isDevelopmentKit();
    }

    @Override
    public boolean isDirectionalSampling() {
        return getSamplingMode().isDirectionalSampling();
    }

    @Override
    public boolean isDirectionalSamplingAllowed() {
        return (boolean) read(ALLOW_DIRECTIONAL_SAMPLING, false);
    }

    @Override
    public boolean isFastAverageAllowed() {
        return (boolean) read(ALLOW_FASTAVERAGE, false);
    }

    @Override
    public boolean isFastBurstAllowed() {
        return (boolean) read(ALLOW_FASTBURST, false);
    }

    @Override
    public boolean isFastContinuousAllowed() {
        return (boolean) read(ALLOW_FASTCONTINUOUS, false);
    }

    @Override
    public boolean isFastTideAllowed() {
        return (boolean) read(ALLOW_FASTTIDE, false);
    }

    @Override
    public boolean isFastWaveAllowed() {
        return (boolean) read(ALLOW_FASTWAVE, false);
    }

    @Override
    public boolean isFirmwareUpdateAllowed() {
        return (boolean) read(ISFIRMWAREUPDATEALLOWED, false);
    }

    /**
     * Gated when either twist activation or thresholding is enabled; setGateCondition sets both
     * flags at once.
     */
    @Override
    public boolean isGated() {
        return (getTwistActivationInformation().isEnabled() || getThresholdingInformation().isEnabled());
    }

    @Override
    public boolean isGen35() {
        return getFirmwareType().isGeneration3_5();
    }

    @Override
    public boolean isGen4() {
        return getFirmwareType().isGeneration4();
    }

    @Override
    public boolean isGen4Large() {
        return getFirmwareType().isGeneration4Large();
    }

    @Override
    public boolean isGen4Small() {
        return getFirmwareType().isGeneration4Small();
    }

    /**
     * The sensor-power parameter forces true. Otherwise each sampling mode checks whether its
     * schedule leaves no idle time between samples, comparing periods with
     * getSingleSampleOnTimeWithStreamingTime. A mode not listed is treated as always on.
     */
    @Override
    public boolean isInstrumentPowerAlwaysOn() {
        if (getParameters().isSensorPowerAlwaysOn()) {
            return true;
        }
        boolean isAlwaysOn;
        SamplingMode mode = getSamplingMode();
        switch (mode) {
            case CONTINUOUS: {
                isAlwaysOn = isContinuousSchedulePowerAlwaysOn();
                break;
            }
            case AGGREGATE: {
                isAlwaysOn = isAggregateSchedulePowerAlwaysOn();
                break;
            }
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE: {
                isAlwaysOn = isBurstSchedulePowerAlwaysOn();
                break;
            }
            case REGIMES: {
                isAlwaysOn = isRegimesSchedulePowerAlwaysOn();
                break;
            }
            case DDSAMPLING: {
                isAlwaysOn = isDirectionalSchedulePowerAlwaysOn();
                break;
            }
            default: {
                isAlwaysOn = true;
                break;
            }
        }
        return isAlwaysOn;
    }

    @Override
    public boolean isLegato() {
        return getModel().isLegato();
    }

    /**
     * True only with a magic scheme and a logging period from 1000 up to, but not including,
     * 30000. For example, 5000 qualifies, while 30000 and 500 do not. When getPowerScheme
     * overrides to REGULAR, this is false.
     */
    @Override
    public boolean isMagicSchemeInEffect() {
        if (getPowerScheme().isMagic() && isInMagicRange()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isNewerThanGen3() {
        return getFirmwareType().isNewerThanGen3();
    }

    @Override
    public boolean isNewerThanGen3_5() {
        return getFirmwareType().isNewerThanGen3_5();
    }

    @Override
    public boolean isOdoSensor() {
        return getFirmwareType().isCodaTODO();
    }

    @Override
    public boolean isOpticalModel() {
        return getModel().isOptical();
    }

    @Override
    public boolean isPauseAllowed() {
        return (boolean) read(ALLOW_PAUSE, false);
    }

    @Override
    public boolean isPlusSizeCarriage() {
        return (boolean) read(ISPLUSSIZED, false);
    }

    /**
     * Combines the schedule check with a per-firmware speed threshold: when the base check is
     * false, power still stays on if the averaged period is shorter than the threshold rate's
     * period. The SOLO_T, SOLO_D and related cases break to the 2 Hz check at the end. SOLO_2 uses
     * 1 Hz only with a magic scheme and firmware 3.240 or later, and otherwise takes the 2 Hz
     * check. Tridente and Quadrante use 4 Hz, and all other firmware uses 1 Hz. A true base check
     * always returns true.
     */
    @Override
    public boolean isPowerAlwaysOn() {
        boolean isPowerAlwaysOn = isInstrumentPowerAlwaysOn() || getParameters().isSensorPowerAlwaysOn();
        switch (getFirmwareType()) {
            case SOLO_T:
            case SOLO_DO:
            case SOLO_D:
            case SOLO_D_TIDE:
            case SOLO_D_WAVE:
            case SOLO_D_10HZ:
            case SOLO_D_20HZ:
            case SOLO_D_40HZ:
            case SOLO_D_4HZ:
            case SOLO_T_INT:
                break;
            case SOLO_2:
                if (getPowerScheme().isMagic() && ((getFirmwareVersion().compareTo(FirmwareVersion.of("3.240"))) >= 0)) {
                    if (!isPowerAlwaysOn) {
                        if ((getAverageLoggingSamplingPeriod() >= SubSecondPeriod.ONE_HZ.getPeriod())) {
                            return false;
                        }
                    }
                    return true;
                }
                break;
            case TRIDENTE_SENSOR:
            case QUADRANTE_SENSOR:
                if (!isPowerAlwaysOn) {
                    if ((getAverageLoggingSamplingPeriod() >= SubSecondPeriod.FOUR_HZ.getPeriod())) {
                        return false;
                    }
                }
                return true;
            default:
                if (!isPowerAlwaysOn) {
                    if ((getAverageLoggingSamplingPeriod() >= SubSecondPeriod.ONE_HZ.getPeriod())) {
                        return false;
                    }
                }
                return true;
        }

        if (!isPowerAlwaysOn) {
            if ((getAverageLoggingSamplingPeriod() >= SubSecondPeriod.TWO_HZ.getPeriod())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isPromptEnabled() {
        return (boolean) read(PROMPT, true);
    }

    @Override
    public boolean isQuadrante() {
        return getFirmwareType().isQuadrante();
    }

    @Override
    public boolean isQuartzInstrument() {
        return getModel().isQuartz();
    }

    @Override
    public boolean isRegimesAllowed() {
        return (boolean) read(ALLOW_REGIMES, false);
    }

    @Override
    public boolean isRS232StreamingEnabled() {
        return (boolean) read(ISSTREAMINGRS232ENABLED, false);
    }

    @Override
    public boolean isRuskinUpdateRequired() {
        return (boolean) read(UPDATERUSKIN, false);
    }

    /**
     * A period is fast only below 1000; exactly 1000 is not fast.
     */
    @Override
    public boolean isSamplingPeriodFast() {
        if (getLoggingSamplingPeriod() < 1000) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSensorDiscoveryAllowed() {
        return false;
    }

    @Override
    public boolean isSerialStreamingAllowed() {
        return (boolean) read(ALLOW_STREAM_SERIAL, false);
    }

    @Override
    public boolean isSerialStreamingEnabled() {
        return (boolean) read(ENABLE_STREAM_SERIAL, false);
    }

    @Override
    public boolean isSimulated() {
        return (boolean) read(ISSIMULATED, false);
    }

    @Override
    public boolean isSimulationModeEnabled() {
        return (boolean) read(ISSIMULATIONMODEENABLED, false);
    }

    /**
     * Checks the firmware first, so the first channel is indexed only for generation 3 small
     * firmware, which must then have at least one channel.
     */
    @Override
    public boolean isSolo3T_D_TD() {
        if (getFirmwareType().isGeneration3Small()
                && L2ChannelKeyEnum.get(getChannels()[0].getTypeKey()).getPower().isSolo3T_D_TD()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSolo4T() {
        if (getFirmwareType().isGeneration4Small() && L2ChannelKeyEnum.get(getChannels()[0].getTypeKey()).getPower().isSolo4T()) {
            return true;
        }
        return false;
    }

    /**
     * SERIAL and TCP links both use the RS232 streaming flag, USB uses the USB flag, and any other
     * link reports no streaming.
     */
    @Override
    public boolean isStreamingEnabled() {
        switch (Link.getLink(getLink())) {
            case USB:
                return isUSBStreamingEnabled();
            case SERIAL:
            case TCP:
                return isRS232StreamingEnabled();
            default:
                return false;
        }
    }

    @Override
    public boolean isThresholdingAllowed() {
        return (boolean) read(ALLOW_THRESHOLDING, false);
    }

    @Override
    public boolean isTideAllowed() {
        return (boolean) read(ALLOW_TIDE, false);
    }

    @Override
    public boolean isTridente() {
        return getFirmwareType().isTridente();
    }

    @Override
    public boolean isTwistActivationAllowed() {
        return (boolean) read(ALLOW_TWISTACTIVATION, false);
    }

    @Override
    public boolean isUSBStreamingAllowed() {
        return (boolean) read(ALLOW_STREAM_USB, false);
    }

    @Override
    public boolean isUSBStreamingEnabled() {
        return (boolean) read(ISSTREAMINGUSBENABLED, false);
    }

    @Override
    public boolean isUsePoweredEndCap() {
        return (boolean) read(USE_POWERED_END_CAP, Boolean.FALSE);
    }

    /**
     * Needs both the stored flag and a logging period of at most 1000.
     */
    @Override
    public boolean isUseRateSelection() {
        boolean useRateSelection = (boolean) read(USE_RATE_SELECTION, Boolean.FALSE);
        boolean smallEnoughPeriodForRateSelection = getLoggingSamplingPeriod() <= 1000;
        if (useRateSelection && smallEnoughPeriodForRateSelection) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isUVAntifoulingModuleAvailable() {
        return getUVAntifoulingModule().isAvailable();
    }

    /**
     * An instrument is virgin unless it has at least one non-derived channel and its model is not
     * DEFAULT.
     */
    @Override
    public boolean isVirgin() {
        if ((getMeasuredChannels() != null) && (getMeasuredChannels().length != 0) && !(getModel().equals(Model.DEFAULT))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isWaveAllowed() {
        return (boolean) read(ALLOW_WAVE, false);
    }

    @Override
    public boolean isWetSwitchAllowed() {
        return false;
    }

    @Override
    public boolean isWifiActive() {
        return getWifiModule().isActive();
    }

    @Override
    public boolean isWifiAllowed() {
        return (boolean) read(ALLOW_WIFI, false);
    }

    @Override
    public boolean isWifiEnabled() {
        return getWifiModule().isEnabled();
    }

    @Override
    public long maximizeScheduleLengthForMemory() {
        return AutonomyEngineGen3.maximizeScheduleLengthForMemory(getPowerInfo());
    }

    /**
     * Trial-sets the bursting interval to find the shortest one that keeps estimated battery use
     * at or below 100%. The start is the burst duration rounded up to a whole 1000 for sub-second
     * periods (10 × 250 = 2500 becomes 3000), or the duration plus 1000 otherwise (10 × 2000 gives
     * 21000).
     */
    @Override
    public long minimizeBurstIntervalForBatteryUsage() {
        long original = getBurstingInterval();

        if (getLoggingSamplingPeriod() < 1000) {
            setBurstingInterval((int) (Math.ceil((getBurstingCount() * getLoggingSamplingPeriod()) / 1000.0) * 1000));
        } else {
            setBurstingInterval(getBurstingCount() * getLoggingSamplingPeriod() + 1000);
        }

        double currentEstimate = AutonomyEngineGen3.getEstimatedBatteryUsagePercent(getPowerInfo());

        double lastEstimate = Double.MAX_VALUE;
        // Steps by 1000 while usage exceeds 100%, and stops once an increment changes the estimate
        // by 0.05 or less. The result can therefore still exceed 100% when the estimate levels
        // off.
        while ((currentEstimate > 100.0) && (Math.abs(lastEstimate - currentEstimate) > .05)) {
            setBurstingInterval(getBurstingInterval() + 1000);
            lastEstimate = currentEstimate;
            currentEstimate = AutonomyEngineGen3.getEstimatedBatteryUsagePercent(getPowerInfo());
        }
        long samplingPeriod = getBurstingInterval();

        // Restores the original interval, so the method only reports a value; callers who want it
        // must set it themselves.
        setBurstingInterval(original);
        return samplingPeriod;
    }

    @Override
    public long minimizeBurstIntervalForMemoryUsage() {
        return AutonomyEngineGen3.minimizeBurstIntervalForMemoryUsage(getPowerInfo());
    }

    /**
     * Sorts all configured modules by natural order; unlike sortConfiguredModules, it does not
     * separate enabled from disabled modules.
     */
    @Override
    public void orderModules() {
        List<AbstractFEModule> modules = getConfiguredModulesAsList();
        Collections.sort(modules);
        setConfiguredModules(modules.toArray(new AbstractFEModule[0]));
    }

    @Override
    public Object read(L2DKey key) {
        return map.get(key);
    }

    /**
     * putIfAbsent also replaces a stored null, so this overload never returns null when given a
     * non-null default. The first default stored wins, and later calls return that same object.
     */
    @Override
    public Object read(L2DKey key, Object defaultValue) {
        map.putIfAbsent(key, defaultValue);
        return map.get(key);
    }

    /**
     * Replaces every entry with the other description's entries; the values are shared objects,
     * not copies.
     */
    @Override
    public void refresh(L2Description hwDescription) {
        map.clear();
        map.putAll(hwDescription.getMap());
    }

    @Override
    public void reloadSFDetails() {
        getDescriptionFromSalesforce();
    }

    /**
     * Removes the first element equal to the channel, then renumbers the rest from 1 in list
     * order; removing the second of three channels leaves indices 1 and 2. The list overload of
     * setChannels then rebuilds CHANNELMODULES.
     */
    @Override
    public void removeChannel(L2RuskinChannel channel) {
        List<L2RuskinChannel> channels = getChannelsAsList();
        channels.remove(channel);
        setChannels(fixChannelIndices(channels));
    }

    /**
     * Stores a new empty list, so any references to the previous list held elsewhere keep the old
     * channels.
     */
    @Override
    public void removeChannels() {
        setChannels(new ArrayList<L2RuskinChannel>());
    }

    @Override
    public void removeDirectionDependentSamplingFeature() {
        setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(false));
    }

    /**
     * Failures are logged rather than thrown.
     */
    @Override
    public void removeInstrumentFromSFCache() {
        try {
            SalesforceManager.removeInstrumentFromCache(getSerialID());
        } catch (SalesforceException e) {
            LOG.error("Unable to remove instrument from SF cache: " + e.getMessage(), e);
        }
    }

    @Override
    public void setAllChannelsVisible() {
        getChannelsAsList().forEach(c -> c.setStatusVisible(true));
    }

    @Override
    public void setBurstingCount(long burstingCount) {
        store(BURSTINGCOUNT, burstingCount);
    }

    @Override
    public void setBurstingInterval(long l) {
        store(BURSTINGINTERVAL, l);
    }

    @Override
    public void setBurstMeanDepth(double burstDepth) {
        store(BURST_MEAN_DEPTH, burstDepth);
    }

    @Override
    public void setCapableAggregateSampling(boolean capable) {
        store(CAPABLE_AGGREGATE, capable);
    }

    @Override
    public void setCapableAveraging(boolean capableAveraging) {
        store(CAPABLE_AVERAGING, capableAveraging);
    }

    @Override
    public void setCapableBursting(boolean capableBursting) {
        store(CAPABLE_BURSTING, capableBursting);
    }

    @Override
    public void setCapableDirectionalSampling(boolean capableDirectionalSampling) {
        store(CAPABLE_DIRECTIONAL_SAMPLING, capableDirectionalSampling);
    }

    @Override
    public void setCapableFastAverage(boolean capableFastAverage) {
        store(CAPABLE_FASTAVERAGE, capableFastAverage);
    }

    @Override
    public void setCapableFastBurst(boolean capableFastBurst) {
        store(CAPABLE_FASTBURST, capableFastBurst);
    }

    @Override
    public void setCapableFastContinuous(boolean capableFastContinuous) {
        store(CAPABLE_FASTCONTINUOUS, capableFastContinuous);

    }

    @Override
    public void setCapableFastTide(boolean capableFastTide) {
        store(CAPABLE_FASTTIDE, capableFastTide);
    }

    @Override
    public void setCapableFastWave(boolean capableFastWave) {
        store(CAPABLE_FASTWAVE, capableFastWave);
    }

    @Override
    public void setCapablePause(boolean capablePause) {
        store(CAPABLE_PAUSE, capablePause);
    }

    @Override
    public void setCapableRegimes(boolean capableRegimes) {
        store(CAPABLE_REGIMES, capableRegimes);
    }

    @Override
    public void setCapableSerialStreaming(boolean capableStreamingSerial) {
        store(CAPABLE_STREAM_SERIAL, capableStreamingSerial);

    }

    @Override
    public void setCapableThresholding(boolean capableThresholding) {
        store(CAPABLE_THRESHOLDING, capableThresholding);
    }

    @Override
    public void setCapableTide(boolean capableTide) {
        store(CAPABLE_TIDE, capableTide);
    }

    @Override
    public void setCapableTwistActivation(boolean capableTwistActivation) {
        store(CAPABLE_TWISTACTIVATION, capableTwistActivation);
    }

    @Override
    public void setCapableUSBStreaming(boolean capableStreamingUSB) {
        store(CAPABLE_STREAM_USB, capableStreamingUSB);
    }

    @Override
    public void setCapableWave(boolean capableWave) {
        store(CAPABLE_WAVE, capableWave);
    }

    public void setCastDetectionFromConfiguration(boolean fromConfiguration) {
        store(CASTDETECTION_FROM_CONFIGURATION, fromConfiguration);
    }

    /**
     * Both overloads rebuild the power-module map. The list overload is the one that addChannels
     * and removeChannel use.
     */
    @Override
    public void setChannels(L2RuskinChannel[] channels) {
        setChannels(new ArrayList<>(Arrays.asList(channels)));
        store(CHANNELMODULES, generateModules());
    }

    @Override
    public void setChannels(List<L2RuskinChannel> channels) {
        store(CHANNELS, channels);
        store(CHANNELMODULES, generateModules());
    }

    @Override
    public void setConfiguredModules(AbstractFEModule[] modules) {
        store(MODULE, modules);
    }

    @Override
    public void setConfirmationEnabled(boolean enabled) {
        store(CONFIRMATION, enabled);
    }

    @Override
    public void setCPUVersion(String cpuVersion) {
        store(CPUVERSION, cpuVersion);
    }

    @Override
    public void setDataFormat(L2DataFormat dataFormat) {
        store(DATAFORMAT, dataFormat);
    }

    @Override
    public void setDeploymentEndTime(long endTime) {
        store(LOGGINGENDTIME, endTime);
    }

    @Override
    public void setDeploymentStartTime(long startTime) {
        store(LOGGINGSTARTTIME, startTime);
    }

    @Override
    public void setDeploymentThumbprint(long hashCode) {
        store(DEPLOYMENT_THUMBPRINT, hashCode);
    }

    @Override
    public void setDirectionalSamplingSchedule(DirectionalSamplingSchedule info) {
        store(L2DKey.DDSAMPLING, info);
    }

    @Override
    public void setEnableUponConfiguration(boolean enable) {
        store(ENABLEUPONCONFIGURATION, enable);
    }

    /**
     * Replaces the external module with a new one on the given carriage, discarding the previous
     * module object together with its battery and used capacity.
     */
    @Override
    public void setExternalBatteryCarriage(Carriage carriage) {
        store(EXTERNALSOURCE, new InstrumentPowerModule(carriage));
    }

    @Override
    public void setExternalPower(double extPower) {
        store(EXTPOWER, extPower);
    }

    @Override
    public void setFactoryPeriodLimit(SubSecondPeriod rate) {
        store(FACTORYPERIODLIMIT, rate);
    }

    @Override
    public void setFEBaud(int feBaud) {
        store(FEBAUD, feBaud);
    }

    public void setFeBusRecovery(FeBusRecovery feBusRecovery) {
        store(FEBUSRECOVERY, feBusRecovery);
    }

    @Override
    public void setFirmwareLock(boolean lock) {
        store(FWLOCK, lock);
    }

    @Override
    public void setFirmwareString(String firmware) {
        store(FIRMWAREVERSION, firmware);
    }

    @Override
    public void setFirmwareType(FirmwareType firmwareType) {
        store(FWTYPE, firmwareType);
    }

    @Override
    public void setFlavour(L2Flavour flavour) {
        store(FLAVOUR, flavour);
    }

    /**
     * Both gate flags are set from the condition, so one call can enable thresholding, twist
     * activation, both or neither.
     */
    @Override
    public void setGateCondition(GateCondition condition) {
        getThresholdingInformation().setIsEnabled(condition.isThresholding());
        getTwistActivationInformation().setIsEnabled(condition.isTwistActivated());
    }

    @Override
    public void setHasAggregate(boolean hasAggregateSampling) {
        store(HAS_AGGREGATE, hasAggregateSampling);
    }

    @Override
    public void setHasAveraging(boolean hasAveraging) {
        store(HASAVERAGING, hasAveraging);
    }

    @Override
    public void setHasBursting(boolean hasBursting) {
        store(HASBURSTING, hasBursting);
    }

    @Override
    public void setHasConfirmation(boolean hasConfirmation) {
        store(HASCONFIRMATION, hasConfirmation);
    }

    @Override
    public void setHasDataFormat(boolean hasDataFormat) {
        store(HASDATAFORMAT, hasDataFormat);
    }

    @Override
    public void setHasExternalPower(boolean hasExternalPower) {
        store(HASEXTPOWER, hasExternalPower);
    }

    @Override
    public void setHasFactoryPeriodLimit(boolean hasFactoryPeriodLimit) {
        store(HASFACTORYPERIODLIMIT, hasFactoryPeriodLimit);
    }

    @Override
    public void setHasFastAverage(boolean hasFastAverage) {
        store(HASFASTAVERAGE, hasFastAverage);
    }

    @Override
    public void setHasFastBurst(boolean hasFastBurst) {
        store(HASFASTBURST, hasFastBurst);
    }

    @Override
    public void setHasFastContinuous(boolean hasFastContinuous) {
        store(HASFASTCONTINUOUS, hasFastContinuous);
    }

    @Override
    public void setHasFastTide(boolean hasFastTide) {
        store(HASFASTTIDE, hasFastTide);
    }

    @Override
    public void setHasFastWave(boolean hasFastWave) {
        store(HASFASTWAVE, hasFastWave);
    }

    @Override
    public void setHasFEBaud(boolean hasFEBaud) {
        store(L2DKey.HASFEBAUD, hasFEBaud);
    }

    @Override
    public void setHasFrontEndCommunication(boolean hasFEComms) {
        store(L2DKey.HASFECOMMS, hasFEComms);
    }

    @Override
    public void setHasInstrumentAltitude(boolean hasInstrumentAltitude) {
        getParameters().setHasInstrumentHeight(hasInstrumentAltitude);
    }

    @Override
    public void setHasInternalPower(boolean hasInternalPower) {
        store(HASINTPOWER, hasInternalPower);
    }

    @Override
    public void setHasNewDataFormat(boolean hasNewDataFormatCommand) {
        store(HASNEWDATAFORMATCOMMAND, hasNewDataFormatCommand);
    }

    @Override
    public void setHasOutputFormat(boolean hasOutputFormat) {
        store(HASOUTPUTFORMAT, hasOutputFormat);
    }

    @Override
    public void setHasPauseFeature(boolean hasPauseResumeFeature) {
        store(HASPAUSERESUME, hasPauseResumeFeature);
    }

    @Override
    public void setHasPrompt(boolean hasPrompt) {
        store(HASPROMPT, hasPrompt);
    }

    @Override
    public void setHasRegulatorPower(boolean hasRegulatorPower) {
        store(HASREGPOWER, hasRegulatorPower);
    }

    @Override
    public void setHasRemainingBatteryCapacityCapability(boolean hasRemainingCapacity) {
        store(HASREMAININGCAPACITY, hasRemainingCapacity);
    }

    @Override
    public void setHasRS232Streaming(boolean hasStreamingRS232) {
        store(HASRS232STREAMING, hasStreamingRS232);
    }

    @Override
    public void setHasSerial(boolean hasSerial) {
        store(HASSERIAL, hasSerial);
    }

    @Override
    public void setHasSerialMode(boolean hasSerialMode) {
        store(HASSERIALMODE, hasSerialMode);
    }

    @Override
    public void setHasSimulationMode(boolean hasSimulationMode) {
        store(HASSIMULATIONMODE, hasSimulationMode);
    }

    @Override
    public void setHasSSMConnection(boolean hasSSMConnection) {
        store(SSMCONNECTION, hasSSMConnection);
    }

    @Override
    public void setHasTides(boolean hasTides) {
        store(HASTIDES, hasTides);
    }

    @Override
    public void setHasUSBStreaming(boolean hasStreamingUSB) {
        store(HASUSBSTREAMING, hasStreamingUSB);
    }

    @Override
    public void setHasUserPeriodLimit(boolean hasUserPeriodLimit) {
        store(HASUSERPERIODLIMIT, hasUserPeriodLimit);
    }

    @Override
    public void setHasValve(boolean hasValve) {
        getValveControls().setHasValve(hasValve);
    }

    @Override
    public void setHasValveSegmentsCommand(boolean hasValveSegmentsCommand) {
        getValveControls().setHasValveSegmentsCommand(hasValveSegmentsCommand);
    }

    @Override
    public void setHasWaves(boolean hasWaves) {
        store(HASWAVES, hasWaves);
    }

    @Override
    public void setHasWifi(boolean hasWifi) {
        getWifiModule().setHasWifi(hasWifi);
    }

    /**
     * Zero leaves the has-altitude flag unchanged rather than clearing it.
     */
    @Override
    public void setInstrumentAltitude(double altitude) {
        getParameters().setInstrumentHeight(altitude);

        if (altitude != 0) {
            setHasInstrumentAltitude(true);
        }
    }

    @Override
    public void setInstrumentTime(long time) {
        store(INSTRUMENT_TIME, time);
    }

    @Override
    public void setInternalBatteryCarriage(Carriage carriage) {
        store(INTERNALSOURCE, new InstrumentPowerModule(carriage));
    }

    @Override
    public void setInternalPower(double intPower) {
        store(INTPOWER, intPower);

    }

    @Override
    public void setInternalPowerCellCount(int cellCount) {
        store(CELLCOUNT, cellCount);
    }

    @Override
    public void setIsCalibrated(boolean isCalibrated) {
        store(ISCALIBRATED, isCalibrated);
    }

    @Override
    public void setIsCapableChannelStatus(boolean isCapable) {
        store(CAPABLE_CHANNELSTATUS, isCapable);
    }

    @Override
    public void setIsCapableMemoryPhysicalSize(boolean isCapable) {
        store(CAPABLE_MEMORYSIZE, isCapable);
    }

    @Override
    public void setIsCapableWifi(boolean capable) {
        store(CAPABLE_WIFI, capable);
    }

    @Override
    public void setIsClockSync(ClockSync syncType) {
        store(CLOCKSYNC, syncType);

    }

    @Override
    public void setisConnectedViaNetwork(boolean isConnectedViaNetwork) {
        store(ISCONNECTEDVIANETWORK, isConnectedViaNetwork);
    }

    @Override
    public void setIsFirmwareUpdateAllowed(boolean allowFirmwareUpdate) {
        store(ISFIRMWAREUPDATEALLOWED, allowFirmwareUpdate);
    }

    @Override
    public void setIsRS232StreamingEnabled(boolean isStreamingRS232) {
        store(ISSTREAMINGRS232ENABLED, isStreamingRS232);
    }

    @Override
    public void setIsRuskinUpdateRequired(boolean isRuskinUpdateRequired) {
        store(UPDATERUSKIN, isRuskinUpdateRequired);
    }

    @Override
    public void setIsSimulated(boolean isSimulated) {
        store(ISSIMULATED, isSimulated);
    }

    @Override
    public void setIsSimulationModeEnabled(boolean isSimulationModeEnabled) {
        store(ISSIMULATIONMODEENABLED, isSimulationModeEnabled);
    }

    @Override
    public void setIsUSBStreamingEnabled(boolean isStreamingUSB) {
        store(ISSTREAMINGUSBENABLED, isStreamingUSB);
    }

    @Override
    public void setLatency(int latency) {
        store(LATENCY, latency);
    }

    @Override
    public void setLink(String link) {
        store(LINK, link);
    }

    /**
     * After storing, re-evaluates the sensor power-always-on parameter, which on generation 3
     * large firmware depends on the new period.
     */
    @Override
    public void setLoggingSamplingPeriod(long l) {
        store(LOGGINGSAMPLINGPERIOD, l);
        updateSensorPowerAlwaysOn();
    }

    @Override
    public void setMarketingName(String name) {
        store(MARKETINGNAME, name);
    }

    @Override
    public void setMeasurementCount(long measurementCount) {
        store(MEASUREMENT_COUNT, measurementCount);
    }

    @Override
    public void setMeasurementPeriod(long measurementPeriod) {
        store(MEASUREMENT_PERIOD, measurementPeriod);
    }

    @Override
    public void setMemoryCapacity(long capacity) {
        store(MEMORYCAPACITY, capacity);
    }

    @Override
    public void setMemoryHeaderLength(int headerLength) {
        store(MEMORYHEADERLENGTH, headerLength);
    }

    @Override
    public void setMemoryPhysicalSize(long physicalSize) {
        store(MEMORYPHYSICALSIZE, physicalSize);
    }

    @Override
    public void setMemoryType(MemoryType type) {
        store(MEMORYTYPE, type);
    }

    @Override
    public void setModel(Model model) {
        store(MODELTYPE, model);
    }

    @Override
    public void setNewDataFormat(L2DataFormat dataFormat) {
        store(NEWDATAFORMAT, dataFormat);
    }

    @Override
    public void setOutputFormat(L2OutputFormat outputFormat) {
        store(OUTPUTFORMAT, outputFormat);
    }

    @Override
    public void setParameters(L2Parameters parameters) {
        store(PARAMETERS, parameters);
    }

    @Override
    public void setPartNumber(String partNumber) { // splits the revision off a full part number

        if ((partNumber == null) || partNumber.isBlank()) {
            return;
        }
        // A part number counts as full when it contains "rev". For example, "ABC-123rev5" stores
        // "ABC-123" and revision "5". A trailing "rev" with nothing after it yields an empty
        // revision, which setPnRevision ignores, so the previous revision stays.
        if (isFullPn(partNumber)) {
            store(PARTNUMBER, removeRevisionFromFullPn(partNumber));
            setPnRevision(getRevisionFromPn(partNumber));
        } else {
            store(PARTNUMBER, partNumber);
        }
        // The BPR-zero and plus-size flags are derived from the argument as given, revision
        // included.
        setIsBPRZero(Product.namesBPR3zero(partNumber));
        setIsPlusSizeCarriage(Product.namesPlusSize(partNumber));
    }

    @Override
    public void setPCBVersion(String pcbVersion) {
        store(PCBVERSION, pcbVersion);
    }

    @Override
    public void setPhysicalModules(List<AbstractFEModule> modules) {
        store(PHYSICAL_MODULES, modules);
    }

    @Override
    public void setPnRevision(String pnRevision) {
        if (StringUtilities.isNullOrEmpty(pnRevision)) {
            return;
        }
        store(PN_REVISION, pnRevision);
    }

    /**
     * 24 Wh and 48 Wh capacities replace the internal module with a new one on the 12 V or 24 V
     * carriage, discarding the old module and whatever battery and used capacity it held. Other
     * capacities leave the module unchanged.
     */
    @Override
    public void setPowerCapacity(L2Power.Capacity powerCapacity) {
        store(POWERCAPACITY, powerCapacity);
        switch (powerCapacity) {
            case cap24WH:
                setInternalBatteryCarriage(Carriage.L2_12V);
                break;
            case cap48WH:
                setInternalBatteryCarriage(Carriage.L2_24V);
                break;
            default:
                // do nothing
        }

    }

    @Override
    public void setPowerExternal(InstrumentPower power) {

    }

    @Override
    public void setPowerInternal(InstrumentPower power) {
    }

    @Override
    public void setPowerScheme(PowerScheme powerScheme) {
        store(POWERSCHEME, powerScheme);
    }

    @Override
    public void setPowerSource(L2Power.Source powerSource) {
        store(POWERSOURCE, powerSource);
    }

    @Override
    public void setPowerSupply(String powerSupply) {
        store(POWERSUPPLY, powerSupply);
    }

    @Override
    public void setPromptEnabled(boolean enabled) {
        store(PROMPT, enabled);
    }

    @Override
    public void setReadingTime(int readTime) {
        store(READTIME, readTime);
    }

    @Override
    public void setRegimesSamplingSchedule(RegimesSamplingSchedule regimesSamplingSchedule) {
        store(REGIMES, regimesSamplingSchedule);
    }

    @Override
    public void setRegulatorPower(double regPower) {
        store(REGPOWER, regPower);
    }

    /**
     * The argument is taken in thousandths of the derated-capacity unit: used capacity becomes
     * derated minus remaining / 1000, never below 0. For example, derated 100 with 40000 gives 60
     * used, and with 150000 gives 0.
     */
    @Override
    public void setRemainingBatteryCapacity(long remainingCapacity) {
        InstrumentPowerModule module = (InstrumentPowerModule) read(INTERNALSOURCE, new InstrumentPowerModule(Carriage.L2_12V));
        module.setUsedCapacity(Math.max(0.0, module.getDeratedCapacity() - remainingCapacity / 1000.0));
    }

    @Override
    public void setRuskinVersion(String version) {
        store(RUSKINVERSION, version);
    }

    @Override
    public void setSamplingMode(SamplingMode mode) {
        store(SAMPLINGMODE, mode);
    }

    @Override
    public void setSerialAux1(StreamSerialAuxilarySettings settings) {
        store(SERIALAUX1, settings);
    }

    @Override
    public void setSerialConnectionSpeed(int connectionSpeed) {
        store(SERIALCONNECTIONSPEED, connectionSpeed);
    }

    @Override
    public void setSerialID(String serialID) {
        store(SERIALNUMBER, serialID);
    }

    @Override
    public void setSerialMode(L2SerialMode serialMode) {
        store(SERIALMODE, serialMode);
    }

    @Override
    public void setSerialSupportedConnectionSpeeds(int[] supportedSpeeds) {
        store(SERIALSUPPORTEDCONNECTIONSPEED, supportedSpeeds);
    }

    /**
     * Unboxes into an int array, so a null element throws NullPointerException.
     */
    @Override
    public void setSerialSupportedConnectionSpeeds(List<Integer> supportedSpeeds) {
        setSerialSupportedConnectionSpeeds(supportedSpeeds.stream().mapToInt(Integer::intValue).toArray());

    }

    @Override
    public void setSerialSupportedModes(List<String> supportedModes) {
        store(SERIALSUPPORTEDCONNECTIONMODES, supportedModes);
    }

    @Override
    public void setSimulationSamplingPeriod(long samplingPeriod) {
        store(SIMULATIONSAMPLINGPERIOD, samplingPeriod);
    }

    @Override
    public void setStartNow(boolean startNow) {
        store(STARTNOW, startNow);
    }

    @Override
    public void setSupportedDataFormats(L2DataFormat[] supportedFormats) {
        store(SUPPORTEDDATAFORMATS, supportedFormats);
    }

    @Override
    public void setSupportedOutputFormats(L2OutputFormat[] supportedFormats) {
        store(SUPPORTEDOUTPUTFORMATS, supportedFormats);
    }

    @Override
    public void setSupportedSamplingRates(SubSecondPeriod[] rates) {
        store(SUPPORTEDSAMPLINGRATES, rates);
    }

    @Override
    public void setSupportingModules(List<AbstractFEModule> modules) {
        store(SUPPORTING_MODULE, modules);
    }

    @Override
    public void setSVNVersion(int svnVersion) {
        store(SVNVERSION, svnVersion);
    }

    @Override
    public void setSystemConversionDelay(int conversionDelay) {
        store(SYSTEMREADTIME, conversionDelay);
    }

    @Override
    public void setSystemLatency(int latency) {
        store(SYSTEMLATENCY, latency);
    }

    @Override
    public void setThresholdingInformation(L2ThresholdingInformation thresholding) {
        store(THRESHOLDING, thresholding);
    }

    @Override
    public void setTwistActivationInformation(L2TwistActivationInformation twistActivation) {
        store(TWISTACTIVATION, twistActivation);
    }

    @Override
    public void setUsedExternalCapacity(double value) {
        getExternalPowerModule().setUsedCapacity(value);
    }

    @Override
    public void setUsedInternalCapacity(double value) {
        getInternalPowerModule().setUsedCapacity(value);
    }

    @Override
    public void setUsePoweredEndCap(boolean usePoweredEndCap) {
        store(USE_POWERED_END_CAP, usePoweredEndCap);
    }

    @Override
    public void setUseRateSelection(boolean useRateSelection) {
        store(USE_RATE_SELECTION, useRateSelection);
    }

    @Override
    public void setUserPeriodLimit(int period) {
        store(USERPERIODLIMIT, period);
    }

    /**
     * After the parameters are applied, the legacy flag is recomputed from the serial number, so
     * the serial should be set first.
     */
    @Override
    public void setUVAntifoulingLedParameters(Map<String, String> map) {
        getUVAntifoulingModule().setParameters(map);
        getUVAntifoulingModule().setIsLegacyModule(ModuleUVAntifouling.isLegacySerialNumber(getSerialID()));
    }

    @Override
    public void setUVAntifoulingLedsStatus(String status) {
        getUVAntifoulingModule().setStatus(status);
    }

    @Override
    public void setUVAntifoulingModule(ModuleUVAntifouling uvAntifoulingModule) {
        store(UV_ANTIFOULING, uvAntifoulingModule);
    }

    @Override
    public void setUVAntifoulingModuleAvailable(boolean available) {
        getUVAntifoulingModule().setAvailable(available);
    }

    @Override
    public void setUVAntifoulingOperatingTime(long operatingTime) {
        getUVAntifoulingModule().setOperatingTime(operatingTime);
    }

    /**
     * Null is rejected here, and the other valve setters likewise require non-null maps and types
     * before delegating.
     */
    @Override
    public void setValveControls(ValveParameters valveControls) {
        Objects.requireNonNull(valveControls);
        store(VALVECONTROL, valveControls);
    }

    @Override
    public void setValveParameters(Map<String, String> map) {
        Objects.requireNonNull(map);
        getValveControls().setParameters(map);
    }

    @Override
    public void setValvePosition(String position) {
        getValveControls().setCurrentPosition(position);
    }

    @Override
    public void setValveScheduleSegments(Map<String, String> map) {
        Objects.requireNonNull(map);
        getValveControls().setScheduleSegments(map);
    }

    @Override
    public void setValveScheduleType(String type) {
        Objects.requireNonNull(type);
        getValveControls().setScheduleType(type);
    }

    @Override
    public void setValveSegment(int i, Map<String, String> map) {
        Objects.requireNonNull(map);
        getValveControls().setScheduleSegment(i, map);
    }

    @Override
    public void setWifiActiveTimeout(int timeout) {
        getWifiModule().setActivityTimeout(timeout);
    }

    @Override
    public void setWifiCommandTimeout(int timeout) {
        getWifiModule().setCommandTimeout(timeout);
    }

    @Override
    public void setWifiConnectionSpeed(int baud) {
        getWifiModule().setBaud(baud);
    }

    @Override
    public void setWifiFirmwareVersion(String firmwareVersion) {
        getWifiModule().setFirmwareVersion(firmwareVersion);
    }

    @Override
    public void setWifiModule(WiFiModule wifiModule) {
        store(WIFI, wifiModule);
    }

    /**
     * Stores the same module object back after the timeout was set on it, and always returns true.
     */
    @Override
    public boolean setWifiTimeout(int seconds) {
        this.setWifiActiveTimeout(seconds);
        this.setWifiModule(this.getWifiModule());
        return true;
    }

    /**
     * Enabled modules come first in natural order, followed by disabled modules in their existing
     * order.
     */
    @Override
    public void sortConfiguredModules() {
        List<AbstractFEModule> modules = getEnabledModules();
        Collections.sort(modules);
        modules.addAll(getDisabledModules());
        setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
    }

    /**
     * Plain put, so nulls can be stored, but read with a default replaces a stored null on its
     * next call.
     */
    @Override
    public void store(L2DKey key, Object value) {
        map.put(key, value);
    }

    @Override
    public boolean supportsFastFEBaud() {
        // check each enabled channel/module. If any don't update baud, return false
        for (AbstractFEModule module : getConfiguredModules()) {
            if (module.getChannel() == null) {
                continue;
            }
            if (module.getChannel().isEnabled() && !module.supportsFastBaud() && !module.isMultiSlotSerialModule()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every channel is a temperature or pressure channel, and also true when there
     * are no channels.
     */
    @Override
    public boolean supportsLTCBatteryOptionOnSmallLoggers() {
        for (L2RuskinChannel channel : getChannels()) {
            if (channel.isTemperatureChannel() || channel.isPressureChannel()) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<L2DKey, Object> toMap() {
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (L2DKey key : map.keySet()) {
            sb.append(key.toString() + " = " + map.get(key) + "\n");
        }

        return sb.toString();
    }

    /**
     * Finds the first address of the multi-address module that contains this one, and copies this
     * module's configuration to its sibling addresses. For example, address 11, base 8 and two
     * addresses per module give (11 - 8) % 2 = 1, so the block starts at 10 and only address 10 is
     * updated. Sibling addresses with no configured module are skipped.
     */
    @Override
    public void updateAssociatedModuleConfigurations(AbstractFEModule module) {
        int baseModuleAddress = module.getAddress() - ((module.getAddress() - module.getBaseAddress()) % module.getAddressesPerModule());
        AbstractFEModule[] modules = getConfiguredModules();
        for (int i = 0; i < module.getAddressesPerModule(); i++) {
            if (baseModuleAddress + i == module.getAddress()) {
                continue;
            }
            for (AbstractFEModule associatedModule : modules) {
                if (associatedModule.getAddress() == baseModuleAddress + i) {
                    associatedModule.setFEConfigurationTable(module.getConfiguration());
                    break;
                }
            }
        }
    }

    /**
     * Adds the engine's estimate of joules used by the last deployment, given the memory it used,
     * to the internal used capacity.
     */
    @Override
    public void updateBatteryUsedFromLastDeployment(long memoryUsed) {
        setUsedInternalCapacity(getUsedInternalCapacity() + AutonomyEngineGen3.calculateJoulesUsedByLastDeployment(getPowerInfo(), memoryUsed));
    }

    /**
     * Does nothing in developer runtime or for development kits, and ignores a rating of 0 or
     * less. Otherwise it overwrites the calibrated pressure range in the cached Salesforce
     * description.
     */
    @Override
    public void updateCalibratedPressureRangeForCustomInstrument(BomConfiguration configurationFile) {
        if ((!RuntimeOptions.isDeveloper()) && (!configurationFile.isDevelopmentKit())) {
            if (configurationFile.getPressureRating() <= 0) {
                return;
            }
            int originalCalibrationRating = getSFDescription().getCalibratedPressureRange();
            getSFDescription().setCalibratedPressureRange(configurationFile.getPressureRating());

        }
    }

    /**
     * Order matters: quiet and ignored are set before transient, because RAWBIN00 transient status
     * uses the new ignored flag. A disabled channel is not ignored when another channel depends on
     * it or it is the thresholding channel. RAWBIN00 marks derived or ignored channels transient,
     * CALBIN00 marks concealed or disabled ones, and other formats leave transient untouched.
     */
    @Override
    public void updateChannelStatusDetails() {
        for (L2RuskinChannel c : getChannels()) {
            boolean isThresholdingChannel = (getThresholdingInformation().getChannelIndex() == c.getIndex());
            c.setStatusQuiet(c.isStatusConcealed() || c.isStatusDisabled());
            c.setStatusIgnored(c.isStatusDisabled() && !isDependentChannel(c) && !isThresholdingChannel);
            switch (getNewDataFormat()) {
                case RAWBIN00:
                    c.setStatusTransient(c.isDerived() || c.isStatusIgnored());
                    break;
                case CALBIN00:
                    c.setStatusTransient(c.isStatusConcealed() || c.isStatusDisabled());
                    break;
                default:
            }
        }
    }

    @Override
    public void updateEndTimeForMaximBatteryUsage() {
        updateEndTime(AutonomyEngineGen3.maximizeScheduleForBatteryUsage(getPowerInfo()));
    }

    @Override
    public void updateEndTimeForMaximumMemoryUsage() {
        updateEndTime(maximizeScheduleLengthForMemory());
    }

    @Override
    public void updateModuleConfigurations() {
        updateDualVoltageCardModuleConfiguration();
    }

    /**
     * Stores Integer.MIN_VALUE for both values when no enabled, indexed module exists, matching
     * calculateHighestLatency and calculateHighestReadTime.
     */
    @Override
    public void updateSystemLatencyAndSettling() {
        int readTime = Integer.MIN_VALUE;
        int latency = Integer.MIN_VALUE;
        for (AbstractFEModule module : getConfiguredModules()) {
            if ((module.getChannel().getIndex() != -1) && (module.getChannel().isEnabled())) {
                latency = Math.max(latency, module.getChannel().getLatency());
                readTime = Math.max(readTime, module.getChannel().getReadTime());
            }
        }
        setSystemLatency(latency);
        setSystemConversionDelay(readTime);
    }

    @Override
    public boolean useOnlyExternalCapcityForDeploymentEstimates() {
        return isBPRzero();
    }

    /**
     * At a 32 Hz user period limit only channels supporting 32 Hz are counted; at any other limit
     * every non-transient channel counts.
     */
    protected int getNumberOfNotTransientChannels() {
        int count = 0;
        for (L2RuskinChannel c : getChannels()) {
            if (!c.isStatusTransient()) {
                if ((getUserPeriodLimit() != SubSecondPeriod.THIRTYTWO_HZ.getPeriod()) || (c.supports32HzSampling())) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Applies the same 32 Hz rule to channels that are not quiet; the result sizes each streamed
     * sample in getStreamingTimeInMilliseconds.
     */
    protected int getNumberOfStreamedChannels() {
        int count = 0;
        for (L2RuskinChannel c : getChannels()) {
            if (!c.isStatusQuiet()) {
                if ((getUserPeriodLimit() != SubSecondPeriod.THIRTYTWO_HZ.getPeriod()) || (c.supports32HzSampling())) {
                    ++count;
                }
            }
        }
        return count;
    }

    protected int getNumberOfVisibleChannels() {
        int count = 0;
        for (L2RuskinChannel c : getChannels()) {
            if (!c.isStatusConcealed()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Longest blanking period across all channels, derived ones included, or 0 when there is none.
     */
    protected int getPostSamplingBlankingPeriod() {
        int value = 0;
        for (L2RuskinChannel channel : getChannels()) {
            value = Math.max(value, channel.getPostSamplingBlankingPeriod());
        }
        return value;
    }

    /**
     * True when any stored channel declares a dependency on this channel's index.
     */
    protected boolean isDependentChannel(L2RuskinChannel channel) {
        int index = channel.getIndex();
        return getChannelsAsList().stream().anyMatch(c -> c.isDependentOnChannel(index));
    }

    /**
     * Channel addresses below 9 are treated as 0 before the module type maps them to a module
     * address. When the map has no module at that address, a new one is returned for the caller to
     * put in.
     */
    private ChannelPowerModule findModule(Map<Integer, ChannelPowerModule> modules, IModuleType type, int address) {
        if (address < 9) {
            address = 0;
        }
        int moduleAddress = type.getModuleAddressFromChannelAddress(address);
        ChannelPowerModule module = modules.get(moduleAddress);
        if (module == null) {
            module = new ChannelPowerModule(moduleAddress);
        }
        return module;
    }

    /**
     * Renumbers in place starting from 1 and returns the same list.
     */
    private List<L2RuskinChannel> fixChannelIndices(List<L2RuskinChannel> channels) {
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).setIndex(i + 1);
        }
        return channels;
    }

    /**
     * Groups channels into power modules keyed by module address in a TreeMap, so iteration starts
     * at the lowest address. Module 0 is always added, even when empty.
     * getInstrumentActiveSampleCurrentInMilliamps reads module 0 without a null check, and the
     * sleep-current methods take the first key, so both depend on it.
     */
    private Map<Integer, ChannelPowerModule> generateModules() {
        Map<Integer, ChannelPowerModule> modules = new TreeMap<>();

        for (L2RuskinChannel channel : getChannels()) {
            L2ChannelKeyEnum key = L2ChannelKeyEnum.get(channel.getTypeKey());
            ChannelPowerModule module = findModule(modules, key.getModuleType(), channel.getAddress());
            module.addChannel(channel);
            modules.put(module.getAddress(), module);
        }

        if (modules.get(0) == null) {
            modules.put(0, new ChannelPowerModule(0));
        }

        return modules;
    }

    private double get12VoltRailPowerSupplyEfficiency() {
        if (requires12VoltRail()) {
            return getInternalPowerModule().getEfficiency12VRail();
        } else {
            return 1.0;
        }
    }

    /**
     * Tridente current comes from the channel-class counts, Quadrante current from its table using
     * always-on state and voltage, and all other firmware from summing the power modules.
     */
    private double getActiveSampleCurrentInMilliamps() {
        double activeCurrentMilliamps;
        switch (getFirmwareType()) {
            case TRIDENTE_SENSOR:
                activeCurrentMilliamps = getTridenteActiveCurrentMilliamps();
                break;
            case QUADRANTE_SENSOR:
                activeCurrentMilliamps = QuadrantePowerValues.getActiveCurrentInMilliamps(isPowerAlwaysOn(), getNominalSystemVoltage());
                break;
            default:
                activeCurrentMilliamps = getInstrumentActiveSampleCurrentInMilliamps();
                break;
        }
        return activeCurrentMilliamps;
    }

    /**
     * Setup plus hold time when the auxiliary serial output is enabled, otherwise 0.
     */
    private int getAuxiliaryStreamingTimeInMilliSeconds() {
        return getStreamSerialAux1Settings().isEnabled() ? (getStreamSerialAux1Settings().getSetup() + getStreamSerialAux1Settings().getHold()) : 0;
    }

    /**
     * Counts auxiliary sleep current only when the port is enabled and its sleep state is
     * TRISTATE.
     */
    private double getAuxSleep() {
        return (getStreamSerialAux1Settings().isEnabled() && getStreamSerialAux1Settings().getSleep().equals(SleepState.TRISTATE)) ? getPower(PowerProfileMap.SERIAL_AUX1) : 0;
    }

    /**
     * A SalesforceException is printed and replaced by an empty SFInstrument, which is cached like
     * a real result.
     */
    private SFInstrument getDescriptionFromSalesforce() {
        SFInstrument instrument;
        try {
            instrument = SalesforceManager.getSFDescription(getSerialID());
        } catch (SalesforceException e) {
            e.printStackTrace();
            instrument = new SFInstrument();
        }
        setSFDescription(instrument);
        return getSFDescription();
    }

    private List<AbstractFEModule> getDisabledModules() {
        List<AbstractFEModule> modules = new ArrayList<AbstractFEModule>(Arrays.asList(getConfiguredModules()));
        modules.removeIf(m -> m.getChannel().isEnabled());
        return modules;
    }

    private List<AbstractFEModule> getEnabledModules() {
        List<AbstractFEModule> modules = new ArrayList<AbstractFEModule>(Arrays.asList(getConfiguredModules()));
        modules.removeIf(m -> !m.getChannel().isEnabled());
        return modules;
    }

    private double getExternal12VoltRailPowerSupplyEfficiency() {
        if (requires12VoltRail()) {
            return getExternalPowerModule().getEfficiency12VRail();
        } else {
            return 1.0;
        }
    }

    /**
     * For the listed firmware, the first power module (lowest address) supplies the inter-sample
     * sleep current, and break reaches the sum only for an empty map. All other firmware sums the
     * auxiliary, SSM and power-supply sleep currents.
     */
    private double getFastInterSampleSleepCurrentInMilliamps() {
        switch (getFirmwareType()) {
            case SOLO_2:
            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
            case SL3_WB_RADIOMETER:
            case TRIDENTE_SENSOR:
            case QUADRANTE_SENSOR:
                for (Integer address : getPowerModules().keySet()) {
                    return getPowerModules().get(address).getFastInterSampleSleepCurrent(this);
                }
                break;
            default:
        }
        return getAuxSleep() + getSSMSleep() + getPowerSupplySleep();
    }

    /**
     * Sums active current across all power modules, then adds processor current when module 0 has
     * no channels and SSM active current when an SSM is connected.
     */
    private double getInstrumentActiveSampleCurrentInMilliamps() {
        double activeCurrent = 0.0;
        for (Integer address : getPowerModules().keySet()) {
            activeCurrent += getPowerModules().get(address).getActiveCurrent(this);
        }
        // add the processor current when the base module has no channels
        if (getPowerModules().get(0).getChannels().isEmpty()) {
            activeCurrent += PowerProfileMap.PROCESSOR.get(getInternalPowerModule()).getActiveCurrentInMilliamps(this, getLatency(), calculateReadTime());
        }
        double ssmActive = hasSSMConnection() ? getPower(PowerProfileMap.SSM_ACTIVE) : 0.0;
        return activeCurrent + ssmActive;
    }

    /**
     * Every profile lookup is keyed on the internal power module and recomputes latency and read
     * time.
     */
    private double getPower(PowerProfileMap map) {
        return map.get(getInternalPowerModule()).getActiveCurrentInMilliamps(this, getLatency(), calculateReadTime());
    }

    private double getPowerSupplySleep() {
        return getPower(L2PowerSupply.getSleepProile(getPowerSupply()));
    }

    /**
     * Active streaming draw is 33 or 82.5 divided by the system voltage, e.g. 2.75 or 6.875 at 12
     * V. It is 0 when RS232 streaming is off or the mode is neither RS232 nor RS485 full.
     */
    private double getRealtimeCurrentInMilliamps() {
        if (!isRS232StreamingEnabled()) {
            return 0.0;
        }
        double voltage = getNominalSystemVoltage();

        switch (getSerialMode()) {
            case RS232:
                return RS232_POWER / voltage;
            case RS485_FULL:
                return RS485_POWER / voltage;
            default:
                return 0.0;
        }
    }

    /**
     * Only a single "rev" yields a revision: "ABCrevB" gives "B", but "ArevBrevC" splits into
     * three parts and gives "". "ABCrev" also gives "", because split drops trailing empty
     * strings.
     */
    private String getRevisionFromPn(String partNumber) {
        if ((partNumber != null) && partNumber.contains("rev")) {
            String[] parts = partNumber.split("rev");
            return parts.length == 2 ? parts[1] : "";
        } else {
            return "";
        }
    }

    private double getSerialAuxiliaryCurrentInMilliamps() {
        return getStreamSerialAux1Settings().isEnabled() ? getPower(PowerProfileMap.SERIAL_AUX1) : 0.0;
    }

    private int getSingleSampleOnTimeWithStreamingTime() {
        return getSingleSampleOnTime() + getStreamingTimeInMilliseconds();
    }

    private double getSSMSleep() {
        return hasSSMConnection() ? getPower(PowerProfileMap.SSM_SLEEP) : 0.0;
    }

    /**
     * Baud divided by 10 is taken as bytes per second. For example, 60 bytes at 19200 baud take
     * 1000 × 60 / 1920 = 31.25, truncated to 31.
     */
    private int getStreamingTimeInMilliseconds() {
        if (!isRS232StreamingEnabled()) {
            return 0;
        }
        int bytes = getOutputFormat().getBytesPerSample(getNumberOfStreamedChannels());
        final double maxBytesPerSecond = getSerialConnectionSpeed() / 10d;
        return (int) (1000 * (bytes / maxBytesPerSecond));
    }

    private double getTridenteActiveCurrentMilliamps() {
        int lowPowerCount = countTridenteLowPowerChannels();
        int highPowerCount = countTridenteHighPowerChannels();
        int ultraHighPowerCount = countTridenteUltraHighPowerChannels();
        return TridentePowerValues.getActiveCurrent(lowPowerCount, highPowerCount, ultraHighPowerCount, getNominalSystemVoltage(), getFirmwareVersion());
    }

    /**
     * The active power times the duty cycle, divided by 1000; for example, 2000 and 0.5 give 1.0.
     */
    private double getUVAntiFoulingJoulesPerSecond() {
        if (!getUVAntifoulingModule().isScheduled()) {
            return 0.0;
        }
        ModuleUVAntifouling module = getUVAntifoulingModule();
        return (module.getActivePowerInMilliwatts() * module.getDutyCycle() / 1000);
    }

    /**
     * Valve energy counts only while external capacity remains; per sample it is joules per second
     * times the averaged period, divided by 1000.
     */
    private double getValveJoulesPerSample() {
        if (getRemainingExternalBatteryCapacity() == 0) {
            return 0.0;
        } else {
            return getValveJoulesPerSecond() * getAverageLoggingSamplingPeriod() / 1000;
        }
    }

    private double getValveJoulesPerSecond() {
        if (getRemainingExternalBatteryCapacity() == 0) {
            return 0.0;
        } else {
            return getValveControls().getJoulesPerSecond();
        }
    }

    /**
     * Large and medium bodies count as having a backplane, which switches calculateReadTime to its
     * per-channel addition.
     */
    private boolean hasBackPlane() {
        if (isLargeFormFactor() || isMediumFormFactor()) {
            return true;
        }
        return false;
    }

    private boolean hasPostSamplingPowerRequirements() {
        for (L2RuskinChannel channel : getChannels()) {
            if (channel.hasPostSamplingPowerRequirements()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always on only when the measurement period fits within one sample's on-time and the logging
     * period is also shorter than that on-time.
     */
    private boolean isAggregateSchedulePowerAlwaysOn() {
        if (getMeasurementPeriod() <= getSingleSampleOnTimeWithStreamingTime()) {
            if (getLoggingSamplingPeriod() < getSingleSampleOnTimeWithStreamingTime()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For non-quartz instruments and non-Fermata batteries, LTC batteries depend on the body:
     * small loggers need all temperature or pressure channels, and larger ones the part-number
     * exception or no high in-rush channel. Fermette 3 batteries are excluded on BPR-zero
     * instruments. LTC batteries on quartz instruments are excluded for two specific part-number
     * fragments. Everything else is compatible.
     */
    private boolean isBatteryCompatibleWithDeploymentSensors(Battery battery) {
        if (!(isQuartzInstrument()) && !(battery.isFermata()) && battery.isLTC()) {
            if (getModel().isSmall()) {
                return supportsLTCBatteryOptionOnSmallLoggers();
            }
            return supportsLTCBatteryOptionOnLargeLoggers();
        } else if (isBPRzero() && battery.isFermette3()) {
            return false;
        } else if (battery.isLTC() && isQuartzInstrument() && (getPartNumber() != null)
                && (getPartNumber().contains("BPR3-M43-BEC49-INT47-SP43-ST44") || getPartNumber().contains("0007928"))) {
            return false;
        }
        return true;
    }

    /**
     * Always on when the period is at or below the on-time and the bursting interval is strictly
     * below it. For example, with on-time 1200 and period 1000, interval 1100 gives true and
     * interval 5000 gives false.
     */
    private boolean isBurstSchedulePowerAlwaysOn() {
        if (getLoggingSamplingPeriod() - getSingleSampleOnTimeWithStreamingTime() <= 0) {
            if (getBurstingInterval() < getSingleSampleOnTimeWithStreamingTime()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * With an on-time of 1200, periods 1000 and 1200 leave no idle time and give true, while 1201
     * gives false.
     */
    private boolean isContinuousSchedulePowerAlwaysOn() {
        if (getLoggingSamplingPeriod() - getSingleSampleOnTimeWithStreamingTime() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Evaluates isPowerAlwaysOn with the slow period set equal to the fast one, then restores it;
     * the stored schedule object itself is changed during the call.
     */
    private boolean isDirectionalSamplingFastSamplingPowerAlwaysOn() {
        DirectionalSamplingSchedule sampling = getDirectionalSamplingSchedule();

        long slowPeriod = sampling.getSlowPeriod();
        sampling.setSlowPeriod(sampling.getFastPeriod());
        boolean isPowerAlwaysOn = isPowerAlwaysOn();
        sampling.setSlowPeriod(slowPeriod);

        return isPowerAlwaysOn;
    }

    /**
     * Mirrors the fast-sampling check: the fast period is set to the slow one for the evaluation,
     * then restored.
     */
    private boolean isDirectionalSamplingSlowSamplingPowerAlwaysOn() {
        DirectionalSamplingSchedule sampling = getDirectionalSamplingSchedule();

        long fastPeriod = sampling.getFastPeriod();
        sampling.setFastPeriod(sampling.getSlowPeriod());
        boolean isPowerAlwaysOn = isPowerAlwaysOn();
        sampling.setFastPeriod(fastPeriod);

        return isPowerAlwaysOn;
    }

    /**
     * Only the slow period is compared with the on-time.
     */
    private boolean isDirectionalSchedulePowerAlwaysOn() {
        if (getDirectionalSamplingSchedule().getSlowPeriod() - getSingleSampleOnTimeWithStreamingTime() <= 0) {
            return true;
        }
        return false;
    }

    private boolean isFullPn(String partNumber) {
        if ((partNumber != null) && partNumber.contains("rev")) {
            return true;
        }
        return false;
    }

    private boolean isInMagicRange() {
        return (getLoggingSamplingPeriod() >= 1000 && getLoggingSamplingPeriod() < 30000);
    }

    private boolean isLargeFormFactor() {
        return getModel().isLargeFormFactor();
    }

    private boolean isMediumFormFactor() {
        return getModel().isMediumFormFactor();
    }

    /**
     * Always on only when every regime period is shorter than the on-time; an empty regime list
     * counts as always on.
     */
    private boolean isRegimesSchedulePowerAlwaysOn() {
        List<Long> samplingPeriods = getRegimesSamplingSchedule().getSamplingPeriods();
        for (Long samplingPeriod : samplingPeriods) {
            if (samplingPeriod - getSingleSampleOnTimeWithStreamingTime() >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the text before the first "rev", so an argument beginning with "rev" leaves an empty
     * part number.
     */
    private String removeRevisionFromFullPn(String partNumber) {
        if ((partNumber != null) && partNumber.contains("rev")) {
            return partNumber.split("rev")[0];
        } else {
            return partNumber;
        }
    }

    /**
     * A non-derived channel needing the 12 V rail applies the rail efficiency to both internal and
     * external remaining capacity.
     */
    private boolean requires12VoltRail() {
        for (L2RuskinChannel channel : getChannels()) {
            if (!channel.isDerived() && channel.requires12VoltRail()) {
                return true;
            }
        }
        return false;
    }

    private boolean requiresExtendedVoltageCardPowerUpTime() {
        return getFirmwareType().isRadiometerParSensor();
    }

    private void setIsBPRZero(boolean isBPRZero) {
        store(ISBPRZERO, isBPRZero);
    }

    private void setIsPlusSizeCarriage(boolean isPlusSizeCarriage) {
        store(ISPLUSSIZED, isPlusSizeCarriage);
    }

    private void setSFDescription(SFInstrument description) {
        store(SFDESCRIPTION, description);
    }

    /**
     * A part number containing the listed fragment always allows LTC; otherwise any non-derived
     * channel with high in-rush current forbids it.
     */
    private boolean supportsLTCBatteryOptionOnLargeLoggers() {
        if ((getPartNumber() != null) && getPartNumber().contains("0015965")) {
            return true;
        }
        for (L2RuskinChannel channel : getChannels()) {
            if (!channel.isDerived() && channel.hasHighInRushCurrent()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts enabled dual-voltage modules per base address. Where a base address has two or more,
     * each gets dual-channel mode and the matching read time. For example, two modules on base 16
     * both become dual, while a lone module on base 24 does not. The configuration must be a
     * VoltageModuleConfiguration, or the cast throws.
     */
    private void updateDualVoltageCardModuleConfiguration() {

        List<AbstractFEModule> dualVoltageModules = getEnabledModules().stream().filter(m -> m.isDualVoltageModule()).collect(Collectors.toList());

        Map<Integer, Integer> channelCounts = new HashMap<Integer, Integer>();

        for (AbstractFEModule module : dualVoltageModules) {
            int count = channelCounts.getOrDefault(module.getBaseAddress(), 0);
            channelCounts.put(module.getBaseAddress(), ++count);
        }

        for (AbstractFEModule module : dualVoltageModules) {
            VoltageModuleConfiguration configuration = (VoltageModuleConfiguration) module.getConfiguration();
            int count = channelCounts.getOrDefault(module.getBaseAddress(), 0);
            configuration.setDualChannel(count > 1);
            module.updateDualVoltageChannelReadTime(count > 1);
        }

    }

    /**
     * Clamps the end time to the latest time the logger supports.
     */
    private void updateEndTime(long duration) {
        setDeploymentEndTime(Math.min(getLoggingStartTime() + duration, TimeUtils.getMaximumLoggerTime()));
    }

    /**
     * Acts only on generation 3 large firmware, and only when blanking changes the minimum period.
     * Sensor power then stays on exactly when the logging period is below the blanking-aware
     * minimum, e.g. period 1000 with minimum 2000 turns it on.
     */
    private void updateSensorPowerAlwaysOn() {
        if ((getFirmwareType().isGeneration3Large()) && (getMinimumSamplingPeriod() != getMinimumSamplingPeriodWithBlankingPeriod())) {
            getParameters().setIsSensorPowerAlwaysOn((getLoggingSamplingPeriod()) < (getMinimumSamplingPeriodWithBlankingPeriod()));
        }
    }

}
