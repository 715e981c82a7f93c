/*
 * Keeps the channel list read from one dataset together with the order in which those channels are
 * calculated, and rebuilds that order whenever the list changes. The constructor and loadFrom
 * replace both lists. reload merges fresh channels into the existing list by id, so Channel
 * objects held elsewhere stay current. The getters return read-only views or filtered copies. The
 * visibility check combines each channel's own type tests with the user's hide preferences.
 */
package com.jalrivio.ruskin.data.model;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ChannelManager {

    /**
     * May be null; then the constructor loads nothing and both lists stay empty. It is the dataset
     * reload reads from, even after loadFrom was given another one.
     */
    private final RSKDataset dataset;

    private List<Channel> channels = new ArrayList<>();
    private List<Integer> channelCalculationOrder = new ArrayList<>();

    public ChannelManager(RSKDataset dataset) {
        this.dataset = dataset;
        if (dataset != null)
            loadFrom(dataset);
    }

    /**
     * The preferences are read again on every call, so a change takes effect on the next check
     * without reloading. A channel is hidden if any single rule matches, for example a depth
     * channel when either the depth or the pressure-derived preference is set, and a channel whose
     * own isHidden is true whatever the preferences are.
     */
    public final boolean channelPreferencesIsVisible(Channel c) {
        boolean hideMeasuredChannels = RBRPreferences.isHideAllMeasuredChannels();
        boolean hideDerivedChannels = RBRPreferences.isHideAllDerivedChannels();
        boolean hideConductivityChannels = RBRPreferences.isHideConductivityChannels();
        boolean hideDensityAnomolyChannels = RBRPreferences.isHideDensityAnomalyChannels();
        boolean hideDepthChannels = RBRPreferences.isHideDepthChannels();
        boolean hideDissolvedO2Channels = RBRPreferences.isHideDissolvedO2Channels();
        boolean hideDissolvedO2DerivedChannels = RBRPreferences.isHideDissolvedO2DerivedChannels();
        boolean hideFluorometryChannels = RBRPreferences.isHideFluorometryChannels();
        boolean hideOrpChannels = RBRPreferences.isHideOrpChannels();
        boolean hideParChannels = RBRPreferences.isHideParChannels();
        boolean hidePhChannels = RBRPreferences.isHidepHChannels();
        boolean hidePressureChannels = RBRPreferences.isHidePressureChannels();
        boolean hidePressureDerivedChannels = RBRPreferences.isHidePressureDerivedChannels();
        boolean hideQuartzPeriodChannels = RBRPreferences.isHideQuartzPeriodChannels();
        boolean hideQuartzTemperatureChannels = RBRPreferences.isHideQuartzTemperatureChannels();
        boolean hideQuartzPressureChannels = RBRPreferences.isHideQuartzPressureChannels();
        boolean hideSalinityChannels = RBRPreferences.isHideSalinityChannels();
        boolean hideSpecificConductivityChannels = RBRPreferences.isHideSpecificConductivityChannels();
        boolean hideSpeedOfSoundChannels = RBRPreferences.isHideSpeedOfSoundChannels();
        boolean hideTemperatureChannels = RBRPreferences.isHideTemperatureChannels();
        boolean hideTransmittanceChannels = RBRPreferences.isHideTransmittanceChannels();
        boolean hideTurbidityChannels = RBRPreferences.isHideTurbidityChannels();
        boolean hideVoltageChannels = RBRPreferences.isHideVoltageChannels();

        boolean hidden = false;
        hidden |= (c.isMeasured() && hideMeasuredChannels);
        hidden |= (c.isDerived() && hideDerivedChannels);
        hidden |= (c.isConductivityChannel() && hideConductivityChannels);
        hidden |= (c.isDensityAnomalyChannel() && hideDensityAnomolyChannels);
        hidden |= (c.isDepthChannel() && (hideDepthChannels || hidePressureDerivedChannels));
        hidden |= (c.isDissolvedOxygenChannel() && hideDissolvedO2Channels);
        hidden |= (c.isDissolvedOxygenConcentrationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isDissolvedOxygenSaturationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isFluorometerChannel() && hideFluorometryChannels);
        hidden |= (c.isHidden());
        hidden |= (c.isOptodeOxygenConcentrationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isOptodeTemperatureChannel() && hideTemperatureChannels);
        hidden |= (c.isORPChannel() && hideOrpChannels);
        hidden |= (c.isOxyguardOxygenConcentrationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isOxyguardOxygenSaturationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isPARChannel() && hideParChannels);
        hidden |= (c.ispHChannel() && hidePhChannels);
        hidden |= (c.isPressureChannel() && hidePressureChannels);
        hidden |= (c.isQuartzPeriodChannel() && hideQuartzPeriodChannels);
        hidden |= (c.isQuartzTemperatureChannel() && hideQuartzTemperatureChannels);
        hidden |= (c.isQuartzPressureChannel() && hideQuartzPressureChannels);
        // Raw channels share the voltage preference with voltage channels.
        hidden |= (c.isRaw() && hideVoltageChannels);
        hidden |= (c.isRinkoOxygenConcentrationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isRinkoOxygenSaturationChannel() && hideDissolvedO2DerivedChannels);
        hidden |= (c.isSalinityChannel() && hideSalinityChannels);
        hidden |= (c.isSeaPressureChannel() && (hidePressureChannels || hidePressureDerivedChannels));
        hidden |= (c.isSpecificConductivityChannel() && hideSpecificConductivityChannels);
        hidden |= (c.isSpeedOfSoundChannel() && hideSpeedOfSoundChannels);
        hidden |= (c.isTemperatureChannel() && hideTemperatureChannels);
        hidden |= (c.isTidalSlopeChannel() && hidePressureDerivedChannels);
        hidden |= (c.isTransmittanceChannel() && hideTransmittanceChannels);
        hidden |= (c.isTurbidityChannel() && hideTurbidityChannels);
        hidden |= (c.isVoltageChannel() && hideVoltageChannels);
        hidden |= (c.isWaveChannel() && hidePressureDerivedChannels);
        return !hidden;
    }


    /**
     * The view wraps the list held at call time; because loadFrom and reload assign a new list, a
     * view taken earlier keeps showing the old order.
     */
    public List<Integer> getChannelCalculationOrder() {
        return Collections.unmodifiableList(channelCalculationOrder);
    }

    /**
     * Throws IndexOutOfBoundsException when idx is outside the order list.
     */
    public int getChannelCalculationOrder(int idx) {
        return channelCalculationOrder.get(idx);
    }

    /**
     * reload changes this list in place, so an existing view sees its changes, but loadFrom
     * assigns a new list that older views do not see.
     */
    public final List<Channel> getChannels() {
        return Collections.unmodifiableList(channels);
    }

    /**
     * The filtered lists are built at call time and do not follow later reloads.
     */
    public final List<Channel> getDerivedChannels() {
        return Collections.unmodifiableList(channels.stream()
                .filter(Channel::isDerived)
                .collect(Collectors.toList()));
    }

    public final List<Channel> getEngineeringChannels() {
        return Collections.unmodifiableList(channels.stream()
                .filter(c -> c.isDerived() || c.isMeasured())
                .collect(Collectors.toList()));
    }

    public final List<Channel> getMeasuredChannels() {
        return Collections.unmodifiableList(channels.stream()
                .filter(Channel::isMeasured)
                .collect(Collectors.toList()));
    }

    /**
     * Raw means neither derived nor measured, so each channel falls in exactly one of this list
     * and the engineering list.
     */
    public final List<Channel> getRawChannels() {
        return Collections.unmodifiableList(channels.stream()
                .filter(c -> !(c.isDerived() || c.isMeasured()))
                .collect(Collectors.toList()));
    }

    public final void loadFrom(RSKDataset ds) {
        channels = Channel.extractChannelsFromDataset(ds);
        channelCalculationOrder = Channel.determineChannelCalculationOrder(channels);
    }

    /**
     * Channels found under an existing id are updated in place by copyFrom, unseen ids are
     * appended, and ids the dataset no longer has are dropped. Example: held ids 1, 2, 3 and
     * dataset ids 2, 3, 4 give 2 and 3 updated, 4 appended, 1 removed, leaving 2, 3, 4.
     */
    public void reload() {
        List<Channel> others = Channel.extractChannelsFromDataset(dataset);
        for (Channel other : others) {
            Channel c = channels.stream().filter(a -> a.getId() == other.getId()).findFirst().orElse(null);

            if (c == null) {
                channels.add(other);
                continue;
            }

            c.copyFrom(other);
        }

        // drop channels that are no longer present in the dataset
        List<Channel> removals = new ArrayList<>();
        for (Channel channel : channels) {
            Channel c = others.stream().filter(a -> a.getId() == channel.getId()).findFirst().orElse(null);
            if (c == null) {
                removals.add(channel);
            }
        }
        channels.removeAll(removals);

        // Recomputed last, after both the merge and the removals, so the order matches the final
        // channel list.
        channelCalculationOrder = Channel.determineChannelCalculationOrder(channels);
    }
}
