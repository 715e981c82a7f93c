/*
 * A regimes sampling schedule that adds a reference channel, held as a label and an index, on top
 * of the inherited regime list, direction and final boundary. Constructors build it empty, from a
 * label, from a settings map, from explicit regimes, or by copying or upgrading another schedule,
 * and copy() goes through the copy constructor. Both the label and the index take part in equals
 * and equalsSettings, but hashCode mixes in only the label.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Gen4RegimesSamplingSchedule extends RegimesSamplingSchedule {
    /**
     * This is the reference channel until a constructor or setRegimesChannel replaces it.
     */
    private String referenceChannelLabel = "pressure_00";
    private int referenceChannelIndex = 0;

    public Gen4RegimesSamplingSchedule() {
        super(true);
    }

    /**
     * Copy Constructor
     * @param schedule - Contains information to create a clone of.
     */
    public Gen4RegimesSamplingSchedule(final Gen4RegimesSamplingSchedule schedule){
        super(Objects.requireNonNull(schedule, "RegimesSamplingSchedule cannot be null"));
        this.referenceChannelLabel = schedule.getReferenceChannelLabel();
        this.referenceChannelIndex = schedule.getReferenceChannelIndex();
        // Also copies the inherited finalBoundary from the source.
        this.finalBoundary = schedule.getFinalBoundary();
    }

    /**
     * Creates a default Gen4RegimesSamplingSchedule for Regimes Sampling.
     *
     * @param label          the schedule label
     */
    public Gen4RegimesSamplingSchedule(String label) {
        super(label);
    }

    /**
     * Creates an Regimes Sampling schedule, using an existing list of ChannelGroups from a given map of
     * schedule settings and channel group.
     *
     * @param structureSettings
     *            the structure settings
     * @param groups
     *            the groups to be used/processed
     * @param scheduleLabel
     *            the label for the schedule
     */

    public Gen4RegimesSamplingSchedule(String scheduleLabel, Map<String, String> structureSettings, List<ChannelGroup> groups) {
        super(scheduleLabel, structureSettings, groups);

        // A missing "reference" key gives an empty label, not the "pressure_00" default. The
        // reference index is not read from the map and stays 0.
        referenceChannelLabel = structureSettings.getOrDefault("reference", "");
    }

    public Gen4RegimesSamplingSchedule(int id, String label, Direction direction, int referenceChannelIndex, int finalBoundary,
        List<RegimeConfiguration> regimeConfigurations) {
        super(id, label);

        this.direction = direction;
        // Field initializers have already run at this point, so this passes the default
        // "pressure_00". The constructor has no label parameter.
        setRegimesChannel(referenceChannelLabel);

        // Regimes are added in list order, and a null list throws NullPointerException here.
        for (RegimeConfiguration regimeConfig : regimeConfigurations) {
            addRegime(regimeConfig);
        }
        this.referenceChannelIndex = referenceChannelIndex;
        this.finalBoundary = finalBoundary;
    }

    public Gen4RegimesSamplingSchedule(SamplingSchedule schedule){
        super(schedule);
        initializeRegimes();
    }

    @Override
    public Gen4RegimesSamplingSchedule copy() {
        return new Gen4RegimesSamplingSchedule(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof Gen4RegimesSamplingSchedule)) {
            return false;
        }
        // Equality compares the reference channel label and index.
        Gen4RegimesSamplingSchedule other = (Gen4RegimesSamplingSchedule) obj;
        return Objects.equals(referenceChannelLabel, other.referenceChannelLabel)
            && referenceChannelIndex == other.referenceChannelIndex;
    }

    @Override
    public boolean equalsSettings(SamplingSchedule schedule) {
        if (super.equalsSettings(schedule) && (schedule instanceof Gen4RegimesSamplingSchedule)) {
            Gen4RegimesSamplingSchedule schedule2 = (Gen4RegimesSamplingSchedule) schedule;
            if (Objects.equals(referenceChannelLabel, schedule2.referenceChannelLabel)
                && Objects.equals(referenceChannelIndex, schedule2.referenceChannelIndex)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public int getReferenceChannelIndex() {
        return referenceChannelIndex;
    }

    @Override
    public String getReferenceChannelLabel() {
        return referenceChannelLabel;
    }

    @Override
    public int hashCode() {
        // Only the label is hashed on top of the base hash. Schedules that differ only in index
        // get the same hash, and equals still tells them apart.
        return Objects.hash(super.hashCode(), referenceChannelLabel);
    }

    @Override
    public boolean supportsRegimes() {
        return true;
    }

    @Override
    public void setRegimesChannel(String channelLabel) {
        // Replaces only the label. The index is left unchanged, and no listeners are notified
        // here.
        referenceChannelLabel = channelLabel;
    }
}
