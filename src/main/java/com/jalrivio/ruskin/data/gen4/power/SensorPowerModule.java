package com.jalrivio.ruskin.data.gen4.power;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.power.channel.IPowerProfile;
import com.jalrivio.ruskin.data.logger2.power.channel.QuadrantePowerValues;
import com.jalrivio.ruskin.data.logger2.power.channel.TridentePowerValues;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Energy consumption estimate for a group of sensor channels, using the
 * power profiles of an L3 carriage.
 */
public class SensorPowerModule extends AbstractPowerModule implements PowerModule {

    /**
     * Channels kept in insertion order; lookups by index or address return the first match, so
     * duplicates after the first are never found.
     */
    private final List<L2RuskinChannel> channels;

    public SensorPowerModule(String carriageName, int index)
    {
        super(carriageName, index);
        this.channels = new ArrayList<>();
    }

    /** {@inheritDoc}
     * This implementation updates the active times, adds the channel to
     * the channel list, then populates its own power values based on the channel type
     * of the new channel.
     */
    @Override
    public void addChannel(int descriptionLatency, int descriptionReadTime, L2RuskinChannel channel)
    {
        // Active times are updated before the channel is stored; each call folds this channel's
        // latency and read time into the module totals.
        updateActiveTimes(descriptionLatency, descriptionReadTime, channel.getLatency(), channel.getReadTime());
        channels.add(channel);

        // Must run after the add: the Tridente path counts channels in the list, so the new
        // channel has to be in it already.
        populatePowerValues(channel);
    }

    /** {@inheritDoc}
     */
    @Override
    public double calculateActivePowerInJoules(boolean includeSleep)
    {
        double totalPower = 0;
        // With no schedules or a non-positive power-on time the module reports zero joules rather
        // than running the algorithm.
        if (getSamplingSchedules().isEmpty() || getPowerOnTime() <= 0){
            return totalPower;
        } else {
            totalPower += calculatePowerInJoulesViaAlgorithm(includeSleep);
        }
        return totalPower;
    }

    /** {@inheritDoc}
     * This implementation returns the first channel found with a matching index
     * or null if no such channel exists.
     */
    @Override
    public L2RuskinChannel getChannelByIndex(int index)
    {
        // Linear scan; returns null, not an exception, when no channel has the index.
        return channels.stream()
                .filter(channel -> channel.getIndex() == index)
                .findFirst().orElse(null);
    }

    /** {@inheritDoc}
     * This implementation returns a List of all the channels in this module.
     */
    @Override
    public List<L2RuskinChannel> getChannels()
    {
        // Returns the live internal list, so changes made by a caller alter this module's state.
        return this.channels;
    }

    /**
     * Returns the count of fluorometer and high power Tridente turbidity channels,
     * excluding ultra high power Tridente fluorometer channels.
     */
    private int getHighPowerChannelCount() {
        // A channel that is both a fluorometer and ultra high power is counted only in the ultra
        // high power count, so the three counts never overlap.
        int count = (int) channels.stream()
            .filter(channel -> (channel.isFluorometerChannel() || channel.isHighPowerTridenteTurbidityChannel()) && ! channel.isUltraHighPowerTridenteFluorometerChannel())
            .count(); 

        return count;
    }

    /** {@inheritDoc}
     * This implementation loops through the channels and returns itself if
     * a channel with the same address exists, otherwise it returns null.
     */
    @Override
    public PowerModule getModuleByChannelAddress(int address)
    {
        // Matching is by channel address, which is separate from the channel index used by
        // getModuleByChannelId.
        return channels.stream()
                .anyMatch(channel -> channel.getAddress() == address)
                ? this : null;
    }

    /** {@inheritDoc}
     * This implementation loops through the channels and returns itself if
     * a channel with the same index exists, otherwise it returns null.
     */
    @Override
    public PowerModule getModuleByChannelId(int id)
    {
        return channels.stream()
                .anyMatch(channel -> channel.getIndex() == id)
                ? this : null;
    }

    /**
     * @return the power profile read time including bus time.
     */
    @Override
    public int getReadTime() {
        // Example: base read time 100 ms with three channels gives 100 + 30 = 130 ms.
        return getBaseReadTime() + getTimeAdjustmentForFeBus();
    }

    /** {@inheritDoc}
     * This implementation multiplies the number of channels by 10ms.
     */
    @Override
    public int getTimeAdjustmentForFeBus() {
        // Grows linearly: 0 channels adds 0 ms, 4 channels add 40 ms.
        return channels.size() * 10;
    }

