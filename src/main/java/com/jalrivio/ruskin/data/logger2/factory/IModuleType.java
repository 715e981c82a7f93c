package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.sensors.ModuleAddress;

/**
 * Common interface for module types in the RBR product family.
 * <p>
 * Module types will commonly provide similar functionality, such as returning the first channel
 * address used by the module, and this functionality can be requested from this interface.
 *
 */
public interface IModuleType {

    /**
     * Returns address related data for the first module in the block.
     * @return module block address data
     */
    ModuleAddress getAddressBlock();

    /**
     * Gets the number of addresses allocated to each module in a block.
     *
     * @return number of addresses per module
     * @see #getAddressBlock()
     */
    int getAddressesPerModule();

    /**
     * Returns the base address for channels on this module.
     *
     * @return lowest channel address allocated to this module
     */
    int getBaseAddress();

    /**
     * Returns true when the desired sensor address lies within the address block of the module.
     * @param sensorAddress of the module
     * @return true when the specified address lies within the address block of the module
     */
    boolean isAddressWithinModuleRange(int sensorAddress);

    /**
     * Returns the highest address allocated to this module.
     *
     * @return highest channel address allocated to this module
     */
    int getMaxAddress();

    /**
     * Returns the number of channel slots for this module type.
     *
     * @return number of channel slots for this module type.
     */
    int getNumberOfChannelSlots();

    /**
     * Returns true if the module is a BPR / Pressure transducer module.
     *
     * @return is this a BPR module
     */
    boolean isBPRModule();

    /**
     * Returns true if the module is a CPU / system module.
     *
     * @return is this a CPU module
     */
    boolean isCPUModule();

    /**
     * Returns true if the module is a frequency module.
     *
     * @return is this a frequency module
     */
    boolean isFrequencyModule();

    /**
     * Returns true if the module is a voltage module.
     *
     * @return is this a voltage module
     */
    boolean isVoltageModule();

    /**
     * Returns true if the module is a conductivity module.
     *
     * @return is this a conductivity module
     */
    boolean isConductivityModule();

    /**
     * Returns the string used to identify this module type.
     *
     * @return unit type string
     */
    String getTypeString();

    /**
     * Returns the address of the module that the given channel address belongs to.
     *
     * @param channelIndex channel address to look up the module for
     * @return module address
     */
    int getModuleAddressFromChannelAddress(final int channelIndex);
}
