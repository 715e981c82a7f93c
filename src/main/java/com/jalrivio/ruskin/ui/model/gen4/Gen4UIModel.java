/*
 * UI model over a Gen4Description that answers memory, dirtiness and battery questions. It casts
 * the inherited user-set description, and for dirtiness the hardware description too, to
 * Gen4Description, so either being another description type throws ClassCastException.
 */
package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.ui.logger2.L2UIModel;

import org.apache.log4j.Logger;

public class Gen4UIModel extends L2UIModel {
    private final static Logger LOG = Logger.getLogger(Gen4UIModel.class);

    public Gen4UIModel(Gen4Description description) {
        super(description);
    }

    @Override
    public boolean enableUponConfiguration() {
        // Read from the user-set description, not from the hardware copy.
        return description.getEnableUponConfiguration();
    }

    /**
     * @return the memory capacity.
     */
    @Override
    public long getMemoryCapacity() {
        Gen4Description desc = ((Gen4Description) description);
        return desc.getStorage().getMemoryCapacity();
    }

    /**
     * @return true if the description between the user set description is different from the hardware.
     */
    @Override
    public boolean isDirty() {
        Gen4Description gen4_description = ((Gen4Description) description);
        // Compares the user-edited description with the description read from the hardware; true
        // means the edits differ from what the logger holds.
        return gen4_description.isDirty((Gen4Description) hwDescription);
    }

    /**
     * Returns true if the source is the internal battery and it is being used.
     */
    @Override
    public boolean isUsedInternalSource(Battery source) {
        // Both checks use the hardware description. For example, the internal battery with zero
        // used internal capacity still gives false.
        return (source.equals(hwDescription.getInternalBattery()) && hwDescription.getUsedInternalCapacity() != 0) ? true : false;
    }

    @Override
    public void updateUsedBatteryCapacityFromHardware() {
        try {
            // The internal battery is copied into the user description before the base class
            // updates used capacity. If insertion throws, the base update is skipped and the
            // failure is only logged.
            description.insertInternalBattery(hwDescription.getInternalBattery());
            super.updateUsedBatteryCapacityFromHardware();
        } catch (RBRIllegalArgumentException e) {
            LOG.error("Failed to insert internal battery: " + e.getMessage());
        }

    }
}