    /**
     * Returns the count of turbidity channels that are not high power Tridente
     * turbidity channels.
     */
    private int getLowPowerChannelCount() {
        // Counts only turbidity channels; high power Tridente turbidity is counted by
        // getHighPowerChannelCount.
        int count = (int) channels.stream()
            .filter(channel -> channel.isTurbidityChannel() && ! channel.isHighPowerTridenteTurbidityChannel())
            .count();

        return count;
    }

    /**
     * Returns the count of ultra high power Tridente fluorometer channels.
     */
    private int getUltraHighPowerChannelCount() {
        int count = (int) channels.stream()
            .filter(L2RuskinChannel::isUltraHighPowerTridenteFluorometerChannel)
            .count();

        return count;
    }
    
    /**
     * Populates the power values of the module for the supplied channel.
     * Quadrante channels (while no settling power is set) and Tridente channels use their
     * own power values; any other channel uses its L3 power profile if no settling power
     * is set yet.
     */
    private void populatePowerValues(L2RuskinChannel channel) {
        // use the profile as if it was in an L3 module
        IPowerProfile turbidityPowerProfile = L2ChannelKeyEnum.get(channel.getTypeKey()).getPower()
                .get(new InstrumentPowerModule(Carriage.L3));
        // special case for non settling Quadrante turbidity
        if (channel.isQuadranteChannel() && getSettlingPowerInWatts() <= 0){
            // Once settling power is above zero, later Quadrante channels fall through to the
            // Tridente or profile branches and no longer overwrite these values.
            populateQuadrantePowerValues();
        }
        else if (channel.isTridenteChannel()){
            // Recomputed on every Tridente add because the values depend on how many channels of
            // each class are in the list.
            populateTridentePowerValues();
        }
        else if (turbidityPowerProfile != null && getSettlingPowerInWatts() <= 0){
            // Only the first channel with a profile sets these values; the settling power check
            // skips later ones. Sleep power is forced to zero on this path.
            setSettlingPowerInWatts(turbidityPowerProfile.getSettlingPowerInWatts());
            setReadPowerInWatts(turbidityPowerProfile.getReadPowerInWatts());
            setIdlePowerInWatts(turbidityPowerProfile.getIdlePowerInWatts());
            setContinuousPowerInWatts(turbidityPowerProfile.getContinousPowerInWatts());
            setSleepPowerInWatts(0);
        }
    }
    
    private void populateQuadrantePowerValues() {
        // For quadrante turbidity, if settling is set to true, the value returned is the continuous sampling value and if settling set to false it is the discrete value.
        setContinuousPowerInWatts(QuadrantePowerValues.getActiveEnergyInJoules(true));
        // Setting the discrete value as settling power makes it above zero if the value is
        // positive, which blocks later profile overrides.
        double discretePowerInJoules = QuadrantePowerValues.getActiveEnergyInJoules(false);

        // The same discrete value fills settling, read, idle and sleep.
        setSettlingPowerInWatts(discretePowerInJoules);
        setReadPowerInWatts(discretePowerInJoules);
        setIdlePowerInWatts(discretePowerInJoules);
        setSleepPowerInWatts(discretePowerInJoules);
    }

    private void populateTridentePowerValues() {
        // For tridente turbidity, if settling is set to true, the value returned is the continuous sampling value and if settling set to false it is the discrete value.
        setContinuousPowerInWatts(TridentePowerValues.getActiveEnergyInJoules(getLowPowerChannelCount(),getHighPowerChannelCount(),getUltraHighPowerChannelCount(),FirmwareVersion.of("9.999"), true));
        double discretePowerInJoules = TridentePowerValues.getActiveEnergyInJoules(getLowPowerChannelCount(),getHighPowerChannelCount(),getUltraHighPowerChannelCount(),FirmwareVersion.of("9.999"), false);
        // The discrete value fills settling, read, idle and sleep alike.
        setSettlingPowerInWatts(discretePowerInJoules);
        setReadPowerInWatts(discretePowerInJoules);
        setIdlePowerInWatts(discretePowerInJoules);
        setSleepPowerInWatts(discretePowerInJoules);
    }

    /** {@inheritDoc}
     */
    @Override
    public String toString() 
    {
        // Each type key is left-aligned and padded to 6 characters. The result always ends with a
        // trailing space.
        String channelsString = String.join(" ", channels.stream()
            .map(channel -> String.format("%-6s", channel.getTypeKey()))
            .collect(Collectors.toList()));

        return String.format("%s ", channelsString);
    }
}
