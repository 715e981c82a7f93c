package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Precision;

/**
 *
 * FE Power Values for each FE module.
 * This helps represent each FE hardware calculation.
 *
 **/
public enum FEPowerValues implements IPowerProfile {
    // FE 3
    FE3(0.5, 5, 12.4);


    private final double sleepPower;
    private final double baseActivePower;
    private final double activePowerPerSensor;

    FEPowerValues(double sleepPower, double baseActivePower, double activePowerPerSensor) {

        this.sleepPower = sleepPower;
        this.baseActivePower = baseActivePower;
        this.activePowerPerSensor = activePowerPerSensor;
    }

    /**
     * This keeps only the first element seen for each key. The set is created per call, so the
     * predicate must be freshly obtained for each stream.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor){
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Calculates the active current for an FE profile 
     * Uses the average per sensor and factors in the number of active sensors
     * to determine the active current.
     * 
     * @param description L2 description for the instrument
     * @param singleChannelLatency single channel latency in milliseconds
     * @param singleChannelReadTime single channel read time in milliseconds
     * 
     * @return The active current for all configured sensor modules and the FE being configured.
     */
    @Override
    public double getActiveCurrentInMilliamps(L2Description description, int singleChannelLatency, int singleChannelReadTime){

        // -1 is a sentinel for a missing description. Callers that sum currents must check for it.
        if (description == null) return -1;

        // The total is the FE board's own draw plus the sum of per-sensor draws. Both parts count
        // modules deduplicated by base address.
        return getFEActiveCurrentInMilliamps(description) + getSensorActiveCurrentInMilliamps(description, singleChannelLatency, singleChannelReadTime);

    }

    /**
     * Get the configured modules of this FE type.
     * We filter for unique base addresses.
     * @param description
     * @return
     */
    private List<AbstractFEModule> getBaseAddressModules(L2Description description) {

        // Selection is by substring match of this constant's name in the module type, so any type
        // containing "FE3" qualifies. Only one module per base address is kept.
        return description
                .getConfiguredModulesAsList()
                .stream()
                .filter(m -> m.getType().toString().contains(toString()))
                .filter(distinctByKey(AbstractFEModule::getBaseAddress))
                .collect(Collectors.toList());
    }

    /**
     * Calculates the active current for an FE profile 
     * @param description
     * @return FE current in milliamps
     */
    private double getFEActiveCurrentInMilliamps(L2Description description) {

        // Power in mW divided by volts gives mA. For example, one sensor is 5 + 12.4 = 17.4 mW,
        // and at 12 V that is 1.45 mA. A zero nominal voltage yields infinity.
        return getFEActivePowerInMilliWatts(description)/description.getNominalSystemVoltage();

    }

    /**
     * Calculates the base active power for the instrument.
     * There is a standard amount needed, and a per sensor amount for each active sensor.
     * @param description 
     * @return FE power in milliwatts
     */
    private double getFEActivePowerInMilliWatts(L2Description description) {

        // Round to 1 decimal place.
        return Precision.round(baseActivePower + getNumberOfActiveSensors(description)*activePowerPerSensor, 1);

    }

    /**
     * Get the number of active sensors being used.
     * This is determined by the number of channels which use a unique module address.
     * @param description 
     * @return number of active sensors
     */
    private int getNumberOfActiveSensors(L2Description description) {

        return getBaseAddressModules(description).size();

    }

    /**
     * Calculates the the active current of the sensors from the passed description and returns the total current.
     * The active current for an FE depends on the channels being used. 
     * The singleChannelLatency and singleChannelReadTime are used to calculated the channel active current.
     * 
     * 
     * @param description L2 description for the instrument
     * @param singleChannelLatency single channel latency in milliseconds
     * @param singleChannelReadtime single channel read time in milliseconds
     * @return the active current of the channel depending on the channel components being powered.
     * 
     */
    private double getSensorActiveCurrentInMilliamps(L2Description description, int singleChannelLatency, int singleChannelReadtime){
        // get the configured carriage
        // get all modules of this type which will be used.
        // loop through modules and add the total active current (sensor level)
        final Carriage carriage = description.getBatteryCarriage();
        // Each distinct base address contributes once. Tridente and Quadrante modules are handled
        // specially before the generic channel profile lookup.
        return getBaseAddressModules(description)
                .stream()
                .mapToDouble( module -> {

                    if (module.getChannel().isTridenteChannel()) {
                        return getTridenteSensorActiveCurrentInMilliamps(description, module, singleChannelLatency, singleChannelReadtime);
                    }

                    if (module.getChannel().isQuadranteChannel()) {
                        return QuadrantePowerValues.getActiveCurrentInMilliamps(description.isPowerAlwaysOn(), description.getNominalSystemVoltage());
                    }

                    L2FactoryChannel channel = module.getChannel();
                    L2ChannelKeyEnum channelKey = channel.getChannel();
                    PowerProfileMap powerProfileMap = channelKey.getPower();
                    // The profile is chosen per battery carriage. The lookup result is used
                    // without a null check.
                    IPowerProfile profile = powerProfileMap.get(new InstrumentPowerModule(carriage));

                    return profile.getActiveCurrentInMilliamps(description, singleChannelLatency, singleChannelReadtime);
                })
                .sum();

    }

    public double getSleepPowerInMilliWatts() { return sleepPower; }

    private double getTridenteSensorActiveCurrentInMilliamps(L2Description description, AbstractFEModule module, int singleChannelLatency, int singleChannelReadtime) {

        final Carriage carriage = description.getBatteryCarriage();

        // The board's base draw is added once per Tridente base address, on top of all channels
        // sharing that address.
        double basePcbaCurrent = L3PowerValues.TRIDENTE_PCBA.getActiveCurrentInMilliamps(description, singleChannelLatency, singleChannelReadtime);

        return (basePcbaCurrent + getTridenteChannelModules(description, module)
                    .stream()
                    .mapToDouble( channelModule -> {
                    L2FactoryChannel channel = channelModule.getChannel();
                    L2ChannelKeyEnum channelKey = channel.getChannel();
                    PowerProfileMap powerProfileMap = channelKey.getPower();
                    IPowerProfile profile = powerProfileMap.get(new InstrumentPowerModule(carriage));
                    return profile.getActiveCurrentInMilliamps(description, singleChannelLatency, singleChannelReadtime);
                })
                .sum());
    }

    /**
     * We get a list of all the configured modules sharing the base address of the given module.
     * @param description L2 description for the instrument
     * @param module The FE module to get the tridente channels for.
     * @return list of all the Tridente channel modules
     */
    private List<AbstractFEModule> getTridenteChannelModules(L2Description description, AbstractFEModule module) {

        // All modules at the base address are included, the passed module among them.
        return description
                .getConfiguredModulesAsList()
                .stream()
                .filter(m -> m.getBaseAddress() == module.getBaseAddress())
                .collect(Collectors.toList());
    }

}
