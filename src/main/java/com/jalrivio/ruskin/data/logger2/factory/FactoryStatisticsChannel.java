/*
 * Models a statistics channel whose name, sensor, sensor model and units come from a parent
 * channel when one is set; otherwise each falls back to the base factory channel. setParentChannel
 * stores the parent and points correction slot 0 at the parent's index, in both the temporary
 * calibration and the channel's correction addresses. Equality and the hash code extend the base
 * versions with the parent.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Objects;
import java.util.Optional;

/**
 * Data class representing a statistics channel.
 * A statistics channel calculates its values from its parent channel.
 *
 */
public class FactoryStatisticsChannel extends L2FactoryChannel {
    private static final long serialVersionUID = 4831016478808470787L;
    /**
     * Stays null until setParentChannel is called or a parent is taken from another instance;
     * every override below checks it before delegating.
     */
    private L2RuskinChannel parentChannel = null;

    public FactoryStatisticsChannel(final FactoryStatisticsChannel rhs) {
        super(rhs);
        // The source's parent is copied through its copy method only when it is set; a null parent
        // stays null.
        Optional.ofNullable(rhs.parentChannel).ifPresent(channel -> this.parentChannel = channel.copy());
    }

    public FactoryStatisticsChannel(final L2RuskinChannel correctionParentChannel) {
        super(correctionParentChannel);
    }

    public FactoryStatisticsChannel(final String sfName) {
        super(sfName);
    }

    public FactoryStatisticsChannel(final L2ChannelKeyEnum statistic) {
        super(statistic);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // super.equals is checked first and must hold. After that, the parents must be equal.
        if (!super.equals(o) || !(o instanceof FactoryStatisticsChannel)) {
            return false;
        }
        // Two null parents count as equal, and so do parents that are equal by their own equals.
        return Objects.equals(parentChannel, ((FactoryStatisticsChannel) o).parentChannel);
    }

    @Override
    public String getCalibrationName() {
        if (parentChannel == null) {
            return super.getCalibrationName();
        }
        // Wraps the parent's name inside the statistic's name; for example, a statistic named Mean
        // over a Temperature parent gives "Mean(Temperature)".
        return String.format("%s(%s)", type.getCalibrationName(), parentChannel.getCalibrationName());

    }

    @Override
    public String getCalibrationNamePlainText() {
        if (parentChannel == null) {
            return super.getCalibrationNamePlainText();
        }
        return String.format("%s(%s)", type.getCalibrationNamePlainText(), parentChannel.getCalibrationNamePlainText());
    }

    @Override
    public String getName() {
        if (parentChannel == null) {
            return super.getName();
        }
        // Puts the sensor name component inside the parentheses, after the parent's calibration
        // name.
        return String.format("%s(%s %s)", type.getCalibrationName(), parentChannel.getCalibrationName(),
                getNameComponentFromSensor());
    }

    @Override
    public IL2Sensor getSensor() {
        if (parentChannel == null) {
            return super.getSensor();
        }
        // Once a parent is set, the sensor is the parent's, and the sensor model and units below
        // follow the same rule.
        return parentChannel.getSensor();
    }

    @Override
    public String getSensorModel() {
        if (parentChannel == null) {
            return super.getSensorModel();
        }
        return parentChannel.getSensorModel();
    }

    @Override
    public String getSFName() {
        // Same as getCalibrationName, so the result includes the parent when one is set.
        return getCalibrationName();
    }

    @Override
    public String getUnits() {
        if (parentChannel == null) {
            return super.getUnits();
        }
        return parentChannel.getUnits();
    }

    @Override
    public int hashCode() {
        // Includes the parent so that instances equal under equals also produce equal hash codes.
        return Objects.hash(super.hashCode(), parentChannel);
    }

    @Override
    public void setParentChannel(final L2RuskinChannel rhs) {
        // A null argument is stored first and then raises a NullPointerException at getIndex.
        this.parentChannel = rhs;
        // Slot 0 is updated in the temporary calibration and in the correction addresses, with the
        // same parent index, so the two stay in step.
        getTemporaryCalibration().updateCorrectionChannelIndex(0, rhs.getIndex());
        setCorrectionChannelAddress(0, rhs.getIndex());
    }
}
