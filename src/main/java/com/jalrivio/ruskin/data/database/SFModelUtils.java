/*
 * Builds channel records from an L2Description's configured modules, attaching each channel's
 * first matching calibration. It also picks the record type name from the firmware generation. All
 * members are static, and the private constructor blocks instantiation.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SFModelUtils{

    public static List<SFChannel> getConfiguredChannels(L2Description model) {
        List<SFChannel> sfChannels = new ArrayList<>();
        for (AbstractFEModule module : model.getConfiguredModulesAsList()) {
            L2FactoryChannel channel = module.getChannel();
            // A channel is kept when its index is not -1, it is enabled and its nature is not a
            // system one. Module list order is preserved.
            if (channel.getIndex() != -1 &&
                    channel.isEnabled() &&
                    !channel.getChannelNature().isSystem()) {
                SFChannel sfChannel = new SFChannel(module);
                getSfCalibration(model, channel).ifPresent(sfChannel::addCalibration);
                sfChannels.add(sfChannel);
            }
        }
        return sfChannels;
    }

    public static String getRecordType(L2Description model) {
        if (model.getFirmwareType().isGeneration3()) {
            return "Logger3s";
        }
        return "Logger2s";
    }

    private static Optional<SFCalibration> getSfCalibration(L2Description model, L2FactoryChannel channel) {
        // Matches on channel index and takes the first match in the model's calibration list, so
        // later calibrations with the same index are ignored.
        Optional<IL2Calibration> calibration = model.getCalibrations().stream()
                .filter(cal -> cal.getChannelIndex() == channel.getIndex())
                .findFirst();
        if (calibration.isEmpty()) {
            return Optional.empty();
        }
        return calibration.map(IL2Calibration::toSFCalibration);
    }

    private SFModelUtils() {

    }
}
