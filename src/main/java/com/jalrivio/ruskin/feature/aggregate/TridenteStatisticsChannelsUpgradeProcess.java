package com.jalrivio.ruskin.feature.aggregate;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.instrument.dto.calibration.Gen3CalibrationDTO;
import com.jalrivio.ruskin.server.instrument.dto.channel.Gen3ChannelDTO;
import com.jalrivio.ruskin.server.tridente.PhysicalOptical;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class to enable Statistics Channels on a Tridente Instrument.
 */
public final class TridenteStatisticsChannelsUpgradeProcess {

    private final static Logger LOG = Logger.getLogger(TridenteStatisticsChannelsUpgradeProcess.class);
    
    private TridenteStatisticsChannelsUpgradeProcess() {
        // don't instantiate this class
    }
    
    /** The first index of the derived channels. */
    private static final int STATISTIC_CHANNEL_FIRST_INDEX = 4;
    
    /** The last index of the derived channels. */
    private static final int STATISTIC_CHANNEL_LAST_INDEX = 9;
    
    /**
     * Must equal LAST - FIRST + 1, which is 9 - 4 + 1 = 6.
     */
    private static final int NUM_STATISTICS_CHANNELS = 6;
    
    /**
     * Enables the statistics channels on an RBRtridente.
     * 
     * @param instrument the instrument to upgrade
     */
    public static void upgrade(PhysicalOptical instrument) {
        try {
            // Order matters: modules and channel order first, then channel and calibration writes,
            // a calibration reread, parent links, and finally storing the configuration.
            List<Integer> configuredAddresses = createModules(instrument);
            instrument.orderChannels(configuredAddresses);
            writeChannelDetails(instrument);
            writeCalibrationDetails(instrument);
            instrument.readCalibrationInformation();
            setParentChannels(instrument);
            instrument.storeConfiguration();
        } catch (IllegalArgumentException | InstrCommException e) {
            LOG.error("Failed to upgrade RBRtridente with statistics channels: " + e.getMessage());
        }
    }
    
    /**
     * Creates a module for each statistics channel at the available derived
     * module addresses.
     * 
     * @return A list of configured module addresses.
     * @throws IllegalArgumentException If fewer derived module addresses are
     * available than statistics channels.
     * @throws InstrCommException 
     */
    private static List<Integer> createModules(PhysicalOptical instrument) throws IllegalArgumentException, InstrCommException {
        final L2Description description = instrument.getDescription();
        final List<AbstractFEModule> configuredModules = new ArrayList<>(description.getConfiguredModulesAsList());
        final List<Integer> availableModuleAddresses = description.getAvailableModuleAddresses(ModuleAddress.DERIVED); // lists the available derived addresses for the instrument
        
        // Fails before any module is created, so a shortage leaves the instrument unchanged.
        if(availableModuleAddresses.size() < NUM_STATISTICS_CHANNELS) {
            throw new IllegalArgumentException("Total number of available derived addresses is less than required modules");
        }
        
        final List<Integer> newConfiguredAddresses = new ArrayList<>(description.getConfiguredModuleAddresses());
        for(int i = 0; i < NUM_STATISTICS_CHANNELS; i++) {
            // Converts to 0-based list positions 3 to 8, putting the new modules after the first
            // three configured ones and shifting the rest back.
            final int index = STATISTIC_CHANNEL_FIRST_INDEX - 1 + i;
            final int address = availableModuleAddresses.get(i);
            instrument.createModule(address); // prepares the instrument to create a module at the given address with respect to the ruskin side structures
            newConfiguredAddresses.add(index, address);
            configuredModules.add(index, new Module(address));
        }
        
        description.setConfiguredModules(configuredModules.toArray(AbstractFEModule[]::new));
        return newConfiguredAddresses;
    }

    /**
     * Returns the label of the parent channel with a "median" or "std" suffix
     * depending on the index.
     */
    private static String getChannelLabel(PhysicalOptical instrument, int index) {
        // Labels depend on the parent channel's existing label, e.g. index 5 uses parent 1 and
        // gives "<label>_std".
        String parentLabel = instrument.getDescription().getChannel(getParentChannelIndex(index)).getLabel();
        String labelSuffix = index % 2 == 0 ? "median" : "std"; // median for even indicies, standard deviation for odd indicies
        return String.format("%s_%s", parentLabel, labelSuffix);
    }

    /**
     * Returns either {@link L2ChannelKeyEnum#STD_DEV} or {@link L2ChannelKeyEnum#MEDIAN}
     * depending on the index.
     * 
     * @param index The index of the channel.
     * @return {@link L2ChannelKeyEnum#MEDIAN} for even indices, {@link L2ChannelKeyEnum#STD_DEV} otherwise
     */
    private static L2ChannelKeyEnum getChannelType(int index) {
        return index % 2 == 0 ? L2ChannelKeyEnum.MEDIAN : L2ChannelKeyEnum.STD_DEV;
    }

    /**
     * Returns the index of the parent channel which is used for the default correction for the
     * given index.
     */
    private static int getParentChannelIndex(int index) {
        // Pairs indices to parents: 4 and 5 go to 1, 6 and 7 to 2, 8 and 9 to 3.
        return index / 2 - 1;
    }
    
    /**
     * Links each statistics channel to its parent channel.
     */
    private static void setParentChannels(PhysicalOptical instrument) {
        List<L2FactoryChannel> factoryChannels = instrument.getFactoryChannels();
        for(int index = STATISTIC_CHANNEL_FIRST_INDEX; index <= STATISTIC_CHANNEL_LAST_INDEX; index++) {
            // Factory channel lists are 0-based, so 1-based indices are reduced by one.
            L2RuskinChannel channel = factoryChannels.get(index - 1);
            L2RuskinChannel parentChannel = factoryChannels.get(getParentChannelIndex(index) - 1);
            channel.setParentChannel(parentChannel);
        }
    }
    
    private static void writeCalibrationDetails(PhysicalOptical instrument) throws InstrCommException {
        for(int index = STATISTIC_CHANNEL_FIRST_INDEX; index <= STATISTIC_CHANNEL_LAST_INDEX; index++) {
            // Each statistics channel uses its parent as the correction channel.
            instrument.updateCalibration(new Gen3CalibrationDTO(index).withCorrectionChannelIndicies(getParentChannelIndex(index)));
        }
    }
    
    private static void writeChannelDetails(PhysicalOptical instrument) throws InstrCommException {
        // write the details for the statistics channels
        for(int index = STATISTIC_CHANNEL_FIRST_INDEX; index <= STATISTIC_CHANNEL_LAST_INDEX; index++) {
            instrument.updateChannel(new Gen3ChannelDTO(index)
                  .withLabel(getChannelLabel(instrument, index))
                  .withState(false) // disable the statistics channels
                  .withType(getChannelType(index)));
        }
        // write the details for the optical channels
        List<L2FactoryChannel> factoryChannels = instrument.getFactoryChannels();
        // Channels after index 9 were shifted by the insert and get their 1-based position here.
        for(int index = STATISTIC_CHANNEL_LAST_INDEX + 1; index <= factoryChannels.size(); index++) {
            L2RuskinChannel opticalChannel = factoryChannels.get(index - 1);
            opticalChannel.setIndex(index);
        }
    }
}
